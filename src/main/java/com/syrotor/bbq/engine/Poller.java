/*
 * A timer task that brings the ScriptFile table in line with the .bb and .bx files in the working
 * directory's scripts folder, using one Hibernate transaction per run. run calls only
 * scanScriptFiles. checkPendingScripts is public and not called from run; it takes the oldest
 * Pending script and marks it and the first Available node Running.
 */
package com.syrotor.bbq.engine;

import com.syrotor.bbq.model.Node;
import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.model.ScriptFile;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.io.File;
import java.util.List;
import java.util.TimerTask;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class Poller extends TimerTask {

    private static SLogger log = SLogger.getInstance(Poller.class);

    public void run() {
        scanScriptFiles();
    }
    
    /**
     * This method reconciles the scripts in the 'scripts' directory to
     * the DBMS-stored list of scripts.  Any new scripts will be added, and 
     * any scripts missing from the 'scripts' directory will be disabled.
     */
    private void scanScriptFiles() {
        
        Session s = HibernateUtil.getSessionFactory().getCurrentSession();
        Transaction tx = null;
        try {
            tx = s.beginTransaction();
            
            // Loaded once; each record matched to a file is removed from this list, so what
            // remains after the directory loop are records with no file on disk.
            List<ScriptFile> existingScripts = s.createQuery("from ScriptFile s").list();
            
            // File.list returns null when the scripts directory is missing or unreadable, which
            // makes names.length throw and the transaction roll back.
            String[] names = new File("scripts").list();
            for (int i=0; i<names.length; i++) {
                String name = names[i];
                // Files with other extensions are neither added nor counted as present.
                if (name.endsWith(".bb") || name.endsWith(".bx")) {
                    ScriptFile file = null;
                    for (ScriptFile existingFile : existingScripts) {
                        // Matching is exact, case-sensitive name equality.
                        if (name.equals(existingFile.getName())) {
                            file = existingFile;
                            break;
                        }
                    }
                    if (file == null) {
                        log.info("Adding unregistered script file " + name + " to database.");
                        file = new ScriptFile();
                        file.setName(name);
                        file.setStatus("Available");
                        s.save(file);
                    }
                    else {
                        // A record whose file has returned is re-enabled, and written only when
                        // its status actually changes.
                        if (!"Available".equals(file.getStatus())) {
                            log.info("Renabling script " + file.getName() + ": script previously unavilable now available");
                            file.setStatus("Available");
                            s.update(file);
                        }
                        existingScripts.remove(file);
                    }
                }
            }
            
            // Leftover records are disabled rather than deleted, and updated only if not already
            // Disabled.
            for (ScriptFile file : existingScripts) {
                if (!"Disabled".equals(file.getStatus())) {
                    log.info("Disabling script " + file.getName() + ": script no longer available in file system");
                    file.setStatus("Disabled");
                    s.update(file);
                }
            }
            
            tx.commit();
        }
        catch (Exception e) {
            log.error("Unable to list plans", e);
            tx.rollback();
        }
        
    }

    /**
     * Check for pending scripts, and as agents become available, dispatch
     * pending scripts to them.
     */
    public void checkPendingScripts() {
        
        Session s = HibernateUtil.getSessionFactory().getCurrentSession();
        Transaction tx = null;
        
        try {
        	tx = s.beginTransaction();
            // Ordered by createDateTime ascending, so the oldest pending script comes first; only
            // that one is handled per call.
            List<Script> scripts = s.createQuery("from Script s where s.status='Pending' order by s.createDateTime asc").list();
            if (!scripts.isEmpty()) {
                log.info("Found " + scripts.size() + " pending scripts");
                
                
                Script script = scripts.get(0);
                log.info("Processing pending script " + script.getId() + " pending since " + script.getCreateDateTime());
            
                List<Node> nodes = s.createQuery("from Node n where n.status = 'Available'").list();
                if (!nodes.isEmpty()) {
                    // The query has no ordering, so which free node is chosen depends on the
                    // database's row order.
                    Node node = nodes.get(0);
                    log.info("Assigning test plan " + script.getPlan().getName() + " to node " + node);
                    // Node and script both switch to Running in the same transaction, so either
                    // both change or neither does.
                    node.setStatus("Running");
                    s.save(node);
                    script.setStatus("Running");
                    s.save(script);
                }
                else {
                    // The script stays Pending and is picked up again on a later call.
                    log.info("All nodes busy");
                }
            }
            
            tx.commit();
        } 
        catch (Exception ex) {
            log.error("Unable to poll for pending scripts", ex);
            tx.rollback();
        }
        
    }
}
