/*
 * Streams a file from the scripts directory to an agent node, but only while that node has an "In
 * Progress" activity for the given script. The node and script ids come from AgentAction fields,
 * and name gives the file.
 */
package com.syrotor.bbq.action.wtm;

import java.io.FileInputStream;
import java.util.Iterator;

import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;

import org.hibernate.Query;

public class TemplateAction extends AgentAction {

	private String name;
	
    public Resolution get() throws Exception {
        Query q = this.h.createQuery("from NodeActivity n where n.status = :state and n.script.id = :scriptId and n.node.guid = :nodeId");
        q.setParameter("state", "In Progress");
        // scriptId must be numeric or parseLong throws before the query runs.
        q.setParameter("scriptId", Long.parseLong(this.scriptId));
        q.setParameter("nodeId", this.nodeId);
        Iterator i = q.iterate();
        // Only whether a match exists matters; the matched activity itself is never read.
        if (i.hasNext()) {
            // only serve files inside the scripts directory
            if (this.name != null && this.name.contains("..")) {
                throw new IllegalArgumentException("Invalid template name " + this.name);
            }
            // StreamingResolution writes the opened stream to the response; a missing file throws
            // FileNotFoundException here.
            return new StreamingResolution("application/badboy-template", new FileInputStream("scripts/" + this.name));    
        }
        else {
            throw new IllegalArgumentException("Unable to resolve in-progress script " + scriptId + " for node " + nodeId);
        }
    }
    
	/**
	 * @return the template
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param template the template to set
	 */
	public void setName(String template) {
		this.name = template;
	}

	

    
}
