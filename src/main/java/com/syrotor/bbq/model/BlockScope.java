/*
 * Two scopes a block can have: ALL or SPECIFIC.
 */
package com.syrotor.bbq.model;

public enum BlockScope {

	ALL,

	SPECIFIC
}
