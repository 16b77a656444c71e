package com.brarovex.dcasst2.g2f;

/**
 * Interface definition for Job done for ptp ip
 */
public interface IJobDoneCallback {

	/**
	 * Called when job is done
	 *
	 * @param job: JOB
	 */
	public void onJobDone(final JOB job);	
	
	/**
	 * Besides job completion, implementers also provide start and cancel control.
	 */
	public void cancel();
	
	public void start();
}
