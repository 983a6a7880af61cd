/*
 * Exercises four areas through the shared server: the settings page, the clean-up of deleted runs,
 * the license key page, and trial expiry. Helpers set up state directly, writing rows through db
 * and report files under webapps/bbq/reports, because the server runs from the same test home.
 * Where the server is meant to react to changed install data, the test calls restart before making
 * requests. Each test that changes shared state sets it back, so later tests see the defaults.
 */
package com.syrotor.bbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrotor.bbq.model.InstallInfo;
import com.syrotor.bbq.model.Script;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

public class SettingsTest extends ServerTestBase {

	@Test
	public void settingsAreShownSavedToTheFileAndApplied() throws Exception {
		String page = get("/wtm/settings").body();
		assertTrue(page.contains("Version 1.0.6 (revision 1600)"));
		assertTrue(page.contains("<input name=\"bbq.log.level\" value=\"INFO\">"));

		// Saving writes the file, changes the root logger, and shows the new value on the next
		// page load; all three are checked below.
		String saved = post("/bbq/settings", "action=Save&bbq.log.level=FINE&bbq.net.externalAddress=tests.example").body();
		assertTrue(saved.contains("Configuration has been saved."));
		String file = Files.readString(new File("etc/bbq.properties").toPath());
		assertTrue(file.contains("bbq.log.level=FINE") && file.contains("bbq.net.externalAddress=tests.example"));
		assertEquals(Level.FINE, Logger.getLogger("").getLevel());
		assertTrue(get("/bbq/settings").body().contains("value=\"tests.example\""));
		// Puts the level back to INFO, saving this time through the /wtm path, so later tests log
		// as before.
		post("/wtm/settings", "action=Save&bbq.log.level=INFO");
		assertEquals(Level.INFO, Logger.getLogger("").getLevel());
	}

	/** A Deleted run last changed daysAgo days ago, with a report folder. */
	private static long deletedRun(String result, int daysAgo) throws Exception {
		// The plan is new, so the single run that addScript adds is the first entry in runsOf.
		long planId = savePlan("Cleaned", "");
		get("/bbq/addScript?planId=" + planId);
		long id = runsOf(planId).get(0).getId();
		db(s -> {
			Script run = (Script) s.get(Script.class, id);
			run.setStatus("Deleted");
			run.setResult(result);
			// daysAgo * 86400000L is computed in long, so it cannot overflow int; for example, 3
			// days gives 259,200,000 ms.
			run.setLastModifiedDateTime(new Timestamp(System.currentTimeMillis() - daysAgo * 86400000L));
			return null;
		});
		// The folder and its report file let the tests check that a purge deletes the folder.
		new File("webapps/bbq/reports/" + id).mkdirs();
		Files.writeString(new File("webapps/bbq/reports/" + id + "/" + id + ".html").toPath(), "report");
		return id;
	}

	/** Posts the clean-up form and follows its redirect to the settings page, as a browser does. */
	private static String cleanup(String form) throws Exception {
		HttpResponse<String> r = post("/wtm/cleanupReports", form);
		assertEquals(302, r.statusCode());
		String location = r.headers().firstValue("Location").get();
		assertTrue(location.contains("/wtm/settings"));
		// The Location header may be an absolute URL, so only its path from "/wtm/" onwards is
		// passed to get, which adds BASE.
		return get(location.substring(location.indexOf("/wtm/"))).body();
	}

	private static String status(long id) {
		return db(s -> ((Script) s.get(Script.class, id)).getStatus());
	}

	@Test
	public void cleanupPurgesOldDeletedRunsAndCanSkipProblemRuns() throws Exception {
		long success = deletedRun("Success", 3);
		long failures = deletedRun("Failures", 3);
		long recent = deletedRun("Success", 1);

		// With 2 days and problems excluded, only "success" qualifies: "failures" is a problem
		// run, and "recent" is only 1 day old. That gives a count of 1.
		assertTrue(cleanup("cleanupDays=2&cleanupExcludeProblems=true").contains("Purged the reports of 1 runs"));
		assertEquals("Purged", status(success));
		assertFalse(new File("webapps/bbq/reports/" + success).exists());
		assertEquals("Deleted", status(failures));

		// Without the exclusion, "failures" is purged as well, but "recent" keeps both its status
		// and its folder.
		cleanup("cleanupDays=2");
		assertEquals("Purged", status(failures));
		assertEquals("Deleted", status(recent));
		assertTrue(new File("webapps/bbq/reports/" + recent).exists());
	}

	/**
	 * millisAgo of 0 stamps the install as made now.
	 */
	private static void setInstalled(long millisAgo) {
		db(s -> {
			((InstallInfo) s.createQuery("from InstallInfo").uniqueResult()).setCreateDateTime(new Timestamp(System.currentTimeMillis() - millisAgo));
			return null;
		});
	}

	@Test
	public void keyPageRefusesBlankAndWrongKeys() throws Exception {
		// "+" decodes to a single space, so the name is blank; the page echoes it back, marked
		// invalid.
		String noUser = post("/bbq/key", "action=Save&userName=+&licenseKey=abc").body();
		assertTrue(noUser.contains("Please enter a non-blank user name."));
		assertTrue(noUser.contains("name=\"userName\" value=\" \" class=\"invalid\""));
		String noKey = post("/bbq/key", "action=Save&userName=Ann&licenseKey=").body();
		assertTrue(noKey.contains("Please enter your License Key."));
		assertTrue(noKey.contains("name=\"licenseKey\" value=\"\" class=\"invalid\""));
		// A well-formed but wrong key must also be refused without anything being saved.
		String wrong = post("/bbq/key", "action=Save&userName=Ann&licenseKey=0123456789abcdef").body();
		assertTrue(wrong.contains("does not appear to be valid"));
		String key = db(s -> ((InstallInfo) s.createQuery("from InstallInfo").uniqueResult()).getLicenseKey());
		assertNull("nothing is saved", key);
	}

	@Test
	public void expiredTrialSendsEveryPageToTheKeyPage() throws Exception {
		// An install dated 16 days back must count as an expired trial.
		setInstalled(16 * 86400000L);
		try {
			restart();
			// An unknown path is included, so the redirect to the key page must cover every
			// request, not just real pages.
			for (String page : new String[] { "/bbq/listScripts", "/bbq/listPlans", "/bbq/nosuch" }) {
				String body = get(page).body();
				assertTrue(page, body.contains("Your trial installation has expired."));
				assertTrue(body.contains("name=\"licenseKey\""));
			}
		} finally {
			// Restores the install date and restarts in finally, so a failed assertion cannot
			// leave later tests on the key page.
			setInstalled(0);
			restart();
		}
		assertTrue(get("/bbq/listScripts").body().contains("<h1>Test runs</h1>"));
	}
}
