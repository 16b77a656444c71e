package com.brarovex.dcasst2.g2f;

//Define event codes
public class Event {
	public static final int  UNDEFINED = 0x4000;
	public static final int  CANCEL_TRANSACTION = 0x4001;
	public static final int  OBJECT_ADDED = 0x4002;
	public static final int  OBJECT_REMOVED = 0x4003;
	public static final int  STORE_ADDED = 0x4004;
	public static final int  STORE_REMOVED = 0x4005;
	public static final int  DEVICE_PROP_CHANGED = 0x4006;
	public static final int  OBJECT_INFO_CHANGED = 0x4007;
	public static final int  DEVICE_INFO_CHANGED = 0x4008;
	public static final int  REQUEST_OBJECT_TRANSFER = 0x4009;
	public static final int  STORE_FULL = 0x400A;
	public static final int  DEVICE_RESET = 0x400B;
	public static final int  STORAGE_INFO_CHANGED = 0x400C;
	public static final int  CAPTURE_COMPLETE = 0x400D;
	public static final int  UNREPORTED_STATUS = 0x400E;
	/**
	 * Event codes from 0xC000 up sit outside the 0x4000 block above; all of them fit in 16 bits.
	 */
	public static final int  QUICKVIEW_COMPLETE = 0xC01A ;
	public static final int  REQUEST_GPX_OBJECT = 0xC031 ;
		
	/**
	 * Define the status and data type of Event.
	 */
	private int mStatus = 0 ;
	private int mType   = 0;
	
	/**
	 * Get current event status and reset it to 0
	 * @return the status before the reset
	 */
	public int getStatus(){
		// Read-and-clear: a second call returns 0 until setStatus runs again, so read the status
		// once per event.
		final int res = mStatus;
		mStatus = 0;
		return res;
	}

	/**
	 * Set current event status
	 * @param val
	 */
	public void setStatus(final int val){
		mStatus = val;
	}
	
	public int getType() {
		return mType;
	}

	/**
	 * Set current event data type
	 * @param type
	 */
	public void setType(final int type) {
		mType = type;
	}
}
