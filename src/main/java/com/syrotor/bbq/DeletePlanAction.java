/*
 * Soft-deletes a test plan. Its script variables are deleted outright, while the plan itself is
 * only marked Deleted, and a JSON success object is written after the commit. On failure the
 * transaction is rolled back and the error is rethrown as a ServletException.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.model.ScriptVariable;
import com.syrotor.bbq.model.TestPlan;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONObject;

public class DeletePlanAction extends Action {

    private static SLogger log = SLogger.getInstance(DeletePlanAction.class);

    @SuppressWarnings("unchecked")
	@Override
	public String exec(HttpServletRequest request) throws ServletException, IOException {
    	Long planId = new Long(Long.parseLong(request.getParameter("id")));
		Session session = HibernateUtil.getSessionFactory().getCurrentSession();
		Transaction tx = null;
		try {
			tx = session.beginTransaction();
			// load returns a proxy, so an unknown id surfaces only when the plan is first
			// accessed, which still happens inside the try.
			TestPlan plan = (TestPlan)session.load(TestPlan.class, planId);
			log.info("Deleting plan " + plan.getId());
			for(ScriptVariable var : plan.getScriptVariables()) {
				session.delete(var);
			}
			plan.setStatus("Deleted");
			session.update(plan);
			
			JSONObject jo = new JSONObject();
			jo.put("result", "success");			
			// Committing before printing means success is reported only after the changes are
			// stored.
			tx.commit();
			response.getOutputStream().print(jo.toString());
		} catch(Exception e) {
			log.error("Unable to delete plan " + planId, e);
			tx.rollback();
			throw new ServletException(e);
		}
		return null;
	}
}
