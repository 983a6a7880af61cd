/*
 * Activates the block template bound from the request through the inherited activation logic, and
 * answers with the new block's id as plain text.
 */
package com.syrotor.bbq.action.wtm;

import com.syrotor.bbq.model.Block;

import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;

public class ActivateBlockAction extends BlocksAction {

    @DefaultHandler
    public Resolution activateBlock() {
        // activateTemplate saves a new ACTIVE block on each call, so every request yields a fresh
        // id.
        Block block = super.activateTemplate(this.block);
        return new StreamingResolution("text/plain",
                String.valueOf(block.getId()));
    }
}
