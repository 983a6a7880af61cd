/*
 * Stand-in: the PropertyExcluder interface that the project's HibernatePropertyExcluder
 * implements. The served Stripes 1.5.8 has no such type; its JavaScriptBuilder takes such an
 * object as one more value to leave out, so the mappings use no lazy proxies.
 */
package net.sourceforge.stripes.ajax;

import java.beans.PropertyDescriptor;

public interface PropertyExcluder {
	boolean exclude(PropertyDescriptor descriptor);
}
