/*
 * Recreates data as an older install left it: a plan saved through the old /bbq/savePlan form with
 * no list of script files, and runs whose is_master is null. It then stamps the schema version 969
 * and restarts. The checks confirm that start-up filled the plan's file list, linked the pending
 * run to it, set the finished run's report flag, cleared every null is_master, and recorded schema
 * 1600.
 */
package com.syrotor.bbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrotor.bbq.model.InstallInfo;
import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.model.TestPlan;

import java.sql.Timestamp;

import org.junit.Test;

public class UpgradeTest extends ServerTestBase {

	private static InstallInfo info() {
		return db(s -> (InstallInfo) s.createQuery("from InstallInfo").uniqueResult());
	}

	private static long oldRun(TestPlan plan, String status) {
		return db(s -> {
			Script run = new Script();
			run.setPlan(plan);
			run.setStatus(status);
			run.setHasResultReport(false);
			run.setCreateDateTime(new Timestamp(System.currentTimeMillis()));
			s.save(run);
			// Native SQL after the save leaves is_master null, which the last assertion requires
			// the upgrade to replace.
			s.createSQLQuery("update script set is_master = null where id = :id").setParameter("id", run.getId()).executeUpdate();
			return run.getId();
		});
	}

	@Test
	public void startUpgradesADatabaseStampedWithAnOlderSchema() throws Exception {
		// The older call saves a plan with one script file and no list of them, as plans once were.
		post("/bbq/savePlan", "planId=-1&scriptId=" + exampleFileId() + "&name=Legacy&description=&executionAttributes=&timeoutMinutes=5&platformMask=");
		// Only the plan's id is used after the restart; the upgraded state is reloaded from the
		// database.
		TestPlan plan = db(s -> (TestPlan) s.createQuery("from TestPlan where name = 'Legacy'").uniqueResult());
		assertTrue(plan.getScriptFiles().isEmpty());
		long pending = oldRun(plan, "Pending");
		long finished = oldRun(plan, "Finished");
		db(s -> {
			((InstallInfo) s.createQuery("from InstallInfo").uniqueResult()).setSchemaVersion(969);
			return null;
		});

		restart();

		assertEquals(1600, info().getSchemaVersion());
		TestPlan upgraded = db(s -> (TestPlan) s.get(TestPlan.class, plan.getId()));
		assertEquals("example.bb", upgraded.getScriptFiles().get(0).getScriptFile().getName());
		assertEquals("example.bb", db(s -> ((Script) s.get(Script.class, pending)).getTestPlanScript().getScriptFile().getName()));
		// oldRun saved this run with hasResultReport false, so true here is the upgrade's work.
		assertTrue(db(s -> ((Script) s.get(Script.class, finished)).getHasResultReport()));
		assertEquals(0, count("from Script where isMaster is null"));
	}
}
