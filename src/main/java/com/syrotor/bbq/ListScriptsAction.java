/*
 * Lists scripts for the scripts.ftl page, newest id first, leaving out those with status Deleted
 * or Purged. The list is narrowed by filters read from the "bbqfilters" cookie. Each
 * "property=text" filter adds a case-insensitive substring match on that Script property. It also
 * loads the non-deleted test plans and every script file, and forces each script's lazy
 * associations to load before the commit. It flags whether an SMTP host is configured. Any failure
 * rolls back and is rethrown as a ServletException.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.util.Config;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

public class ListScriptsAction extends Action {

    private static SLogger log = SLogger.getInstance(ListScriptsAction.class);

    @Override
    public String exec(HttpServletRequest request) throws ServletException {

        // Retrieve any filters stored in a cookie.

        String[] filters = null;

        if (request.getCookies() != null) {
            for (Cookie c : request.getCookies()) {
                if ("bbqfilters".equals(c.getName())) {
                    // Only the first cookie with this name is read; "name=login;status=Fail"
                    // yields two filters.
                    filters = c.getValue().split(";");
                    break;
                }
            }
        }

        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        Transaction tx = null;

        try {
            tx = session.beginTransaction();

            // For filter chosen.
            List plans = session.createQuery("from TestPlan p where p.status <> 'Deleted'").list();
            request.setAttribute("plans", plans);

            Criteria criteria = session.createCriteria(Script.class);
            criteria.add(Property.forName("status").ne("Deleted"));
            criteria.add(Property.forName("status").ne("Purged"));
            criteria.addOrder(Order.desc("id"));

            // Apply any filters set.

            if (filters != null) {
                for (String f : filters) {
                    // "a=b=c" splits into three parts and only "a" and "b" are used; "name="
                    // yields one part because split drops trailing empty strings, so it is skipped
                    // below.
                    String[] fp = f.split("=");
                    if (fp.length < 2) {
                        log.warn("Invalid format for filter string " + f);
                        continue;
                    }
                    // The "%" on both sides match the text anywhere in the property; fp[0] must
                    // name a mapped Script property or criteria.list() throws and the whole
                    // listing fails.
                    criteria.add(Restrictions.ilike(fp[0], "%" + fp[1] + "%"));
                }
            }

            List scripts = criteria.list();

            request.setAttribute("scripts", scripts);

            List available = session.createQuery("from ScriptFile").list();
            request.setAttribute("available", available);

            // Every script must have a plan and a test plan instance; a null there throws and the
            // request fails through the catch below.
            for (Object o : scripts) {
                Script s = (Script)o;
                // Touch the plan so it is loaded while the session is open.
                s.getPlan().getName();
                if (s.getTestPlanScript() != null) {
                    Hibernate.initialize(s.getTestPlanScript().getScriptFile());
                }
                // Make sure we fetch all the steps, but do it within the 
                // session so we don't incur a performance hit later.
                Hibernate.initialize(s.getTestPlanInstance().getScripts());
            }
        
            String smtpHost = Config.getValue("bbq.smtp.host");
            // True only when bbq.smtp.host is set to non-blank text.
            request.setAttribute("smtpEnabled", Boolean.valueOf(smtpHost != null && !smtpHost.trim().equals("")));

            tx.commit();
            // Return template to use (automatically forwarded).
            return "scripts.ftl";
        } catch (Exception e) {
            log.error("Unable to list scripts",e);
            tx.rollback();
            ServletException se = new ServletException("Unable to list scripts:  " + e.toString(), e);
            se.initCause(e);
            throw se;
        }
    }

}
