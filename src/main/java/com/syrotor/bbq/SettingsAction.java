/*
 * Shows and edits the configuration held by Config. Each request gives the config.ftl page all
 * values plus the code revision and public version. On "Save", every request parameter starting
 * with "bbq." is copied into the values and the root java.util.logging level is reset from
 * bbq.log.level. All values are then written to etc/bbq.properties.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.util.Config;
import com.syrotor.bbq.util.SLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class SettingsAction extends Action {

    private static SLogger log = SLogger.getInstance(SettingsAction.class);

    private static final String COOKIE_NAME = "bbq";

    @Override
    public String exec(HttpServletRequest request) throws ServletException, IOException {

        request.setAttribute("settings", Config.getAllValues());
        request.setAttribute("revision", new Integer(Version.getCodeRevision()));
        request.setAttribute("publicVersion", Version.getPublicVersion());

        String action = request.getParameter("action");

        if (("Save".equals(action))) {

            for (String key : (Set<String>)request.getParameterMap().keySet()) {
                if (key.startsWith("bbq.")) {
                    // Parameters without the "bbq." prefix are ignored; settings are only added or
                    // replaced, never removed here.
                    Config.getAllValues().put(key, request.getParameter(key));
                }
            }

            // Reset logger level...
            Logger.getLogger("").setLevel(Level.parse(Config.getValue("bbq.log.level")));

            // Persist it.
            try (FileOutputStream out = new FileOutputStream("etc/bbq.properties")) {
                Config.getAllValues().store(out, "Badboy Test Manager Configuration.");
            }

            request.setAttribute("msg", "Configuration has been saved.");

        }

        return "/config.ftl";
    }

}
