/*
 * Holds process-wide revision numbers as static state. The code revision comes from the embedded
 * revision string; the schema revision comes from the first InstallInfo row. Both stay -1 until
 * init runs, and the schema revision keeps its previous value while the table is empty, so callers
 * must run init after the database is reachable.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.model.InstallInfo;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class Version {
	private static SLogger log = SLogger.getInstance(Version.class);
	/**
	 * -1 means "not loaded". ControllerServlet compares this value with codeRevision to decide
	 * whether to upgrade the schema.
	 */
	private static int schemaRevision = -1;
	private static int codeRevision = -1;
	private static String publicVersion = "1.0.6";

	public static String getPublicVersion() {
		return publicVersion;
	}
	
	public static int getSchemaRevision() {
		return schemaRevision;
	}
	
	public static int getCodeRevision()	{
		return codeRevision;
	}
	
	public static void init() {
		String rev = "$Rev: 1600 $";
		try {
			// Every non-digit is stripped, so "$Rev: 1600 $" becomes "1600" and then 1600; a
			// string with no digits leaves "" and falls to the catch.
			codeRevision = Integer.parseInt(rev.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			codeRevision = -1;
		}
	
		Session s = HibernateUtil.getSessionFactory().getCurrentSession();
		Transaction tx = null;
		try {
			tx = s.beginTransaction();
			List<InstallInfo> info = s.createQuery("from InstallInfo").list();
			// Only the first InstallInfo row counts. When none exists,
			// ControllerServlet.checkInstall creates one and calls init again.
			if (!info.isEmpty()) {
				schemaRevision = info.get(0).getSchemaVersion();
			}
			tx.commit();
		} catch (Exception e) {
			log.error("Error while loading install info", e);
			if (tx!=null)
				tx.rollback();
		}
	}
	
}
