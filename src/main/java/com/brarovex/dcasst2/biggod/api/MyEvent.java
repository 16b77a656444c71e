/*
 * Integer event codes that ExecuteListener receives as eventID: one success value and five kinds
 * of error or failure.
 */
package com.brarovex.dcasst2.biggod.api;

/**
 * Define the return value of broadcast event
 * */
public class MyEvent {

	public final static int EVENT_RESULT_OK = 1;
	public final static int EVENT_RESULT_ERROR = 2;
	
	public final static int EVENT_RESULT_INVALID = 3;
	public final static int EVENT_RESULT_JSON_PARSING_ERROR = 4;
	public final static int EVENT_RESULT_NO_JSON_DATA_ERROR = 5;
    public final static int EVENT_UNEXCEPTED_EXCEPTION = 6;
}
