/*
 * Returns, as JavaScript, a map whose single key "slaves" lists every script of the bound script's
 * test plan instance except that script's master. The script is bound from the request through
 * setScript before load runs.
 */
package com.syrotor.bbq.action.wtm;

import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.util.HibernatePropertyExcluder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.ajax.JavaScriptResolution;

public class SlaveAction extends BaseActionBean{
	private Script script;
	
	@DefaultHandler	
	public Resolution load () {
		Map<String, List<Script>> items = new HashMap<String, List<Script>>();
		Script master = script.getMaster();
    	List<Script> scripts = new ArrayList<Script>();
    	for (Script s: script.getTestPlanInstance().getScripts()) {
			// Reference comparison: the master is left out only when it is the very object held in
			// the instance's script list.
			if (s != master)
				scripts.add(s);
		}
    	items.put("slaves", scripts);
    	return new JavaScriptResolution(items,  new HibernatePropertyExcluder());
	}

	/**
	 * @return the script
	 */
	public Script getScript() {
		return script;
	}

	/**
	 * @param script the script to set
	 */
	public void setScript(Script script) {
		this.script = script;
	}
	

}
