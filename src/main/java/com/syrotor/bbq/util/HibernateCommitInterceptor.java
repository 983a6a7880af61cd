/*
 * Stripes interceptor for the resolution-execution stage that wraps the action bean's resolution
 * in a CommitResolution, so the bean's Hibernate session is committed only after that resolution
 * has run.
 */
package com.syrotor.bbq.util;

import com.syrotor.bbq.action.wtm.BaseActionBean;

import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.controller.ExecutionContext;
import net.sourceforge.stripes.controller.Interceptor;
import net.sourceforge.stripes.controller.Intercepts;
import net.sourceforge.stripes.controller.LifecycleStage;

@Intercepts({ LifecycleStage.ResolutionExecution })
public class HibernateCommitInterceptor
  implements Interceptor
{

  public Resolution intercept(ExecutionContext ec) throws Exception {
    if(ec.getLifecycleStage() == LifecycleStage.ResolutionExecution) {
      // Beans that do not extend BaseActionBean proceed with their resolution unchanged.
      if(ec.getActionBean() instanceof BaseActionBean) {
	BaseActionBean bab = (BaseActionBean) ec.getActionBean();
	
	ec.setResolution(new CommitResolution(bab.getSession(), ec.getResolution()));
      }
      ec.proceed();
    }
    return null;
  }
  
  
}
