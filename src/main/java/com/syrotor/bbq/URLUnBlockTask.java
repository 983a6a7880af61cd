/*
 * Expires a Block once a URL has answered, running repeatedly as a TimerTask. Each run loads the
 * block in its own transaction, and an already EXPIRED block cancels the task. While POLLING, a
 * failed fetch leaves the state unchanged so the next run retries, and a successful fetch moves
 * the state to WAITING. The run after that marks the block EXPIRED, sets DONE and cancels the
 * task, so expiry happens one run after the first successful fetch.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.model.Block;
import com.syrotor.bbq.model.BlockStatus;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.TimerTask;

import org.hibernate.Session;

/**
 * Manages the polling of a URL.
 */
public class URLUnBlockTask extends TimerTask {

    private static SLogger log = SLogger.getInstance(URLUnBlockTask.class);

    private Long blockId;
    private String url;

    public enum UnblockPollStatus {
        POLLING,
        WAITING,
        DONE
    }

    /**
     * Held in this task instance across runs, not stored with the block.
     */
    private UnblockPollStatus state = UnblockPollStatus.POLLING;

    public URLUnBlockTask(Long blockId, String url) {
        this.blockId = blockId;
        this.url = url;
    }

    @Override
    public void run() {
        // Expire the block.  Load the block and check it's state.
        Session session = HibernateUtil.currentSession();
        try {
            session.beginTransaction();
            Block b = (Block)session.load(Block.class, blockId);
            // Compares the stored status string with the enum constant's name, "EXPIRED".
            if (BlockStatus.EXPIRED.name().equals(b.getStatus())) {
                // Nothing to do.
                session.getTransaction().commit();
                // cancel stops future runs of this TimerTask; the current run simply returns.
                cancel();
                return;
            }

            // If polling, poll the url.
            if (state == UnblockPollStatus.POLLING) {
                if (!fetchUrl()) {
                    // Try again next time.
                    session.getTransaction().commit();
                    return;
                }
                // The block is not expired in this run, only in the next one.
                state = UnblockPollStatus.WAITING;
                session.getTransaction().commit();
            } else {
                // Completed polling and the next run has come - expire the block.
                log.info("Expiring block " + blockId);
                b.setBlockStatus(BlockStatus.EXPIRED);
                session.update(b);
                session.getTransaction().commit();

                state = UnblockPollStatus.DONE;
        
                cancel();
            }
        } catch (Exception e) {
            // The state is left unchanged, so the same step is attempted again on the next run.
            log.error("Failed to expire block " + blockId,e);
            if (session.getTransaction() != null) {
                session.getTransaction().rollback();
            }
        }
    }

    /**
     * Reads the whole response body and discards it; returns true only when the URL opens and
     * reads to the end without an exception.
     */
    public boolean fetchUrl() {
        try {
            StringWriter sw = new StringWriter(200);
            byte[] buf = new byte[1024];
            try (InputStream i = new URL(url).openConnection().getInputStream()) {
                int count = 0;
                while ((count = i.read(buf)) > 0) {
                    sw.write(new String(buf, 0, count));
                }
            }
            return true;
        } catch (Exception e) {
            log.info("Poll for block " + blockId + " url=" + url + " failed: " + e.toString());
        }
        return false;
    }

}
