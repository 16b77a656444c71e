/*
 * Maps a DeviceType to its DeviceLogic, each taken from that class's lazily built single instance,
 * so repeated calls for one type return the same object.
 */
package com.brarovex.dcasst2.devicelogic;

import com.brarovex.dacsst2.apicontrol.ApiManager;

public class DeviceLogicFactory
{
	public enum DeviceType
	{
	    gh680,
	    g2f,
	    wifisd
	};
	
	/**
	 * The ApiManager matters only on the first call for each type; the default throws for any enum
	 * value without a case here.
	 */
	public static DeviceLogic getDeviceLogic(DeviceType aDeviceType, ApiManager aApiManager) throws Exception
	{
		DeviceLogic	deviceLogic;
		
		switch( aDeviceType )
		{
		case gh680:
			deviceLogic = Gh680Logic.getGh680Logic(aApiManager);
			break;
		case g2f:
			deviceLogic = G2fLogic.getG2fLogic(aApiManager);
			break;
		case wifisd:
			deviceLogic = WifisdLogic.getGWifisdLogic(aApiManager);
			break;
		default:
			throw new Exception("DeviceType wrong");
		}
		
		return deviceLogic;
	}
}
