package com.brarovex.dcasst2.biggod.api;

import java.util.HashMap;

/**
 * get the listener for the excute command to call main activity
 **/
public interface ExecuteListener {

	/***
	 * get the result
	 * @param eventID one of the MyEvent codes
	 * @param reseultValue HashMap data
	 */
	public void executeFinished(int eventID, HashMap<String, Object> reseultValue);

}
