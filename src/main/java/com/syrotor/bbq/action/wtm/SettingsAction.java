/*
 * Shows the configuration page. When the form's action parameter is "Save", it also copies every
 * request parameter whose name starts with "bbq." into the shared Config properties, re-applies
 * the root log level and writes all values to etc/bbq.properties. display serves Stripes requests
 * and forwards to /config.ftl; exec does the same work for a caller that takes the template path
 * as a string. Both put the settings, revision and public version on the request for the template.
 */
package com.syrotor.bbq.action.wtm;

import com.syrotor.bbq.Version;
import com.syrotor.bbq.util.Config;
import com.syrotor.bbq.util.SLogger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.ForwardResolution;
import net.sourceforge.stripes.action.Resolution;

public class SettingsAction extends BaseActionBean {
    
    private static SLogger log = SLogger.getInstance(SettingsAction.class);

    @DefaultHandler
    public Resolution display() throws FileNotFoundException, IOException {
        
        HttpServletRequest req = this.ctx.getRequest();
        req.setAttribute("settings", Config.getAllValues());
        req.setAttribute("revision", new Integer(Version.getCodeRevision()));
        req.setAttribute("publicVersion", Version.getPublicVersion());
        
        // Any other or missing action value only displays the page.
        if ("Save".equals(req.getParameter("action"))) {
            for (String key : (Set<String>) req.getParameterMap().keySet()) {
                // Only keys with the bbq. prefix are stored, so fields such as action are never
                // written to the file.
                if (key.startsWith("bbq."))
                    Config.getAllValues().put(key, req.getParameter(key));    
            }
            // The new level takes effect at once; Level.parse throws IllegalArgumentException for
            // a value that is not a level name or number, before the file is written.
            Logger.getLogger("").setLevel(Level.parse(Config.getValue("bbq.log.level")));
            // try-with-resources closes the stream even when store throws.
            try (FileOutputStream out = new FileOutputStream("etc/bbq.properties")) {
                Config.getAllValues().store(out, "Badboy Test Manager Configuration.");
            }
            req.setAttribute("msg", "Configuration has been saved.");
        }
        return new ForwardResolution("/config.ftl");
    }
    
    /**
     * Same steps as display, but it returns the view path instead of a resolution.
     */
    public String exec(HttpServletRequest req) throws ServletException, IOException {
        req.setAttribute("settings", Config.getAllValues());
        req.setAttribute("revision", new Integer(Version.getCodeRevision()));
        req.setAttribute("publicVersion", Version.getPublicVersion());
        
        if ("Save".equals(req.getParameter("action"))) {
            for (String key : (Set<String>) req.getParameterMap().keySet()) {
                if (key.startsWith("bbq."))
                    Config.getAllValues().put(key, req.getParameter(key));    
            }
            Logger.getLogger("").setLevel(Level.parse(Config.getValue("bbq.log.level")));
            try (FileOutputStream out = new FileOutputStream("etc/bbq.properties")) {
                Config.getAllValues().store(out, "Badboy Test Manager Configuration.");
            }
            req.setAttribute("msg", "Configuration has been saved.");
        }
        return "/config.ftl";
    }

}
