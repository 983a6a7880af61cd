/*
 * Streams a script's stored report file, reports/<id>/<id>.bx.gz, as an attachment named <id>.bx.
 */
package com.syrotor.bbq.action.wtm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;

public class DownloadScriptResultAction extends BaseActionBean {

    Long scriptId;

    @DefaultHandler
    public Resolution download() throws FileNotFoundException {
        ctx.getResponse().setContentType("application/octet-stream"); //$NON-NLS-1$
        // The gzip Content-Encoding lets an HTTP client decode the stream on receipt, so the saved
        // attachment is the uncompressed .bx content.
        ctx.getResponse().setHeader("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
        ctx.getResponse().setHeader("Content-Disposition", "attachment; filename=" + scriptId + ".bx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
        String reportDir = "webapps/bbq/reports/" + scriptId; //$NON-NLS-1$
        
        // A missing report file throws FileNotFoundException out of the handler instead of
        // returning a resolution.
        return new StreamingResolution("application/octet-stream", new FileInputStream(reportDir + //$NON-NLS-1$
                "/" + scriptId + ".bx.gz")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public Long getScriptId() {
        return scriptId;
    }

    public void setScriptId(Long scriptId) {
        this.scriptId = scriptId;
    }
}
