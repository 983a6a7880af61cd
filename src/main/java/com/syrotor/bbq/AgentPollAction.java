/*
 * Hands agent poll requests to the /wtm/agentPoll path in the same web application with a request
 * dispatcher forward, and returns null because the forwarded handler produces the response.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.util.SLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * AgentPollAction.  Forwards agent polls to /wtm/agentPoll.
 */
public class AgentPollAction extends Action {

    private static SLogger log = SLogger.getInstance(AgentPollAction.class);

    @SuppressWarnings("unchecked")
	@Override
	public String exec(HttpServletRequest request) throws ServletException, IOException {
    	request.getRequestDispatcher("/wtm/agentPoll").forward(request, response);
		return null;
	}
}
