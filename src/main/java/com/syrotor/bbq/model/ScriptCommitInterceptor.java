/*
 * Marks Hibernate transactions that save or flush changes to a Script or Block, then calls
 * GetScriptsAction.notifyScriptUpdate once such a transaction completes. onSave and onFlushDirty
 * record the current session's transaction in a WeakHashMap, and afterTransactionCompletion checks
 * that map. The completion hook does not look at whether the transaction committed or rolled back.
 */
package com.syrotor.bbq.model;

import com.syrotor.bbq.GetScriptsAction;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.io.Serializable;
import java.util.WeakHashMap;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

public class ScriptCommitInterceptor extends EmptyInterceptor {
	private static SLogger log = SLogger.getInstance(ScriptCommitInterceptor.class);
	private static final long serialVersionUID = -7071538175983322354L;

	/**
	 * Weak keys let an entry vanish once the transaction itself is no longer referenced; the
	 * Boolean value only marks presence.
	 */
	private WeakHashMap<Transaction, Boolean> transactions = new WeakHashMap<Transaction, Boolean>();

	public void afterTransactionCompletion(Transaction tx) {
		if (transactions.get(tx) != null) {
			GetScriptsAction.notifyScriptUpdate();
		}
	}

	@Override
	public boolean onFlushDirty(Object entity, Serializable id,
			Object[] currentState, Object[] previousState, String[] propertyNames,
			Type[] types) {
		if (entity instanceof Script || entity instanceof Block) {
			Session session = HibernateUtil.currentSession();
			Transaction tx = session.getTransaction();
			if (tx != null) {
				transactions.put(tx, Boolean.TRUE);
			}
		}
		return super.onFlushDirty(entity, id, currentState, previousState,
				propertyNames, types);
	}

	@Override
	public boolean onSave(Object entity, Serializable id, Object[] state,
			String[] propertyNames, Type[] types) {
		if (entity instanceof Script || entity instanceof Block) {
			Session session = HibernateUtil.currentSession();
			Transaction tx = session.getTransaction();
			if (tx != null) {
				transactions.put(tx, Boolean.TRUE);
			}
		}
		return super.onSave(entity, id, state, propertyNames, types);
	}
}
