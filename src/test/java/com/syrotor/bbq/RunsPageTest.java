/*
 * Checks the run list at /bbq and /bbq/listScripts: ordering, report links, the notify field and
 * filtering by the bbqfilters cookie. It also checks the error page for an unknown action.
 */
package com.syrotor.bbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrotor.bbq.model.Script;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.Test;

public class RunsPageTest extends ServerTestBase {

	@Test
	public void runsPageListsRunsNewestFirstAndFiltersByCookie() throws Exception {
		long planId = examplePlanId();
		// A blank SMTP host hides the notify field; the old settings are posted back right after
		// the page is fetched.
		String mailServer = setMailServer("", "25");
		get("/bbq/addScript?planId=" + planId + "&notifyEmail=");
		get("/bbq/addScript?planId=" + planId + "&notifyEmail=");
		// ids.get(0) is the newest run and ids.get(1) the one before it, which is then marked
		// Finished.
		List<Long> ids = db(s -> s.createQuery("select id from Script order by id desc").list());
		db(s -> {
			((Script) s.get(Script.class, ids.get(1))).setStatus("Finished");
			return null;
		});

		String page = get("/bbq").body();
		post("/bbq/settings", mailServer);
		assertTrue(page.contains("<option value=\"" + planId + "\">Example Test</option>"));
		assertFalse("no SMTP host, no notify field", page.contains("notifyEmail"));
		int newest = page.indexOf("<td>" + ids.get(0) + "</td>");
		assertTrue(newest > 0 && newest < page.indexOf("<td>" + ids.get(1) + "</td>"));
		assertFalse("a pending run has no report yet", page.contains("/reports/" + ids.get(0) + "/"));
		assertTrue(page.contains("/reports/" + ids.get(1) + "/" + ids.get(1) + ".html"));

		// status=Fin matches Finished by a partial value and hides the pending run.
		String finished = get("/bbq/listScripts", "Cookie", "bbqfilters=status=Fin").body();
		assertTrue(finished.contains("<td>" + ids.get(1) + "</td>"));
		assertFalse(finished.contains("<td>" + ids.get(0) + "</td>"));

		// A malformed filter is skipped; the well-formed one still applies.
		String skipped = get("/bbq/", "Cookie", "bbqfilters=\"bogus;status=Fin\"").body();
		assertTrue(skipped.contains("<td>" + ids.get(1) + "</td>"));
		assertFalse(skipped.contains("<td>" + ids.get(0) + "</td>"));
	}

	@Test
	public void unknownPageShowsErrorNamingTheClass() throws Exception {
		HttpResponse<String> r = get("/bbq/nosuch");
		// The path segment nosuch becomes the class name NosuchAction in com.syrotor.bbq, and the
		// error page is served with status 200.
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("Unable to find action class name com.syrotor.bbq.NosuchAction"));
	}
}
