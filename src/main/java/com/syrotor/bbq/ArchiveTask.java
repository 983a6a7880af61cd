/*
 * Marks one script Deleted when the timer fires, unless it is already Purged. A script still
 * Running only triggers a warning and is marked Deleted anyway. Errors are logged and the
 * transaction rolled back rather than thrown, so an exception never escapes run to stop the
 * Timer's thread.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.util.TimerTask;

import org.hibernate.Session;

/**
 * AutoArchive script.
 */
public class ArchiveTask extends TimerTask {

    private static SLogger log = SLogger.getInstance(ArchiveTask.class);

    /**
     * Only the id is kept, so the script is loaded in a new transaction when the task runs.
     */
    private Long scriptId;
    public ArchiveTask(Long scriptId) {
    	this.scriptId = scriptId;
	}

    @Override
	public void run() {
		Session session = HibernateUtil.currentSession();
		try {
	    	session.beginTransaction();
	    	Script script = (Script)session.load(Script.class, scriptId);
	    	// Archive the script
			if("Running".equals(script.getStatus())) {
				// XXX We might want to send an alert here
				log.warn("Script has reached autoarchive limit while still running.");
			}
			if("Purged".equals(script.getStatus())) {
				log.info("Script " + script.getId() + " scheduled for autoarchive is already purged.  Skipping auto-archive.");
			} else {
				log.info("Archiving script " + script.getId());
				script.setStatus("Deleted");
			}
	    	session.getTransaction().commit();
		} catch(Exception e) {
			log.error("Failed to autoarchive script " + scriptId, e);
			if(session.getTransaction() != null) {
				session.getTransaction().rollback();
			}
		}
	}
}
