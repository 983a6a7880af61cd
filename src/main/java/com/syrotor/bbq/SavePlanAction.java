/*
 * Creates or updates a test plan from form parameters and writes the result straight to the
 * response as JSON, returning null so no template follows. The plan is linked to a script file by
 * id and its fields are copied from the request. Its script variables are then synchronised:
 * "v.<id>" and "vval.<id>" parameter pairs add new variables (id -1) or update existing ones.
 * Existing variables not posted are deleted. Blank names are gathered into one ValidationFailure
 * that is printed as JSON after rolling back; other errors roll back and are rethrown.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.model.ScriptFile;
import com.syrotor.bbq.model.ScriptVariable;
import com.syrotor.bbq.model.TestPlan;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.Util;
import com.syrotor.bbq.util.ValidationFailure;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONObject;

public class SavePlanAction extends Action {

    private static SLogger log = SLogger.getInstance(SavePlanAction.class);

    @Override
    public String exec(HttpServletRequest request) throws ServletException, IOException {
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        Transaction tx = null;
        // Collects failing field names across the whole form so they are all reported together.
        ValidationFailure vf = new ValidationFailure();

        try {
            tx = session.beginTransaction();

            // A missing or non-numeric scriptId throws NumberFormatException, which the generic
            // catch rethrows as a ServletException.
            Long id = new Long(Long.parseLong(request.getParameter("scriptId")));

            // Script file to attach to the plan.
            ScriptFile scriptFile = (ScriptFile)session.load(ScriptFile.class, id);

            // Create plan.

            // If planId is not positive, create new.
            Long planId = new Long(Long.parseLong(request.getParameter("planId")));
            TestPlan plan = null;

            log.info("Saving plan with id = " + planId);

            // Zero or a negative id such as -1 creates a new plan; the id is nulled so the new
            // plan carries no id when saved.
            if (planId <= 0) {
                planId = null;
                plan = new TestPlan();
            } else {
                plan = (TestPlan)session.load(TestPlan.class, planId);
            }

            plan.setId(planId);
            String s = request.getParameter("name");

            // Processing continues after a blank name so variable errors are also collected.
            if (Util.blank(s)) {
                vf.addFailure("name");
            }
        
            plan.setName(s);
            plan.setDescription(request.getParameter("description"));
            plan.setScriptFile(scriptFile);
            plan.setStatus("Active");
            plan.setExecutionAttributes(request.getParameter("executionAttributes"));
            // timeoutMinutes must be present and numeric, otherwise the Long constructor throws.
            plan.setTimeoutMinutes(new Long(request.getParameter("timeoutMinutes")));

            String platformMask = request.getParameter("platformMask");
            log.debug("Platform mask = " + platformMask);
            // An absent or empty mask stores null; any other value must parse as a long.
            plan.setPlatformMask((platformMask == null || "".equals(platformMask)) ? null : new Long(Long.parseLong(platformMask)));

            // Saved before the variables, which reference the plan, are saved.
            session.saveOrUpdate(plan);

            // Add variables to the plan - update existing first.

            Set currentVars = plan.getScriptVariables();

            if (currentVars == null) {
                currentVars = new HashSet<ScriptVariable>();
            }

            // As we process variables from the screen, remove any existing
            // vars from this collection - any remaining will have been deleted.
            Set currentVarsSnapshot = new HashSet<ScriptVariable>(currentVars);

            // Expect parameters in the form "v.<id>" holding the var names and
            // "vval.<id>" holding the matching values; an id of -1 marks new vars.
            for (String key : (Set<String>)request.getParameterMap().keySet()) {
                if (key.startsWith("v.")) {
                    // Every character except digits and "-" is stripped: "v.12" gives 12, "v.-1"
                    // gives -1, and "v.x" leaves "" so parseLong throws.
                    long varId = Long.parseLong(key.substring(2).replaceAll("[^-0-9]", ""));
                    String[] varNames = request.getParameterValues(key);
                    String[] varVals = request.getParameterValues("vval." + varId);

                    // Names and values are paired by position, so both arrays must have the same
                    // length.
                    if (varNames.length != varVals.length) {
                        throw new ServletException("Unexpected data format encountered: " + varNames.length + " var names inconsistent with " + varVals.length + " var values");
                    }
                    for (int i = 0; i < varVals.length; i ++) {
                        String value = varVals[i];
                        String name = varNames[i];

                        // Several new variables can arrive under the single "v.-1" key, one per
                        // array element.
                        if (varId == -1) {
                            ScriptVariable var = new ScriptVariable();
                            var.setTestPlan(plan);
                            if (Util.blank(name)) {
                                vf.addFailure(key);
                            }
                            var.setName(name);
                            var.setValue(value);

                            // Added to currentVars but never to the snapshot, so new variables are
                            // not deleted below.
                            currentVars.add(var);
                            session.save(var);
                        } else {
                            Long varIdL = new Long(varId);
                            // Matches by id with a linear scan; an id that matches no existing
                            // variable is ignored.
                            for (ScriptVariable var : (Set<ScriptVariable>)currentVars) {
                                if (varIdL.equals(var.getId())) {
                                    var.setName(name);
                                    var.setValue(value);
                                    session.update(var);
                                    // Removing it from the snapshot marks this variable as kept.
                                    currentVarsSnapshot.remove(var);
                                }
                            }
                        }
                    }
                }
            }

            // Checked only after every parameter is handled; the catch rolls back the plan and
            // variable writes made so far.
            if (!vf.getFields().isEmpty()) {
                throw vf;
            }

            // Remove any vars that have been deleted.

            currentVars.removeAll(currentVarsSnapshot);
            // Example: existing variables 1, 2 and 3 with only v.1 and v.2 posted leave 3 in the
            // snapshot, so currentVars keeps 1, 2 and any new ones.
            plan.setScriptVariables(currentVars);

            // Delete them.

            for (ScriptVariable var : (Set<ScriptVariable>)currentVarsSnapshot) {
                session.delete(var);
            }

            // Return plan object in json.

            JSONObject o = plan.toJSON();
            // The JSON is built before the commit, while the session is open; it is printed only
            // after the commit succeeds.
            tx.commit();
            response.getOutputStream().print(o.toString());

        } catch (ValidationFailure vf2) {
            // Validation errors go back as JSON instead of a template page.
            response.getOutputStream().print(vf2.toJSON().toString());
            tx.rollback();
        } catch (Exception e) {
            log.error("Unable to save plan " + request.getParameter("planId"),e);
            tx.rollback();
            throw new ServletException(e);
        }
        return null;
    }

}
