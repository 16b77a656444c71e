package com.main.Wifi.WiFi_Function;

import Ability.RTP.RTP_Function.RtspClient;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;

import com.main.GPS.GpsTracker;
import com.main.GPS.GpxFileIo;
import com.main.GPS.GpxPoint;
import com.main.Wifi.PTPIP_Structure.PtpDeviceInfo;
import com.main.Wifi.PTPIP_Structure.PtpCameraState;
import com.main.Wifi.PTPIP_Structure.PtpIpClient;
import com.main.Wifi.PTPIP_Structure.PtpPair;
import com.main.Wifi.PTPIP_Structure.PtpPropDesc;
import com.main.Wifi.PTPIP_Structure.PtpSize;
import com.main.Wifi.PTPIP_Structure.sFocusInfo;
import com.main.Wifi.PTPIP_Structure.sPTPIP_ObjectInfo;
import com.main.Wifi.PTPIP_Structure.sRtspInfo;
import com.main.Wifi.Wifi_Def.PlaybackErrorCodes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.util.ArrayList;

public class WiFi_Function {
	public final String WIFI_VERSION = new String("0.1B.00");
	public boolean firstPlaybackRequest = true;
	public WiFiCore	wifiCore = null;

	public WiFi_Function(){
		PtpIpProtocol.log("WiFi_VERSION:v"+WIFI_VERSION);
		wifiCore = new WiFiCore();
	}

	public void setDebugPrint(boolean bShow) {
		PtpIpProtocol.logEnabled = bShow;
	}

	public void setBrowseOnlyJPG(boolean On) {
		if (On) {
			wifiCore.ptpClient.nFilterFileType = 0x3801;
		} else {
			wifiCore.ptpClient.nFilterFileType = 0;
		}
	}
	
	// ------------------------------------------------------
	// Wifi Basic function
	// 
	// ------------------------------------------------------
	public String getServerGUID() {
		return wifiCore.ptpClient.ServerGUID;
	}
	// *** WiFi_SetHandler (public setting) *** [start]
	// Description
	// set up cross thread handler
	// 
	// Declaration
	// public void WiFi_SetHandler(Handler UIHandler,int MsgForLiveView, int MsgForGpsRequest, int MsgForFileTransfer, int MsgForFlashCoverOpen, int MsgForFlashCoverClose, int MsgForDSCAllowConnect, int MsgForDSCNotAllowConnect, int MsgForCancelTransfer);
	// 
	// Parameter
	// UIHandler - Handler of UI Thread
	// MsgForLiveView - Arg1 for UIHandler when live view frame is ready
	// MsgForGpsRequest - Arg1 for UIHandler when Gps request progress came
	// MsgForFileTransfer - Arg1 for UIHandler when file transfer is finished
	// MsgForFlashCoverOpen - Arg1 for UIHandler when DSC flash cover is opened
	// MsgForFlashCoverClose - Arg1 for UIHandler when DSC flash cover is closed
	// MsgForDSCAllowConnect - Arg1 for UIHandler when DSC is allowed to connect with device
	// MsgForDSCNotAllowConnect - Arg1 for UIHandler when DSC is not allowed to connect with device
	// MsgForCancelTransfer - Arg1 for UIHandler when cancel file transfer
	// 
	// Return
	// unused
	public void WiFi_SetHandler(Handler UIHandler,int MsgForLiveView, int MsgForGpsRequest, int MsgForFileTransfer, int MsgForFlashCoverOpen, int MsgForFlashCoverClose, int MsgForDSCAllowConnect, int MsgForDSCNotAllowConnect, int MsgForCancelTransfer){
		wifiCore.ptpClient.UIHandler = UIHandler;
		wifiCore.ptpClient.MsgForLiveView = MsgForLiveView;
		wifiCore.ptpClient.MsgForGpsRequest = MsgForGpsRequest;
		wifiCore.ptpClient.MsgForFileTransfer = MsgForFileTransfer;
		wifiCore.ptpClient.MsgForFlashCoverOpen = MsgForFlashCoverOpen; 
		wifiCore.ptpClient.MsgForFlashCoverClose = MsgForFlashCoverClose;
		wifiCore.ptpClient.MsgForDSCAllowConnect = MsgForDSCAllowConnect;
		wifiCore.ptpClient.MsgForDSCNotAllowConnect = MsgForDSCNotAllowConnect;
		wifiCore.ptpClient.MsgForCancelTransfer = MsgForCancelTransfer;
	}
	// *** WiFi_SetHandler (public setting) *** [end]

	// *** SetWifiManager (public setting) *** [start]
	// Description
	// set up wifi manager
	// 
	// Declaration
	// public void SetWifiManager (WifiManager wm)
	// 
	// Return
	// void
	// 
	// Parameter
	// wm = wifi manager
	// 
	// 
	public void SetWifiManager (WifiManager wm) {
		wifiCore.ptpClient.mWifiManager = wm;
	}
	// *** SetWifiManager (public setting) *** [end]
	
	// *** SetDscSsid (public setting) *** [start]
	// Description
	// set up DSC ssid
	// 
	// Declaration
	// public void SetDscSsid (String ssid)
	// 
	// Return
	// void
	// 
	// Parameter
	// DSC Ssid
	// 
	// 
	public void SetDscSsid (String ssid) {
		wifiCore.ptpClient.ssid = ssid;
	}
	// *** SetDscSsid (public setting) *** [end]

	// *** SetDscIP (public setting) *** [start]
	// Description
	// set up DSC ip
	// 
	// Declaration
	// public void SetDscIP (String ip)
	// 
	// Return
	// void
	// 
	// Parameter
	// DSC IP
	// 
	// 
	public void SetDscIP (String ip) {
		wifiCore.ptpClient.ip = ip;
	}
	// *** SetDscIP (public setting) *** [end]

	// *** SetDscPort (public setting) *** [start]
	// Description
	// set up DSC port
	// 
	// Declaration
	// public void SetDscPort (int port)
	// 
	// Return
	// void
	// 
	// Parameter
	// DSC port
	// 
	// 
	public void SetDscPort (int port) {
		wifiCore.ptpClient.port = port;
	}
	// *** SetDscPort (public setting) *** [end]
	// ------------------------------------------------------
	
	// ------------------------------------------------------
	// PTPIP Function
	// 
	// ------------------------------------------------------
	// *** SetAndroidName (public setting) *** [start]
	// Description
	// set up Android Name
	// 
	// Declaration
	// public void SetAndroidName (String androidName)
	// 
	// Return
	// void
	// 
	// Parameter
	// Android Name
	// 
	// 
	public void SetAndroidName (String androidName) {
		wifiCore.ptpClient.androidName = androidName;
	}
	// *** SetAndroidName (public setting) *** [end]
	
	// *** SetAndroidGuId (public setting) *** [start]
	// Description
	// set up Android GuId
	// 
	// Declaration
	// public void SetAndroidGuId (String androidGuid)
	// 
	// Return
	// void
	// 
	// Parameter
	// Android GuId
	// 
	// 
	public void SetAndroidGuId (String androidGuid ) {
		wifiCore.ptpClient.androidGuid = androidGuid;
		wifiCore.ptpClient.androidGuidBytes = null;
	}
	// *** SetAndroidGuId (public setting) *** [end]
	
	// *** SetAndroidGuId (public setting) *** [start]
	// Description
	// set up Android GuId
	// 
	// Declaration
	// public void SetAndroidGuId (byte[] andoridGuid)
	// 
	// Return
	// void
	// 
	// Parameter
	// byte[] androidGuId
	// 
	// 
	public void SetAndroidGuId (byte[] andoridGuid) {
		wifiCore.ptpClient.androidGuid = null;
		wifiCore.ptpClient.androidGuidBytes = andoridGuid;
	}
	// *** SetAndroidGuId (public setting) *** [end]
	
	// *** SetStorePath (public setting) *** [start]
	// Description
	// set up Path for store
	// 
	// Declaration
	// SetStorePath (String objPath,String thumbPath)
	// 
	// Return
	// void
	// 
	// Parameter
	// String objectStorePath - normal file write path
	// String thumbStorePath - thumbnail file write path
	// 
	// 
	public void SetStorePath(String objPath,String thumbPath) {
		PtpIpProtocol.log("SetStorePath:"+objPath + "\n"+thumbPath);
		wifiCore.ptpClient.objectStorePath = objPath;
		wifiCore.ptpClient.thumbStorePath = thumbPath;
	}
	
	// *** SetStorePath (public setting) *** [end]
	
	// *** WiFi_AP_Scan (public setting) *** [start]
	// Description
	// AP scan function
	// 
	// Return
	// 
	// 
	public void WiFi_AP_Scan() {
		wifiCore.setConnectAction('\u00fb');
		Thread WiFi_PTP_SCAN = new Thread(wifiCore.connectRunnable);
		WiFi_PTP_SCAN.start();
	}
	// *** WiFi_AP_Scan (public setting) *** [end]

	// *** WiFi_AP_Detect (public setting) *** [start]
	// Description
	// return current connect ssid
	// 
	// Return
	// String:ssid
	// null:not connected
	// 
	public String WiFi_AP_Detect() {
		WifiInfo conn= wifiCore.ptpClient.mWifiManager.getConnectionInfo();
    	if(conn == null || conn.getSSID() == null) {
    		return null;
    	}
    	else {
    		PtpIpProtocol.log("SSID: "+conn.getSSID());
    		return conn.getSSID();
    	}
	}
	// *** WiFi_AP_Detect (public setting) *** [end]

	// *** WiFi_AP_Scan_CheckStatus (public setting) *** [start]
	// Description
	// return show AP scan status
	// 
	// Return
	// 0:not finish
	// 1:finish
	// 2:fail
	public int WiFi_AP_Scan_CheckStatus() {
		if(getState().connectStatus == '\u00fc')
			return 1;
		else if(getState().connectStatus == '\u00fa')
			return 2;
		else
			return 0;
	}
	// *** WiFi_AP_Scan_CheckStatus (public setting) *** [end]

	// *** WiFi_AP_Init (public setting) *** [start]
	// Description
	// init AP function
	// 
	// Return
	// 
	// 
	public void WiFi_AP_Init() {
		wifiCore.setConnectAction('\0');
		Thread WiFi_PTP_INIT = new Thread(wifiCore.connectRunnable);
		WiFi_PTP_INIT.start();
	}
	// *** WiFi_AP_Init (public setting) *** [end]

	// *** WiFi_AP_Connect_CheckStatus (public setting) *** [start]
	// Description
	// return connect AP status
	// 
	// Return
	// 0:not finish
	// 1:finish
	// 2:fail
	public int WiFi_AP_Connect_CheckStatus() {
		if(getState().connectStatus == '\u00fc')
			return 1;
		else if(getState().connectStatus == '\u00fa')
			return 2;
		else
			return 0;
	}
	// *** WiFi_AP_Connect_CheckStatus (public setting) *** [end]

	// *** WiFi_PTPIP_Init (public setting) *** [start]
	// Description
	// init PTPIP connection
	// 
	// Return
	// 
	// 
	public void WiFi_PTPIP_Init() {
		wifiCore.setConnectAction('\u0001');
		Thread PTP_INIT = new Thread(wifiCore.connectRunnable);
		PTP_INIT.start();		
	}
	// *** WiFi_PTPIP_Init (public setting) *** [end]

	// *** WiFi_PTPIP_Connect_CheckStatus (public setting) *** [start]
	// Description
	// return wifi connect event/command status
	// 
	// Return
	// 0:not finish
	// 1:finish
	// 2:fail
	public int WiFi_PTPIP_Connect_CheckStatus() {
		if(getState().connectStatus == '\u00f0')
			return 1;
		else if(getState().connectStatus == '\u00fa')
			return 2;
		else
			return 0;
	}
	// *** WiFi_PTPIP_Connect_CheckStatus (public setting) *** [end]

	// *** WiFi_PTPIP_Leave (public setting) *** [start]
	// Description
	// leave PTP connection
	// 
	// 
	// Return
	// 
	// 
	public void WiFi_PTPIP_Leave() {
		wifiCore.setConnectAction('\u00ff');
		Thread PTP_LEAVE = new Thread(wifiCore.connectRunnable);
		PTP_LEAVE.start();		
	}
	// *** WiFi_PTPIP_Leave (public setting) *** [end]

	// *** WiFi_PTPIP_Leave_CheckStatus (public setting) *** [start]
	// Description
	// return leave status
	// 
	// 
	// Return
	// 0:not finish
	// 1:finish
	// 2:fail
	public int WiFi_PTPIP_Leave_CheckStatus() {
		if(getState().connectStatus == '\u00fe')
			return 1;
		else if(getState().connectStatus == '\u00fa')
			return 2;
		else
			return 0;
	}
	// *** WiFi_PTPIP_Leave_CheckStatus (public setting) *** [end]

	// ------------------------------------------------------
	// RemoteCtrl Related Function
	// 
	// ------------------------------------------------------
	// *** WiFi_RemoteCtrl_PreviewInit (public setting) *** [start]
	// Description
	// Start RemoteCtrl feature
	// 
	private void WiFi_RemoteCtrl_PreviewInit() {
		if((null!=wifiCore.ptpClient.commandSocket)) {
			wifiCore.setRemoteCtrlAction('\u0001');
			Thread mRemoteCtrl_PreviewInit = new Thread(wifiCore.previewRunnable);
			mRemoteCtrl_PreviewInit.setPriority(Thread.MAX_PRIORITY);
			mRemoteCtrl_PreviewInit.start();	
		}
	}
	// *** WiFi_RemoteCtrl_PreviewInit (public setting) *** [end]

	// *** WiFi_RemoteCtrl_PreviewInit_CheckStatus (public setting) *** [start]
	// Description
	// return preview feature enable status
	// 
	// Return
	// 0:not finish
	// 1:finish
	// 2:fail
	private int WiFi_RemoteCtrl_PreviewInit_CheckStatus() { 
		if(getState().remoteCtrlStatus == '\u0006')
			return 1;
		else if(getState().remoteCtrlStatus == '\u00fa')
			return 2;
		else
			return 0;
	}
	// *** WiFi_RemoteCtrl_PreviewInit_CheckStatus (public setting) *** [end]

	// *** WiFi_RemoteCtrl_PreviewEnd (public setting) *** [start]
	// Description
	// request the end of the preview
	// 
	private void WiFi_RemoteCtrl_PreviewEnd() {
		wifiCore.ptpClient.isAutoFocus = true;
	}
	// *** WiFi_RemoteCtrl_PreviewEnd (public setting) *** [end]

	// *** WiFi_RemoteCtrl_PreviewEnd_CheckStatus (public setting) *** [start]
	// Description
	//   preview end status
	// 
	// Return
	// 0:not finish
	// 1:finish
	// 2:fail
	private int WiFi_RemoteCtrl_PreviewEnd_CheckStatus() { 
		if(getState().remoteCtrlStatus == '\u0013')
			return 1;
		else if(getState().remoteCtrlStatus == '\u00fa')
			return 2;
		else
			return 0;
	}
	// *** WiFi_RemoteCtrl_PreviewEnd_CheckStatus (public setting) *** [end]

	// *** WiFi_RemoteCtrl_DoCapture_CheckStatus (public setting) *** [start]
	// Description
	// check capture status
	// 
	// Return
	// 0:not finish
	// 1:finish
	// 2:fail
	// 3:connect progress
	public int WiFi_RemoteCtrl_DoCapture_CheckStatus() {
		if(getState().remoteCtrlStatus == '\u0006')
			return 1;
		else if(getState().remoteCtrlStatus == '\u00fa')
			return 2;
		else if(getState().remoteCtrlStatus == '\u00fb')
			return 3;
		else
			return 0;
	}
	// *** WiFi_RemoteCtrl_DoCapture_CheckStatus (public setting) *** [end]

	// *** WiFi_RemoteControl_Zooming (public setting) *** [start]
	// Description
	// Start zoom action
	// 
	// Parameter
	// boolean bTele true : tele zoom,false	 wide zoom
	// boolean bPress true : start continue zoom animation, false : tier loose,stop zoom animation
	private void WiFi_RemoteControl_Zooming(boolean bTele, boolean bPress) {
		if(bPress) {
			wifiCore.ptpClient.isPaused = true;
			if(bTele) {
				wifiCore.setRemoteCtrlAction('0');
				wifiCore.ptpClient.zoomPosition = 1;
				wifiCore.ptpClient.batteryPercent = 0;
			} else {
				wifiCore.setRemoteCtrlAction('1');
				wifiCore.ptpClient.zoomPosition = 0;
				wifiCore.ptpClient.batteryPercent = 1;
			}
		} else {
			wifiCore.ptpClient.isPaused = false;
			wifiCore.ptpClient.zoomPosition = 0;
			wifiCore.ptpClient.batteryPercent = 0;
		}
	}
	// *** WiFi_RemoteControl_Zooming (public setting) *** [end]

	// *** WiFi_RemoteCtrl_Zooming_CheckStatus (public setting) *** [start]
	// Description
	//   zoom animation current status
	// 
	// Return
	// 0:not finish
	// 1:finish
	// 2:fail
	private int WiFi_RemoteCtrl_Zooming_CheckStatus() { 
		if(getState().remoteCtrlStatus == '\u0006')
			return 1;
		else if(getState().remoteCtrlStatus == '\u00fa')
			return 2;
		else
			return 0;
	}
	// *** WiFi_RemoteCtrl_Zooming_CheckStatus (public setting) *** [end]

	// *** WiFi_RemoteCtrl_SetFlash (public setting) *** [start]
	// Description
	// set flash value
	// Parameter
	// int mode: flash mode itemno
	// 
	// return:
	// 
	private void WiFi_RemoteCtrl_SetFlash(int mode) {
		wifiCore.setRemoteCtrlAction('P');
		wifiCore.ptpClient.isoValue = mode;
		wifiCore.ptpClient.isFlashOn = true;
	}
	// *** WiFi_RemoteCtrl_SetFlash (public setting) *** [end]

	// *** WiFi_RemoteCtrl_SetFlash_CheckStatus (public setting) *** [start]
	// Description
	// check flash set status
	// Parameter
	// 
	// return:
	// 0:not finish
	// 1:finish
	// 2:fail
	private int WiFi_RemoteCtrl_SetFlash_CheckStatus() { 
		if(getState().remoteCtrlStatus == '\u0006')
			return 1;
		else if(getState().remoteCtrlStatus == '\u00fa')
			return 2;
		else
			return 0;
	}
	
	// *** WiFi_RemoteCtrl_SetFlash_CheckStatus (public setting) *** [end]
	// ------------------------------------------------------
	
	// ------------------------------------------------------
	// PlaybackCtrl Related Function
	// 
	// ------------------------------------------------------
	// *** WiFi_Playback_Scan_File_Structure (public setting) *** [start]
	// Description
	// get file structure from DSC
	// 
	// return:
	// 
	public void WiFi_Playback_Scan_File_Structure() {
		firstPlaybackRequest = true;
		if((null!=wifiCore.ptpClient.commandSocket))	{
			wifiCore.setPlaybackAction('\u0001');
			Thread SCAN_File_Structure = new Thread(wifiCore.playbackRunnable);
			SCAN_File_Structure.start();
		}
	}	
	// *** WiFi_Playback_Scan_File_Structure (public setting) *** [end]

	// *** WiFi_Playback_Scan_File_CheckStatus (public setting) *** [start]
	// Description
	// return current  scan file structure status
	// 
	// return:
	// 0:not finish
	// 1:finish
	// 2:fail
	// 
	public int WiFi_Playback_Scan_File_CheckStatus() {
		if(getState().playbackStatus == '\u0003')
			return 1;
		else if(getState().playbackStatus == '\u00fa')
			return 2;
		else
			return 0;
	}	
	// *** WiFi_Playback_Scan_File_CheckStatus (public setting) *** [end]

	// *** WiFi_Playback_Scan_folder_Num (public setting) *** [start]
	// Description
	// return how much folder in DSC
	// 
	// return:
	// folder count
	// 
	public int WiFi_Playback_Scan_folder_Num() {
		return wifiCore.ptpClient.folderCount;
	}	
	// *** WiFi_Playback_Scan_folder_Num (public setting) *** [end]

	// *** WiFi_Playback_Scan_Object_Num (public setting) *** [start]
	// Description
	// return Object array for DSC now
	// 
	// return:
	// NumberOfObj: DSC current object array
	// 
	public int[] WiFi_Playback_Scan_Object_Num() {
		int[] NumberOfObj;
		if(wifiCore.ptpClient.folderCount == 0){
			NumberOfObj = null;
		}
		else {
			NumberOfObj = new int[wifiCore.ptpClient.folderCount];
			for (int index = 0; index < wifiCore.ptpClient.folderCount; index++) {
				PtpIpProtocol.log("A_A_M.B_L_P["+index+"]: "+wifiCore.ptpClient.folderObjectCounts[index]);
				NumberOfObj[index] = wifiCore.ptpClient.folderObjectCounts[index];
			}
		}
		return NumberOfObj;
	}	
	// *** WiFi_Playback_Scan_Object_Num (public setting) *** [end]

	// *** WiFi_Playback_GetThumb (public setting) *** [start]
	// Description
	// get thumbnail of object
	// 
	// return:
	// 
	public void WiFi_Playback_GetThumb(int Index,int Value,String filename) {
		PtpIpProtocol.log("WiFi_Playback_GetThumb:"+Index+" "+Value);
		wifiCore.ptpClient.currentFilename = filename;
		sendPlaybackRequest(Index,Value,'\u0012');
	}	
	// *** WiFi_Playback_GetThumb (public setting) *** [end]

	// *** WiFi_Playback_GetThumb_CheckStatus (public setting) *** [start]
	// Description
	// check thumbnail transfer status
	// 
	// return:
	// 0:not finish
	// 1:finish
	// 2:fail
	// 
	public int WiFi_Playback_GetThumb_CheckStatus() {
		if(getState().playbackStatus == '\u0016')
			return 1;
		else if(getState().playbackStatus == '\u00fa')
			return 2;
		else
			return 0;
	}
	// *** WiFi_Playback_GetThumb_CheckStatus (public setting) *** [end]

	// *** WiFi_Playback_GetNormalThumb (public setting) *** [start]
	// Description
	// get normal thumbnail
	// 
	// return:
	// 
	public void WiFi_Playback_GetNormalThumb(int Index,int Value,String filename) {
		wifiCore.ptpClient.currentFilename = filename;
		sendPlaybackRequest(Index,Value,'\u0017');
	}	
	public void WiFi_Playback_GetNormalThumbByHandle(int Hint,String filename) {
		wifiCore.ptpClient.currentFilename = filename;
		sendHandleRequest(Hint,'\u0017');
	}
	// *** WiFi_Playback_GetNormalThumb (public setting) *** [end]

	// *** WiFi_Playback_GetNormalThumb_CheckStatus (public setting) *** [start]
	// Description
	// check normal thumbnail status
	// 
	// return:
	// 0:not finish
	// 1:finish
	// 2:fail
	// 
	public int WiFi_Playback_GetNormalThumb_CheckStatus() {
		if(getState().playbackStatus == '\u0016')
			return 1;
		else if(getState().playbackStatus == '\u00fa')
			return 2;
		else
			return 0;
	}
	// *** WiFi_Playback_GetNormalThumb_CheckStatus (public setting) *** [end]

	// *** WiFi_Playback_GetObject (public setting) *** [start]
	// Description
	// get file object from DSC
	// 
	// return:
	// 
	public void WiFi_Playback_GetObject(int Index,int Value,String filename) {
		PtpIpProtocol.log("WiFi_Playback_GetObject:"+Index+" "+Value);
		wifiCore.ptpClient.currentFilename = filename;
		sendPlaybackRequest(Index,Value,'\u0013');
	}
	// *** WiFi_Playback_GetObject (public setting) *** [end]

	// *** WiFi_Playback_GetObjectPartial (public setting) *** [start]
	// Description
	// get file object from DSC
	// 
	// return:
	//
	public void WiFi_Playback_GetObjectPartial(int Index,int Value,String filename,int partialSize) {
		PtpIpProtocol.log("WiFi_Playback_GetObjectPartial:"+Index+" "+Value+" partialSize:"+partialSize);
		wifiCore.ptpClient.currentFilename = filename;
		wifiCore.ptpClient.currentSize = 0;
		wifiCore.ptpClient.partialChunkSize = partialSize * 1024;
		sendPlaybackRequest(Index, Value, '\u0014');
	}
	public void WiFi_Playback_GetObjectPartialByHandle(int Hint,String filename,int partialSize) {
		PtpIpProtocol.log("WiFi_Playback_GetObjectPartialByHandle:"+Hint+" partialSize:"+partialSize);
		firstPlaybackRequest = true;
		wifiCore.ptpClient.currentFilename = filename;
		wifiCore.ptpClient.currentSize = 0;
		wifiCore.ptpClient.partialChunkSize = partialSize * 1024;
		sendHandleRequest(Hint,'\u0014');
	}
	public long WiFi_Playback_GetPartialProcessDataSize() {
		return wifiCore.ptpClient.currentSize / 1024;
	}
	public void WiFi_Playback_CancelPartialDownload() {
		PtpIpProtocol.log("WiFi_Playback_CancelPartialDownload");
		wifiCore.cancelPartialDownload();
	}
	
	// *** WiFi_Playback_GetObjectPartial (public setting) *** [end]

	// *** WiFi_Playback_GetObject_CheckStatus (public setting) *** [start]
	// Description
	// check get file object status
	// 
	// return:
	// 0:not finish
	// 1:finish
	// 2:fail
	// 3:cancel
	// 
	public int WiFi_Playback_GetObject_CheckStatus() {
		if(getState().playbackStatus == '\u0016')
			return 1;
		else if(getState().playbackStatus == '\u00fa')
			return 2;
		else if(getState().playbackStatus == PlaybackErrorCodes.PLAYBACK_FILE_ERROR)
			return 3;
		else
			return 0;
	}
	// *** WiFi_Playback_GetObject_CheckStatus (public setting) *** [end]

	// *** WiFi_Playback_GetObjectInfo (public setting) *** [start]
	// Description
	// get Object Info from DSC
	// 
	// return:
	// 
	public void WiFi_Playback_GetObjectInfo(int Index,int Value) {
		PtpIpProtocol.log("WiFi_Playback_GetObjectInfo:"+Index+" "+Value);
		sendPlaybackRequest(Index,Value,'\u0015');
	}	
	// *** WiFi_Playback_GetObjectInfo (public setting) *** [end]

	// *** WiFi_Playback_GetFileInfo (public setting) *** [start]
	// Description
	// get current file object info
	// 
	// return:
	//  sPTPIP_ObjectInfo
	// 
	public sPTPIP_ObjectInfo  WiFi_Playback_GetFileInfo(int Index,int Value) {
		return WiFi_Playback_GetFileInfo();
	}

	public sPTPIP_ObjectInfo  WiFi_Playback_GetFileInfo() {		
		objectInfo.StorageID = wifiCore.ptpClient.currentObjectInfo.StorageID ;
		objectInfo.ObjectFormat = wifiCore.ptpClient.currentObjectInfo.ObjectFormat ;
		objectInfo.ProtectionStatus = wifiCore.ptpClient.currentObjectInfo.ProtectionStatus ;
		objectInfo.ObjectCompressSize = wifiCore.ptpClient.currentObjectInfo.ObjectCompressSize ;
		objectInfo.ThumbFormat = wifiCore.ptpClient.currentObjectInfo.ThumbFormat ;
		objectInfo.ThumbCompressSize = wifiCore.ptpClient.currentObjectInfo.ThumbCompressSize ;
		objectInfo.ThumbPixWidth = wifiCore.ptpClient.currentObjectInfo.ThumbPixWidth;
		objectInfo.ThumbPixHeight = wifiCore.ptpClient.currentObjectInfo.ThumbPixHeight ;
		objectInfo.ImagePixWidth = wifiCore.ptpClient.currentObjectInfo.ImagePixWidth ;
		objectInfo.ImagePixHeight = wifiCore.ptpClient.currentObjectInfo.ImagePixHeight ;
		objectInfo.ImageBitDepth = wifiCore.ptpClient.currentObjectInfo.ImageBitDepth ;
		objectInfo.ParentObject = wifiCore.ptpClient.currentObjectInfo.ParentObject ;
		objectInfo.AssocationType = wifiCore.ptpClient.currentObjectInfo.AssocationType ;
		objectInfo.AssocationDesc = wifiCore.ptpClient.currentObjectInfo.AssocationDesc ;
		objectInfo.SequenceNumber = wifiCore.ptpClient.currentObjectInfo.SequenceNumber ;
		if (wifiCore.ptpClient.objectInfoLength>51) {
			objectInfo.filenameLength = wifiCore.ptpClient.currentObjectInfo.filenameLength ;
			objectInfo.filename = wifiCore.ptpClient.currentObjectInfo.filename ;
		}else {
			objectInfo.filenameLength = 0;
			objectInfo.filename = null;
		}	
		if (wifiCore.ptpClient.objectInfoLength>78) {
			objectInfo.captureDateLength = wifiCore.ptpClient.currentObjectInfo.captureDateLength ;
			objectInfo.captureDate = wifiCore.ptpClient.currentObjectInfo.captureDate ;
		}else {	
			objectInfo.captureDateLength = 0;
			objectInfo.captureDate = null;
		}
		if (wifiCore.ptpClient.objectInfoLength>112) {
			objectInfo.modificationDateLength = wifiCore.ptpClient.currentObjectInfo.modificationDateLength ;
			objectInfo.modificationDate = wifiCore.ptpClient.currentObjectInfo.modificationDate ;
		}else {
			objectInfo.modificationDateLength = 0;
			objectInfo.modificationDate = null;
		}	
		return objectInfo;
	}
	
	public sPTPIP_ObjectInfo objectInfo = new sPTPIP_ObjectInfo();

	// *** WiFi_Playback_GetObjectInfo_CheckStatus (public setting) *** [start]
	// Description
	// 
	// return:
	// 0:not finish
	// 1:finish
	// 2:fail
	// 
	public int WiFi_Playback_GetObjectInfo_CheckStatus() {
		if(getState().playbackStatus == '\u0016')
			return 1;
		else if(getState().playbackStatus == '\u00fa')
			return 2;
		else
			return 0;
	}
	// *** WiFi_Playback_GetObjectInfo_CheckStatus (public setting) *** [end]
	void sendPlaybackRequest(int Index,int Value,char type) {
		if (wifiCore.ptpClient.folderIndex==Index && firstPlaybackRequest==false) {
			wifiCore.setPlaybackAction('\u0011');
		}else {
			firstPlaybackRequest = false;
			wifiCore.setPlaybackAction('\u0010');
			wifiCore.ptpClient.folderIndex = CheckdirIndex(Index);
		}
		wifiCore.ptpClient.objectIndex = CheckobjectIndex(Value);
		wifiCore.ptpClient.playbackType = type;
		Thread sender_Request = new Thread(wifiCore.playbackRunnable);
		sender_Request.start();

	}
	void sendHandleRequest(int Hint,char type) {
		wifiCore.setPlaybackAction(type);
		wifiCore.ptpClient.playbackType = type;
		wifiCore.setObjectHandle(Hint);
		Thread sender_Request = new Thread(wifiCore.playbackRunnable);
		sender_Request.start();
	}
	// *** CheckobjectIndex  *** [start]
	// Description
	// return:Index Number
	// 
	int CheckobjectIndex(int value){
		PtpIpProtocol.log("CheckobjectIndex:"+wifiCore.ptpClient.folderObjectCounts[wifiCore.ptpClient.folderIndex]+" "+value);
		if(wifiCore.ptpClient.folderObjectCounts[wifiCore.ptpClient.folderIndex] <= value)
			return 0;
		else
			return value;		
	}
	// *** CheckobjectIndex  *** [end]


	// *** CheckdirIndex  *** [start]
	// Description
	// 
	// return:index
	// 
	int CheckdirIndex(int Index){
		if(wifiCore.ptpClient.folderCount <= Index)
			return 0;
		else
			return Index;
	}	
	// *** CheckdirIndex  *** [end]

	// ------------------------------------------------------
	// GPS Related Function
	// 
	// ------------------------------------------------------
	// *** WiFi_GPS_Send (public setting) *** [start]
	// Description
	// send gps data to DSC
	// 
	// return:
	// 
	private void WiFi_GPS_Send(PtpCameraState gps) {
		PtpIpProtocol.log("gps func in");
		wifiCore.ptpClient.gpsInfo = gps;
		wifiCore.setGpsAction('\0');
		Thread mGPS = new Thread(wifiCore.gpsRunnable);
		mGPS.start();
		PtpIpProtocol.log("gps func out");	
	}
	// *** WiFi_GPS_Send (public setting) *** [end]

	// *** WiFi_GPS_Send_CheckStatus (public setting) *** [start]
	// Description
	// check gps send over status
	// 
	// return:
	// 0:not finish
	// 1:finish
	// 2:fail
	// 
	private int WiFi_GPS_Send_CheckStatus() {
		if(getState().gpsStatus == '\u0001')
			return 1;
		else if(getState().gpsStatus == '\u00ff')
			return 2;
		else
			return 0;
	}
	// *** WiFi_GPS_Send_CheckStatus (public setting) *** [end]
	// ------------------------------------------------------

	// ------------------------------------------------------
	// Other internal function
	// 
	// ------------------------------------------------------
	private PtpIpClient getState() {
		return wifiCore.ptpClient;
	}
	// ------------------------------------------------------
	
	public boolean isSocketAlive() {
		boolean bSocketAlive = false;
		if(wifiCore.ptpClient.mWifiManager!=null) {
			WifiInfo conn = wifiCore.ptpClient.mWifiManager.getConnectionInfo();
			if(conn!=null && conn.getSSID()!=null && conn.getIpAddress() != 0 &&
					(conn.getSSID().equals(wifiCore.ptpClient.ssid) || conn.getSSID().equals("\""+wifiCore.ptpClient.ssid+"\""))) {
				bSocketAlive = true;
			}
		}
		if(!bSocketAlive){
			wifiCore.protocol.errorFlag = true;
			wifiCore.checkConnectionError(wifiCore.protocol.errorFlag);
		}
		return bSocketAlive;
	}
	
	public void DeleteThumbDir(String thumbnialPath) {
		File ff = new File(thumbnialPath);
		File [] fString =ff.listFiles();
		if (fString!=null) {
			for (int i = 0; i < fString.length; i++) {
				if (fString[i].isFile()) {
					fString[i].delete(); 
				}
			}
		}
		ff.delete();
	}
	
	//----------------------------------------------
	public boolean SendPingPongPacket() {
		try {
			PtpIpProtocol.log("ping pong start");
			// send the packet and wait for the DSC's reply
			wifiCore.ptpClient.outputStream.write(wifiCore.ptpClient.sendHeaderBuffer);
			wifiCore.ptpClient.outputStream.flush();
			wifiCore.ptpClient.inputStream.read(wifiCore.ptpClient.recvHeaderBuffer);
			PtpIpProtocol.log("ping pong end");
			return true;
		}catch(IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	private Thread rtspThread = null;
	private Runnable StartRTSPRunnable = new Runnable() {
		@Override
		public void run() {
			wifiCore.protocol.vendorCommand9002(wifiCore.ptpClient.commandSocket);
		}
	};
	public void WiFi_StartRTSP() {
		rtspThread = new Thread(StartRTSPRunnable);
		rtspThread.start();
		while(rtspThread.isAlive()) {
			// do nothing
		}
		rtspThread = null;
		wifiCore.ptpClient.rtpFunction = new RtspClient(wifiCore.ptpClient.ip, 554,65362,"rtsp://"+wifiCore.ptpClient.ip+"/MJPG");
		if(PtpIpProtocol.logEnabled) {
			wifiCore.ptpClient.rtpFunction.SetDebugLevel(3);
		}
		else {
			wifiCore.ptpClient.rtpFunction.SetDebugLevel(0);
		}
		wifiCore.ptpClient.rtpFunction.SetHandlerAndMsg(wifiCore.ptpClient.UIHandler, wifiCore.ptpClient.MsgForLiveView);
		wifiCore.ptpClient.rtpFunction.requestConnect();
		wifiCore.ptpClient.isRtspStarted = true;
	}
	public void WiFi_StartRTSP(int timeOutLimit) {
		rtspThread = new Thread(StartRTSPRunnable);
		rtspThread.start();
		while(rtspThread.isAlive()) {
			// do nothing
		}
		rtspThread = null;
		wifiCore.ptpClient.rtpFunction = new RtspClient(wifiCore.ptpClient.ip, 554, 65362, "rtsp://"+wifiCore.ptpClient.ip+"/MJPG");
		wifiCore.ptpClient.rtpFunction.SetTimeOut(timeOutLimit);
		if(PtpIpProtocol.logEnabled) {
			wifiCore.ptpClient.rtpFunction.SetDebugLevel(3);
		}
		else {
			wifiCore.ptpClient.rtpFunction.SetDebugLevel(0);
		}
		wifiCore.ptpClient.rtpFunction.SetHandlerAndMsg(wifiCore.ptpClient.UIHandler, wifiCore.ptpClient.MsgForLiveView);
		wifiCore.ptpClient.rtpFunction.requestConnect();
		wifiCore.ptpClient.isRtspStarted = true;
	}
	
	
	public int WiFi_StartRTSP_CheckStatus() {
		RtspClient rtp = wifiCore.ptpClient.rtpFunction;
		if(wifiCore.protocol.errorFlag || rtp == null)		
			return 2;
		else
			return rtp.getPlayState();
	}
	private Runnable StopRTSPRunnable = new Runnable() {
		@Override
		public void run() {
			wifiCore.protocol.vendorCommand9003(wifiCore.ptpClient.commandSocket);
		}
	};
	boolean rtspStopped;
	long lastStopTime ;
	public void WiFi_StopRTSP() {
		rtspThread = new Thread(StopRTSPRunnable);
		rtspThread.start();
		while(rtspThread.isAlive()) {
			// do nothing
		}
		rtspThread = null;		
		if(wifiCore.ptpClient.rtpFunction!=null) {
			wifiCore.ptpClient.rtpFunction.requestTeardown();
			wifiCore.ptpClient.isRtspStarted = false;
			lastStopTime = SystemClock.elapsedRealtime();
			rtspStopped = false;
		}
	}
	
	
	// Possible return:
	// 0: not finish
	// 1: RTSP Stop OK
	// 2: fail
	// other: live view end result
	public int WiFi_StopRTSP_CheckStatus() {		
		if(wifiCore.protocol.errorFlag){
			return 2;	
		}
		int nResult=1;
		
		
		if(wifiCore.ptpClient.rtpFunction!= null) {
			nResult = wifiCore.ptpClient.rtpFunction.CheckLivaViewEnd();
			if(nResult>0) {
				wifiCore.ptpClient.rtpFunction.release();
				wifiCore.ptpClient.rtpFunction= null;
			}
		}
		if(rtspStopped) {
			return 1;
		}
		
		if(nResult==1) {
			// Only check the event when the live view stopped successfully
			if(wifiCore.ptpClient.eventList.size()>0) {
				PtpPair k =wifiCore.ptpClient.eventList.get(0);
				if(k.minValue == 0xCA04) {
					wifiCore.ptpClient.eventList.remove(0);
					PtpIpProtocol.log("event get!!");
					rtspStopped = true;					
					return 1;
				}
			}
			
			if(wifiCore.checkConnectionError(wifiCore.protocol.errorFlag)) {			
			    return 2;
			}else {
				if((SystemClock.elapsedRealtime()-lastStopTime>wifiCore.ptpClient.timeOutLimit) &&(0!=wifiCore.ptpClient.timeOutLimit)) {
					wifiCore.checkConnectionError(wifiCore.protocol.errorFlag);
					return 2;
				}
				return 0;
			}
		}
		return nResult;
	}
	
	public byte[] WiFi_GetLiveViewBuffer() {
		if(wifiCore.ptpClient.rtpFunction == null)
			return null;
		else
			return wifiCore.ptpClient.rtpFunction.GetLiveViewBuffer();
	}
	public int WiFi_GetLiveViewBufferLength() {
		if(wifiCore.ptpClient.rtpFunction == null)
			return 0;
		else
			 return wifiCore.ptpClient.rtpFunction.GetLiveViewBufferLength();
	}
	public void WiFi_Playback_GetObjectByHandle(int Hint,String filename) {
		PtpIpProtocol.log("WiFi_Playback_GetObjectByHandle:"+Hint);
		firstPlaybackRequest = true;
		wifiCore.ptpClient.currentFilename = filename;
		sendHandleRequest(Hint,'\u0013');
	}
	public void WiFi_Playback_GetObjectInfoByHandle(int Hint) {
		PtpIpProtocol.log("WiFi_Playback_GetObjectInfoByHandle:"+Hint);
		sendHandleRequest(Hint,'\u0015');
	}
	
	public void WiFi_RemoteControl_DoCapture(boolean downloadFlag, boolean autoNaming, String fileName) {
		if(wifiCore.ptpClient.isRtspStarted){
			wifiCore.ptpClient.eventList.clear();
			WiFi_StopRTSP();
			int nStopStatus;
			do {
				nStopStatus = WiFi_StopRTSP_CheckStatus();
				if(nStopStatus==2) {
					wifiCore.protocol.errorFlag = true;
					wifiCore.checkConnectionError(wifiCore.protocol.errorFlag);
					wifiCore.ptpClient.isRtspStarted = false;
					return;
				}
			} while(nStopStatus!=1);
			wifiCore.ptpClient.isRtspStarted = false;
		}
		wifiCore.ptpClient.downloadAfterCapture = downloadFlag;
		wifiCore.ptpClient.autoNaming = autoNaming;
		wifiCore.ptpClient.currentFilename = fileName;
		wifiCore.setRemoteCtrlAction(' ');
		Thread capture = new Thread(wifiCore.captureRunnable);
		capture.start();
	}
	public static byte[] readFile(File file) throws IOException {
	    RandomAccessFile raf = new RandomAccessFile(file, "r");
	    try {
	        long fileLength = raf.length();
	        int length = (int)fileLength;
	        if(length != fileLength) {
                throw new IOException("File size >= 2 GB");
            }
	        byte[] buffer = new byte[length];
	        raf.readFully(buffer);
	        return buffer;
	    } finally {
	        raf.close();
	    }
	}
	
	public boolean WiFi_GPS_SendFromGpxFile(String Path){
		boolean ret = true;
		ArrayList<GpxPoint> gpxList = GpxFileIo.readTrackPoints(Path);
		if(gpxList == null || gpxList.size() == 0) {
			PtpIpProtocol.log("no Gpx file or file format problem");
			if(gpxList == null)
				return false;
		}
		
		PtpIpProtocol.log("gps func in gpx size:"+gpxList.size());	
		wifiCore.ptpClient.gpsCount = gpxList.size();
		for(int i = 0; i < gpxList.size(); i++) {
			GpxPoint point = gpxList.get(i);			
			wifiCore.ptpClient.gpsInfo = GpsTracker.buildGpsData(point.latitude, point.longitude, point.elevation, point.time);
			wifiCore.ptpClient.gpsInfo.gpsCount = wifiCore.ptpClient.gpsCount;
			wifiCore.setGpsAction('\0');
			
			Thread mGPS = new Thread(wifiCore.gpsRunnable);
			mGPS.start();
			while(true){
				if(getState().gpsStatus == '\u0001'){
					wifiCore.ptpClient.gpsCount--;
					break;
				}
				if(getState().gpsStatus == '\u00ff') {
					ret = false;
					break;
				}
			}
			if(!ret)
				break;
			PtpIpProtocol.log("gps func out count:"+i);	
		}
		return ret;
	}
	
	public boolean WiFi_GPS_SendFromGpxPoint(GpxPoint gpxPoint, int nNewSatelliteCount){
		boolean ret = true;
		wifiCore.ptpClient.gpsInfo = GpsTracker.buildGpsData(gpxPoint.latitude, gpxPoint.longitude, gpxPoint.elevation, gpxPoint.time);
		wifiCore.ptpClient.gpsCount = nNewSatelliteCount;
		wifiCore.ptpClient.gpsInfo.gpsCount = wifiCore.ptpClient.gpsCount;
		wifiCore.setGpsAction('\0');
		
		Thread mGPS = new Thread(wifiCore.gpsRunnable);
		mGPS.start();
		while(true){
			if(getState().gpsStatus == '\u0001'){
				break;
			}
			if(getState().gpsStatus == '\u00ff') {
				ret = false;
				break;
			}
		}
		return ret;
	}
	
	// Setting related Function
	// WiFi_SetDSCDateTime
	public boolean WiFi_SetDSCDateTime(){
		return wifiCore.setDscDateTime();
	}
	public boolean WiFi_RemoteControl_InitiateRecord(){
		return wifiCore.initiateRecord();
	}
	public boolean WiFi_RemoteControl_TerminateRecord(){
		return wifiCore.terminateRecord();
	}
	public boolean WiFi_RemoteControl_Zooming(int zoomValue){
		return wifiCore.zoomTo(zoomValue);
	}
	public boolean WiFi_SetDSCImageSize(String ImageSize){
		return wifiCore.setImageSize(ImageSize);
	}
	public String WiFi_GetDSCImageSize(){
		String str = wifiCore.getImageSize();
		PtpIpProtocol.log("A_L_D str:"+str);
		return str;
	}
	public String WiFi_GetDSCDateTime(){
		String str = wifiCore.getDateTime();
		PtpIpProtocol.log("WiFi_GetDSCDateTime str:"+str);
		return str;
	}
	public boolean WiFi_SetDSCExposureBias(int Bias){
		return wifiCore.setExposureBias(Bias);
	}
	public boolean WiFi_SetDSCFlashMode(int FlashMode){
		return wifiCore.setFlashMode(FlashMode);
	}
	public boolean WiFi_SetDSCWhiteBalanceMode(int TempMode){
		return wifiCore.setWhiteBalanceMode(TempMode);
	}
	public boolean WiFi_SetDSCRemoteControlMode(int RCMode){
		return wifiCore.setRemoteControlMode(RCMode);
	}
	public boolean WiFi_SetDSCFunctionalMode(int FuncMode){
		return wifiCore.setFunctionalMode(FuncMode);
	}
	public boolean WiFi_SetDSCAFAreaMode(int AFAreaMode){
		return wifiCore.setAfAreaMode(AFAreaMode);
	}
	public boolean WiFi_SetDSCAFLampMode(int AFLampMode){
		return wifiCore.setAfLampMode(AFLampMode);
	}
	public boolean WiFi_SetDSCContinuousAFMode(int ContinuousAFMode){
		return wifiCore.setContinuousAfMode(ContinuousAFMode);
	}
	public boolean WiFi_SetDSCDateStampMode(int DateStampMode){
		return wifiCore.setDateStampMode(DateStampMode);
	}
	public boolean WiFi_SetDSCDigitalZoomMode(int DigitalZoomMode){
		return wifiCore.setDigitalZoomMode(DigitalZoomMode);
	}
	public boolean WiFi_SetDSCStabilizerMode(int StabilizerMode){
		return wifiCore.setStabilizerMode(StabilizerMode);
	}
	public boolean WiFi_SetDSCWindCutMode(int WindCutMode){
		return wifiCore.setWindCutMode(WindCutMode);
	}
	public boolean WiFi_SetDSCQualityMode(int QualityMode){
		return wifiCore.setQualityMode(QualityMode);
	}
	public boolean WiFi_SetDSCISOMode(int ISOMode){
		return wifiCore.setIsoMode(ISOMode);
	}
	public boolean WiFi_SetDSCMaxISOMode(int ISOMode){
		return wifiCore.setMaxIsoMode(ISOMode);
	}
	public boolean WiFi_SetDSCFocusMode(int FocusMode){
		return wifiCore.setFocusMode(FocusMode);
	}
	public boolean WiFi_SetDSCMeteringMode(int MeteringMode){
		return wifiCore.setMeteringMode(MeteringMode);
	}
	// Device status Function
	// WiFi_GetDSCBatteryLevel
	public int WiFi_GetDSCBatteryLevel(){
		return wifiCore.getBatteryLevel();
	}
	public int WiFi_GetDSCFNumber(){
		return wifiCore.getFNumber();
	}
	public int WiFi_GetDSCExposureBias(){
		return wifiCore.getExposureBias();
	}
	public int WiFi_GetDSCFlashMode(){
		int ret = wifiCore.getFlashMode();
		return ret;
	}
	public int WiFi_GetDSCWhiteBalanceMode(){
		int ret = wifiCore.getWhiteBalanceMode();
		return ret;
	}
	public int WiFi_GetDSCFunctionMode(){
		int ret = wifiCore.getFunctionMode();
		return ret;
	}
	public int WiFi_GetDSCFocusMode(){
		int ret = wifiCore.getFocusMode();
		return ret;
	}
	public int WiFi_GetDSCMeteringMode(){
		int ret = wifiCore.getMeteringMode();
		return ret;
	}
	public int WiFi_GetDSCOpticalZoom(){
		return wifiCore.getOpticalZoom();
	}
	public int[] WiFi_GetDSCMaxOpticalAndDigitalZoomStep(){
		return wifiCore.getMaxZoomSteps();
	}	
	public int WiFi_GetDSCQualityMode(){
		return wifiCore.getQualityMode();
	}
	public int WiFi_GetDSCISOMode(){
		return wifiCore.getIsoMode();
	}
	public int WiFi_GetDSCMaxISOMode(){
		return wifiCore.getMaxIsoMode();
	}
	public int WiFi_GetDSCAFAreaMode(){
		return wifiCore.getAfAreaMode();
	}
	public int WiFi_GetDSCAFLampMode(){
		return wifiCore.getAfLampMode();
	}
	public int WiFi_GetDSCDigitalZoomMode(){
		return wifiCore.getDigitalZoomMode();
	}
	public int WiFi_GetDSCDateStampMode(){
		return wifiCore.getDateStampMode();
	}
	public int WiFi_GetDSCStabilizerMode(){
		return wifiCore.getStabilizerMode();
	}
	public int WiFi_GetDSCWindCutMode(){
		return wifiCore.getWindCutMode();
	}
	public int WiFi_SetDSCContinuousAFMode(){
		return wifiCore.getContinuousAfMode();
	}
	
	public int WiFi_GetDSCMaxZoomStep() {
		int[] zoomStep = wifiCore.getMaxZoomSteps();
		if(zoomStep!=null)
			return zoomStep[0];
		else
			return -1;
	}
	
	public int WiFi_GetFlashCoverMode() {
		return wifiCore.getFlashCoverMode();
	}
	public int WiFi_GetDSCMode() {
		return wifiCore.getDscMode();
	}
	
	public int WiFi_GetTimerMode() {
		return wifiCore.Get_Timer_Mode();
	}
	
	public int WiFi_GetFlashCharge() {
		return wifiCore.Get_FlashCharge();
	}

	public PtpSize WiFi_GetDSCDeviceParameter() {
		PtpSize DeviceParameter = null;
		if(wifiCore.readDeviceParameter()){
			DeviceParameter = new PtpSize();
			DeviceParameter.width = wifiCore.ptpClient.displayWidth;
			DeviceParameter.height = wifiCore.ptpClient.displayHeight;
		}else{
			DeviceParameter = null;
		}
		return DeviceParameter;
	}
	public PtpPropDesc WiFi_GetDSCDeviceStatus() {
		PtpPropDesc DeviceStatus = null;
		if(wifiCore.readDeviceStatus()){
			DeviceStatus = new PtpPropDesc();
			DeviceStatus.propertyCode = wifiCore.ptpClient.lensType;
			DeviceStatus.dataTypeCode = wifiCore.ptpClient.powerState;
			DeviceStatus.groupCode = wifiCore.ptpClient.storageFree;
			DeviceStatus.formFlag = wifiCore.ptpClient.objectCount;
			DeviceStatus.factoryDefault = wifiCore.ptpClient.storageMaxCapacity;
			DeviceStatus.currentValue = wifiCore.ptpClient.storageFreeBytes;
			DeviceStatus.getSetFlag = wifiCore.ptpClient.protectionFlag;
			DeviceStatus.valueCount = wifiCore.ptpClient.accessFlag;
			DeviceStatus.maxValue = wifiCore.ptpClient.objectSize;
		}else{
			DeviceStatus = null;
		}
		return DeviceStatus;
	}
	
	public int WiFi_GetDSCCurrentZoomStep(){
		PtpPropDesc DscStates = WiFi_GetDSCDeviceStatus();
		if(DscStates != null){
			return (int)DscStates.getSetFlag;
		}else{
			return -1;
		}
	}
	public int[] WiFi_GetSelectObjectHandles(){
		return wifiCore.getSelectObjectHandles();
	}
	public PtpDeviceInfo WiFi_GetDeviceInfo(){
		return wifiCore.getDeviceInfo();
	}
	public sRtspInfo WiFi_GetRtspInfo(){
		return wifiCore.getRtspInfo();
	}
	public sFocusInfo WiFi_InitiateS1(){
		return wifiCore.initiateS1();
	}
	public boolean WiFi_ReleaseS1(){
		return wifiCore.releaseS1();
	}
	
	public void WiFi_CancelTransfer() {
		wifiCore.Set_CancelTransfer();
	}
	public void UrgentCloseSocket() {
		wifiCore.ptpClient.stopListening = true;
		PtpIpProtocol.log("UrgentCloseSocket");	
		if(wifiCore.ptpClient.commandSocket !=null && wifiCore.ptpClient.commandSocket.isConnected()) {
			try {
				wifiCore.ptpClient.commandSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(wifiCore.ptpClient.eventSocket !=null &&	wifiCore.ptpClient.eventSocket.isConnected())
		{
			try {
				wifiCore.ptpClient.eventSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean WiFi_SetTimeout(int	mSecond){
		boolean	isSuccess =	false;
		if(wifiCore.ptpClient.commandSocket !=null) {
			try {
				wifiCore.ptpClient.commandSocket.setSoTimeout(mSecond);
				wifiCore.ptpClient.timeOutLimit = mSecond;
				isSuccess =	true;
			}
			catch (SocketException e) {
				e.printStackTrace();
			}
		}
		else{
			PtpIpProtocol.log("WiFi_SetTimeout A_B_K is null");
		}
		return isSuccess;
	}
	public boolean WiFi_IsConnectAlive(){
		boolean bSocketAlive = false;

		if(wifiCore.ptpClient.rtpFunction!=null && wifiCore.ptpClient.rtpFunction.CheckLivaViewEnd() == 2) {
			wifiCore.protocol.errorFlag = true;
			wifiCore.checkConnectionError(wifiCore.protocol.errorFlag);
		}
		else {
			bSocketAlive = isSocketAlive();
		}

		return bSocketAlive;
	}	
}
