package com.syrotor.bbq.model;

/**
 * Activity status strings; Node.run writes the "In Progress" literal directly.
 */
public interface NodeActivityState {
	String IN_PROGRESS = "In Progress";
	String FINISHED = "Finished";
	String CANCELLED = "Cancelled";
	String CANCELLING = "Cancelling";
}
