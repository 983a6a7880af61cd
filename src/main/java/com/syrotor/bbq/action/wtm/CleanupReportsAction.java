/*
 * Purges the report directories of scripts marked Deleted whose last modification is older than
 * cleanupDays days, optionally limited to scripts whose result is Success. Each directory removed
 * sets its script to Purged and adds a message. The purged count and both inputs go into flash
 * scope so the settings page can show them after the redirect.
 */
package com.syrotor.bbq.action.wtm;

import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.util.SLogger;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;

import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.LocalizableMessage;
import net.sourceforge.stripes.action.RedirectResolution;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.controller.FlashScope;
import net.sourceforge.stripes.validation.Validate;

public class CleanupReportsAction extends BaseActionBean {

    private static SLogger log = SLogger.getInstance(CleanupReportsAction.class);

    @Validate(required = true)
    private long cleanupDays = 0;

    @Validate(required = false)
    private boolean cleanupExcludeProblems;

    @DefaultHandler
    public Resolution cleanup() {
        // The cutoff is now minus whole days; for example, 30 days gives 30 × 86,400,000 =
        // 2,592,000,000 ms back, and 0 makes the cutoff the current time.
        Timestamp lastValidDate = new Timestamp(System.currentTimeMillis() - cleanupDays * 1000L * 60L * 60L * 24L);

        String hql = "from Script s where s.lastModifiedDateTime < :cleanupTime and s.status = 'Deleted'";
        if (cleanupExcludeProblems) {
            // With this filter, scripts with any result other than Success keep their reports.
            hql += " and s.result = 'Success'"; //$NON-NLS-1$
        }

        @SuppressWarnings("unchecked")
        List<Script> scripts = h.createQuery(hql)
                .setTimestamp("cleanupTime", lastValidDate) //$NON-NLS-1$
                .list();

        int purgedCount = 0;
        for (Script script : scripts) {
            String reportDir = "webapps/bbq/reports/" + script.getId(); //$NON-NLS-1$
            File dir = new File(reportDir);
            // A script without a report directory is skipped and stays Deleted, so it matches
            // again on later runs.
            if (dir.exists() && dir.isDirectory()) {
                log.info("Purging report for script " + script.getId() + " in directory " + reportDir + " last modified at " + script.getLastModifiedDateTime()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                try {
                    // deleteDirectory returns false when the top directory survives; throwing
                    // sends this case to the warning and leaves the status unchanged.
                    if (!deleteDirectory(dir)) {
                        throw new IOException("directory not deleted");
                    }
                    script.setStatus("Purged");
                    ctx.getMessages().add(new LocalizableMessage("cleanupReportsAction.purgedScript", script.getId())); //$NON-NLS-1$
                    purgedCount++;
                }
                catch (Exception e) {
                    log.warn("Unable to purge directory " + reportDir + " : " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        // Flash scope carries these values across the redirect to SettingsAction.
        FlashScope.getCurrent(ctx.getRequest(), true).put("purgedCount", purgedCount); //$NON-NLS-1$
        FlashScope.getCurrent(ctx.getRequest(), true).put("cleanupDays", cleanupDays); //$NON-NLS-1$
        FlashScope.getCurrent(ctx.getRequest(), true).put("cleanupExcludeProblems", cleanupExcludeProblems); //$NON-NLS-1$

        return new RedirectResolution(SettingsAction.class);
    }

    /**
     * Deletes depth-first, but the result reflects only the final delete of path itself. A nested
     * file that cannot be removed makes that final delete fail because the directory is not empty.
     * A path that does not exist skips the listing and returns whatever delete reports.
     */
    public boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    public long getCleanupDays() {
        return cleanupDays;
    }

    public void setCleanupDays(long cleanupDays) {
        this.cleanupDays = cleanupDays;
    }

    /**
     * @return the cleanupExcludeProblems
     */
    public boolean isCleanupExcludeProblems() {
        return cleanupExcludeProblems;
    }

    /**
     * @param cleanupExcludeProblems the cleanupExcludeProblems to set
     */
    public void setCleanupExcludeProblems(boolean cleanupExcludeProblems) {
        this.cleanupExcludeProblems = cleanupExcludeProblems;
    }
}
