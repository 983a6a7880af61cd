/*
 * Timer task that turns one test plan into a new batch of pending scripts each time it fires.
 * launch opens a transaction on the current Hibernate session, loads the plan by id and saves a
 * fresh TestPlanInstance. It then calls createScript once per script file, or once per file and
 * selected platform when the plan has a platform mask, and finally updates the instance and
 * commits. Any exception rolls the transaction back and surfaces as TestLaunchException. run
 * catches that and only logs it, so the Timer thread keeps running for later firings.
 */
package com.syrotor.bbq.engine;

import com.syrotor.bbq.model.MasterSlaveMode;
import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.model.TestPlan;
import com.syrotor.bbq.model.TestPlanInstance;
import com.syrotor.bbq.model.TestPlanScript;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.TestLaunchException;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimerTask;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class ScriptRunner extends TimerTask {
	private static SLogger log = SLogger.getInstance(ScriptRunner.class);


	private String notifyEmail = null;
	private Long planId = null;
	private String notifyThreshold;
	private String archiveThreshold;
	/**
	 * Archive delay copied onto each Script; Schedule passes -1 when no archive time applies.
	 */
	private long archiveTimeMs;


	public ScriptRunner(Long planId,
						String notifyEmail,
						String notifyThreshold,
						String archiveThreshold,
						long archiveTimeMs) {
		this.notifyEmail = notifyEmail;
		this.planId = planId;
		this.notifyThreshold = notifyThreshold;
		this.archiveThreshold = archiveThreshold;
		this.archiveTimeMs = archiveTimeMs;
	}

	/**
	 * All scripts of one firing share one transaction: either the instance and every script are
	 * saved, or, on any exception, none of them are.
	 */
	public void launch() throws TestLaunchException {
		Session s = HibernateUtil.getSessionFactory().getCurrentSession();
		Transaction tran = null;
		try {
			// Load the test plan
			tran = s.beginTransaction();
			TestPlan tp = (TestPlan) s.load(TestPlan.class,planId);
			log.info("Running scheduled Test " + planId + "(" + tp.getName() + ") with notification to " + notifyEmail + " at " +
				"threshold " + notifyThreshold);
			// Create a test plan instance
			TestPlanInstance tpi = new TestPlanInstance();
			tpi.setTestPlan(tp);
			// Saved before any script so each Script can refer to it through setTestPlanInstance.
			s.save(tpi);

			// Only the scripts of the first script file get isMaster true, and only in MASTERSLAVE
			// mode. That covers every platform copy of that file. The loop clears it for all later
			// files.
			Boolean isMaster = MasterSlaveMode.MASTERSLAVE.equals(tp.getMasterSlaveModeEnum());

			for (TestPlanScript tps : tp.getScriptFiles()) {
				// Without a mask each file yields exactly one script with a null platform.
				if (tp.getPlatformMask() == null) {
					createScript(s, tpi, notifyEmail, tp, tps, null, isMaster);
				} else {
					// Each of the three platform bits that is set adds one copy of the file. A
					// mask with the WIN98 and WINXP bits gives two scripts per file, and a mask
					// with none of them gives none.
					long platformMask = tp.getPlatformMask().longValue();
					if ((platformMask & TestPlan.PLATFORM_WIN98) == TestPlan.PLATFORM_WIN98) {
						createScript(s, tpi, notifyEmail, tp, tps, new Long(TestPlan.PLATFORM_WIN98), isMaster);
					}
					if ((platformMask & TestPlan.PLATFORM_WIN2K) == TestPlan.PLATFORM_WIN2K) {
						createScript(s, tpi, notifyEmail, tp, tps, new Long(TestPlan.PLATFORM_WIN2K), isMaster);
					}
					if ((platformMask & TestPlan.PLATFORM_WINXP) == TestPlan.PLATFORM_WINXP) {
						createScript(s, tpi, notifyEmail, tp, tps, new Long(TestPlan.PLATFORM_WINXP), isMaster);
					}
				}
				isMaster = false;
			}
			// Updated after the loop so the instance is persisted with the scripts createScript
			// added to its collection.
			s.update(tpi);

			tran.commit();
		} catch (Exception e) {
			tran.rollback();
			throw new TestLaunchException(e);
		}
	}

	/**
	 * TimerTask.run cannot throw the checked TestLaunchException, so failures end here as a log
	 * entry.
	 */
	public void run() {
		try {
			launch();
		} catch (TestLaunchException e) {
			log.error("Unable to launch script for plan " + planId,e);
		}

	}

	private void createScript(Session s,
							   TestPlanInstance tpi,
							   String notifyEmail, TestPlan tp, TestPlanScript tps, Long platformMask, Boolean isMaster) {
		Script script = new Script();
		script.setNotifyEmail(notifyEmail);
		script.setStatus("Pending");
		script.setPlan(tp);
		// Each script gets its own TestPlanScript built from tps, not the plan's own object.
		script.setTestPlanScript(new TestPlanScript(tps));
		script.setPlatformMask(platformMask);
		script.setNotifyThreshold(notifyThreshold);
		script.setArchiveTimeMs(archiveTimeMs);
		script.setArchiveThreshold(archiveThreshold);
		script.setTestPlanInstance(tpi);
		script.setIsMaster(isMaster);

		// Create times within one instance must differ. If the new script would not be later than
		// the latest script, it gets the latest time plus 1 ms (e.g. 1000, 1001, 1002).
		Script latestScript = tpi.getScripts().isEmpty()
										  ? script : Collections.max(tpi.getScripts(), new Comparator<Script>() {
			public int compare(Script o1, Script o2) {
				return o1.getCreateDateTime().compareTo(o2.getCreateDateTime());
			}
		});

		
		long now = System.currentTimeMillis();
		// latestScript is the new script itself only when the instance had no scripts yet, which
		// skips the check.
		if (latestScript != script && now <= latestScript.getCreateDateTime().getTime()) {
			log.info("Scripts have eqyal timestamp.  Adding offset to ensure uniqueness");
			now = latestScript.getCreateDateTime().getTime() + 1;
		}

		script.setCreateDateTime(new Timestamp(now));

		// Adding the script to the instance before the next call lets Collections.max see this
		// script's time.
		tpi.getScripts().add(script);

		s.save(script);
		log.info("Saved new script " + script.getId());
	}

}
