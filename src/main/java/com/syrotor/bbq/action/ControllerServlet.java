/*
 * Front controller and startup coordinator for the web application. At startup, init loads
 * revision numbers, then verifies or creates the install record and sets the "ltd" context flag.
 * It upgrades the schema when the revisions differ, configures FreeMarker, and starts one shared
 * Timer that drives the Poller, auto-archive tasks, block expirations and stored schedules. Each
 * request is checked against the "ltd" flag, its URI is turned into an action class name, a
 * "localeTz" attribute is derived from the bbqtz cookie, and the action is created by reflection
 * and run; failures go to error(), which forwards to the error template.
 */
package com.syrotor.bbq.action;

import com.syrotor.bbq.ArchiveTask;
import com.syrotor.bbq.Version;
import com.syrotor.bbq.engine.Poller;
import com.syrotor.bbq.model.Block;
import com.syrotor.bbq.model.BlockStatus;
import com.syrotor.bbq.model.InstallInfo;
import com.syrotor.bbq.model.Schedule;
import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.model.ScriptFile;
import com.syrotor.bbq.model.TestPlan;
import com.syrotor.bbq.model.TestPlanScript;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;
import org.apache.xerces.impl.dv.util.HexBin;

import freemarker.template.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.stripes.action.ActionBean;
import net.sourceforge.stripes.action.ForwardResolution;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class ControllerServlet extends HttpServlet {
	private static final String EXPIRED_MESSAGE = "Your trial installation has expired. Please enter a license key to continue using the product.";
	private static final long serialVersionUID = 1L;
	private static SLogger log = SLogger.getInstance(ControllerServlet.class);
	/**
	 * Created in init and shared by every scheduled task: the Poller, ArchiveTask, block expiry
	 * and schedules. It is published as the "scheduleTimer" context attribute and cancelled in
	 * destroy, and it stays null until init reaches that point.
	 */
	private Timer timer = null;

	@Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

	@SuppressWarnings("unchecked")
	@Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The full request URI is used, so the mapping below assumes paths of the form "/bbq" or
        // "/bbq/<name>".
        String pathInfo = request.getRequestURI();
        log.debug("Processing path " + pathInfo + " trans=" + request.getPathTranslated());
        try {
	        // License key check, ahead of URI handling
	        if (!"/bbq/key".equals(pathInfo) && "1".equals(getServletContext().getAttribute("ltd"))) {
	        	request.setAttribute("msg", EXPIRED_MESSAGE);
	        	request.getRequestDispatcher("/bbq/key").forward(request, response);
	        	return;
	        }
	
	        // Derive action class.
	        String actionName;
	        // Dropping the leading slash turns "/bbq" into "bbq", which maps to the default
	        // listScripts action.
	        if ("bbq".equals(pathInfo.substring(1)))
	        	actionName = "listScripts";
	        else {
		        // Index 5 skips "/bbq/", so "/bbq/editScript" gives "editScript" and "/bbq/" gives
		        // "", which falls back to listScripts. A shorter URI throws here and reaches the
		        // outer catch.
		        actionName = pathInfo.substring(5);
		        if (actionName.length() == 0)
		        	actionName = "listScripts";
	        }
	        // Only the first letter is upper-cased, so "editScript" becomes class
	        // com.syrotor.bbq.EditScriptAction.
	        actionName = Character.toUpperCase(actionName.charAt(0)) + actionName.substring(1);
	        String className = "com.syrotor.bbq." + actionName + "Action";
	        log.debug("Translated to class name " + className);
	        
	        // Deal with timezone...
	        if (request.getCookies() != null) {
		        for (int i = 0; i < request.getCookies().length; i++) {
		        	Cookie cookie = request.getCookies()[i];
		        	if ("bbqtz".equals(cookie.getName())) {
		        		try {
		        			long offset = Long.parseLong(cookie.getValue());
	
		        			// The cookie holds an offset in minutes with the opposite sign to the
		        			// GMT label. For 300, minutes are 0 and hours are 300 / -60 = -5,
		        			// giving "GMT-5"; for -330, minutes are |-330 % 60| = 30 and hours are
		        			// 5, giving "GMT+5:30".
		        			long offsetMins = Math.abs(offset % 60);
		        			long offsetHrs = offset / -60;
		        			String localeTz = "GMT";
		        			if (offsetHrs >= 0)
		        				localeTz += "+";
		        			localeTz += offsetHrs;
		        			if (offsetMins > 0)
		        				localeTz += ":" + offsetMins;
		        			// Several bbqtz cookies overwrite each other, and the last parsable
		        			// one wins. A non-numeric value leaves localeTz unset.
		        			request.setAttribute("localeTz", localeTz);
		        		} catch (RuntimeException e) {
		        			// Do nothing -- force default
		        		}
		        	}
		        }
	        }
	        
	        try {
	        	// The class needs an accessible no-argument constructor. Any exception thrown by
	        	// the action's own handle call is caught below and shown on the error page instead
	        	// of propagating.
	        	Class<?> actionClass = Class.forName(className);
	            Object action = actionClass.newInstance();
	            if (action instanceof Action) {
	            	((Action)action).handle(request, response, getServletContext());
	            } else if (action instanceof ActionBean){
	            	ActionBean ab = (ActionBean)action;
	            	// Stripes beans are not run directly; the request is forwarded to the URL that
	            	// Stripes binds to the bean's class.
	            	new ForwardResolution(ab.getClass()).execute(request, response);
	            } else {
	            	error("Unable to resolve action " +className+ " to a known action type", request, response, null);
	            }
	        } catch (ClassNotFoundException e) {
	           	error("Unable to find action class name " +className, request, response, e);
	        } catch (InstantiationException e) {
	           	error("Unable to create action class " +className, request, response, e);
	        } catch (IllegalAccessException e) {
	           	error("Unable to create action class " +className, request, response, e);
	        } catch (ClassCastException e) {
	           	error("Action class " +className+ "is of incorrect type", request, response, e);
	        } catch (Exception e) {
	        	error("Action " +className+ " experienced an unhandled exception", request, response, e);
			}
        } catch (Exception e) {
        	// This catch covers the license forward, the name mapping and failures inside error()
        	// itself, and rethrows them to the container.
        	log.error("Failed preparing request", e);
        	throw new ServletException(e);
        }
    }
    
	/**
	 * The exception may be null, for an unknown action type; then a placeholder trace is stored
	 * instead of a printed stack trace.
	 */
	private void error(String message, HttpServletRequest request, HttpServletResponse response, Exception exception) throws ServletException, IOException {
    	log.error(message, exception);
		request.setAttribute("message", message);
		request.setAttribute("exception", exception);
		if (exception != null) {
			StringWriter sw = new StringWriter();
			PrintWriter sww = new PrintWriter(sw);
			exception.printStackTrace(sww);
			request.setAttribute("trace", sw.toString());
			sw.close();
			sww.close();
		} else {
			request.setAttribute("trace", "<no trace available>");
		}
		// Forwarding after the response is committed throws IllegalStateException, so in that case
		// the error is only logged.
		if (!response.isCommitted())
			request.getRequestDispatcher("/error.ftl").forward(request, response);
	}
    
    @Override
    public void init() throws ServletException {
    	super.init();
    	
    	// Version.init must come first so that checkInstall can stamp a new install record with
    	// the code revision.
    	Version.init();
    	
    	checkInstall(getServletContext());
  	    log.info("Starting with version " +Version.getCodeRevision()+ "/" +Version.getSchemaRevision());
  	    // On a first install, checkInstall stores the code revision and reloads Version, so the
  	    // two match and no upgrade runs. A mismatch in either direction triggers upgradeSchema.
  	    if (Version.getCodeRevision()!=Version.getSchemaRevision())
  	    	upgradeSchema();
       	Configuration config = new Configuration();
       	try {
    		// Templates are loaded from "templates" under the process working directory, not from
    		// the web application.
    		config.setDirectoryForTemplateLoading(new File(System.getProperty("user.dir") + "/templates"));
    		getServletContext().setAttribute("freemarkerConfig", config);
    	} catch (IOException e) {
    		log.error("Unable to configure FreeMarker", e);
    		throw new ServletException("Unable to configure FreeMarker", e);
    	}
       	timer = new Timer();
       	Poller p = new Poller();
       	// The poller runs once synchronously before startup continues, then every 10000 ms after a
       	// 2000 ms delay on the shared timer.
       	p.run();
	   	timer.scheduleAtFixedRate(p, 2000, 10000);
	   	checkExampleTest();
   	    autoArchive();
   	    // autoArchive, block expirations and schedules all need the timer created above, so they
   	    // must stay after it.
   	    scheduleBlockExpirations();
   	    startSchedules();
    }
       
    /**
     * Reschedules expiry for ACTIVE blocks with a non-empty template. The status is compared by
     * enum name. Failures are only logged, so startup goes on without these expirations.
     */
    private void scheduleBlockExpirations() {
	    Session s = HibernateUtil.currentSession();
    	try {
    		s.beginTransaction();
    		@SuppressWarnings("unchecked")
			List<Block> activeBlocks = s.createQuery("from Block b where b.status = :active and b.template.length > 0")
				.setParameter("active", BlockStatus.ACTIVE.name())
				.list();
    		for (Block active : activeBlocks) {
    			active.scheduleExpiry(timer);
    		}
    		s.getTransaction().commit();
    	} catch (Exception e) {
    		log.error("Unable to schedule block expirations", e);
    		if (s.getTransaction()!=null && s.getTransaction().isActive())
    			s.getTransaction().rollback();
    	}
    }
    
    private void startSchedules() throws ServletException {
		// Both attributes are published before the query, so they exist even if loading fails. The
		// map is keyed by schedule id and holds what Schedule.schedule returns.
		getServletContext().setAttribute("scheduleTimer", timer);
    	HashMap<Object, Object> schedules = new HashMap<Object, Object>();
    	getServletContext().setAttribute("schedules", schedules);
    	
    	SessionFactory sf = HibernateUtil.getSessionFactory();
    	Session s = sf.getCurrentSession();
    	Transaction tx = null;
    	try {
    		tx = s.beginTransaction();
    		
	    	@SuppressWarnings("unchecked")
			List<Schedule> schedulesToRun = s.createQuery("from Schedule s where s.status != 'Deleted' and (s.startDateTime > :now or s.repeatPeriod > 0)")
				.setTimestamp("now", new Date())
		    	.list();
	    	for (Schedule schedule : schedulesToRun) {
	    		log.info("Scheduling schedule " + schedule.getId());
	    		schedules.put(schedule.getId(), schedule.schedule(timer));
	    	}
    	
    		tx.commit();
    	} catch (Exception e) {
    		log.error("Unable to start schedules", e);
    		tx.rollback();
    		// Unlike the other startup tasks, a failure here aborts servlet initialisation.
    		throw new ServletException(e);
    	}
    }
    
    public static void checkInstall(ServletContext context) throws ServletException {
	   	SessionFactory sf = HibernateUtil.getSessionFactory();
	   	Session s = sf.getCurrentSession();
	   	Transaction tx = null;
	   	boolean firstTime = false;
	   	long currentTime = System.currentTimeMillis();
	   	// The flag is reset to "0" first, so a passing check clears any earlier limited state in
	   	// this context.
	   	context.setAttribute("ltd", "0");
	   	try {
	   		tx = s.beginTransaction();

    		List<InstallInfo> info = s.createQuery("from InstallInfo").list();
	    	if (info.isEmpty()) {
	    		log.info("Install information not found.  Initializing.");
	    		
	    		// Edge case: repo is without install info.  Trying to prevent overwriting a database if it can be detected.
	    		int size = ((Integer) s.createQuery("select count(*) from Script").iterate().next()).intValue();
	    		if (size > 0)
	    			throw new ServletException("Missing install information! Corrupted database?");
	    		
	    		InstallInfo i = new InstallInfo();
	    		i.setSchemaVersion(Version.getCodeRevision());
	    		i.setCreateDateTime(new Timestamp(System.currentTimeMillis()));
	    		s.save(i);
	    		firstTime = true;
	    	} else {
	    		InstallInfo i = info.get(0);
	    		long createTime = i.getCreateDateTime().getTime();
	    		if (i.getLicenseKey() != null) {
	    			MessageDigest md1 = null;
	    			if (md1 == null) md1 = MessageDigest.getInstance("SHA-1");
	    			// The expected key is the lowercase hex SHA-1 of the user name, lowercased and
	    			// stripped of spaces and tabs, between fixed text.
	    			String key = "bbtm==" + i.getUserName().toLowerCase().replaceAll("[ \t]", "") + "==";
	    			byte[] digest = md1.digest(key.getBytes());
	    			String rightKey = HexBin.encode(digest).toLowerCase();
	    			// With a key stored, the limited flag is set only when the key does not match
	    			// and the time since creation exceeds the threshold. Without a key, the
	    			// elapsed time alone decides.
	    			if (!rightKey.equals(i.getLicenseKey()) && (currentTime - createTime > 1295900001L)) {
	    				context.setAttribute("ltd", "1");
	    			}
	    		} else {
	    			if (currentTime - createTime > 1295900001L) {
	    				context.setAttribute("ltd", "1");
	    			}
	    		}
	    	}
	    	tx.commit();
	   	} catch (Exception e) {
	   		log.error("Unable to query/initialize install information", e);
	   		if (tx!=null)
	   			tx.rollback();
	   		ServletException se = new ServletException("Unable to query / initialize install information");
	   		se.initCause(e);
	   		throw se;
	   	}
	   	// This runs after the commit, so Version re-reads the newly created row and its schema
	   	// revision equals the code revision.
	   	if (firstTime)
	   		Version.init();
    }
    
    private void autoArchive() {
    	Session s = HibernateUtil.currentSession();
    	try {
    		s.beginTransaction();
    		@SuppressWarnings("unchecked")
			List<Script> scripts = s.createQuery("from Script s where s.status <> 'Deleted' and s.status <> 'Purged' and s.archiveThreshold is not null and s.archiveThreshold <> 'Never'").list();
    		for (Script script : scripts) {
    			if (script.isArchivable()) {
    				// Archive time counts from last modification. For example, a script modified
    				// at time T with an archive time of 86400000 ms is archived at T plus one day.
    				// A time already past makes Timer run the task at once.
    				Date deleteTime = new Date(script.getLastModifiedDateTime().getTime() + script.getArchiveTimeMs());
    				log.info("Script " + script.getId() + " is scheduled for autoarchive.  Created " + script.getCreateDateTime() + " archiveTime=" + script.getArchiveTimeMs() + " scheduling for deletion at " + deleteTime.toString());
    				timer.schedule(new ArchiveTask(script.getId()), deleteTime);
    			}
    		}
    		s.getTransaction().commit();
    	} catch (Exception e) {
    		log.error("Unable to autoarchive files", e);
    		if (s.getTransaction()!=null && s.getTransaction().isActive())
    			s.getTransaction().rollback();
    	}
    }
    
	/**
	 * Migrations run in ascending revision order inside one transaction, and then the stored
	 * revision is set to the code revision. For a stored revision of 1000, only addReportFlags and
	 * addMasterFlag run. A stored revision above every threshold just has its number rewritten.
	 */
	private void upgradeSchema() throws ServletException {
		log.warn("Schema version is not equal to code version.  Upgrade may be required.");
		
		SessionFactory sf = HibernateUtil.getSessionFactory();
    	Session s = sf.getCurrentSession();
    	Transaction tx = null;
    	try {
    		tx = s.beginTransaction();
    		
    		List<InstallInfo> info = s.createQuery("from InstallInfo").list();
    		if (!info.isEmpty()) {
    			InstallInfo i = info.get(0);
    			// Migrating Test Plan Script files
    			if (i.getSchemaVersion() <= 969)
    				migrateTestPlanScriptFiles();
    			if (i.getSchemaVersion() <= 970)
        			migrateScriptTestPlanScriptFiles();
    			if (i.getSchemaVersion() <= 1471)
    				addReportFlags();
    			// This bound is exclusive, unlike the inclusive bounds above.
    			if (i.getSchemaVersion() < 1506)
    				addMasterFlag();
    			i.setSchemaVersion(Version.getCodeRevision());
    			s.update(i);
    			log.info("Upgraded to schema revision " + Version.getCodeRevision());
    		} else {
    			log.warn("Unable to locate Install Info - database corrupt?  Required schema updates may not be applied.");
    		}
    		tx.commit();
    	} catch (Exception e) {
    		log.error("Unable to list nodes", e);
    		tx.rollback();
    		throw new ServletException(e);
    	}
	}
	
	private void addMasterFlag() throws SQLException {
		log.info("Updating legacy master flags to false ...");
		Session s = HibernateUtil.getSessionFactory().getCurrentSession();
		// The raw SQL runs on the session's own JDBC connection, which is the one used by the
		// upgrade transaction opened by the caller.
		Connection con = s.connection();
		Statement st = null;
		try {
			st = con.createStatement();
			st.execute("update script set is_master = 0 where is_master is null");
			st.close();
			log.info("Successfully updated legacy master flags");
		} finally {
			if (st!=null)
				st.close();
		}
	}
	
    /**
     * Opens no transaction of its own and relies on the one begun in upgradeSchema. It only marks
     * finished scripts as having a result report.
     */
    private void addReportFlags() {
		// Add report flags to completed scripts
		log.info("Upgrading schema:  Script.testPlan.scriptFile to ScriptFile.testPlanScript");
		Session s = HibernateUtil.currentSession();
		
		@SuppressWarnings("unchecked")
		List<Script> finishedScripts = s.createQuery("from Script s where s.status = 'Finished'").list();
		for (Script script : finishedScripts) {
			log.info("Upgrading script " +script.getId() + " with new report flag (status = "+script.getStatus()+")");
			script.setHasResultReport(true);
			s.update(script);
		}
	}

	@SuppressWarnings("unchecked")
	private void migrateScriptTestPlanScriptFiles() throws HibernateException, SQLException {
		// Migrating Script Test PlanScriptFiles
		log.info("Upgrading schema:  Script.testPlan.scriptFile to ScriptFile.testPlanScript");
		Session s = HibernateUtil.currentSession();
		
		// Only pending or running scripts get a TestPlanScript that wraps their plan's single
		// script file; other scripts are left unchanged.
		List<Script> pendingScripts = s.createQuery("from Script s where s.status = 'Pending' or s.status = 'Running'").list();
		for (Script script : pendingScripts) {
			if (script.getPlan().getScriptFile()!=null) {
				log.info("Upgrading script " +script.getId() + " with status "+script.getStatus());
				TestPlanScript pfile = new TestPlanScript();
				pfile.setScriptFile(script.getPlan().getScriptFile());
				script.setTestPlanScript(pfile);
				s.update(script);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void migrateTestPlanScriptFiles() throws HibernateException, SQLException {
		// Migrating Test PlanScriptFiles
		log.info("Upgrading schema:  TestPlan.scriptFile to TestPlan.scriptFiles");
		Session s = HibernateUtil.currentSession();
		
		// The legacy scriptFile is copied into the plan's scriptFiles list as a new
		// TestPlanScript; the old field is not cleared.
		List<TestPlan> plans = s.createQuery("from TestPlan").list();
		for (TestPlan plan : plans) {
			if (plan.getScriptFile()!=null) {
				log.info("Upgrading test plan " +plan.getName());
				TestPlanScript pfile = new TestPlanScript();
				pfile.setScriptFile(plan.getScriptFile());
				plan.getScriptFiles().add(pfile);
				s.update(plan);
			}
		}
	}
	
	private void checkExampleTest() {
		// The marker file sits in the working directory. Once it exists, the database is not
		// checked again on later starts.
		File f = new File(".exampleCreated");
		if (!f.exists()) {
			SessionFactory sf = HibernateUtil.getSessionFactory();
			Session s = sf.getCurrentSession();
			Transaction tx = null;
			try {
				tx = s.beginTransaction();
				List list = s.createQuery("from TestPlan t where t.name = 'Example Test'").list();
				if (list.isEmpty()) {
					log.info("Example Test Plan not found.  Adding it.");
					List eList = s.createQuery("from ScriptFile s where s.name = 'example.bb'").list();
					if (!eList.isEmpty()) {
						ScriptFile file = (ScriptFile) eList.get(0);
						TestPlan plan = new TestPlan();
						plan.setName("Example Test");
						plan.setDescription("An example test to get you started.");
						List<TestPlanScript> scripts = plan.getScriptFiles();
						if (scripts == null) {
							scripts = new ArrayList<TestPlanScript>();
							plan.setScriptFiles(scripts);
						}
						// The TestPlanScript refers to the example script file by its id in string
						// form.
						scripts.add(new TestPlanScript(String.valueOf(file.getId())));
						plan.setStatus("Available");
						s.save(plan);
					} else {
						log.warn("Unable to create Example Test Plan: example script not registered in database");
					}
					// The marker is written whenever the plan was missing, even when the example
					// script is absent, so the warning above is logged only once. If the plan
					// already exists, no marker is written and the check repeats on each start.
					f.createNewFile();
				}
				tx.commit();
			} catch (Exception e) {
				log.error("Unable to check or create example test entry", e);
				tx.rollback();
			}
		}
	}

	public void destroy() {
    	super.destroy();
    	// Cancelling the shared timer stops the poller and every pending archive, expiry and
    	// schedule task.
    	timer.cancel();
    	File pidFile = new File("wtm.pid");
    	if (pidFile.exists())
    		pidFile.deleteOnExit();
    }
    
}
