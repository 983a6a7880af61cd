/*
 * Answers a poll for scripts and blocks changed since a client-given time, as JSON that includes a
 * serverTime the client can send back as since. When nothing has changed and a positive timeout is
 * given, the request thread waits on a shared monitor until notifyScriptUpdate is called or the
 * timeout passes, then queries once more. Without since, every block and every script not marked
 * Deleted is returned. Errors produce a status "error" body instead of an exception.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.model.Block;
import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.Util;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List quick status about currently running test plans.
 * This class acts as a long polls servlet, hence the wait() on a signal object.
 */
public class GetScriptsAction extends Action {

    /**
     * Waiting in exec and notifying in notifyScriptUpdate both synchronize on this shared monitor.
     */
    public static Object scriptWaitSignal = new Object();
    private static SLogger log = SLogger.getInstance(GetScriptsAction.class);

    @Override
	public String exec(HttpServletRequest request) throws ServletException, IOException {
		// caller can set a timeout so that long polling can be used in ajax
    	long timeout = 0;
    	if(!Util.blank(request.getParameter("timeout"))) {
    		timeout = Long.parseLong(request.getParameter("timeout"));
    	}
		Session session = HibernateUtil.getSessionFactory().getCurrentSession();
		Transaction tx = null;
		JSONObject jo = new JSONObject();
		try {
			// We have to track time on server side in order to coordinate with modificationtime
			long serverTime = System.currentTimeMillis();

			tx = session.beginTransaction();
			Timestamp since = null;

			if(request.getParameter("since") != null) {
				// since uses epoch milliseconds, the same unit as serverTime.
				since = new Timestamp(Long.parseLong(request.getParameter("since")));
			}

			List<Block> dirtyBlocks;
			List<Script> dirtyScripts;
			dirtyBlocks = queryBlocks(session, since);
			dirtyScripts = queryScripts(since);
			if(dirtyBlocks.isEmpty() && dirtyScripts.isEmpty() && timeout > 0L) {
				// Wait on a monitor
				synchronized(scriptWaitSignal) {
					log.info("Waiting " + timeout + " for script activity");
					// wait returns on notifyAll, on timeout or spuriously; in every case the
					// queries run only once more, so an empty answer is still possible.
					scriptWaitSignal.wait(timeout);
				}
				// Re-query
				dirtyScripts = queryScripts(since);
				dirtyBlocks = queryBlocks(session, since);
			}
			JSONArray ja = new JSONArray();
			for(Script script : dirtyScripts) {
				ja.put(script.toJSON());
			}
			JSONArray blocksList = new JSONArray();
			for(Block block : dirtyBlocks) {
				blocksList.put(block.toJSON());
			}
			jo.put("blocks", blocksList);
			jo.put("scripts", ja);
			jo.put("serverTime", serverTime);
			jo.put("status", "ok");
			tx.commit();
		} catch(Exception e) {
			jo.put("status", "error");
			jo.put("error", e.toString());
			log.error("Unable to list scripts", e);
			tx.rollback();
		}
		response.getOutputStream().print(jo.toString());
		return null;
	}

	/**
	 * With since, only blocks modified strictly after it are returned; without it, every block is
	 * returned whatever its status.
	 */
	private List queryBlocks(Session session, Timestamp since) {
		List dirtyBlocks;
		if(since == null) {
			return session.createQuery("from Block b").list();
		}
		dirtyBlocks = session.createQuery("from Block b where b.lastModifiedDateTime > :since").setTimestamp("since", since).list();
		return dirtyBlocks;
	}

	@SuppressWarnings("unchecked")
	private List<Script> queryScripts(Timestamp since) {
		Query tmpQuery = null;
		Session session = HibernateUtil.currentSession();
		List<Script> dirtyScripts;
		if(since != null) {
			tmpQuery = session.createQuery("from Script s where s.status != 'Deleted' and s.status != 'Purged' and s.lastModifiedDateTime > :since");
			tmpQuery.setTimestamp("since", since);
			dirtyScripts = tmpQuery.list();
			log.debug("returning " + dirtyScripts.size() + " scripts since " + since);
		} else {
			dirtyScripts = session.createQuery("from Script s where s.status != 'Deleted'").list();
		}
		return dirtyScripts;
	}

	/**
	 * Notify waiting threads that they should check for a state change.
	 */
	public static void notifyScriptUpdate() {
		// notifyAll wakes every waiting poll, not just one; each then re-queries with its own
		// since value.
		synchronized(scriptWaitSignal) {
			log.debug("notified of script update");
			scriptWaitSignal.notifyAll();
		}
	}
}
