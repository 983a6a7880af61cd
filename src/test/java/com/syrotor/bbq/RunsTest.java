/*
 * Checks how addScript turns a plan into runs, the long poll of getScripts for live status, and
 * how deleteScript cascades to activities, nodes, whole instances and blocks.
 */
package com.syrotor.bbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrotor.bbq.model.Block;
import com.syrotor.bbq.model.Node;
import com.syrotor.bbq.model.NodeActivity;
import com.syrotor.bbq.model.Script;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class RunsTest extends ServerTestBase {

	@Test
	public void runNowMakesOneRunPerPlatformBitWithDistinctCreateTimes() throws Exception {
		// 30 script files make 90 runs in one instance, many of them in one millisecond
		StringBuilder files = new StringBuilder();
		// Indices 1 to 29 add 29 files to the one at index 0, making 30.
		for (int i = 1; i < 30; i++) {
			files.append("&plan.scriptFiles[").append(i).append("]=").append(exampleFileId());
		}
		// Mask 13 gives three platforms, so 30 files make 90 runs.
		long id = savePlan("Mask13", "&platformMask=13" + files);
		HttpResponse<String> r = get("/bbq/addScript?planId=" + id + "&notifyEmail=me@example.org");
		// Run now redirects to the run list and sets a bbq cookie.
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").get().endsWith("/bbq/listScripts"));
		assertTrue(r.headers().firstValue("Set-Cookie").get().startsWith("bbq="));

		List<Script> runs = runsOf(id);
		assertEquals(90, runs.size());
		HashSet<String> platforms = new HashSet<>();
		HashSet<Long> times = new HashSet<>();
		for (Script run : runs) {
			assertEquals("Pending", run.getStatus());
			assertEquals("me@example.org", run.getNotifyEmail());
			platforms.add(run.getPlatform());
			times.add(run.getCreateDateTime().getTime());
		}
		assertEquals(new HashSet<>(List.of("Win98", "Win2K", "WinXP")), platforms);
		// Every run gets its own create time, even when many are made within one millisecond.
		assertEquals(90, times.size());
	}

	@Test
	public void noMaskGivesOneAnyRunAndMasterSlaveFlagsTheFirstFileOnly() throws Exception {
		long any = savePlan("NoMask", "");
		get("/bbq/addScript?planId=" + any);
		assertEquals("any", runsOf(any).get(0).getPlatform());
		assertEquals(1, runsOf(any).size());

		// Three instances on the two platforms of mask 5 give 6 runs; in runsOf order only the
		// first two are masters.
		long ms = savePlan("MS", "&plan.masterSlaveMode=MASTERSLAVE&plan.instances=3&platformMask=5");
		get("/bbq/addScript?planId=" + ms);
		List<Script> runs = runsOf(ms);
		assertEquals(6, runs.size());
		assertEquals("[true, true, false, false, false, false]", runs.stream().map(Script::getIsMaster).toList().toString());
	}

	@Test
	public void unknownPlanGivesTheErrorPage() throws Exception {
		// An unknown plan id ends in AddScriptAction's unhandled-exception page.
		assertTrue(get("/bbq/addScript?planId=987654").body().contains("AddScriptAction experienced an unhandled exception"));
	}

	/**
	 * True when some thread's top frame is wait and GetScriptsAction is on its stack, meaning a
	 * getScripts call is parked until something changes.
	 */
	private static boolean getScriptsIsWaiting() {
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> stack.length > 1 && "wait".equals(stack[0].getMethodName())
				&& Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(GetScriptsAction.class.getName())));
	}

	@Test
	public void liveStatusAnswersChangesSinceAndWakesOnCommit() throws Exception {
		long id = savePlan("Live", "");
		get("/bbq/addScript?planId=" + id);
		activateBlock(saveBlock("&block.name=LiveBlock&block.blockScope=SPECIFIC"));
		String all = get("/bbq/getScripts").body();
		// Without since, every run is returned with status ok, and active blocks are listed
		// alongside.
		assertTrue(all.contains("\"name\":\"Live\"") && all.contains("\"status\":\"ok\""));
		assertTrue("blocks too", all.contains("\"name\":\"LiveBlock\""));

		// since lies 50 ms after now, and the 100 ms sleep puts it in the past, so it falls after
		// the Live run and before the Woke run.
		long since = System.currentTimeMillis() + 50;
		Thread.sleep(100);
		long started = System.currentTimeMillis();
		CompletableFuture<String> waiting = CompletableFuture.supplyAsync(() -> {
			try {
				return get("/bbq/getScripts?since=" + since + "&timeout=20000").body();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		waitFor(5000, RunsTest::getScriptsIsWaiting);
		assertTrue("the call waits while nothing changed", getScriptsIsWaiting());
		// Adding a run wakes the waiting call well before its 20000 ms timeout; the 10 s bound
		// below checks that.
		long woke = savePlan("Woke", "");
		get("/bbq/addScript?planId=" + woke);
		String changed = waiting.get();
		assertTrue(System.currentTimeMillis() - started < 10000);
		assertTrue(changed.contains("\"name\":\"Woke\""));
		assertFalse("older runs are left out", changed.contains("\"name\":\"Live\""));
	}

	@Test
	public void deletingRunsCancelsActivitiesWholeInstancesAndBlocks() throws Exception {
		long id = savePlan("Del", "");
		get("/bbq/addScript?planId=" + id);
		long runId = runsOf(id).get(0).getId();
		long blockId = activateBlock(saveBlock("&block.name=Deletable&block.blockScope=SPECIFIC"));
		long[] ids = db(s -> {
			NodeActivity a = runOnNewNode(s, runId);
			return new long[] { a.getId(), a.getNode().getId() };
		});
		// The answer is a JavaScript assignment; deleting the run sets its activity to Cancelling
		// and frees its node.
		assertEquals("x = {\"result\":\"success\"}", get("/bbq/deleteScript?scriptId=" + runId).body());
		assertEquals("Deleted", runsOf(id).get(0).getStatus());
		assertEquals("Cancelling", db(s -> ((NodeActivity) s.get(NodeActivity.class, ids[0])).getStatus()));
		assertEquals("Available", db(s -> ((Node) s.get(Node.class, ids[1])).getStatus()));

		long ms = savePlan("DelMS", "&plan.masterSlaveMode=MASTERSLAVE&plan.instances=2");
		get("/bbq/addScript?planId=" + ms);
		// One slave's id, with a trailing comma, deletes every run of its instance, and blockIds
		// cancels the block in the same call.
		String answer = get("/bbq/deleteScript?scriptIds=" + runsOf(ms).get(1).getId() + ",&blockIds=" + blockId).body();
		assertEquals("x = {\"result\":\"success\"}", answer);
		assertTrue(runsOf(ms).stream().allMatch(r -> "Deleted".equals(r.getStatus())));
		assertEquals("CANCELLED", db(s -> ((Block) s.get(Block.class, blockId)).getStatus()));
	}
}
