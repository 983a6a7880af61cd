/*
 * Creates or replaces a schedule for a test plan and returns it as JSON, with null so no template
 * follows. For an existing schedule (scheduleId >= 0), its running ScriptRunner is removed from
 * the shared "schedules" map in ctx and cancelled. The schedule's fields are then set from the
 * request and saved. It is scheduled on the "scheduleTimer" from ctx, and the returned runner is
 * stored in the map under the schedule id. A non-blank notify email is also kept in a thirty-day
 * "bbq" cookie. Any failure prints a JSON object with status "failed" and the error text.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.engine.ScriptRunner;
import com.syrotor.bbq.model.Schedule;
import com.syrotor.bbq.model.TestPlan;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Timer;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONObject;

public class SaveScheduleAction extends Action {

    private static SLogger log = SLogger.getInstance(SaveScheduleAction.class);

	private static final String COOKIE_NAME = "bbq";

	@Override
	public String exec(HttpServletRequest request) throws ServletException, IOException {

		// Parsed outside the try, so a missing or bad testPlanId propagates as
		// NumberFormatException rather than as the JSON failure reply.
		Long testPlanId = new Long(Long.parseLong(request.getParameter("testPlanId")));

		Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        Transaction tx = null;

		try {
			tx = session.beginTransaction();

			String email = request.getParameter("notifyEmail");

			TestPlan p = (TestPlan)session.load(TestPlan.class, testPlanId);

            if (email != null && !"".equals(email.trim())) {
    			// Save for later.
                Cookie c = new Cookie(COOKIE_NAME, "email=" + email);
                // 3600 * 24 * 30 = 2,592,000 seconds, i.e. thirty days.
                c.setMaxAge(3600 * 24 * 30);
                response.addCookie(c);
            }

    		long startTime = Long.parseLong(request.getParameter("startDateTime"));
    		long period = Long.parseLong(request.getParameter("repeatPeriod"));

            Long periodLong = null;

            // A period of zero or less means no repetition and stores a null repeat period.
            if (period > 0) { 
                periodLong = new Long(period);
            }

    		long sid = Long.parseLong(request.getParameter("scheduleId"));
    		Schedule s = null;
    		Timestamp startDateTime = new Timestamp(startTime);

            log.info("Saving schedule " + sid + " for plan " + p.getId() + " - " + p.getName() + " starting at " + startDateTime.toGMTString() + "(" + startDateTime.toLocaleString() + ")");

    		// Zero counts as an existing id; only negative ids, such as the -1 given to drafts by
    		// ScheduleAction, create a new schedule.
    		if (sid >= 0) {
    			// Check for a running schedule.
    			s = (Schedule)session.load(Schedule.class, new Long(sid));
    			Map schedules = (Map)ctx.getAttribute("schedules");
    			// The map is shared through ctx, so it is locked while the old runner is removed
    			// and cancelled.
    			synchronized (schedules) {
    				// Cancel.
    				ScriptRunner r = (ScriptRunner)schedules.remove(s.getId());
    				if (r != null) {
    					log.info("Cancelling existing schedule (next execution " + new Date(r.scheduledExecutionTime()) + ") for plan " + testPlanId);
    					r.cancel();
    				}
    			}
    		} else {
        		s = new Schedule(p, startDateTime, periodLong, email);
    		}

			// Update the schedule object, save it and schedule it.
    		s.setStartDateTime(startDateTime);
    		s.setTestPlan(p);
    		s.setNotifyEmail(email);
    		s.setRepeatUnits(request.getParameter("repeatUnits"));
    		s.setRepeatPeriod(periodLong);
    		s.setNotifyThreshold(request.getParameter("notifyThreshold"));
    		s.setArchiveThreshold(request.getParameter("archiveThreshold"));
    		// archiveTime must be present because it is trimmed; a blank value leaves the stored
    		// archive time unchanged.
    		if (!"".equals(request.getParameter("archiveTime").trim())) {
    		    s.setArchiveTime(Long.parseLong(request.getParameter("archiveTime").trim()));
    		}
    		if (request.getParameter("archiveTimeUnits") != null) {
    		    s.setArchiveTimeUnits(request.getParameter("archiveTimeUnits"));
    		}

    		// Saving first gives a new schedule the id used as the map key below.
    		session.saveOrUpdate(s);

    		Map schedules = (Map)ctx.getAttribute("schedules");
    		// Stores the runner that a later save of the same schedule will look up and cancel.
    		schedules.put(s.getId(), s.schedule((Timer)ctx.getAttribute("scheduleTimer")));

    		JSONObject so = s.toJSON();

			response.getOutputStream().print(so.toString());

	        tx.commit();

		} catch (Exception e) {

			JSONObject so = new JSONObject();
			so.put("status", "failed");
			so.put("error", e.toString());
			response.getOutputStream().print(so.toString());

			tx.rollback();

		}
		return null;
	}

}
