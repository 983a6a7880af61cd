/*
 * Prepares the schedules.ftl page. All schedules and test plans not marked Deleted are exposed as
 * entity lists and converted to JSON. When a planId parameter is given, an unsaved draft schedule
 * for that plan, starting now, is added as JSON. Errors are logged and rolled back, and the page
 * still renders.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.model.Schedule;
import com.syrotor.bbq.model.TestPlan;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONArray;

public class ScheduleAction extends Action {

    private static SLogger log = SLogger.getInstance(ScheduleAction.class);

	@Override
	public String exec(HttpServletRequest request) throws ServletException, IOException {

		Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        Transaction tx = null;

		try {
			tx = session.beginTransaction();

			JSONArray schedulesJSON = new JSONArray();
			List schedules = session.createQuery("from Schedule s where s.status != 'Deleted'").list();
			for (Iterator i = schedules.iterator(); i.hasNext(); ) {
				Schedule s = (Schedule)i.next();

				schedulesJSON.put(s.toJSON());
			}
			request.setAttribute("schedules", schedules);

			request.setAttribute("plansJSON", schedulesJSON.toString());

			JSONArray plansJSON = new JSONArray();
			List plans = session.createQuery("from TestPlan p where p.status != 'Deleted'").list();
			for (Iterator i = plans.iterator(); i.hasNext(); ) {
				TestPlan p = (TestPlan)i.next();
				plansJSON.put(p.toJSON());
			}
			request.setAttribute("plans", plans);

			if (request.getParameter("planId") != null) {
				Long planId = new Long(Long.parseLong(request.getParameter("planId")));
				TestPlan p = (TestPlan)session.load(TestPlan.class, planId);

				// The draft uses the current time, no repeat period and the notifyEmail parameter;
				// it is not saved.
				Schedule s = new Schedule(p, new Timestamp(Calendar.getInstance().getTimeInMillis()), null, request.getParameter("notifyEmail"));
				// Matches SaveScheduleAction's rule that a negative scheduleId creates a new
				// schedule.
				s.setId(new Long(-1));
				request.setAttribute("newSchedule", s.toJSON());
			}

            tx.commit();

		} catch (Exception e) {

			log.error("Unable to list plans",e);
            // tx is still null if beginTransaction itself failed.
            if (tx != null) {
                tx.rollback();
            }

		}
		return "schedules.ftl";
	}

}
