/*
 * Launches a run of the test plan named by the planId parameter, then stores the plan id and
 * notification address in a cookie and redirects the browser to the script list. If the launch
 * fails, the error is logged and rethrown as a ServletException, so no cookie is set and no
 * redirect is sent.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.engine.ScriptRunner;
import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.TestLaunchException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class AddScriptAction extends Action {

    private static SLogger log = SLogger.getInstance(AddScriptAction.class);
	private static final String COOKIE_NAME = "bbq";

    @Override
	public String exec(HttpServletRequest request) throws ServletException, IOException {
		Long planId = new Long(Long.parseLong(request.getParameter("planId")));
        log.info("Running test plan " + planId);
        String notifyEmail = request.getParameter("notifyEmail");
        ScriptRunner runner = new ScriptRunner(planId, notifyEmail, null, null, 0L);
        try {
			runner.launch();
		} catch(TestLaunchException e) {
			log.error("Unable to launch test " + planId, e);
			throw new ServletException(e);
		}
		// Create the cookie so we can remember the values filled out
		String cookieValue = "planId=" + planId;
		// The email part is added only for a non-blank address: plan 7 with no address gives
		// "planId=7", and with address a@b it gives "planId=7&email=a@b".
		if(notifyEmail != null && (!"".equals(notifyEmail.trim()))) {
			cookieValue = cookieValue + "&email=" + notifyEmail;
		}
		Cookie cookie = new Cookie(COOKIE_NAME, cookieValue);
		// 60 * 60 * 24 * 30 is 2,592,000 seconds.
		cookie.setMaxAge(60 * 60 * 24 * 30); //expire in 30 days
		response.addCookie(cookie);

		response.sendRedirect("/bbq/listScripts");
		// The redirect has already been sent, so no view path is returned.
		return null;
	}
}
