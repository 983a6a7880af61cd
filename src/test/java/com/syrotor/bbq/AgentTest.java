/*
 * Exercises the agent-facing endpoints over HTTP against a running server, then reads the
 * resulting rows back through db. Each test makes its own runs with newRun and claims them with an
 * agentPoll carrying assign=true. It then either posts to agentResult or edits rows through change
 * to reach timeouts, cancellation, mail and archiving. Before each test every still-pending run is
 * marked Deleted, so assignment and pendingCount see only the runs that test made.
 */
package com.syrotor.bbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrotor.bbq.model.NodeActivity;
import com.syrotor.bbq.model.Script;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/** The agent's side, as an agent makes its calls. */
public class AgentTest extends ServerTestBase {

	@Before
	public void onlyThisTestsRunsArePending() {
		db(s -> s.createQuery("update Script set status = 'Deleted' where status = 'Pending'").executeUpdate());
	}

	/**
	 * Polls without assign unless the query adds it; the /wtm prefix reaches the same poll
	 * endpoint as /bbq in these tests.
	 */
	private static String poll(String node, String query) throws Exception {
		return get("/wtm/agentPoll?nodeid=" + node + "&" + query).body();
	}

	/** A new plan's first run, made by "run now". */
	private static long newRun(String plan, String form) throws Exception {
		// Saves the plan, asks for a run through addScript and returns the first run runsOf gives,
		// which for a plan without mask or instances is its only run.
		long planId = savePlan(plan, form);
		get("/bbq/addScript?planId=" + planId);
		return runsOf(planId).get(0).getId();
	}

	private static Script run(long id) {
		return db(s -> (Script) s.get(Script.class, id));
	}

	/**
	 * Loads the run inside a db session and lets the lambda edit it; later reads in this class see
	 * the edit.
	 */
	private static void change(long id, Consumer<Script> change) {
		db(s -> {
			change.accept((Script) s.get(Script.class, id));
			return null;
		});
	}

	/**
	 * uniqueResult expects at most one activity per run; a second one would make the query throw.
	 */
	private static NodeActivity activity(long runId) {
		return db(s -> (NodeActivity) s.createQuery("from NodeActivity where script.id = :id").setParameter("id", runId).uniqueResult());
	}

	/**
	 * Base64 output can hold + and /, so it is URL-encoded again; a raw + would otherwise reach
	 * the server as a space.
	 */
	private static String file(String name, String text) {
		return "&fileName=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&fileContents="
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/**
	 * Assertions and timeouts are always sent as zero; only failures and warnings vary.
	 */
	private static String counts(int failures, int warnings) {
		return "&failures=" + failures + "&assertions=0&warnings=" + warnings + "&timeouts=0";
	}

	@Test
	public void pollRegistersTheNodeAndHandsItTheOldestPendingRun() throws Exception {
		Files.writeString(new File("scripts/example.bb").toPath(), "script body");
		Files.writeString(new File("scripts/form.bxt").toPath(), "<form/>");
		// + in the form decodes to a space, so the attributes read "ie, fast"; key -1 marks a new
		// variable, host=example.org.
		long first = newRun("Agent", "&plan.executionAttributes=ie,+fast&plan.v.-1=host&plan.vval.-1=example.org");
		long second = newRun("Agent2", "");

		// The node offers fast,ie in the other order and without the space, yet the first run is
		// still assigned to it.
		String answer = get("/bbq/agentPoll?nodeid=n1&os=2.5.1&assign=true&att=fast,ie").body();
		assertTrue(answer.contains("<status>ok</status>") && answer.contains("<assigned>true</assigned>"));
		// Both runs are counted, although this same answer moves the first one to Running.
		assertTrue(answer.contains("<pendingCount>2</pendingCount>"));
		assertTrue(answer.contains("<script id=\"" + first + "\" plan=\"Agent\" file=\"example.bb\""));
		assertTrue(answer.contains("<variable name=\"host\" value=\"example.org\"/>"));
		assertTrue(answer.contains("<scriptContents>" + Base64.getEncoder().encodeToString("script body".getBytes()) + "</scriptContents>"));
		// The trailing 7 is the length of the seven characters written to form.bxt; the number
		// before it only has to be digits.
		assertTrue(answer.matches("(?s).*<templates>[^<]*form.bxt:\\d+:7[^<]*</templates>.*"));
		assertEquals("Running", run(first).getStatus());
		assertEquals("In Progress", activity(first).getStatus());
		assertEquals("Pending", run(second).getStatus());

		// A poll without assign hands back the run the node already holds and stores prg as the
		// run's progress.
		assertTrue(poll("n1", "os=2.5.1&prg=50").contains("<script id=\"" + first + "\""));
		assertEquals(50f, run(first).getProgress(), 0f);
		assertTrue(get("/wtm/agentPoll?os=2.5.1").body().contains("<status>failed</status>"));
	}

	@Test
	public void assignmentSkipsPlatformAttributeBlockAndWaitingSlaveRuns() throws Exception {
		// None of these three runs may reach node n98: one is kept off by platform mask, one by
		// its ie attribute and one by an active block on its plan.
		newRun("XPOnly", "&platformMask=8");
		newRun("NeedsIE", "&plan.executionAttributes=ie");
		long blocked = savePlan("Blocked", "");
		activateBlock(saveBlock("&block.name=Blocked&block.blockScope=SPECIFIC&block.testPlans[0]=" + blocked));
		get("/bbq/addScript?planId=" + blocked);
		assertTrue(poll("n98", "os=1.0&assign=true").contains("<assigned>false</assigned>"));
		db(s -> s.createQuery("update Script set status = 'Deleted' where status = 'Pending'").executeUpdate());

		// The slave is made older than its master, so it is met first and must wait.
		long planId = savePlan("MasterSlave", "&plan.masterSlaveMode=MASTERSLAVE&plan.instances=2");
		get("/bbq/addScript?planId=" + planId);
		List<Script> runs = runsOf(planId);
		long master = runs.get(0).getId();
		long slave = runs.get(1).getId();
		change(slave, r -> r.setCreateDateTime(new Timestamp(0)));
		// The master is handed out first and waits; the polling node's remoteAddr is copied onto
		// its slave as masterHost.
		assertTrue(poll("m1", "os=2.5.1&assign=true&remoteAddr=127.0.0.1").contains("<script id=\"" + master + "\""));
		assertEquals("Waiting", run(master).getStatus());
		assertEquals("127.0.0.1", run(slave).getMasterHost());
		// Taking the slave releases the waiting master, so both end Running.
		assertTrue(poll("s1", "os=2.5.1&assign=true").contains("<script id=\"" + slave + "\""));
		assertEquals("Running", run(master).getStatus());
		assertEquals("Running", run(slave).getStatus());

		// {slaves: [the slave]}, built as JavaScript statements; a master flag left null is derived
		db(s -> s.createSQLQuery("update script set is_master = null where id = :id").setParameter("id", master).executeUpdate());
		// The answer is JavaScript with generated variable names. The first regex finds the
		// variable stored under slaves, the second the variable in its slot 0, whose object must
		// carry the slave's id.
		String js = get("/wtm/slave?script=" + master).body();
		String list = js.replaceFirst("(?s).*\\[\"slaves\"\\] = (\\w+);.*", "$1");
		assertTrue(js.contains("var " + list + " = [null];"));
		String element = js.replaceFirst("(?s).*" + list + "\\[0\\] = (\\w+);.*", "$1");
		assertTrue(js.matches("(?s).*var " + element + " = \\{[^}]*, id:" + slave + ",.*"));
	}

	@Test
	public void timedOutAndCancellingRunsComeBackAsCancel() throws Exception {
		long slow = newRun("Slow", "&plan.timeoutMinutes=1");
		poll("t1", "os=2.5.1&assign=true");
		// Begun 120000 ms (two minutes) ago, which is past the plan's one-minute timeout.
		db(s -> {
			((NodeActivity) s.createQuery("from NodeActivity where script.id = :id").setParameter("id", slow).uniqueResult())
					.setBeginDateTime(new Timestamp(System.currentTimeMillis() - 120000));
			return null;
		});
		// The next poll answers cancel for the run, marks the run Timed Out and marks its activity
		// Cancelled.
		assertTrue(poll("t1", "os=2.5.1").contains("<cancel>" + slow + "</cancel>"));
		assertEquals("Timed Out", run(slow).getStatus());
		assertEquals("Cancelled", activity(slow).getStatus());

		long deleted = newRun("Cancelled", "");
		poll("t2", "os=2.5.1&assign=true");
		get("/bbq/deleteScript?scriptId=" + deleted);
		// Deleting a run the node holds makes that node's next poll answer cancel and close the
		// activity.
		assertTrue(poll("t2", "os=2.5.1").contains("<cancel>" + deleted + "</cancel>"));
		assertEquals("Cancelled", activity(deleted).getStatus());
	}

	@Test
	public void resultStoresTheReportAndTheGzippedScript() throws Exception {
		long id = newRun("Reported", "");
		poll("r1", "os=2.5.1&assign=true");
		// The third file name climbs out of the report directory; the check below shows it is not
		// written under webapps/bbq.
		String answer = post("/bbq/agentResult", "scriptId=" + id + "&status=ok" + counts(0, 1) + file(id + ".html", "<p>report</p>")
				+ file(id + ".bx", "the result script") + file("../../escaped.txt", "no")).body();
		assertTrue("answers as the node's poll", answer.contains("<status>ok</status>"));
		Script run = run(id);
		assertEquals("Finished", run.getStatus());
		// No failures and one warning give the result Warnings, and posting the result frees the
		// node.
		assertEquals("Warnings", run.getResult());
		assertTrue(run.getHasResultReport() && run.getHasResultScript());
		assertEquals("Available", activity(id).getNode().getStatus());
		assertFalse(new File("webapps/bbq/escaped.txt").exists());

		assertEquals("<p>report</p>", get("/reports/" + id + "/" + id + ".html").body());
		HttpResponse<byte[]> download = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create(BASE + "/wtm/downloadScriptResult?scriptId=" + id)).build(), HttpResponse.BodyHandlers.ofByteArray());
		// The body is sent gzip-encoded and HttpClient does not decode it, so it is unzipped by
		// hand below.
		assertEquals("gzip", download.headers().firstValue("Content-Encoding").get());
		assertTrue(download.headers().firstValue("Content-Disposition").get().endsWith("filename=" + id + ".bx"));
		assertEquals("the result script", new String(new GZIPInputStream(new ByteArrayInputStream(download.body())).readAllBytes()));
	}

	@Test
	public void resultCountsAndFailureGiveTheResult() throws Exception {
		// Each case is posted fields, expected status, expected result: 0 failures give Success, 2
		// give Failures, and a failed status keeps the reason as the result.
		String[][] cases = { { "&status=ok" + counts(0, 0), "Finished", "Success" }, { "&status=ok" + counts(2, 0), "Finished", "Failures" },
				{ "&status=failed&reason=no+browser", "Failed", "no browser" } };
		for (String[] c : cases) {
			long id = newRun("Counted", "");
			poll("c1", "os=2.5.1&assign=true");
			post("/bbq/agentResult", "scriptId=" + id + c[0]);
			assertEquals(c[1], run(id).getStatus());
			assertEquals(c[2], run(id).getResult());
		}
	}

	@Test
	public void resultMailGoesByThreshold() throws Exception {
		// A local SMTP catcher on port 18025; setMailServer points the server at it and returns
		// the old settings form, which is posted back at the end.
		Wiser smtp = new Wiser(18025);
		smtp.setHostname("localhost");
		smtp.start();
		String mailServer = setMailServer("localhost", "18025");
		try {
			// Pairs of notify threshold and failure count, one run each.
			String[][] cases = { { "always", "0" }, { "warnings", "0" }, { "errors", "1" } };
			for (String[] c : cases) {
				long id = newRun("Mailed", "");
				change(id, r -> {
					r.setNotifyEmail("dev@example.org");
					r.setNotifyThreshold(c[0]);
				});
				poll("mail", "os=2.5.1&assign=true");
				post("/bbq/agentResult", "scriptId=" + id + "&status=ok" + counts(Integer.parseInt(c[1]), 0));
			}
			List<WiserMessage> mails = smtp.getMessages();
			assertEquals("always and errors mail, warnings on a success does not", 2, mails.size());
			assertEquals("dev@example.org", mails.get(0).getEnvelopeReceiver());
			assertEquals("Test \"Mailed\" finished: success", mails.get(0).getMimeMessage().getSubject());
			assertTrue(mails.get(0).getMimeMessage().getContent().toString().contains("/reports/"));
			assertEquals("Test \"Mailed\" failed", mails.get(1).getMimeMessage().getSubject());
		} finally {
			smtp.stop();
		}
		// The catcher is stopped by now, so sending fails; the result must still be stored and
		// answered normally.
		try {
			long id = newRun("Unmailed", "");
			change(id, r -> r.setNotifyEmail("dev@example.org"));
			poll("mail", "os=2.5.1&assign=true");
			String answer = post("/bbq/agentResult", "scriptId=" + id + "&status=ok" + counts(0, 0)).body();
			assertTrue("mail server down: answers as the node's poll", answer.contains("<status>ok</status>"));
			assertEquals("Finished", run(id).getStatus());
		} finally {
			post("/bbq/settings", mailServer);
		}
	}

	@Test
	public void archivableRunTurnsDeletedAfterItsArchiveTime() throws Exception {
		// A Success run with a 300 ms archive time is turned Deleted soon after its result is
		// posted; waitFor allows 5 s for it.
		long id = newRun("Archived", "");
		change(id, r -> {
			r.setArchiveThreshold("Success");
			r.setArchiveTimeMs(300L);
		});
		poll("a1", "os=2.5.1&assign=true");
		post("/bbq/agentResult", "scriptId=" + id + "&status=ok" + counts(0, 0));
		waitFor(5000, () -> "Deleted".equals(run(id).getStatus()));
		assertEquals("Deleted", run(id).getStatus());

		// At start, finished runs are timed for archiving again.
		long finished = newRun("ArchivedAtStart", "");
		change(finished, r -> {
			r.setStatus("Finished");
			r.setResult("Success");
			r.setArchiveThreshold("Success");
			r.setArchiveTimeMs(300L);
		});
		// This run never went through agentResult, so only the restart can have scheduled it.
		restart();
		waitFor(5000, () -> "Deleted".equals(run(finished).getStatus()));
		assertEquals("Deleted", run(finished).getStatus());
	}

	@Test
	public void templateGoesOnlyToTheNodeRunningTheScript() throws Exception {
		Files.writeString(new File("scripts/page.bxt").toPath(), "<page/>");
		long id = newRun("Templated", "");
		poll("tp", "os=2.5.1&assign=true");
		// The template is given only to the node holding the run; another node id, or a name
		// climbing out with .., gets a 500.
		assertEquals("<page/>", get("/wtm/template?get=&nodeId=tp&scriptId=" + id + "&name=page.bxt").body());
		assertEquals(500, get("/wtm/template?get=&nodeId=other&scriptId=" + id + "&name=page.bxt").statusCode());
		assertEquals(500, get("/wtm/template?get=&nodeId=tp&scriptId=" + id + "&name=../etc/bbq.properties").statusCode());
	}
}
