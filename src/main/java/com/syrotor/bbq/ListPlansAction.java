/*
 * Loads every test plan not marked Deleted and every script file marked Available in one
 * transaction. Each list goes to the plans.ftl template both as objects and as JavaScript built by
 * Stripes' JavaScriptBuilder with a Hibernate property excluder. On error the transaction is
 * rolled back and the template is still returned, with whatever attributes were already set.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.util.HibernatePropertyExcluder;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.sourceforge.stripes.ajax.JavaScriptBuilder;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class ListPlansAction extends Action {

    private static SLogger log = SLogger.getInstance(ListPlansAction.class);

    @Override
    public String exec(HttpServletRequest request) throws ServletException, IOException {
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        Transaction tx = null;

        try {
            tx = session.beginTransaction();

            // List plans.
            List plans = session.createQuery("from TestPlan p where p.status != 'Deleted'").list();
            request.setAttribute("plans", plans);

            // List available scripts.
            List available = session.createQuery("from ScriptFile s where s.status = 'Available'").list();
            request.setAttribute("available", available);

            // Built before the commit, while the session is still open for any lazy properties the
            // builder reads.
            request.setAttribute("availableJSON", new JavaScriptBuilder(available, new HibernatePropertyExcluder()).build());
            request.setAttribute("plansJSON", new JavaScriptBuilder(plans, new HibernatePropertyExcluder()).build());

            tx.commit();

        } catch (Exception e) {
            log.error("Unable to list plans",e);
            // No rethrow, so the page renders even after a failure.
            tx.rollback();
        }
        return "plans.ftl";
    }

}
