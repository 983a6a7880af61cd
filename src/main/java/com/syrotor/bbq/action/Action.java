package com.syrotor.bbq.action;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the /bbq actions. exec returns the template or path to forward to, or null when it has
 * written the response itself.
 */
public abstract class Action {

	protected HttpServletResponse response;
	protected ServletContext ctx;

	public abstract String exec(HttpServletRequest request) throws ServletException, IOException;

	public void handle(HttpServletRequest request, HttpServletResponse response, ServletContext ctx) throws ServletException, IOException {
		this.response = response;
		this.ctx = ctx;
		String target = exec(request);
		if (target != null) {
			// Templates are named relative to the web app root.
			request.getRequestDispatcher(target.startsWith("/") ? target : "/" + target).forward(request, response);
		}
	}
}
