/*
 * Shows the single install record and, on a "Save" action, checks and stores its user name and
 * license key. The first InstallInfo row is exposed to the key.ftl template. On save, the key is
 * compared with SHA-1 hex digests built from the normalised user name. An evaluation key is also
 * confirmed with a remote licensing service through a random challenge token. A match updates the
 * record and commits, then calls ControllerServlet.checkInstall. A validation failure rolls back
 * and passes its message and JSON to the template, and any other error rolls back and is rethrown.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.action.ControllerServlet;
import com.syrotor.bbq.model.InstallInfo;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.ValidationFailure;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.xerces.impl.dv.util.HexBin;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class KeyAction extends Action {

    private static SLogger log = SLogger.getInstance(KeyAction.class);

    private static final String COOKIE_NAME = "bbq";

    @Override
    public String exec(HttpServletRequest request) throws ServletException, IOException {
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        Transaction tx = null;

        try {
            tx = session.beginTransaction();

            // Only the first row is used; with no rows the ServletException is caught below, the
            // transaction is rolled back and the exception is rethrown wrapped.
            List info = session.createQuery("from InstallInfo").list();
            if (info.isEmpty()) {
                throw new ServletException("Unable to read Install Info.");
            }

            InstallInfo i = (InstallInfo)info.get(0);
            // Set before the action check so the template has the record whether or not anything
            // is saved.
            request.setAttribute("info", i);
            String action = request.getParameter("action");

            if (("Save".equals(action))) {

                String userName = request.getParameter("userName");
                // Values are copied onto the entity before validation so a rejected form shows
                // what was typed; the rollback in the catch keeps them from being written.
                i.setUserName(userName);
                String key = request.getParameter("licenseKey");
                i.setLicenseKey(key);

                if (userName == null || userName.trim().equals("")) {
                    throw new ValidationFailure("Please enter a non-blank user name.").addFailure("userName");
                }

                if (key == null || key.trim().equals("")) {
                    throw new ValidationFailure("Please enter your License Key.").addFailure("licenseKey");
                }

                MessageDigest md = null;
                if (md == null) {
                    md = MessageDigest.getInstance("SHA-1");
                }

                String msg = "License Key has been Saved.  Thankyou!";

                // Lower-cases the name and strips spaces and tabs, so "Ab C" and "abc" produce the
                // same digest.
                userName = i.getUserName().toLowerCase().replaceAll("[ \t]", "");
                String compKey = HexBin.encode(md.digest(("bbtm==" + userName + "==").getBytes()));

                String failure = "The information you entered does not appear to be valid.  Please check your details and try again.";
                boolean unlocked = false;

                // Exact, case-sensitive comparison against the lower-cased digest, so an entered
                // key with upper-case hex digits or surrounding spaces does not match.
                if (compKey.toLowerCase().equals(i.getLicenseKey())) {
                    unlocked = true;
                } else {
                    log.info("Checking for evaluation license key ...");
                    // MessageDigest.digest resets the digest, so the same instance can be reused
                    // with a different prefix.
                    compKey = HexBin.encode(md.digest(("bbtmevl==" + userName + "==").getBytes())).toLowerCase();
                    if (compKey.equals(i.getLicenseKey())) {
                        String randomToken = HexBin.encode(md.digest(String.valueOf(Math.random()).getBytes())).toLowerCase();

                        String s = String.format("http://licensing.example:7080/bb" + "/validate.php?key=%s&d=%s", compKey, randomToken);
                        URL url = new URL(s);
                        InputStream is = url.openStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        char[] data = new char[1024];
                        // A single read into a 1024-char buffer; the unfilled tail holds NUL
                        // characters, which trim() removes because it strips characters up to
                        // U+0020.
                        isr.read(data);
                        String returnToken = new String(data).trim();
                        // The expected reply is the hex SHA-1 of token + key + token, so the reply
                        // must match this particular request's token.
                        compKey = HexBin.encode(md.digest(String.valueOf(randomToken + compKey + randomToken).getBytes())).toLowerCase();
                        if (returnToken.equals(compKey)) {
                            i.setCreateDateTime(new Timestamp(System.currentTimeMillis()));
                            msg = "Evaluation License Key Verified - Thankyou!";
                            unlocked = true;
                        } else {
                            failure = "The information you entered does not appear to be valid.  Please check the details you enetered and that the evaluation key you entered has not already been activated.";
                        }
                    }
                }

                if (!unlocked) {
                    // Every rejected key waits three seconds before the failure is reported.
                    Thread.sleep(3000L);
                    throw new ValidationFailure(failure).addFailure("userName").addFailure("licenseKey");
                }

                // Writes the new name and key, plus the reset creation time for an evaluation key.
                session.update(i);

                tx.commit();

                // Reached only after the commit succeeds.
                ControllerServlet.checkInstall(ctx);

                request.setAttribute("msg", msg);

            } else {
                // A plain page view still ends its read-only transaction.
                tx.commit();
            }

        } catch (ValidationFailure vf) {
            request.setAttribute("msg", vf.getMessage());
            request.setAttribute("error", vf.toJSON());
            // Discards the name and key set on the entity above.
            tx.rollback();
        } catch (Exception e) {
            log.error("Unable to query/initialize install information",e);
            tx.rollback();
            throw new ServletException(e);
        }
        return "/key.ftl";
    }

}
