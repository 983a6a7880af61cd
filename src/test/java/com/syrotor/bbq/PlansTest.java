/*
 * Checks test plans and script files. It covers the server's periodic scan of the scripts
 * directory, the plans page, and saving or deleting plans through both /wtm/savePlan and the older
 * flat-field /bbq/savePlan.
 */
package com.syrotor.bbq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrotor.bbq.model.ScriptFile;
import com.syrotor.bbq.model.ScriptVariable;
import com.syrotor.bbq.model.TestPlan;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class PlansTest extends ServerTestBase {

	/**
	 * Null when the file has no row at all, which is how an unregistered name shows up.
	 */
	private static String fileStatus(String name) {
		return db(s -> {
			ScriptFile f = (ScriptFile) s.createQuery("from ScriptFile where name = :n").setParameter("n", name).uniqueResult();
			return f == null ? null : f.getStatus();
		});
	}

	/** Waits for the server's own Poller (every 10 s) to give the file this status. */
	private static void scanned(String name, String status) throws InterruptedException {
		// 25 s covers more than two 10 s scan cycles.
		waitFor(25000, () -> status.equals(fileStatus(name)));
		assertEquals(status, fileStatus(name));
	}

	@Test
	public void scanRegistersDisablesAndRestoresScriptFiles() throws Exception {
		File bb = new File("scripts/scan.bb");
		File other = new File("scripts/notes.txt");
		bb.createNewFile();
		other.createNewFile();
		scanned("scan.bb", "Available");
		assertTrue(get("/bbq/listPlans").body().contains("<li>scan.bb</li>"));
		// Only the .bb file gets a row; notes.txt is left out by the scan.
		assertEquals(0, count("from ScriptFile where name = 'notes.txt'"));

		bb.delete();
		// Removing the file keeps its row but marks it Disabled, and it leaves the plans page.
		scanned("scan.bb", "Disabled");
		assertFalse(get("/bbq/listPlans").body().contains("<li>scan.bb</li>"));

		bb.createNewFile();
		// Recreating the file makes it Available again.
		scanned("scan.bb", "Available");
		other.delete();
	}

	@Test
	public void plansPageListsPlansAndTheirJavaScript() throws Exception {
		savePlan("Listed", "");
		String page = get("/bbq/listPlans").body();
		assertTrue(page.contains("<td>Listed</td>"));
		assertTrue(page.contains("<li>example.bb</li>"));
		// The page carries its JavaScript inside a string, hence the escaped quotes around the
		// name.
		assertTrue(page.contains("name:\\\"Listed\\\""));
	}

	@Test
	public void savePlanKeepsUpdatesAddsAndDeletesVariables() throws Exception {
		// Both new variables use key -1; the repeated fields are kept as two separate variables, a
		// and b.
		long id = savePlan("Vars", "&platformMask=12&plan.executionAttributes=ie&plan.timeoutMinutes=5"
				+ "&plan.v.-1=a&plan.vval.-1=1&plan.v.-1=b&plan.vval.-1=2");
		TestPlan plan = db(s -> (TestPlan) s.get(TestPlan.class, id));
		assertEquals(Long.valueOf(12), plan.getPlatformMask());
		assertEquals("ie", plan.getExecutionAttributes());
		Map<String, ScriptVariable> vars = new TreeMap<>();
		plan.getScriptVariables().forEach(v -> vars.put(v.getName(), v));
		assertEquals("[a, b]", vars.keySet().toString());

		// a is renamed, b is left out (deleted), c is new
		String answer = post("/wtm/savePlan", "plan.planId=" + id + "&plan.name=Vars&plan.scriptFiles[0]=" + exampleFileId() + "&plan.v." + vars.get("a").getId()
				+ "=a2&plan.vval." + vars.get("a").getId() + "=11&plan.v.-1=c&plan.vval.-1=3").body();
		assertTrue(answer.contains("name:\"Vars\""));
		// Existing variables are sent as plan.v.<id> and plan.vval.<id> with their database id; a
		// variable whose id is not sent is removed.
		Map<String, String> after = new TreeMap<>();
		db(s -> (TestPlan) s.get(TestPlan.class, id)).getScriptVariables().forEach(v -> after.put(v.getName(), v.getValue()));
		assertEquals("{a2=11, c=3}", after.toString());
	}

	@Test
	public void blankPlanNameSavesNothing() throws Exception {
		long before = count("from TestPlan");
		// + decodes to a single space, which counts as a blank name, so the answer lists name as
		// invalid.
		String answer = post("/wtm/savePlan", "plan.planId=-1&plan.name=+&plan.scriptFiles[0]=" + exampleFileId()).body();
		assertEquals("{\"invalidFields\":[\"name\"],\"failed\":true}", answer);
		assertEquals(before, count("from TestPlan"));
	}

	@Test
	public void olderSavePlanCallSavesToo() throws Exception {
		// The older form uses unprefixed fields and scriptId for the single script file.
		String answer = post("/bbq/savePlan", "planId=-1&scriptId=" + exampleFileId() + "&name=Older&description=d&executionAttributes=&timeoutMinutes=3&platformMask=&v.-1=x&vval.-1=y").body();
		assertTrue(answer.contains("\"name\":\"Older\""));
		assertTrue(answer.contains("\"value\":\"y\""));
		// A non-numeric timeoutMinutes ends in the generic unhandled-exception page for
		// SavePlanAction rather than a validation answer.
		String failed = post("/bbq/savePlan", "planId=-1&scriptId=" + exampleFileId() + "&name=Bad&timeoutMinutes=soon").body();
		assertTrue(failed.contains("SavePlanAction experienced an unhandled exception"));
	}

	@Test
	public void deletedPlanLeavesTheLists() throws Exception {
		long id = savePlan("Doomed", "");
		// Deleting answers a JSON success object, and the plan leaves both the plans table and the
		// run page's plan options.
		assertEquals("{\"result\":\"success\"}", get("/bbq/deletePlan?id=" + id).body());
		assertFalse(get("/bbq/listPlans").body().contains("<td>Doomed</td>"));
		assertFalse(get("/bbq/listScripts").body().contains(">Doomed</option>"));
	}
}
