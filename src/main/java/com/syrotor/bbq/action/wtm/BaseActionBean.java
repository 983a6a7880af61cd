/*
 * Base for the action beans here. Setting the context turns off response caching, takes the
 * current Hibernate session and begins a transaction on it, so every handler in a subclass runs
 * inside that open transaction.
 */
package com.syrotor.bbq.action.wtm;

import com.syrotor.bbq.util.ActionBeanContext;
import com.syrotor.bbq.util.HibernateUtil;

import net.sourceforge.stripes.action.ActionBean;

import org.hibernate.Session;

public class BaseActionBean implements ActionBean {

    protected ActionBeanContext ctx = null;
    protected Session h = null;

    public ActionBeanContext getContext() {
        return ctx;
    }

    public void setContext(net.sourceforge.stripes.action.ActionBeanContext context) {
        ctx = (ActionBeanContext) context;
        ctx.getResponse().setHeader("Cache-Control", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
        ctx.getResponse().setHeader("Pragma", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
        // Subclasses that override setContext must call this first, since h is null until here; no
        // commit happens in this class.
        h = HibernateUtil.currentSession();
        h.beginTransaction();
    }

    public Session getSession() {
        return h;
    }
}
