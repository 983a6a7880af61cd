/*
 * States of a block; Block.setBlockStatus stores the chosen name as its status.
 */
package com.syrotor.bbq.model;

public enum BlockStatus {
	ACTIVE,
	CANCELLED,
	EXPIRED
}
