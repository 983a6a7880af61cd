/*
 * Deletes a schedule row and cancels its in-memory ScriptRunner, which is kept in the shared
 * "schedules" map in the servlet context. Failures are written to the JSON body with result
 * "failed" and the error text, and the response is written in every case.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.engine.ScriptRunner;
import com.syrotor.bbq.model.Schedule;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONObject;

public class DeleteScheduleAction extends Action {

    private static SLogger log = SLogger.getInstance(DeleteScheduleAction.class);

    @SuppressWarnings("unchecked")
	@Override
	public String exec(HttpServletRequest request) throws ServletException, IOException {
    	Long scheduleId = new Long(Long.parseLong(request.getParameter("id")));
		Session session = HibernateUtil.getSessionFactory().getCurrentSession();
		Transaction tx = null;
		JSONObject jo = new JSONObject();
		try {
			tx = session.beginTransaction();
			Schedule schedule = (Schedule)session.load(Schedule.class, scheduleId);
			log.info("Deleting schedule " + schedule.getId());
			Map<Long, ScriptRunner> schedules = (Map<Long, ScriptRunner>)ctx.getAttribute("schedules");
			ScriptRunner runner;
			// Removal and cancel happen under one lock on the map, so other code that locks the
			// same map sees either both steps or neither.
			synchronized(schedules) {
				runner = schedules.remove(schedule.getId());
				// A schedule with no registered runner is still deleted from the database.
				if(runner != null) {
					runner.cancel();
				}
			}
			session.delete(schedule);
			
			jo.put("result", "success");			
			tx.commit();
		} catch(Exception e) {
			log.error("Unable to delete Schedule " + scheduleId, e);
			jo.put("result", "failed");
			jo.put("error", e.toString());
			tx.rollback();
		} 
		response.getOutputStream().print(jo.toString());
		return null;
	}
}
