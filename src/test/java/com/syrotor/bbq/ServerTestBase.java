package com.syrotor.bbq;

import static org.junit.Assert.assertTrue;

import com.syrotor.bbq.model.Node;
import com.syrotor.bbq.model.NodeActivity;
import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.util.Config;
import com.syrotor.bbq.util.HibernateUtil;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.webapp.WebAppContext;
import org.mortbay.xml.XmlConfiguration;

/**
 * Runs the server once for all tests, in the test home (target/test-home), from its etc/jetty.xml
 * and web.xml as Runner starts it, on port 18030.
 */
public abstract class ServerTestBase {

	protected static final String BASE = "http://localhost:18030";
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			Config.getValue("bbq.log.level"); // Runner reads the settings before it starts Jetty
			server = start();
		}
	}

	private static Server start() throws Exception {
		System.setProperty("jetty.port", "18030");
		System.setProperty("jetty.home", new File("").getAbsolutePath() + "/");
		Server s = new Server();
		new XmlConfiguration(new File("etc/jetty.xml").toURI().toURL()).configure(s);
		s.start();
		return s;
	}

	/** Stops and starts the server again, so ControllerServlet's start-up runs once more. */
	protected static void restart() throws Exception {
		server.stop();
		server = start();
	}

	/** An attribute that ControllerServlet keeps in the servlet context. */
	protected static Object contextAttribute(String name) {
		return ((WebAppContext) server.getHandler()).getServletContext().getAttribute(name);
	}

	/** GET with optional header name/value pairs. */
	protected static HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE + path));
		for (int i = 0; i < headers.length; i += 2) {
			b.header(headers[i], headers[i + 1]);
		}
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	protected static HttpResponse<String> post(String path, String form) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Runs work in a transaction of its own. */
	protected static <T> T db(Function<Session, T> work) {
		Session s = HibernateUtil.currentSession();
		s.beginTransaction();
		try {
			T result = work.apply(s);
			s.getTransaction().commit();
			return result;
		} catch (RuntimeException e) {
			s.getTransaction().rollback();
			throw e;
		}
	}

	protected static long exampleFileId() {
		return db(s -> (Long) s.createQuery("select id from ScriptFile where name = 'example.bb'").uniqueResult());
	}

	/** Saves a new plan on example.bb through /wtm/savePlan, with more form fields, and gives its id. */
	protected static long savePlan(String name, String form) throws Exception {
		post("/wtm/savePlan", "plan.planId=-1&plan.name=" + name + "&plan.scriptFiles[0]=" + exampleFileId() + form);
		return db(s -> (Long) s.createQuery("select max(id) from TestPlan where name = :n").setParameter("n", name).uniqueResult());
	}

	/** Saves a new block template through /wtm/blocks, with more form fields, and gives its id. */
	protected static long saveBlock(String form) throws Exception {
		String answer = post("/wtm/blocks", "save=&block.id=-1" + form).body();
		assertTrue(answer, answer.contains("{\"status\":\"ok\"}"));
		return db(s -> (Long) s.createQuery("select max(id) from BlockTemplate").uniqueResult());
	}

	/** Activates a block template through /wtm/activateBlock and gives the new block's id. */
	protected static long activateBlock(long templateId) throws Exception {
		return Long.parseLong(get("/wtm/activateBlock?block.id=" + templateId).body());
	}

	/** Sets the mail server on the settings page, as a user does, and gives the form that sets it back. */
	protected static String setMailServer(String host, String port) throws Exception {
		String before = "action=Save&bbq.smtp.host=" + Config.getValue("bbq.smtp.host", "") + "&bbq.smtp.port=" + Config.getValue("bbq.smtp.port", "25");
		assertTrue(post("/bbq/settings", "action=Save&bbq.smtp.host=" + host + "&bbq.smtp.port=" + port).body().contains("Configuration has been saved."));
		return before;
	}

	@SuppressWarnings("unchecked")
	protected static List<Script> runsOf(long planId) {
		return db(s -> s.createQuery("from Script where plan.id = :p order by id").setParameter("p", planId).list());
	}

	/** Sets a run Running on a new node, with an In Progress activity, which it gives. */
	protected static NodeActivity runOnNewNode(Session s, long runId) {
		Script run = (Script) s.get(Script.class, runId);
		run.setStatus("Running");
		Node node = new Node();
		node.setStatus("Running");
		s.save(node);
		NodeActivity a = new NodeActivity();
		a.setNode(node);
		a.setScript(run);
		a.setStatus("In Progress");
		a.setBeginDateTime(new Timestamp(System.currentTimeMillis()));
		s.save(a);
		return a;
	}

	/** Waits, up to millis, until done holds; the caller asserts the outcome. */
	protected static void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
		for (long i = 0; i < millis / 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	protected static long count(String hql) {
		return db(s -> ((Number) s.createQuery("select count(*) " + hql).uniqueResult()).longValue());
	}

	protected static long examplePlanId() {
		return db(s -> (Long) s.createQuery("select p.id from TestPlan p where p.name = 'Example Test'").uniqueResult());
	}
}
