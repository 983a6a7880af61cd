/*
 * Carries node and script id strings as request-bound properties on top of the base bean's
 * context, Hibernate session and open transaction.
 */
package com.syrotor.bbq.action.wtm;

public class AgentAction extends BaseActionBean {

    protected String nodeId;
    protected String scriptId;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getScriptId() {
        return scriptId;
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }
}
