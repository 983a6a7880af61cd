/*
 * Marks a stored block as EXPIRED when its timer fires. It loads the block by id, changes its
 * status and commits in one transaction. If anything fails, it logs the error and rolls back.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.model.Block;
import com.syrotor.bbq.model.BlockStatus;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.util.TimerTask;

import org.hibernate.Session;

/**
 * The id is the only state the task keeps. Each run reads a fresh block row through the current
 * Hibernate session.
 */
public class UnBlockTask extends TimerTask {
	private static SLogger log = SLogger.getInstance(UnBlockTask.class);
	private Long blockId;
	
	public UnBlockTask(Long blockId) {
		this.blockId = blockId;
	}

	@Override
	public void run() {
		Session s = HibernateUtil.currentSession();
		try {
			s.beginTransaction();
			// load can return an uninitialised proxy, so a missing row may only fail at the status
			// change below; either way the catch block handles it.
			Block block = (Block) s.load(Block.class, blockId);
			block.setBlockStatus(BlockStatus.EXPIRED);
			log.info("Expiring block " +blockId);
			s.update(block);
			s.getTransaction().commit();
			// Cancelling only after a successful commit means a task scheduled to repeat is still
			// scheduled after a failed attempt, so it runs again on its next period.
			cancel();
		} catch (Exception e) {
			log.error("Failed to expire block " +blockId, e);
			if (s.getTransaction()!=null)
				s.getTransaction().rollback();
		}
	}

}
