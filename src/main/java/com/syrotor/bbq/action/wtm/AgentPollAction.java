package com.syrotor.bbq.action.wtm;

import com.syrotor.bbq.model.Block;
import com.syrotor.bbq.model.BlockScope;
import com.syrotor.bbq.model.BlockStatus;
import com.syrotor.bbq.model.MasterSlaveMode;
import com.syrotor.bbq.model.Node;
import com.syrotor.bbq.model.NodeActivity;
import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.model.ScriptVariable;
import com.syrotor.bbq.util.Algorithm;
import com.syrotor.bbq.util.Filter;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.PollFailException;
import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.sourceforge.stripes.action.ActionBeanContext;
import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.ForwardResolution;
import net.sourceforge.stripes.action.Resolution;

import org.hibernate.Query;

/**
 * Action for remote agent polls. The agent checks in regularly while running
 * and to see whether it is cancelled or progress needs to be reported to the
 * GUI.
 */
public class AgentPollAction extends BaseActionBean {

    private static SLogger log = SLogger.getInstance(AgentPollAction.class);

    /**
     * Guid identifying the polling node.
     */
    private String nodeid;

    private String os;
    private String remoteAddr;
    private String remoteHost;
    private String assign;
    private String att;

    /**
     * Progress of the current script or -1 if no script is being executed.
     */
    private float prg = -1;

    /**
     * True if a pending script was assigned to the polling node.
     */
    private Boolean assigned;

    /**
     * Null if no script should be cancelled or script id to be cancelled.
     */
    private Long cancel;

    /**
     * Status of the operation
     */
    private String status;

    /**
     * Number of scripts still waiting for execution
     */
    private Integer pendingCount = 0;

    // attributes for response
    private Script script;
    private ArrayList<ScriptVariable> variables;
    private String scriptContents;
    private String templates;

    /**
     * Handle a poll from an agent: register the node, assign a pending script
     * if requested and report progress and cancellation.
     */
    @DefaultHandler
    public Resolution poll() {
        String id = null;
        try {
            id = nodeid;
            if (id == null) {
                throw new PollFailException("Node id not provided in poll operation");
            }
            log.info("Poll from node " + id + "(" + os + ")");
            Node node = getRegisteredNode(id);
            assigned = checkForPendingScripts(node);
            checkProgress(node);
            checkCancellation(node);

            status = "ok";
        }
        catch (Throwable e) {
            log.error("Failure handling agent poll for node " + id, e);
            h.getTransaction().rollback();
            status = "failed";
        }

        return new ForwardResolution("/poll.ftl");
    }

    /**
     * Update script progress and enforce execution timeout
     * 
     * @param node
     */
    private void checkProgress(Node node) {
        List<NodeActivity> activities = h.createQuery(
                "from NodeActivity a where a.status = 'In Progress' and a.node.id = " + node.getId()) //$NON-NLS-1$
                .list();
        for (NodeActivity activity : activities) {

            // update progress
            if (activity.getScript().getProgress() == null || prg != activity.getScript().getProgress()) {
                activity.getScript().setProgress(prg);
                h.update(activity.getScript());
            }

            // check for time out
            Long timeoutMinutes = activity.getScript().getPlan().getTimeoutMinutes();
            if (timeoutMinutes != null && cancel == null) {
                long duration = System.currentTimeMillis() - activity.getBeginDateTime().getTime();
                log.info("Script " + activity.getScript().getId() + " running for " + duration + " ms");
                if (duration > timeoutMinutes * 1000L * 60L) {
                    log.info("Script " + activity.getScript().getId() + " has timed out");
                    cancel = activity.getScript().getId();
                    activity.getScript().setStatus("Timed Out");
                    activity.setStatus("Cancelled");
                    h.update(activity);
                }
            }
        }
    }

    /**
     * Check for the cancellation of any currently running scripts on a node.
     * 
     * @param node
     */
    private void checkCancellation(Node node) {
        if (cancel != null) {
            return;
        }

        List<?> list = h.createQuery(
                "from NodeActivity a where a.status = 'Cancelling' and a.node.id = " + node.getId()) //$NON-NLS-1$
                .list();
        for (Iterator<?> iter = list.iterator(); iter.hasNext();) {
            NodeActivity activity = (NodeActivity) iter.next();
            log.info("Script " + activity.getScript().getId() + " was cancelled");
            cancel = activity.getScript().getId();
            activity.setStatus("Cancelled");
            h.update(activity);
            break;
        }
    }

    /**
     * Check for pending tasks (script executions) that can be assigned to a
     * node.
     * 
     * Also updates the node's last poll date and OS version information
     * obtained from the request.
     * 
     * @param node
     * @return true if a script was assigned to the node
     * 
     * @throws IOException
     * @throws FileNotFoundException
     */
    private boolean checkForPendingScripts(final Node node) throws FileNotFoundException, IOException {
        Timestamp now = new Timestamp(System.currentTimeMillis());

        node.setOsVersionCode(os);
        node.setLastPollDateTime(now);
        h.saveOrUpdate(node);

        if ("true".equals(assign)) {
            @SuppressWarnings("unchecked")
            List<Script> pendingScripts = h.createQuery(
                    "from Script s where s.status = 'Pending' order by s.createDateTime asc") //$NON-NLS-1$
                    .list();

            pendingCount = new Integer(pendingScripts.size());

            if (pendingScripts.isEmpty()) {
                return false;
            }

            // find out whether there is an active block that may prevent the
            // execution of one of the test plans
            @SuppressWarnings("unchecked")
            List<Block> blocks = h.createQuery(
                    "from Block b where b.status = :active") //$NON-NLS-1$
                    .setParameter("active", BlockStatus.ACTIVE.name()) //$NON-NLS-1$
                    .list();

            // attributes sent from node during polling process
            HashSet<String> nodeAttributes = new HashSet<String>();
            if (att != null) {
                for (String attribute : att.split("[, \\t]")) { //$NON-NLS-1$
                    nodeAttributes.add(attribute);
                }
            }

            for (Script candidate : pendingScripts) {
                if (!candidate.matchPlatform(node.getOsVersionCode())) {
                    log.info("Node " + node.getId() + " platform mismatch to script " + candidate.getId() + " " + node.getOsVersionCode() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            + "/" + candidate.getPlatformMask()); //$NON-NLS-1$
                    continue;
                }

                if (!candidate.getPlan().checkAttributes(nodeAttributes)) {
                    if (log.log.isLoggable(Level.INFO)) {
                        log.info("Node " + node.getId() + " missing attributes required to execute script " + candidate.getId() + //$NON-NLS-1$ //$NON-NLS-2$ 
                                " [" + candidate.getPlan().getExecutionAttributes() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ 
                    }
                    continue;
                }

                // Refuse execution of test plans that have an active block on
                // them.
                boolean blocked = false;
                for (Block block : blocks) {
                    if (block.getTemplate().getTestPlans().contains(candidate.getPlan())
                            || block.getTemplate().getBlockScope() == BlockScope.ALL) {
                        log.info("Node " + node.getId() + " cannot execute test plan " + candidate.getPlan().getId() + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                " because plan is blocked by block " + block.getId()); //$NON-NLS-1$
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    continue;
                }

                // waiting for other scripts to become assignable?
                if (MasterSlaveMode.MASTERSLAVE == candidate.getPlan().getMasterSlaveModeEnum() &&
                        !candidate.getIsMaster() && "Pending".equals(candidate.getMaster().getStatus())) {
                    log.info("Script " + candidate.getId() + " is waiting for master script " + candidate.getMaster().getId() + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            " to be assigned"); //$NON-NLS-1$
                    continue;
                }
                else {
                    // ok, use this script for execution!
                    this.script = candidate;
                    scriptContents = candidate.encode().toString();
                    variables = new ArrayList<ScriptVariable>(candidate.getPlan().getScriptVariables());
                    templates = calculateTemplateHash();
                    if (log.log.isLoggable(Level.FINE)) {
                        log.debug("Calculated template string: " + templates); //$NON-NLS-1$
                    }

                    // create node activity
                    NodeActivity activity = new NodeActivity();
                    activity.setNode(node);
                    activity.setScript(candidate);
                    activity.setStatus("In Progress");
                    activity.setBeginDateTime(now);
                    h.save(activity);

                    if (MasterSlaveMode.MASTERSLAVE == candidate.getPlan().getMasterSlaveModeEnum()) {
                        log.info("Master slave mode configured for script " + candidate.getId()); //$NON-NLS-1$

                        // sequencing step 1: Assign master to the first node
                        // and set the master host url
                        candidate.setStatus("Waiting");
                        List tpiScripts = h.createQuery(
                                "from Script s where s.testPlanInstance.id = :tpiId") //$NON-NLS-1$
                                .setParameter("tpiId", candidate.getTestPlanInstance().getId()) //$NON-NLS-1$
                                .list();
                        log.info("Found " + tpiScripts.size() + " scripts in master / slave configuration"); //$NON-NLS-1$ //$NON-NLS-2$

                        if (candidate.getMasterHost() == null) {
                            for (Object object : tpiScripts) {
                                if (object != candidate) {
                                    Script script = (Script) object;
                                    log.info("Setting master host for script " + script.getId() + " to " + node.getIpAddress()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    script.setMasterHost(node.getIpAddress());
                                }
                            }
                        }

                        // sequencing step 2: are all slave scripts ready?
                        if (Algorithm.all(tpiScripts, new Filter<Script>() {

                            public boolean accept(Script script) {
                                return "Waiting".equals(script.getStatus());
                            }

                        })) {
                            log.info("All " + tpiScripts.size() + " nodes ready for executing plan " + candidate.getPlan() + " - moving to Running state"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                            for (Object object : tpiScripts) {
                                Script script = (Script) object;
                                script.setStatus("Running");
                                h.update(script);
                            }
                        }
                    }
                    else {
                        candidate.setStatus("Running");
                    }

                    // persist the assigned script
                    h.update(candidate);

                    return true;
                }
            }
        }
        else {
            // fetch the script currently running on this node
            List<?> list = h.createQuery(
                    "select a.script from NodeActivity a " + //$NON-NLS-1$
                            " where a.node = ? and a.status = 'In Progress' " + //$NON-NLS-1$
                            "order by a.beginDateTime desc") //$NON-NLS-1$
                    .setParameter(0, node)
                    .list();

            if (!list.isEmpty()) {
                this.script = (Script) list.get(0);
            }
        }

        return false;
    }

    private String calculateTemplateHash() {
        File dir = new File("scripts"); //$NON-NLS-1$
        File[] templates = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                Pattern p = Pattern.compile("^.*\\.bxt$", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
                return p.matcher(name).matches();
            };
        });

        StringBuilder sb = new StringBuilder();
        for (File file : templates) {
            if (sb.length() != 0) {
                sb.append(";"); //$NON-NLS-1$
            }
            sb.append(file.getName().toLowerCase());
            sb.append(':');
            sb.append(file.lastModified() / 1000L);
            sb.append(':');
            sb.append(file.length());
        }
        return sb.toString();
    }

    /**
     * Obtain or create a registered node for the given guid.
     * 
     * @param guid
     */
    private Node getRegisteredNode(final String guid) {
        Query query = HibernateUtil.currentSession()
                .createQuery("from Node where guid = :guid"); //$NON-NLS-1$
        query.setString("guid", guid); //$NON-NLS-1$
        List<?> list = query.list();

        Node node = null;
        if (list.isEmpty()) {
            node = new Node();
            node.setCreateDateTime(new Timestamp(System.currentTimeMillis()));
            node.setGuid(guid);
        }
        else {
            node = (Node) list.get(0);
        }

        if (!Util.eq(remoteAddr, node.getIpAddress())) {
            node.setIpAddress(getRemoteAddr());
            node.setName("Badboy Agent on " + getRemoteAddr()); //$NON-NLS-1$
        }

        node.setStatus("Available");

        return node;
    }

    @Override
    public void setContext(ActionBeanContext context) {
        super.setContext(context);

        String remoteAddr = context.getRequest().getParameter("remoteAddr"); //$NON-NLS-1$
        this.remoteAddr = remoteAddr != null ? remoteAddr : context.getRequest().getRemoteAddr();
        this.remoteHost = context.getRequest().getRemoteHost();
    }

    public String getNodeid() {
        return nodeid;
    }

    public void setNodeid(String nodeid) {
        this.nodeid = nodeid;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public Boolean getAssigned() {
        return assigned;
    }

    public void setAssigned(Boolean assigned) {
        this.assigned = assigned;
    }

    /**
     * @return the cancel
     */
    public Long getCancel() {
        return cancel;
    }

    /**
     * @param cancel
     *            the cancel to set
     */
    public void setCancel(Long cancel) {
        this.cancel = cancel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the pendingCount
     */
    public Integer getPendingCount() {
        return pendingCount;
    }

    /**
     * @param pendingCount
     *            the pendingCount to set
     */
    public void setPendingCount(Integer pendingCount) {
        this.pendingCount = pendingCount;
    }

    /**
     * @return the script
     */
    public Script getScript() {
        return script;
    }

    /**
     * @param script
     *            the script to set
     */
    public void setScript(Script script) {
        this.script = script;
    }

    /**
     * @return the variables
     */
    public ArrayList<ScriptVariable> getVariables() {
        return variables;
    }

    /**
     * @param variables
     *            the variables to set
     */
    public void setVariables(ArrayList<ScriptVariable> variables) {
        this.variables = variables;
    }

    /**
     * @return the scriptContents
     */
    public String getScriptContents() {
        return scriptContents;
    }

    /**
     * @param scriptContents
     *            the scriptContents to set
     */
    public void setScriptContents(String scriptContents) {
        this.scriptContents = scriptContents;
    }

    /**
     * @return the templates
     */
    public String getTemplates() {
        return templates;
    }

    /**
     * @param templates
     *            the templates to set
     */
    public void setTemplates(String templates) {
        this.templates = templates;
    }

    /**
     * @return the assign
     */
    public String getAssign() {
        return assign;
    }

    /**
     * @param assign
     *            the assign to set
     */
    public void setAssign(String assign) {
        this.assign = assign;
    }

    /**
     * @return the prg
     */
    public float getPrg() {
        return prg;
    }

    /**
     * @param prg
     *            the prg to set
     */
    public void setPrg(float prg) {
        this.prg = prg;
    }

    /**
     * @return the att
     */
    public String getAtt() {
        return att;
    }

    /**
     * @param att
     *            the att to set
     */
    public void setAtt(String att) {
        this.att = att;
    }
}
