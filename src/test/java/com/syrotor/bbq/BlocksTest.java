/*
 * Drives block templates and active blocks through the /wtm blocks pages and removeBlock, and
 * checks the stored rows. Templates are saved with saveBlock and turned into active blocks with
 * activateBlock. They end by removal, by their length running out or by their unblock URL
 * answering. Activation is checked against node activities started with runOnNewNode.
 */
package com.syrotor.bbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrotor.bbq.model.Block;
import com.syrotor.bbq.model.BlockTemplate;
import com.syrotor.bbq.model.NodeActivity;
import com.syrotor.bbq.util.HibernateUtil;

import java.sql.Timestamp;

import org.junit.Test;

public class BlocksTest extends ServerTestBase {

	private static String blockStatus(long id) {
		return db(s -> ((Block) s.get(Block.class, id)).getStatus());
	}

	/** A new plan's run, Running on a node with an In Progress activity; gives the activity id. */
	private static long runningActivity(long planId) throws Exception {
		get("/bbq/addScript?planId=" + planId);
		// Puts the plan's one run on a fresh node and returns the activity's id, not the run's.
		long runId = runsOf(planId).get(0).getId();
		return db(s -> runOnNewNode(s, runId).getId());
	}

	private static NodeActivity activity(long id) {
		return db(s -> (NodeActivity) s.get(NodeActivity.class, id));
	}

	@Test
	public void blockTemplatesAreValidatedSavedListedAndDeleted() throws Exception {
		long plan = savePlan("Blockable", "");
		assertTrue(get("/wtm/blocks").body().contains(">Blockable</option>"));

		long before = count("from BlockTemplate");
		// Block id -1 asks for a new template; a blank name fails validation and no row is
		// written.
		String failed = post("/wtm/blocks", "save=&block.id=-1&block.name=&block.blockScope=ALL").body();
		assertTrue(failed.contains("\"failed validation\"") && failed.contains("fieldName:\"block.name\""));
		assertEquals(before, count("from BlockTemplate"));

		// An empty unblockUrl is accepted, and the length 30 is stored as given.
		long id = saveBlock("&block.name=Release&block.blockScope=SPECIFIC&block.testPlans[0]=" + plan + "&block.length=30&block.unblockUrl=");
		BlockTemplate saved = db(s -> (BlockTemplate) s.get(BlockTemplate.class, id));
		assertEquals("Blockable", saved.getTestPlans().get(0).getName());
		assertEquals(Long.valueOf(30), saved.getLength());
		assertTrue(get("/wtm/blocks?json").body().contains("name:\"Release\""));

		get("/wtm/blocks?delete=&block.id=" + id);
		assertFalse(get("/wtm/blocks?json").body().contains("name:\"Release\""));
	}

	@Test
	public void activatingCancelsInScopeActivitiesAndRemovingCancelsTheBlock() throws Exception {
		long inPlan = savePlan("InScope", "");
		long outPlan = savePlan("OutOfScope", "");
		long inside = runningActivity(inPlan);
		long outside = runningActivity(outPlan);

		long specific = saveBlock("&block.name=Specific&block.blockScope=SPECIFIC&block.testPlans[0]=" + inPlan);
		long blockId = activateBlock(specific);
		assertEquals("ACTIVE", blockStatus(blockId));
		// A SPECIFIC block cancels the activity of a run on its plan and returns that run to
		// Pending, leaving other plans' activities In Progress.
		assertEquals("Cancelling", activity(inside).getStatus());
		assertEquals("Pending", activity(inside).getScript().getStatus());
		assertEquals("In Progress", activity(outside).getStatus());

		get("/wtm/blocks?remove=&activeBlock.id=" + blockId);
		assertEquals("CANCELLED", blockStatus(blockId));

		long all = saveBlock("&block.name=All&block.blockScope=ALL");
		// Activation answers a JavaScript string statement; an ALL block reaches the activity the
		// SPECIFIC block skipped.
		assertEquals("\"ok\";", get("/wtm/blocks?activate=&block.id=" + all).body().trim());
		assertEquals("Cancelling", activity(outside).getStatus());
		// The newest Block row is the one just activated, since nothing else made a block in
		// between.
		long allBlock = db(s -> (Long) s.createQuery("select max(id) from Block").uniqueResult());
		// removeBlock by template id cancels that template's active block; the later call shows
		// activeBlock.id works as well.
		assertEquals("ok", get("/wtm/removeBlock?block.id=" + all).body());
		assertEquals("CANCELLED", blockStatus(allBlock));

		long again = activateBlock(all);
		get("/wtm/removeBlock?activeBlock.id=" + again);
		assertEquals("CANCELLED", blockStatus(again));
	}

	@Test
	public void blocksExpireAfterTheirLengthAndAfterTheirUrlAnswers() throws Exception {
		long timed = saveBlock("&block.name=Timed&block.blockScope=ALL&block.length=1");
		long blockId = activateBlock(timed);
		// Backdating creation two minutes against a one-minute length, then restarting, lets the
		// server expire the block within 5 s.
		db(s -> {
			((Block) s.get(Block.class, blockId)).setCreateDateTime(new Timestamp(System.currentTimeMillis() - 120000));
			return null;
		});
		restart();
		waitFor(5000, () -> "EXPIRED".equals(blockStatus(blockId)));
		assertEquals("EXPIRED", blockStatus(blockId));

		// The unblock task runs every minute: once the URL answers, the next run expires the block.
		long url = saveBlock("&block.name=Url&block.blockScope=ALL&block.unblockUrl=" + BASE + "/bbq/getScripts");
		long urlBlock = activateBlock(url);
		// Port 1 refuses connections, so this task's fetch fails; two failing runs leave the block
		// ACTIVE, and each run must end its transaction.
		URLUnBlockTask down = new URLUnBlockTask(urlBlock, "http://localhost:1/");
		down.run();
		assertFalse("the task ends its transaction", HibernateUtil.currentSession().getTransaction().isActive());
		down.run();
		assertEquals("ACTIVE", blockStatus(urlBlock));
		// Against a URL that answers, the first run leaves the block ACTIVE and the second expires
		// it.
		URLUnBlockTask task = new URLUnBlockTask(urlBlock, BASE + "/bbq/getScripts");
		task.run();
		assertEquals("ACTIVE", blockStatus(urlBlock));
		task.run();
		assertEquals("EXPIRED", blockStatus(urlBlock));
	}
}
