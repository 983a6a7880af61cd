/*
 * Records the outcome a test agent uploads for one script. It updates the script and its newest
 * node activity, saves any result files under the script's report directory, may email a
 * notification built from FreeMarker templates, and may schedule the script for automatic
 * archiving. The status updates share one Hibernate transaction, which is committed before the
 * email is rendered and sent. On any exception the transaction is rolled back if still active, a
 * second transaction marks the script Failed, and the error is rethrown. On success the agent is
 * routed back to the poll handler.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.model.Node;
import com.syrotor.bbq.model.NodeActivity;
import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.util.Config;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.MailSendException;
import com.syrotor.bbq.util.ResultException;
import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.SMTP;
import com.syrotor.bbq.util.Util;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.columba.ristretto.coder.Base64DecoderInputStream;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.mortbay.util.IO;

/**
 * AgentResultAction.  Processes the results uploaded by the agent.
 */
public class AgentResultAction extends Action {

    private static SLogger log = SLogger.getInstance(AgentResultAction.class);
	private static final String COOKIE_NAME = "bbq";

    @SuppressWarnings("unchecked")
	@Override
	public String exec(HttpServletRequest request) throws ServletException, IOException {
		// processResults receives this same session, so its updates join the transaction begun
		// below.
		Session session = HibernateUtil.getSessionFactory().getCurrentSession();
		Transaction tx = null;
		// The id is parsed before the try so the fallback in the catch block can still use it; a
		// missing or non-numeric parameter fails here, before any transaction starts.
		Long scriptId = new Long(Long.parseLong(request.getParameter("scriptId")));
		try {
			tx = session.beginTransaction();
			log.info("Result reported for script " + scriptId);
			Script script = (Script)session.load(Script.class, scriptId);
			if(script == null) {
				throw new ResultException("Invalid script id " + scriptId);
			}
			// Retrieve the current node activiy
			List<NodeActivity> activities = session.createCriteria(NodeActivity.class)
				.add(Restrictions.eq("script.id", scriptId))
				.addOrder(Order.desc("beginDateTime")).list();
			if(activities.isEmpty()) {
				throw new ResultException("No valid node activity exist for reported result for script id " + scriptId);
			}
			NodeActivity activity = activities.get(0);
			// Create the reports directory
			String reportDir = "webapps/bbq/reports/" + scriptId;
			// The path is relative, so it resolves against the process working directory; mkdirs
			// on an existing directory simply returns false.
			new File(reportDir).mkdirs();

			String failures = request.getParameter("failures");
			String warnings = request.getParameter("warnings");
			String timeouts = request.getParameter("timeouts");
			String assertions = request.getParameter("assertions");
			// A count is clean only if present and zero. A blank or missing count makes the flag
			// false, so warnings=0 with no timeouts parameter gives noWarnings false. A
			// non-numeric count throws and ends in the catch block.
			boolean noWarnings = (!Util.blank(warnings) && Long.parseLong(warnings) == 0 && !Util.blank(timeouts) && Long.parseLong(timeouts) == 0);
			boolean noFailures = (!Util.blank(failures) && Long.parseLong(failures) == 0 && !Util.blank(assertions) && Long.parseLong(assertions) == 0);
			// The success template is the default; the failed branch replaces it with the failure
			// template.
			String templateName = Config.getValue("bbq.results.email.template", "result_email.ftl");

			// On a reported failure, result files are not processed and the node status is not
			// changed. The result text is overwritten only when a non-blank reason is sent.
			if("failed".equals(request.getParameter("status"))) {
				// fail condition
				if("In Progress".equals(activity.getStatus())) {
					activity.setStatus("Finished");
				}
				script.setStatus("Failed");
				session.update(activity);
				session.update(script);
				String reason = request.getParameter("reason");
				if(!Util.blank(reason)) {
					script.setResult(reason);
				}
				templateName = Config.getValue("bbq.results.email.failureTemplate", "failure_email.ftl");
			} else {
				// success
				// Mark the test result according to any failures
				if(!noFailures) {
					script.setResult("Failures");
				} else if(!noWarnings) {
					script.setResult("Warnings");
				} else {								
					script.setResult("Success");
				}
				
				// process the result files, update the activity
				processResults(request, session, script, activity, reportDir);
			}
			
			Node node = activity.getNode();
			// Loads the node's state while the transaction is open, so getGuid and getIpAddress
			// can still be read after the commit below.
			Hibernate.initialize(node);

			String notifyEmail = script.getNotifyEmail();
			if(script.notificationEnabled()) {
				log.info("Sending notification email to [" + notifyEmail + "]");
				// Send notification email
				String addr = Config.getValue("bbq.net.externalAddress", InetAddress.getLocalHost().getHostName());
				String fromAddress = Config.getValue("bbq.smtp.fromAddress", "noreply@localhost");

				// Prepare template data model 
				HashMap<String, Object> model = new HashMap<String, Object>();
				model.put("scriptId", scriptId);
				model.put("testName", script.getPlan().getName());
				model.put("script", script);
				model.put("host", addr);
				model.put("failures", failures);
				model.put("warnings", warnings);
				model.put("timeouts", timeouts);
				model.put("assertions", assertions);
				model.put("serverPort", String.valueOf(request.getLocalPort()));

				// Both branches commit exactly once, and here the commit comes before rendering
				// and mailing, so template work and SMTP delays do not hold the transaction open.
				tx.commit();// end the transation, now that work is done			
				
				// freemarkerConfig and, further down, scheduleTimer are read from servlet context
				// attributes and must already be present there; otherwise the failure reaches the
				// catch block.
				Configuration freemarkerConfig = (Configuration)this.ctx.getAttribute("freemarkerConfig");
				StringWriter writer = new StringWriter();
				Template template = freemarkerConfig.getTemplate(templateName);
				template.process(model, writer);
				writer.flush();
				String templateSubject;
				// The subject follows the same priority as the result (failures, then warnings,
				// then finished) and is chosen from the counts even when the agent reported a
				// failure.
				if(!noFailures) {
					templateSubject = "failure_email_subject.ftl";
				} else if(!noWarnings) {
					templateSubject = "warnings_email_subject.ftl";
				} else {
					templateSubject = "finished_email_subject.ftl";
				}
				// Generate custom email subject
				StringWriter subjectWriter = new StringWriter();
				Template subjectTemplate = freemarkerConfig.getTemplate(templateSubject);
				subjectTemplate.process(model, subjectWriter);
				String subject = subjectWriter.toString().trim();
				// If the test timed out, set alert
				if("Timed Out".equals(script.getStatus())) {
					subject = subject + " (Timed Out)";
				}
				// Send alert
				try {
					// A mail failure is only logged, so the recorded result still stands and the
					// agent is still redirected.
					SMTP.send(notifyEmail, fromAddress, subject, writer.getBuffer().toString());
				} catch (MailSendException e) {
					log.error("Unable to send notification email to " + notifyEmail, e);
				}
			} else {
				tx.commit();// end the transation, now that work is done			
			}
			// If the test is archivable, schedule for archiving now.
			if(script.isArchivable()) {
				Timer timer = (Timer)ctx.getAttribute("scheduleTimer");
				// The delay is counted from now, not from the creation time: an archive time of
				// 86,400,000 ms fires one day after this result arrives.
				Date date = new Date(System.currentTimeMillis() + script.getArchiveTimeMs());
				log.info("Script " + script.getId() + " is scheduled for autoarchive.  Created "
						+ script.getCreateDateTime() + " archiveTime=" + script.getArchiveTimeMs()
						+ " scheduling for deletion at " + date.toString());
				timer.schedule(new ArchiveTask(script.getId()), date);
			} else {
				log.info("Script " + script.getId() + " is not archivable");
			}
			// The node guid and the URL-encoded node IP address let the poll handler identify the
			// returning agent.
			return "/bbq/agentPoll?nodeid=" + node.getGuid() + "&remoteAddr="
				+ URLEncoder.encode(node.getIpAddress(), "ASCII");
		} catch(Exception e) {
			log.error("Error reporting agent result", e);
			// After a successful commit the transaction is no longer active, so errors raised
			// during mailing or scheduling skip the rollback.
			if(tx != null && tx.isActive()) {
				tx.rollback();
			}
			// The fallback uses a fresh transaction to mark the script Failed. Any error inside it
			// is swallowed, so the original exception is the one that reaches the caller.
			Transaction tx2 = null;
			try {
				session = HibernateUtil.getSessionFactory().getCurrentSession();
				tx2 = session.beginTransaction();
				Script script = (Script)session.load(Script.class, scriptId);
				if(script != null) {
					script.setStatus("Failed");
					session.update(script);
				}
				tx2.commit();// end the transation, now that work is done			
			} catch(Throwable t) {
				if(tx2 != null) {
					try {
						tx2.rollback();
					} catch(Throwable t2) {}
				}
			}
			throw new ServletException(e);
		} 
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * stops a sibling such as reports/12x from matching reports/12.
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Each fileName is paired by index with a fileContents entry, decoded from Base64 and written
	 * under reportDir. Afterwards the activity and script statuses are settled and the node is set
	 * Available.
	 */
	private void processResults(HttpServletRequest request, Session session, Script script, NodeActivity activity, String reportDir) throws IOException, FileNotFoundException {
		String[] fileNames = request.getParameterValues("fileName");
		String[] fileContents = request.getParameterValues("fileContents");
		if(fileNames != null) {
			for(int i = 0; i < fileNames.length; i++) {
				String fileName = fileNames[i];
				// the result script file is stored gzipped
				boolean zip = false;
				if(fileContents[i] != null) {
					log.info("Received file " + i + " with name " + fileName + " with length " + fileContents[i].length());
					// Two names are recognised: <id>.html marks a result report, and <id>.bx marks
					// a result script stored gzip-compressed, so 42.bx is written as 42.bx.gz.
					if((script.getId() + ".html").equals(fileName)) {
						script.setHasResultReport(true);
					} else if((script.getId() + ".bx").equals(fileName)) {
						script.setHasResultScript(true);
						fileName = fileName + ".gz";
						zip = true;
					}
					
					File file = new File(reportDir + System.getProperty("file.separator") + fileName);
					// A name that resolves outside the report directory, such as ../x, is logged
					// and not written.
					if(!isWithinDirectory(new File(reportDir), file)) {
						log.warn("Received file with name " + fileName + " outside of report directory " + reportDir + ", skipping.");
						continue;
					}
					// Parent directories are created only when the separator appears after the
					// first character, as in css/a.css.
					if(fileName.indexOf(System.getProperty("file.separator")) > 0) {
						file.getParentFile().mkdirs();
					}
					// try-with-resources closes fos; in the zip branch, closing gzipOut first also
					// writes the gzip trailer.
					try(FileOutputStream fos = new FileOutputStream(file)) {
						if(zip) {
							GZIPOutputStream gzipOut = new GZIPOutputStream(fos);
							InputStream in = new Base64DecoderInputStream(new StringBufferInputStream(fileContents[i]));
							IO.copy(in, gzipOut);
							gzipOut.close();
						} else {
							IO.copy(new Base64DecoderInputStream(new StringBufferInputStream(fileContents[i])), fos);					
						}
					}
				} else {
					log.warn("Received file with null contents.");
				}
			}
		} else {
			log.warn("No files received in results from script " + script.getId());
		}
		// could be not finished, or could time out.
		if("In Progress".equals(activity.getStatus())) {
			activity.setStatus("Finished");
			script.setStatus("Finished");
		// If the activity is already finished, its status is left unchanged.
		} else if(!"Finished".equals(activity.getStatus())) {
			activity.setStatus("Cancelled");
			// A script that is Timed Out or Pending keeps that status; any other script becomes
			// Cancelled along with its activity.
			if(!"Timed Out".equals(script.getStatus()) && !"Pending".equals(script.getStatus())) {
				log.info("Changing script from status " + script.getStatus() + " to Cancelled");
				script.setStatus("Cancelled");
			}
		}
		session.update(activity);
		// The node is released whatever status the activity ended with.
		activity.getNode().setStatus("Available");
		session.update(activity.getNode());
		session.update(script);
	}
}
