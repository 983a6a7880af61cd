/*
 * Models one queued run of a test plan script and its outcome: status, progress, result,
 * notification and archive thresholds, a platform bit mask and master/slave links. The status
 * gates archiving. Pending or running scripts are never archivable, and finished ones are checked
 * against the static threshold table by their result. The platform mask is read two ways: as a
 * test against a dot-separated platform name, and as a display label that toJSON writes beside the
 * plan's own JSON. Master lookup goes through the plan's mode and the sibling scripts of the same
 * test plan instance.
 */
package com.syrotor.bbq.model;

import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.columba.ristretto.coder.Base64EncoderInputStream;
import org.json.JSONObject;

public class Script {
	private static SLogger log = SLogger.getInstance(Script.class);
	/**
	 * Status value that, like "Running", makes isArchivable return false.
	 */
	public static final String PENDING = "Pending";

	private Long id;
	private Timestamp createDateTime;
	private String status;
	private Float progress;
	private String notifyEmail;
	private TestPlan plan;
	private TestPlanInstance testPlanInstance;
	private TestPlanScript testPlanScript;
	private String result;
	private String notifyThreshold;
	private Long archiveTimeMs;
	private String archiveThreshold;
	private Timestamp lastModifiedDateTime;
	private String masterHost;
	/**
	 * Starts false, so getIsMaster derives the flag from the plan mode and masterHost only after
	 * setIsMaster(null).
	 */
	private Boolean isMaster = false;
	private Boolean hasResultScript = false;
	/**
	 * Starts true while hasResultScript starts false; toJSON writes both as they are set.
	 */
	private Boolean hasResultReport = true;

	/**
	 * Returns the Base64 text of the plan script's file, read by name from the "scripts" directory
	 * under the working directory.
	 */
	public StringBuilder encode() throws IOException{
		StringBuilder b = new StringBuilder ();
		// Requires testPlanScript and its script file to be set; the file's name is appended to
		// the relative scripts/ prefix, so it resolves against the working directory.
		FileInputStream fis = new FileInputStream("scripts/" + this.getTestPlanScript().getScriptFile().getName());

		Base64EncoderInputStream encoderStream = new Base64EncoderInputStream (fis);
		byte [] buf = new byte[4096] ;
		int iLen;

		// Each chunk read from the encoding stream is already Base64 text and is appended as it
		// is; the loop ends once read returns zero or -1.
		while ((iLen = encoderStream.read (buf)) > 0) {
			String s = new String (buf, 0, iLen);
			b.append(s);
		}
		fis.close();
		return b;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Timestamp getCreateDateTime() {
		return createDateTime;
	}

	public void setCreateDateTime(Timestamp createDateTime) {
		this.createDateTime = createDateTime;
	}

	public String getStatus() {
		return status;
	}

    public void setStatus(String status) {
        // The argument must not be null because equals is called on it. A change is logged only
        // when an earlier status exists and differs, so the first assignment is silent.
        if (!status.equals(this.status) && this.status != null) {
            log.info("Script " + this.getId() + " " + this.status + " => " + status);
        }
        this.status = status;
    }

	public String getNotifyEmail() {
		return notifyEmail;
	}

	public void setNotifyEmail(String notifyEmail) {
		this.notifyEmail = notifyEmail;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

    private Long platformMask;

    public Long getPlatformMask() {
        return platformMask;
    }

    public void setPlatformMask(Long platformMask) {
        this.platformMask = platformMask;
    }

    /**
     * A null mask matches every platform. Otherwise the name is split on dots, and only the first
     * of the Win98, Win2K, WinXP bits found set decides the result. For example, mask 8 with
     * "2.5.1" gives true, while mask 12 checks only the Win2K parts "2", "5", "0".
     */
    public boolean matchPlatform(String platformName) {
        if (platformMask == null) return true;
        if (platformName == null) return false;
        String[] split = platformName.split("\\.");
        long mask = platformMask.longValue();
        if ((mask & TestPlan.PLATFORM_WIN98) == TestPlan.PLATFORM_WIN98) {
            return "1".equals(split[0]);
        }
        if ((mask & TestPlan.PLATFORM_WIN2K) == TestPlan.PLATFORM_WIN2K) {
            return "2".equals(split[0]) && "5".equals(split[1]) && "0".equals(split[2]);
        }
        if ((mask & TestPlan.PLATFORM_WINXP) == TestPlan.PLATFORM_WINXP) {
            return "2".equals(split[0]) && "5".equals(split[1]) && "1".equals(split[2]);
        }
        // Reached when the mask has none of the three checked bits, for example a mask holding
        // only PLATFORM_WINME.
        log.warn("Unrecognized platform " + platformName);
        return false;
    }
	/**
	 * Builds a slash-joined label in Win98, Win2K, WinXP order, e.g. mask 12 gives "Win2K/WinXP".
	 * A null mask gives "any", and a mask with none of these bits returns null.
	 */
	public String getPlatform() {
        if (platformMask == null) return "any";
	    String name = null;
        long mask = platformMask;
        if ((mask & TestPlan.PLATFORM_WIN98) == TestPlan.PLATFORM_WIN98) name = "Win98";
        if ((mask & TestPlan.PLATFORM_WIN2K) == TestPlan.PLATFORM_WIN2K) {
            name = (name == null ? "" : name + "/") + "Win2K";
        }
        if ((mask & TestPlan.PLATFORM_WINXP) == TestPlan.PLATFORM_WINXP) {
            name = (name == null ? "" : name + "/") + "WinXP";
        }
        return name;
	}

	/**
	 * Needs plan and createDateTime set, since both are dereferenced. The create time is written
	 * as epoch milliseconds, and the plan nests as its own JSON object.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("name", getPlan().getName());
		json.put("createDateTime", getCreateDateTime().getTime());
		json.put("status", this.getStatus());
		json.put("id", this.getId());
		json.put("result", this.getResult());
		json.put("platform", this.getPlatform());
		json.put("progress", this.getProgress());
		json.put("plan", this.getPlan().toJSON());
		json.put("masterHost", this.getMasterHost());
		json.put("hasResultScript", this.getHasResultScript());
        json.put("hasResultReport", this.getHasResultReport());
		return json;
	}

	public String getNotifyThreshold() {
		return notifyThreshold;
	}

	public void setNotifyThreshold(String notifyThreshold) {
		this.notifyThreshold = notifyThreshold;
	}
	/**
	 * Requires a non-blank notifyEmail, and a null threshold means always notify. The lower-case
	 * threshold names are compared against capitalised result values: "warnings" with result
	 * "Failures" gives true, with "Success" gives false. Any other threshold string gives false.
	 */
	public boolean notificationEnabled() {
		if (this.notifyEmail == null || "".equals(this.notifyEmail.trim())) return false;
		String threshold = this.getNotifyThreshold();
		if (threshold == null) return true;

		// always, warnings, errors
		if ("always".equals(threshold)) return true;
		if ("warnings".equals(threshold)) return "Warnings".equals(this.getResult()) || "Failures".equals(this.getResult());
		if ("errors".equals(threshold)) return "Failures".equals(this.getResult());
		return false;
	}

	/**
	 * Maps each archive threshold name to the results that allow archiving. For example,
	 * "Warnings" archives results "Success" and "Warnings" but not "Failures", and "Never" maps to
	 * an empty list, so nothing matches.
	 */
	static HashMap<String, List<String>> thresholds = new HashMap<String, List<String>>();
	static {
		thresholds.put("Never", Collections.<String> emptyList());
		thresholds.put("Success", Arrays.asList("Success"));
		thresholds.put("Warnings", Arrays.asList("Success", "Warnings"));
		thresholds.put("Always", Arrays.asList("Success", "Warnings", "Failures"));
	}

	public boolean isArchivable() {
		if (PENDING.equals(this.getStatus()) || "Running".equals(this.getStatus())) return false;
		if (Util.blank(this.getArchiveThreshold())) return false;
		if (this.getResult() == null) {
			log.warn( "Script " + this.getId() + " finished with no result.  Auto-archive defaulting to off");
			return false;
		}
		// The threshold must be one of the four keys in thresholds, since the looked-up list is
		// used without a null check.
		return thresholds.get(this.getArchiveThreshold()).contains(this.getResult());
	}

	public Timestamp getLastModifiedDateTime() {
		return lastModifiedDateTime;
	}

	public void setLastModifiedDateTime(Timestamp lastModifiedDateTime) {
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	public TestPlanScript getTestPlanScript() {
		return testPlanScript;
	}

	public void setTestPlanScript(TestPlanScript testPlanScript) {
		this.testPlanScript = testPlanScript;
	}

	public TestPlan getPlan() {
		return plan;
	}

	public void setPlan(TestPlan plan) {
		this.plan = plan;
	}

	public String getArchiveThreshold() {
		return archiveThreshold;
	}

	public void setArchiveThreshold(String archiveThreshold) {
		this.archiveThreshold = archiveThreshold;
	}

	public Long getArchiveTimeMs() {
		return archiveTimeMs;
	}

	public void setArchiveTimeMs(Long archiveTimeMs) {
		this.archiveTimeMs = archiveTimeMs;
	}

	public Float getProgress() {
		return progress;
	}

	public void setProgress(Float progress) {
		this.progress = progress;
	}

	/**
	 * @return {@link #masterHost}
	 */
	public String getMasterHost() {
		return masterHost;
	}

	/**
	 * @param masterHost master host to set
	 */
	public void setMasterHost(String masterHost) {
		this.masterHost = masterHost;
	}

	/**
	 * @param testPlanInstance {@link #testPlanInstance}
	 */
	public void setTestPlanInstance(TestPlanInstance testPlanInstance) {
		this.testPlanInstance = testPlanInstance;
	}

	/**
	 * @return {@link #testPlanInstance}
	 */
	public TestPlanInstance getTestPlanInstance() {
		return testPlanInstance;
	}

	/**
	 * @return {@link #hasResultScript}
	 */
	public Boolean getHasResultScript() {
		return hasResultScript;
	}

	/**
	 * @param hasResultScript {@link #hasResultScript}
	 */
	public void setHasResultScript(Boolean hasResultScript) {
		this.hasResultScript = hasResultScript;
	}

	/**
	 * @return {@link #hasResultReport}
	 */
	public Boolean getHasResultReport() {
		return hasResultReport;
	}

	/**
	 * @param hasResultReport {@link #hasResultReport}
	 */
	public void setHasResultReport(Boolean hasResultReport) {
		this.hasResultReport = hasResultReport;
	}

	/**
	 * Returns self if this script is the master.<br>
	 * Returns null if the plan is not in master slave mode.<br>
	 * Otherwise returns the master script of the test plan instance.
	 */
	public Script getMaster() {
		if (this.getIsMaster()) {
			return this;
		}
		if (MasterSlaveMode.MASTERSLAVE != this.getPlan().getMasterSlaveModeEnum()) {
			return null;
		}
		// Scans the scripts of the same test plan instance for the one whose getIsMaster is true;
		// reaching the throw means none was flagged.
		for (Script script:this.getTestPlanInstance().getScripts()) {
			if (script.getIsMaster()) {
				return script;
			}
		}
		throw new RuntimeException("Master not found for script "+getId()+": Script saved in master slave mode should always have master linked in test plan instance");
	}

	/**
	 * @return {@link #isMaster}
	 */
	public Boolean getIsMaster() {
		// Runs only after setIsMaster(null), since the field starts false. A script then counts as
		// master when its plan is MASTERSLAVE and it has no masterHost.
		if (this.isMaster == null) {
			return MasterSlaveMode.MASTERSLAVE == this.getPlan().getMasterSlaveModeEnum() && this.masterHost == null;
		}
		return isMaster;
	}


	/**
	 * @param isMaster {@link #isMaster}
	 */
	public void setIsMaster(Boolean isMaster) {
		this.isMaster = isMaster;
	}
}
