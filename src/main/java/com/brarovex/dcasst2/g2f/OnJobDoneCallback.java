/*
 * Callback that hands the finished JOB to one listener method.
 */
package com.brarovex.dcasst2.g2f;

public interface OnJobDoneCallback {

	public void onJobDone(final JOB job);
	
}
