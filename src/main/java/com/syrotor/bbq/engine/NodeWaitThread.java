/*
 * Waits for a node's external process to end, then in one Hibernate transaction marks the activity
 * and its script Finished and the node Available. If the script has a notify address, it also
 * emails that address a link to the script's report. Each thread handles the one activity given to
 * its constructor.
 */
package com.syrotor.bbq.engine;

import com.syrotor.bbq.model.NodeActivity;
import com.syrotor.bbq.util.Config;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.MailSendException;
import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.SMTP;

import java.net.InetAddress;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class NodeWaitThread extends Thread {
    
    private static SLogger log = SLogger.getInstance(NodeWaitThread.class);

    private NodeActivity activity = null;
    
    public NodeWaitThread(NodeActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run() {

        try {
            log.info("Waiting for activity of node " + this.activity.getNode().getId());
            // Blocks until the process exits; an interrupt skips the rest of the wait and goes
            // straight on to marking everything finished.
            this.activity.getNode().getProcess().waitFor();
        }
        catch (InterruptedException e) {
        }
        
        Session s = HibernateUtil.getSessionFactory().getCurrentSession();
        Transaction tx = null;
        
        try {
            tx = s.beginTransaction();
            this.activity.setStatus("Finished");
            s.update(this.activity);
            
            // update the node status to available
            this.activity.getNode().setStatus("Available");
            s.update(this.activity.getNode());
            
            // update the script status to finished
            this.activity.getScript().setStatus("Finished");
            s.update(this.activity.getScript());

            // send notify email, if indicated
            String email = this.activity.getScript().getNotifyEmail();
            // Null, empty or whitespace-only addresses send nothing.
            if (email != null && !"".equals(email.trim())) {
                log.info("Sending notification email to [" + email + "]");
                // The report host falls back to this machine's host name when
                // bbq.net.externalAddress is unset; the link uses port 8030 and the script id as
                // the report page name.
                String address = 
                    Config.getValue("bbq.net.externalAddress", InetAddress.getLocalHost().getHostName());
                String from = Config.getValue("bbq.smtp.fromAddress", "noreply@localhost");
                Long id = this.activity.getScript().getId(); 
                try {
                    SMTP.send(
                            email,
                            from,
                            "Badboy test " + id + " is finished", 
                            "Your Badboy test (" + this.activity.getScript().getPlan().getName() + ") " +
                            "has finished running.\n\n" +
                            "You can review the results by clicking the following link:\n\n" +
                            "http://" + address + ":8030/reports/" + id + ".html");
                }
                catch (MailSendException e) {
                    // A mail failure is only logged, so the transaction still commits the status
                    // changes.
                    log.error("Unable to send notification email to " + email, e);
                }
            }
            tx.commit();
            
        }
        catch (Exception e) {
            // Any other exception rolls back all three status updates together.
            log.error("Unable to poll for pending scripts", e);
            tx.rollback();
        }
        

    }
}
