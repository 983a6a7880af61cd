/*
 * Handles a form post that creates or updates a test plan and its script variables inside the
 * request's Hibernate transaction. It answers with the saved plan as JavaScript, or with a JSON
 * list of the fields that failed. setContext runs first: it loads the plan named by plan.planId,
 * or makes a new one, and clears its script files so the bound request parameters rebuild them.
 * save then validates the plan, expands master/slave script entries, saves the plan and reconciles
 * the variables sent as plan.v.<id>/plan.vval.<id> pairs against the stored set. Any failure rolls
 * the transaction back.
 */
package com.syrotor.bbq.action.wtm;

import com.syrotor.bbq.model.MasterSlaveMode;
import com.syrotor.bbq.model.ScriptVariable;
import com.syrotor.bbq.model.TestPlan;
import com.syrotor.bbq.model.TestPlanScript;
import com.syrotor.bbq.util.HibernatePropertyExcluder;
import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.Util;
import com.syrotor.bbq.util.ValidationFailure;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.sourceforge.stripes.action.ActionBeanContext;
import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.ajax.JavaScriptResolution;

import org.hibernate.Transaction;

public class SavePlanAction extends BaseActionBean {
	
	private static SLogger log = SLogger.getInstance(SavePlanAction.class);
	/**
	 * The plan being edited; set in setContext and then filled in by request binding before save
	 * runs.
	 */
	private TestPlan plan;
	
	@DefaultHandler	
	public Resolution save() throws Exception {
		
		// Declared outside the try so both catch blocks can roll it back.
		Transaction tx = null;
		// Collects the names of failing fields; it is thrown as an exception only after all checks
		// have run, so every failure is reported together.
		ValidationFailure failure = new ValidationFailure();
        try {
        	// Set Transaction we can rollback if any error occured
        	tx = this.h.getTransaction();

	        if (Util.blank(plan.getName())) {
	            failure.addFailure("name");
	        }
	
	        this.plan.setStatus("Active");
	        
	        String platform = ctx.getRequest().getParameter("platformMask");
	        log.debug("Platform mask = " + platform);
	        // An absent or empty platformMask sets the mask to null; any other value is parsed as
	        // a long, and a non-numeric value throws NumberFormatException into the generic catch.
	        this.plan.setPlatformMask(platform == null || "".equals(platform) ? null : new Long(Long.parseLong(platform)));
	        // In master/slave mode the first script entry is copied until the plan holds
	        // plan.instances entries: instances=3 adds two copies of the first script's file id,
	        // giving three. The parameter must be numeric and at least one script must be bound.
	        if (MasterSlaveMode.MASTERSLAVE == this.plan.getMasterSlaveModeEnum()) {
	        	int instances = Integer.parseInt(ctx.getRequest().getParameter("plan.instances"));
	        	List<TestPlanScript> scripts = this.plan.getScriptFiles();
	        	TestPlanScript mainScript = scripts.get(0);
	        	for (int i=1; i<instances; i++)
	        		scripts.add(new TestPlanScript(String.valueOf(mainScript.getScriptFile().getId())));
	        }
	        // Removes null entries left among the bound script entries before the plan is saved.
	        this.plan.stripNullScripts();
	        this.h.saveOrUpdate(this.plan);
	        
	        /*
	         * Set current and to delete script variable collections
	         */
	        Set<ScriptVariable> set = plan.getScriptVariables();
	        // A plan with no variable set is treated as empty so new variables can still be added.
	        if (set == null){
				set = new HashSet<ScriptVariable>();
			}
	        
	        // Starts as a copy of every current variable; each one matched by a request parameter
	        // is taken out, so what is left are variables the form no longer sends.
	        HashSet<ScriptVariable> varsToDelete = new HashSet<ScriptVariable>(set);
	        HttpServletRequest req = this.ctx.getRequest();

	        // determine the script variable names and values from the current request
	        for (String paramName : (Set<String>) req.getParameterMap().keySet()) {
	        	// The following code is only for script variables
	        	if (!paramName.startsWith("plan.v."))
	        		continue;
	        	// Keeps only digits and minus signs from the suffix, so "plan.v.-1" parses as -1
	        	// and a suffix like "[12]" as 12; a suffix with no digits throws.
	        	long varId = Long.parseLong(paramName.substring("plan.v.".length()).replaceAll("[^-0-9]", ""));
	        	String[] vals = req.getParameterValues(paramName);
	        	String[] valsValue = req.getParameterValues("plan.vval." + varId);

	        	// Names and values for one id are paired by position, so their counts must match.
	        	if (vals.length != valsValue.length) {
	        		throw new ServletException("Unexpected data format encountered: " + vals.length
									    		+ " var names inconsistent with " + valsValue.length + " var values");
	        	}
	        	
	        	for (int i=0; i < valsValue.length; i++) {
	        		String valValue = valsValue[i];
	        		String valName = vals[i];

	        		// Id -1 marks rows added in the form; each is saved at once and joined to the
	        		// plan, and a blank name records a failure keyed by the parameter name.
	        		if (varId == -1) {  // new variable created
	        			ScriptVariable scriptVar = new ScriptVariable(valName, valValue);
	        			scriptVar.setTestPlan(this.plan);

	        			if (Util.blank(valName)) {
	                        failure.addFailure(paramName);
	                    }
	        			
	        			set.add(scriptVar);
	        			this.h.save(scriptVar);
	        		} else {   // existing variable
	        			Long scriptVarId = new Long(varId);
	        			// find the appropriate one to update/not delete
	        			for (ScriptVariable scVar : set) {
	        				if (scriptVarId.equals(scVar.getId())) {
	        					scVar.setName(valName);
	        					scVar.setValue(valValue);
	        					this.h.update(scVar);
	        					varsToDelete.remove(scVar);
	        				}
	        			}
	        		}
	        	}
	        }
	        
	        
	     // if the validation failed, throw the failure
            if (!failure.getFields().isEmpty()) {
                // Thrown before any deletion, so the catch block rolls back all the saves and
                // updates above.
                throw failure;
            }
            
	        // remove now-deleted vars from request 'new' set
	        set.removeAll(varsToDelete);
	        // The plan's collection now holds only variables the request still sent; the ones
	        // dropped are deleted next.
	        plan.setScriptVariables(set);
	        
	        // remove the vars that were removed
	        for (ScriptVariable sV : varsToDelete) {
				this.h.delete(sV);
			}

	        // The plan is serialized with a property excluder applied to its Hibernate-mapped
	        // properties.
	        return new JavaScriptResolution(this.plan, new HibernatePropertyExcluder());
        }
        catch (ValidationFailure ex) {
        	// Validation failures are logged at info level and returned to the client as JSON
        	// rather than propagated.
        	log.info("Unable to save plan " + this.ctx.getRequest().getParameter("planId") + " due to validation failures");
        	tx.rollback();
            return new StreamingResolution("text/javascript", ex.toJSON().toString());
        }
        catch (Exception ex) {
        	// Any other exception is logged, rolled back and rethrown.
        	log.error("Unable to save plan " + this.ctx.getRequest().getParameter("planId"), ex);
        	tx.rollback();
        	throw ex;
        }
    }
    
    /* (non-Javadoc)
     * @see net.sourceforge.stripes.action.ActionBean#setContext(net.sourceforge.stripes.action.ActionBeanContext)
     */
    public void setContext(ActionBeanContext ctx) {
        super.setContext(ctx);
        try {
        	// A planId of zero or below means a new plan; a missing or non-numeric value is caught
        	// below, logged, and leaves plan unset.
        	long planId = Long.parseLong(ctx.getRequest().getParameter("plan.planId"));
        	if (planId <= 0)
        		this.plan = new TestPlan();
        	else {
	        	this.plan = (TestPlan) this.h.load(TestPlan.class, planId);
	        	// Clears the loaded plan's script list so the request's script parameters replace
	        	// it rather than add to it.
	        	this.plan.getScriptFiles().clear();
        	}
        }
        catch (Throwable e) {
        	log.error("Unable to load requested test plan " + ctx.getRequest().getParameter("plan.planId"), e);
        }
    }

	/**
	 * @return the plan
	 */
	public TestPlan getPlan() {
		return plan;
	}

	/**
	 * @param plan the plan to set
	 */
	public void setPlan(TestPlan plan) {
		this.plan = plan;
	}
    
    

}
