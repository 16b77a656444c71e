package com.brarovex.dcasst2.g2f;

/**
 * Interface definition for event incoming for ptp ip
 */
public interface IEventG2fCallback {

	/**
	 * Incoming event of camera
	 *
	 * @param event: Event
	 */
	public void onEventIncoming(final Event event);

}
