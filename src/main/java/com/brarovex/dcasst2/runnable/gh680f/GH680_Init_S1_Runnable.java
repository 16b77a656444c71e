/*
 * Calls WiFi_InitiateS1 on the camera link and forwards the returned focus information to a
 * Handler in a Bundle. run checks both collaborators, and InitiateS1 makes the call under a 30000
 * timeout, reset to 0 in finally. A non-null sFocusInfo yields Init_S1_OK (108) with width,
 * height, the memory-full flag and a list of focus frames. A null result or a missing collaborator
 * yields Init_S1_Fail (-108). Frames are read only when memory is not full, and getFucusFrameList
 * keeps only those whose top-left coordinates are both non-zero.
 */
package com.brarovex.dcasst2.runnable.gh680f;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.PTPIP_Structure.sFocusInfo;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import java.util.ArrayList;
import java.util.HashMap;

public class GH680_Init_S1_Runnable implements Runnable{
	
	static final String TAG = CommonData.TAG;
	static final boolean debug = true;

	static final int timeout = 30000;

	static final int STATUS_PASS = 1;
	static final int STATUS_FAIL = 2;

	public static final int Init_S1_OK = 108;
	public static final int Init_S1_Fail = -108;
	
	/**
	 * These are the Bundle keys of the success message: FULL holds the memory-full flag, LIST the
	 * frame list, and KEY_WIDTH and KEY_HEIGHT the sFocusInfo width and height.
	 */
	public static final String FULL = "full";
	public static final String LIST = "list";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	
	private WiFi_Function mWifiFunc;
	private Handler mEventHandler;

	public GH680_Init_S1_Runnable(WiFi_Function aWifiFunc,
			Handler aEventHandler) {
		mWifiFunc = aWifiFunc;
		mEventHandler = aEventHandler;
	}

	@Override
	public void run() {
		boolean result = false;
		int focusInfo_Width = 0;
		int fucusInfo_height = 0;
		boolean isMemoryFull = false;
		// Starts as an empty list, so a memory-full result still puts an empty, non-null list
		// under LIST.
		ArrayList<HashMap<String, Integer>> fucusFrameList = new ArrayList<HashMap<String,Integer>>(); 
		
		if (checkParameters()) {
			sFocusInfo FocusInfo = InitiateS1(); // WiFi_InitiateS1()
			if (FocusInfo != null) {
				result = true;
				focusInfo_Width = getFocusInfoWidth(FocusInfo);
				fucusInfo_height = getFocusInfoHeight(FocusInfo);
				isMemoryFull = getIsMemoryFull(FocusInfo);
				
				// When the memory-full flag is set, the frames are not read at all and the
				// receiver gets zero frames.
				if (!isMemoryFull) {
					fucusFrameList = getFucusFrameList(FocusInfo);
				}
			}
		}
		
		if (result) {
			Message msg = mEventHandler.obtainMessage(Init_S1_OK);
			Bundle bunndle = new Bundle();
			bunndle.putInt(KEY_WIDTH, focusInfo_Width);
			bunndle.putInt(KEY_HEIGHT, fucusInfo_height);
			bunndle.putBoolean(FULL, isMemoryFull);
			// ArrayList and HashMap are both Serializable, which putSerializable requires.
			bunndle.putSerializable(LIST, fucusFrameList);
			
			msg.setData(bunndle);
			mEventHandler.sendMessage(msg);
		} else {
			mEventHandler.sendEmptyMessage(Init_S1_Fail);
		}
	}

	private sFocusInfo InitiateS1() {
		if (debug)
			Log.e(TAG, "InitiateS1() start");
		// Stays null if the call throws, and null is what run checks to choose Init_S1_Fail.
		sFocusInfo result = null;
		try {
			mWifiFunc.WiFi_SetTimeout(timeout);
			result = mWifiFunc.WiFi_InitiateS1();
		} catch (Exception e) {
			e.printStackTrace();
			if (debug)
				Log.e(TAG, "Error InitiateS1 " + e.getClass() + " ,"
						+ e.getMessage());
		} finally {
			mWifiFunc.WiFi_SetTimeout(0);
			if (debug) {
				if (result != null) {
					Log.e(TAG, "InitiateS1() ok");
				} else {
					Log.e(TAG, "InitiateS1() exception");
				}
			}
			if (debug)
				Log.e(TAG, "InitiateS1() end");
		}
		return result;
	}

	private boolean getIsMemoryFull(sFocusInfo FocusInfo) {
		boolean isMemoryFull = FocusInfo.bMemoryFull;
		return isMemoryFull;
	}

	private int getFocusInfoWidth(sFocusInfo FocusInfo) {
		int focusInfo_Width = FocusInfo.width;
		return focusInfo_Width;
	}

	private int getFocusInfoHeight(sFocusInfo FocusInfo) {
		int fucusInfo_height = FocusInfo.height;
		return fucusInfo_height;
	}
	private ArrayList<HashMap<String, Integer>> getFucusFrameList(sFocusInfo FocusInfo) {
		if (debug) {
			Log.e(TAG, "getFucusFrameList() start");
		}
		ArrayList<HashMap<String, Integer>> fucusFrameList = new ArrayList<HashMap<String, Integer>>();
		// The summary string only feeds the debug log below and does not affect the returned list.
		String resultString = " memory full:" + FocusInfo.bMemoryFull
				+ " solution heigh:" + FocusInfo.height + " solution width:"
				+ FocusInfo.width + " NumberElements:" + FocusInfo.NumberElements;

		// Reads exactly NumberElements entries from FocusFrames, so FocusFrames must hold at least
		// that many.
		for (int i = 0; i < FocusInfo.NumberElements; i++) {
			resultString = resultString + "\n frame " + i + " TopLeftX:"
					+ FocusInfo.FocusFrames.get(i).TopLeftX + " TopLeftY:"
					+ FocusInfo.FocusFrames.get(i).TopLeftY + " BottomRightX:"
					+ FocusInfo.FocusFrames.get(i).BottomRightX
					+ " BottomRightY:"
					+ FocusInfo.FocusFrames.get(i).BottomRightY
					+ " bFocusSuccess:"
					+ FocusInfo.FocusFrames.get(i).bFocusSuccess;

			// Each frame is copied into a map keyed by its field names, so the Bundle carries only
			// standard collection types.
			HashMap<String, Integer> hash = new HashMap<String, Integer>();
			hash.put("TopLeftX", FocusInfo.FocusFrames.get(i).TopLeftX);
			hash.put("TopLeftY", FocusInfo.FocusFrames.get(i).TopLeftY);
			hash.put("BottomRightX", FocusInfo.FocusFrames.get(i).BottomRightX);
			hash.put("BottomRightY", FocusInfo.FocusFrames.get(i).BottomRightY);
			hash.put("bFocusSuccess", FocusInfo.FocusFrames.get(i).bFocusSuccess);
			
			if (debug) {
				Log.e(TAG, "initialS1Sample: hash = " + hash);
			}
			
			// Only frames with a non-zero top-left corner are reported
			if ((FocusInfo.FocusFrames.get(i).TopLeftX != 0)
					&& (FocusInfo.FocusFrames.get(i).TopLeftY != 0)) {
				// Both TopLeftX and TopLeftY must be non-zero, whatever bFocusSuccess says. For
				// example, frames at (0, 40) or (25, 0) are dropped and (25, 40) is kept.
				fucusFrameList.add(hash);
			}
		}
		
		if (debug) {
			Log.e(TAG, "resultString = " + resultString);
			Log.e(TAG, "getFucusFrameList() end");
		}
		return fucusFrameList;
	}
	
	private boolean checkParameters() {
		boolean result = false;
		if ((mWifiFunc != null) && (mEventHandler != null)) {
			result = true;
		}
		return result;
	}


	
}
