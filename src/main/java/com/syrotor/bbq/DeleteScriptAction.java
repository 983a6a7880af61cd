/*
 * In one transaction, marks one or more scripts Deleted and one or more blocks Cancelled, then
 * replies with JSON prefixed by "x = ". For a Running script, its In Progress node activities are
 * first set to Cancelling and their nodes freed. For master/slave plans, every script of the
 * script's plan instance is marked instead of only the requested one. A failure rolls back every
 * change in the batch and is reported in the JSON body.
 */
package com.syrotor.bbq;

import com.syrotor.bbq.action.Action;
import com.syrotor.bbq.model.Block;
import com.syrotor.bbq.model.BlockStatus;
import com.syrotor.bbq.model.MasterSlaveMode;
import com.syrotor.bbq.model.NodeActivity;
import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONObject;

public class DeleteScriptAction extends Action {

    private static SLogger log = SLogger.getInstance(DeleteScriptAction.class);

    @SuppressWarnings("unchecked")
	@Override
	public String exec(HttpServletRequest request) throws ServletException, IOException {
    	ArrayList<Long> scriptIds = new ArrayList<Long>();
    	ArrayList<Long> blockIds = new ArrayList<Long>();
    	
    	{
    		// The request carries either a single scriptId or comma-separated scriptIds and
    		// blockIds lists; blank entries are skipped, so "3,,5" gives [3, 5]. In the list form
    		// both parameters are read, and this happens before the try.
    		String sid = request.getParameter("scriptId");
    		if(sid != null) { 
    			scriptIds.add(new Long(Long.parseLong(sid)));
    		} else {
    			for (String id : request.getParameter("scriptIds").split(",")) {
    				if(!Util.blank(id)) {
    					scriptIds.add(Long.parseLong(id));
    				}
    			}
    			for(String id : request.getParameter("blockIds").split(",")) {
    				if(!Util.blank(id)) {
    					blockIds.add(Long.parseLong(id));
    				}
    			}
    		}
    	}
		JSONObject jo = new JSONObject();
		Session session = HibernateUtil.getSessionFactory().getCurrentSession();
		Transaction tx = null;
		try {
			tx = session.beginTransaction();
			for(Long scriptId : scriptIds) {
				Script script = (Script)session.load(Script.class, scriptId);
				// Stop anything that is currently running.
				if("Running".equals(script.getStatus())) {
					log.info("Currently running script " + script.getId() + " is being deleted.  Attempting shutdown.");
					List<NodeActivity> activities_tmp = session.createQuery("from NodeActivity n where n.status = 'In Progress' and n.script.id = " + script.getId()).list();
					for(NodeActivity activity : activities_tmp) {
						activity.getNode().setStatus("Available");
						activity.setStatus("Cancelling");
						session.update(activity);
						session.update(activity.getNode());
					}
				}
				// if master/slave plan, delete script and all child scripts
				if(MasterSlaveMode.MASTERSLAVE.equals(script.getPlan().getMasterSlaveModeEnum())) {
					log.info("Deleting script in master slave mode - deleting all slaves");
					for(Script slaveScript : script.getTestPlanInstance().getScripts()) {
						slaveScript.setStatus("Deleted");
						session.update(slaveScript);
					}
				} else {
					script.setStatus("Deleted");
					session.update(script);
				}
				log.info("Deleted script " + script.getId());
			}
			
			for(Long blockId : blockIds) {
				// get returns null for an unknown id, so a missing block is skipped instead of
				// failing the whole batch.
				Block block = (Block)session.get(Block.class, blockId);
				if(block != null) {
					block.setBlockStatus(BlockStatus.CANCELLED);
					session.update(block);
				}
			}
			tx.commit();
			jo.put("result", "success");
		} catch(Exception e) {
			log.error("Unable to delete scripts " + scriptIds.toString(), e);
			tx.rollback();
			jo.put("result", "fail");
			jo.put("error", e.getMessage());
		}
		// Written on success and on failure alike; a failure carries result "fail" and the
		// exception message.
		response.getOutputStream().print("x = " + jo.toString());
		return null;
	}
}
