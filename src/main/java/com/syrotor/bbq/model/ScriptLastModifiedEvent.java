/*
 * Hibernate save-or-update listener that stamps a Script or Block with the current time as its
 * last-modified time and leaves other objects untouched. Each event takes a fresh timestamp, so
 * two objects saved together can get slightly different times.
 */
package com.syrotor.bbq.model;

import com.syrotor.bbq.util.SLogger;

import java.sql.Timestamp;

import org.hibernate.HibernateException;
import org.hibernate.event.SaveOrUpdateEvent;
import org.hibernate.event.SaveOrUpdateEventListener;

public class ScriptLastModifiedEvent implements SaveOrUpdateEventListener {
	private static final long serialVersionUID = 1L;
	private static SLogger log = SLogger.getInstance(ScriptLastModifiedEvent.class);

	@Override
	public void onSaveOrUpdate(SaveOrUpdateEvent event) throws HibernateException {
		if(event.getObject() instanceof Script) {
			Script s = (Script)event.getObject();
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			log.debug("Script " + s.getId() + " lastUpdateTime=" + ts);
			s.setLastModifiedDateTime(ts);
		}
		else if(event.getObject() instanceof Block) {
			Block b = (Block)event.getObject();
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			log.debug("Block " + b.getId() + " lastUpdateTime=" + ts);
			b.setLastModifiedDateTime(ts);
		}
	}

}
