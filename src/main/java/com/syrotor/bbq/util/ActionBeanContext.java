package com.syrotor.bbq.util;

import net.sourceforge.stripes.action.Resolution;

public class ActionBeanContext
  extends net.sourceforge.stripes.action.ActionBeanContext
{
  private Resolution sourceResolution = null;
  
  public void setSourcePageResolution(Resolution res) {
    sourceResolution = res;
  }
  
  /**
   * A resolution set here replaces the one Stripes would supply; setting null falls back to the
   * Stripes default again.
   */
  @Override
  public Resolution getSourcePageResolution() {
    // If this is null just pull from super-class, otherwise, use what we were given.
    return sourceResolution == null ? super.getSourcePageResolution() : sourceResolution;
  }

}
