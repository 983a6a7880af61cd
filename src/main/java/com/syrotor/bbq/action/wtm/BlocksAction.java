/*
 * Manages block templates and the blocks activated from them, mostly through JavaScript
 * resolutions. setContext binds a template before Stripes binds request properties: the persistent
 * one named by the block.id parameter, or a new one when that parameter is missing or -1.
 * Activating a template saves an ACTIVE block and marks matching in-progress node activities as
 * Cancelling, which AgentPollAction.checkCancellation later reports to the agent. Blocks end by
 * being set to CANCELLED, either by remove or when their scheduled expiry fires.
 */
package com.syrotor.bbq.action.wtm;

import com.syrotor.bbq.model.Block;
import com.syrotor.bbq.model.BlockScope;
import com.syrotor.bbq.model.BlockStatus;
import com.syrotor.bbq.model.BlockTemplate;
import com.syrotor.bbq.model.NodeActivity;
import com.syrotor.bbq.model.TestPlan;
import com.syrotor.bbq.util.HibernatePropertyExcluder;
import com.syrotor.bbq.util.SLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import net.sourceforge.stripes.action.ActionBeanContext;
import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.ForwardResolution;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.ajax.JavaScriptResolution;
import net.sourceforge.stripes.validation.Validate;
import net.sourceforge.stripes.validation.ValidateNestedProperties;
import net.sourceforge.stripes.validation.ValidationErrorHandler;
import net.sourceforge.stripes.validation.ValidationErrors;

import org.hibernate.Query;

public class BlocksAction extends BaseActionBean implements
        ValidationErrorHandler {

    private static SLogger log = SLogger.getInstance(BlocksAction.class);

    /**
     * Filled only by list, for the blocks.ftl view.
     */
    List<TestPlan> plans = new ArrayList<TestPlan>();
    
    /**
     * The name is required only for the save event; other events accept a template without one.
     */
    @ValidateNestedProperties({
        @Validate(on = "save", field = "name", required = true),
    })
    BlockTemplate block;
    
    /**
     * Bound from the request; remove uses only its id and reloads the entity.
     */
    Block activeBlock;

    /**
     * Response map serialised by save and by handleValidationErrors.
     */
    HashMap<String, Object> result = new HashMap<String, Object>();

    @DefaultHandler
    public Resolution list() {
        plans = h.createQuery(
                "from TestPlan p where p.status <> 'Deleted'").list();
        return new ForwardResolution("/blocks.ftl");
    }

    public Resolution json() {
        // Deleted templates stay in the table with status Deleted, so they are filtered out here.
        List<?> l = h.createQuery(
                "from BlockTemplate b where b.status <> 'Deleted'").list();
        return new JavaScriptResolution(l, new HibernatePropertyExcluder());
    }

    public Resolution save() {
        log.info("Saving block id=" + block.getId()); //$NON-NLS-1$

        // An id of -1, as sent for a new template, means insert; any other id updates the template
        // loaded in setContext.
        if (block.getId() == -1) {
            h.save(block);
        } 
        else {
            h.update(block);
        }
        result.put("status", "ok"); //$NON-NLS-1$ //$NON-NLS-2$
        result.put("block", block); //$NON-NLS-1$
        return new JavaScriptResolution(result, new HibernatePropertyExcluder());
    }

    public Resolution delete() {
        // A soft delete: the row is kept, and the status filter in json hides it.
        block.setStatus("Deleted");
        h.update(block);
        return new JavaScriptResolution("ok"); //$NON-NLS-1$
    }

    public Resolution activate() {
        // Any failure rolls back the whole transaction, including the saved block and any activity
        // changes, and the client gets "failed".
        try {
            activateTemplate(block);
        }
        catch (Exception e) {
            log.error("Failed to activate new block", e); //$NON-NLS-1$
            h.getTransaction().rollback();
            return new JavaScriptResolution("failed"); //$NON-NLS-1$
        }
        return new JavaScriptResolution("ok"); //$NON-NLS-1$
    }

    /**
     * Works in three steps: it saves the block, it marks affected activities Cancelling, and it
     * schedules the block's expiry. Running scripts are returned to Pending so they can be
     * reassigned, and the poll logic in AgentPollAction refuses plans covered by an ACTIVE block
     * while it lasts.
     */
    protected Block activateTemplate(final BlockTemplate template) {
        Block block = new Block();
        block.setBlockStatus(BlockStatus.ACTIVE);
        block.setTemplate(template);
        h.save(block);

        Query q = null;
        // SPECIFIC scope cancels only activities whose script plan is in the template's test
        // plans; any other scope cancels every in-progress activity. This matches the poll check,
        // where ALL scope blocks every plan.
        if (template.getBlockScope() == BlockScope.SPECIFIC) {
            q = h.createQuery("select a from NodeActivity a, BlockTemplate b " +
                    "where a.status = 'In Progress' and b.id = :blockId and a.script.plan in elements(b.testPlans)"); //$NON-NLS-1$
            q.setParameter("blockId", template.getId()); //$NON-NLS-1$
        }
        else {
            q = h.createQuery("select a from NodeActivity a where a.status = 'In Progress'"); //$NON-NLS-1$
        }

        List<?> l = q.list();
        for (Iterator<?> iter = l.iterator(); iter.hasNext();) {
            NodeActivity activity = (NodeActivity) iter.next();
            activity.setStatus("Cancelling");
            log.info("Cancelling activity " + activity.getId() + " for script " + activity.getScript().getId() + " with status " + activity.getScript().getStatus()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            // Only Running scripts go back to Pending; scripts in any other status, such as
            // Waiting in master/slave mode, keep their status.
            if ("Running".equals(activity.getScript().getStatus())) {
                log.info("Returning script " + activity.getScript().getId() + " to status Pending"); //$NON-NLS-1$ //$NON-NLS-2$
                activity.getScript().setStatus("Pending");
            }
            h.update(activity);
            h.update(activity.getScript());
        }

        // The timer is read from the servlet context attribute "scheduleTimer";
        // Block.scheduleExpiry receives whatever that attribute holds.
        block.scheduleExpiry((Timer) ctx.getServletContext().getAttribute("scheduleTimer")); //$NON-NLS-1$
        return block;
    }

    public Resolution remove() throws Exception {
        // The bound activeBlock carries only request values, so the persistent block is loaded by
        // id before it is cancelled.
        this.activeBlock = (Block) h.get(Block.class, activeBlock.getId());
        this.activeBlock.setBlockStatus(BlockStatus.CANCELLED);
        h.update(this.activeBlock);
        return new JavaScriptResolution("ok"); //$NON-NLS-1$
    }

    public Resolution handleValidationErrors(ValidationErrors errors)
            throws Exception {
        // Evicting the template stops request values bound onto a persistent entity from being
        // flushed despite the failed validation.
        h.evict(block);
        result.put("status", "failed validation"); //$NON-NLS-1$ //$NON-NLS-2$
        result.put("errors", errors); //$NON-NLS-1$
        return new JavaScriptResolution(result);
    }

    @Override
    public void setContext(ActionBeanContext context) {
        super.setContext(context);

        // Read straight from the request because Stripes sets the context before binding, so the
        // later binding writes onto this loaded entity.
        String id = ctx.getRequest().getParameter("block.id"); //$NON-NLS-1$
        if (id != null && !"-1".equals(id)) { //$NON-NLS-1$
            block = (BlockTemplate) h.get(BlockTemplate.class,
                    Long.parseLong(id));
        }
        else {
            block = new BlockTemplate();
        }
    }

    public List<TestPlan> getPlans() {
        return plans;
    }

    public void setPlans(List<TestPlan> plans) {
        this.plans = plans;
    }

    /**
     * @return the block
     */
    public BlockTemplate getBlock() {
        return block;
    }

    /**
     * @param block
     *            the block to set
     */
    public void setBlock(BlockTemplate block) {
        this.block = block;
    }

    /**
     * @return the activeBlock
     */
    public Block getActiveBlock() {
        return activeBlock;
    }

    /**
     * @param activeBlock the activeBlock to set
     */
    public void setActiveBlock(Block activeBlock) {
        this.activeBlock = activeBlock;
    }
}
