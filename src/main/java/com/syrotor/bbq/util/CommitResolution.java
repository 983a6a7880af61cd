package com.syrotor.bbq.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.stripes.action.Resolution;

import org.hibernate.Session;

/**
 * Wrapper resolution that executes target resolution then attempts to commit
 * hibernate session.  If the commit fails, it will attempt to rollback
 * the session and then rethrow the exception.
 * 
 */
public class CommitResolution
  implements Resolution
{
  private Resolution target;
  private Session h;
  
  /**
   * Create using existing Resolution.
   * 
   * @param h Hibernate session to commit on.
   * @param target Resolution to execute before committing.
   */
  public CommitResolution(Session h, Resolution target) {
    this.h = h;
    this.target = target;
  }
   

  /**
   * If the target throws, nothing is committed or rolled back here.
   */
  @Override
  public void execute(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    // Execute before committing to ensure the commit is last thing done.
    target.execute(req, resp);
    
    // Now try to commit.
    if(h != null && h.isOpen() && h.getTransaction() != null && h.getTransaction().isActive()) {
      try {
	h.getTransaction().commit();
      } catch(Exception e) {
	// Attempt to rollback.  If this fails we ignore and just rethrow original commit exception.
	try {
	  h.getTransaction().rollback();
	} catch(Throwable t2) {}
	throw e;
      }
    }
  }

}
