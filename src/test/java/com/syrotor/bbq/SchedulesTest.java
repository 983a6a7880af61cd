/*
 * Drives the server's scheduling pages over HTTP and checks two results: the runs stored in the
 * database, and the map of timers the server keeps in the servlet context under "schedules".
 * saveSchedule posts the schedule form and reads the schedule id from the JSON answer. waitForRuns
 * polls runsOf until enough runs exist. All tests share one server, so each test saves a plan of
 * its own and counts only that plan's runs.
 */
package com.syrotor.bbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syrotor.bbq.engine.ScriptRunner;

import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;
import org.junit.Test;

public class SchedulesTest extends ServerTestBase {

	/**
	 * A scheduleId of -1 creates a schedule, and an existing id replaces that schedule under the
	 * same id. A period of 0 gives a one-off run.
	 */
	private static long saveSchedule(long planId, long scheduleId, long start, int period, String units) throws Exception {
		String answer = post("/bbq/saveSchedule", "testPlanId=" + planId + "&scheduleId=" + scheduleId + "&startDateTime=" + start
				+ "&repeatPeriod=" + period + "&repeatUnits=" + units + "&notifyEmail=&notifyThreshold=always"
				+ "&archiveThreshold=Never&archiveTime=&archiveTimeUnits=minutes").body();
		return new JSONObject(answer).getLong("id");
	}

	/**
	 * waitFor returns quietly on timeout, so the assertion decides the outcome; because it checks
	 * for equality, more runs than expected also fail.
	 */
	private static void waitForRuns(long planId, int runs) throws InterruptedException {
		waitFor(20000, () -> runsOf(planId).size() >= runs);
		assertEquals(runs, runsOf(planId).size());
	}

	/**
	 * Keys are schedule ids and values are ScriptRunner objects, as the casts and lookups below
	 * use them.
	 */
	private static Map<?, ?> timers() {
		return (Map<?, ?>) contextAttribute("schedules");
	}

	@Test
	public void schedulesPageShowsSchedulesPlansAndANewOne() throws Exception {
		long id = savePlan("Paged", "");
		// Starting one day ahead keeps this schedule from running during the test.
		long scheduleId = saveSchedule(id, -1, System.currentTimeMillis() + 86400000L, 1, "days");
		String page = get("/bbq/schedule?planId=" + id).body();
		assertTrue(page.contains("<option value=\"" + id + "\" selected>Paged</option>"));
		assertTrue(page.contains("<td>" + scheduleId + "</td>"));
		assertTrue(page.matches("(?s).*name=\"startDateTime\" value=\"\\d+\".*"));
	}

	@Test
	public void oneOffRunsAtItsTimeAndNotAgainAfterRestartWhileRepeatingOnesAreTimedAgain() throws Exception {
		long once = savePlan("Once", "");
		long oneOff = saveSchedule(once, -1, System.currentTimeMillis() + 1000, 0, "minutes");
		long repeating = saveSchedule(savePlan("Daily", ""), -1, System.currentTimeMillis() + 86400000L, 1, "days");
		waitForRuns(once, 1);

		// Taken before the restart, because contextAttribute reads from whichever server is
		// current.
		Timer old = (Timer) contextAttribute("scheduleTimer");
		restart();
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so this proves the
		// old timer was stopped.
		assertThrows("the stopped server's timer is cancelled", IllegalStateException.class, () -> old.schedule(new ArchiveTask(0L), 0));
		assertTrue(timers().containsKey(repeating));
		assertFalse(timers().containsKey(oneOff));
	}

	@Test
	public void pastRepeatingScheduleRunsOnItsGridAndIsReplacedAndDeleted() throws Exception {
		long id = savePlan("Grid", "");
		// The first run falls 8 s after now: saving the schedule must take less, or it slips a minute.
		long start = System.currentTimeMillis() - 5 * 60000 + 8000;
		long scheduleId = saveSchedule(id, -1, start, 1, "minutes");
		waitForRuns(id, 1);
		// start is 5 minutes minus 8 s in the past, so the first point on its one-minute grid is
		// start + 5 min, about 8 s from now; 100 ms allows for clock skew.
		assertTrue(runsOf(id).get(0).getCreateDateTime().getTime() >= start + 5 * 60000 - 100);

		ScriptRunner first = (ScriptRunner) timers().get(scheduleId);
		assertEquals(scheduleId, saveSchedule(id, scheduleId, System.currentTimeMillis() + 86400000L, 1, "days"));
		assertNotSame(first, timers().get(scheduleId));
		// cancel() answering false is taken to mean the server already cancelled this runner.
		assertFalse("the old timer was cancelled", first.cancel());

		assertEquals("{\"result\":\"success\"}", get("/bbq/deleteSchedule?id=" + scheduleId).body());
		assertFalse(timers().containsKey(scheduleId));
	}

	@Test
	public void badScheduleInputFails() throws Exception {
		// "soon" is not a number of milliseconds, so saving must fail.
		String answer = post("/bbq/saveSchedule", "testPlanId=" + examplePlanId() + "&scheduleId=-1&startDateTime=soon").body();
		assertEquals("failed", new JSONObject(answer).getString("status"));
	}
}
