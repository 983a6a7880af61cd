/*
 * Holds a test plan's definition: its script file and variables, a platform bit mask, required
 * execution attributes, master/slave mode, timeout and an ordered list of plan scripts.
 * checkAttributes tests the attribute requirement against a given attribute set, and toJSON
 * renders the plan as a JSON object. stripNullScripts compacts the script list and renumbers its
 * indexes. The mode is stored as an enum and exposed by name through getMasterSlaveMode and as the
 * enum through getMasterSlaveModeEnum.
 */
package com.syrotor.bbq.model;

import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestPlan {
	private static SLogger log = SLogger.getInstance(TestPlan.class);
	/**
	 * Distinct powers of two, so several platforms can be ORed into one platformMask value and
	 * tested with a bitwise AND.
	 */
	public static final int PLATFORM_WIN98 = 1;
	public static final int PLATFORM_WINME = 2;
	public static final int PLATFORM_WIN2K = 4;
	public static final int PLATFORM_WINXP = 8;
	private Long id;
	private String name;
	private String description;
	private String status;
	private ScriptFile scriptFile;
	private Set<ScriptVariable> scriptVariables;
    private Long platformMask;
    private String executionAttributes;
    /**
     * Starts as STANDALONE, which the String setter also restores when given null.
     */
    private MasterSlaveMode masterSlaveMode = MasterSlaveMode.STANDALONE;
    private Long timeoutMinutes;
    /**
     * Each entry's index field carries its position, which stripNullScripts rewrites.
     */
    private List<TestPlanScript> scriptFiles;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ScriptFile getScriptFile() {
		return scriptFile;
	}

	public void setScriptFile(ScriptFile scriptFile) {
		this.scriptFile = scriptFile;
	}

	public Set<ScriptVariable> getScriptVariables() {
		return scriptVariables;
	}

	public void setScriptVariables(Set<ScriptVariable> scriptVariables) {
		this.scriptVariables = scriptVariables;
	}

	/**
	 * Blank execution attributes mean no requirement. Otherwise the trimmed string is split on
	 * runs of commas, spaces and tabs, and every token must be in the given set; e.g. "gpu, x64"
	 * needs both "gpu" and "x64".
	 */
	public boolean checkAttributes(HashSet<String> attributes) {
		String ea = this.getExecutionAttributes();
		if (!Util.blank(ea)) {
			return attributes.containsAll(Arrays.asList(ea.trim().split("[, \\t]+")));
		}
		return true;
	}

	public JSONObject toJSON() {
		JSONObject jo = new JSONObject();
		jo.put("id", this.getId());
		jo.put("name", this.getName());
		jo.put("description", this.getDescription());
		// A plan with no script file gets a null scriptId value.
		jo.put("scriptId", this.getScriptFile() != null ? this.getScriptFile().getId() : null);
		jo.put("platformMask", this.getPlatformMask());
		// Writes the mode's enum name, not the enum object.
		jo.put("masterSlaveMode", this.getMasterSlaveMode());
		jo.put("executionAttributes", this.getExecutionAttributes());
		JSONArray varsArray = new JSONArray();
        // scriptVariables is always present in the output, as an empty array when the set is null.
        if (scriptVariables != null) {
            for(ScriptVariable v : scriptVariables) {
                varsArray.put(v.toJSON());
            }
            jo.put("scriptVariables", varsArray);
        } else {
            jo.put("scriptVariables", new JSONArray());
        }
		return jo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the platformMask
	 */
	public Long getPlatformMask() {
		return this.platformMask;
	}

	/**
	 * @param platformMask the platformMask to set
	 */
	public void setPlatformMask(Long platformMask) {
		this.platformMask = platformMask;
	}

	/**
	 * @return the executionAttributes
	 */
	public String getExecutionAttributes() {
		return this.executionAttributes;
	}

	/**
	 * @param executionAttributes the executionAttributes to set
	 */
	public void setExecutionAttributes(String executionAttributes) {
		this.executionAttributes = executionAttributes;
	}

	public Long getTimeoutMinutes() {
		return timeoutMinutes;
	}

	public void setTimeoutMinutes(Long timeoutMinutes) {
		this.timeoutMinutes = timeoutMinutes;
	}

	public List<TestPlanScript> getScriptFiles() {
		return scriptFiles;
	}

	public void setScriptFiles(List<TestPlanScript> scriptFiles) {
		this.scriptFiles = scriptFiles;
	}

	/**
	 * Removes null entries from {@link #scriptFiles} and reindexes the remaining scripts starting from 0.
	 */
	public void stripNullScripts() {
		int curIndex = 0;
		// The list must be non-null and support Iterator.remove. For example, [a, null, b] becomes
		// [a, b] with indexes 0 and 1.
		for (Iterator<TestPlanScript> scriptFileIt = this.getScriptFiles().iterator();scriptFileIt.hasNext();) {
			TestPlanScript scriptFile = scriptFileIt.next();
			if (scriptFile == null) {
				scriptFileIt.remove();
				continue;
			}
			scriptFile.setIndex(curIndex++);
		}
	}

	public String getMasterSlaveMode() {
		return masterSlaveMode.name();
	}

	public void setMasterSlaveMode(MasterSlaveMode masterSlaveMode) {
		this.masterSlaveMode = masterSlaveMode;
	}

	/**
	 * Wraps a call to {@link MasterSlaveMode#valueOf(String)}
	 * @param mode {@link MasterSlaveMode} key name, or null for {@link MasterSlaveMode#STANDALONE}
	 */
	public void setMasterSlaveMode(String mode) {
		if (mode == null) {
			this.masterSlaveMode = MasterSlaveMode.STANDALONE;
		}
		else {
			// valueOf throws IllegalArgumentException for a name that matches no constant, leaving
			// the mode unchanged.
			this.masterSlaveMode = MasterSlaveMode.valueOf(mode);
		}
	}

	public MasterSlaveMode getMasterSlaveModeEnum() {
		return this.masterSlaveMode;
	}
}
