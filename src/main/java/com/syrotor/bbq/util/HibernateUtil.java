package com.syrotor.bbq.util;

import com.syrotor.bbq.model.ScriptCommitInterceptor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.function.ClassicCountFunction;

/**
 * Builds the one SessionFactory from hibernate.cfg.xml (which also registers
 * ScriptLastModifiedEvent ahead of Hibernate's save, update and save-update listeners). Sessions
 * are bound to the current thread.
 */
public class HibernateUtil {

	private static SessionFactory sessionFactory;

	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			Configuration cfg = new Configuration().configure();
			cfg.setInterceptor(new ScriptCommitInterceptor());
			// count(*) gives an Integer, as callers cast it.
			cfg.addSqlFunction("count", new ClassicCountFunction());
			sessionFactory = cfg.buildSessionFactory();
		}
		return sessionFactory;
	}

	public static Session currentSession() {
		return getSessionFactory().getCurrentSession();
	}
}
