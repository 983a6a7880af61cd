/*
 * Subclasses the Stripes RuntimeConfiguration without changes, so it behaves exactly like it.
 */
package com.syrotor.bbq.util;

import net.sourceforge.stripes.config.RuntimeConfiguration;

public class StripesConfiguration
  extends RuntimeConfiguration
{}
