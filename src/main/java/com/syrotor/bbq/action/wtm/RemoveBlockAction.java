/*
 * Cancels blocks and answers with plain text "ok". A bound active block with an id takes
 * precedence and goes through the inherited remove; otherwise every ACTIVE block made from the
 * bound template is set to CANCELLED.
 */
package com.syrotor.bbq.action.wtm;

import com.syrotor.bbq.model.Block;
import com.syrotor.bbq.model.BlockStatus;

import java.util.Iterator;
import java.util.List;

import net.sourceforge.stripes.action.DefaultHandler;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;

public class RemoveBlockAction extends BlocksAction {

    @DefaultHandler
    public Resolution deactivateBlock() throws Exception {
        if (this.activeBlock != null && this.activeBlock.getId() != null) {
            super.remove();
        } 
        else if (block != null) {
            // Each activation saves a new block, so one template can have several ACTIVE blocks;
            // the loop cancels all of them.
            List<?> list = h.createQuery(
                    "from Block b where b.status = :active and b.template.id = :id") //$NON-NLS-1$
                    .setParameter("id", block.getId()) //$NON-NLS-1$
                    .setParameter("active", BlockStatus.ACTIVE.name()) //$NON-NLS-1$
                    .list();
            for (Iterator<?> iter = list.iterator(); iter.hasNext();) {
                Block block = (Block) iter.next();
                block.setBlockStatus(BlockStatus.CANCELLED);
                h.update(block);
            }
        }

        return new StreamingResolution("text/plain", "ok"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
