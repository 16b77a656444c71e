package com.main.Wifi.WiFi_Function;

import android.os.Handler;

import com.main.Wifi.PTPIP_Structure.PtpDeviceInfo;
import com.main.Wifi.PTPIP_Structure.PtpIpClient;
import com.main.Wifi.PTPIP_Structure.PtpPair;
import com.main.Wifi.PTPIP_Structure.sFocusInfo;
import com.main.Wifi.PTPIP_Structure.sPTPIP_ObjectInfo;
import com.main.Wifi.PTPIP_Structure.sRtspInfo;
import com.main.Wifi.Wifi_Def.PlaybackErrorCodes;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Workers behind WiFi_Function: each job runs on its own thread and reports through the status chars
 * connectStatus, remoteCtrlStatus, playbackStatus and gpsStatus that WiFi_Function's CheckStatus methods read.
 */
public class WiFiCore {
	public PtpIpClient ptpClient = new PtpIpClient();
	public PtpIpProtocol protocol = new PtpIpProtocol(ptpClient);
	private final PtpIpProtocol eventProtocol = new PtpIpProtocol(ptpClient);	// own parse state: the listener runs beside commands

	private char connectAction, remoteCtrlAction, playbackAction, gpsAction;
	private int objectHandle;
	private volatile boolean cancelPartial = false;
	private int storageId = -1;
	private int[] folderHandles = new int[1000];
	private int[] objectHandles = null;
	private Thread eventThread = null;

	public WiFiCore() {
		ptpClient.eventList = new ArrayList<PtpPair>();
		ptpClient.currentObjectInfo = new sPTPIP_ObjectInfo();
	}

	public void setConnectAction(char action) { connectAction = action; ptpClient.connectStatus = 0; }
	public void setRemoteCtrlAction(char action) { remoteCtrlAction = action; ptpClient.remoteCtrlStatus = 0; }
	public void setPlaybackAction(char action) { playbackAction = action; cancelPartial = false; ptpClient.playbackStatus = 0; }
	public void setGpsAction(char action) { gpsAction = action; ptpClient.gpsStatus = 0; }
	public void setObjectHandle(int handle) { objectHandle = handle; }
	public void cancelPartialDownload() { cancelPartial = true; }

	private Socket cmd() { return ptpClient.commandSocket; }

	// ---- connect (connectStatus): 0xFB scan, 0x00 AP, 0x01 PTP/IP, 0xFF leave ----
	public Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			PtpIpClient c = ptpClient;
			char status = '\u00fa';
			switch (connectAction) {
			case '\u00fb':
				if (protocol.scanForSsid(c.mWifiManager, c.ssid))
					status = '\u00fc';
				break;
			case '\0':
				if (protocol.connectToSsid(c.mWifiManager, c.ssid)) {
					for (int i = 0; i < 300 && status != '\u00fc'; i++) {
						if (protocol.hasIpAddress(c.mWifiManager))
							status = '\u00fc';
						else
							pause(100);
					}
				}
				break;
			case '\u0001':
				c.isDisconnecting = false;
				c.transactionId = 0;
				c.sessionId = 1;
				protocol.errorFlag = false;
				Socket command = protocol.openSocket(c.ip, c.port);
				if (command != null && protocol.initSession(command)) {
					Socket event = protocol.openSocket(c.ip, c.port);
					if (event != null && protocol.openEventChannel(event) && protocol.openSession(command)) {
						startEventListener();
						status = '\u00f0';
					}
				}
				break;
			case '\u00ff':
				stopEventListener();
				boolean closed = cmd() != null && protocol.closeSession(cmd());
				closeSockets();
				if (closed)
					status = '\u00fe';
				break;
			}
			c.connectStatus = status;
		}
	};

	// ---- event listener on the event socket ----
	private void startEventListener() {
		ptpClient.stopListening = false;
		eventThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!ptpClient.stopListening) {
					long start = System.currentTimeMillis();
					PtpPair event = eventProtocol.readEventPacket(ptpClient.eventSocket);
					if (event != null)
						postEvent(event);
					else if (System.currentTimeMillis() - start < 50)
						break;	// no 100 ms read timeout: the event socket is closed
				}
			}
		});
		eventThread.start();
	}

	private void stopEventListener() {
		ptpClient.stopListening = true;
		if (eventThread != null && eventThread != Thread.currentThread()) {
			try {
				eventThread.join(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		eventThread = null;
	}

	private void postEvent(PtpPair event) {
		PtpIpClient c = ptpClient;
		int msg;
		switch (event.minValue) {
		case 0xCA02: msg = event.maxValue == 1 ? c.MsgForDSCAllowConnect : c.MsgForDSCNotAllowConnect; break;
		case 0xCA03: msg = event.maxValue == 1 ? c.MsgForFlashCoverOpen : c.MsgForFlashCoverClose; break;
		case 0xC101: msg = c.MsgForFileTransfer; break;
		case 0xC102: msg = c.MsgForCancelTransfer; break;
		case 0xC104: msg = c.MsgForGpsRequest; break;
		default:
			synchronized (c.eventList) {
				c.eventList.add(event);
			}
			return;
		}
		PtpIpProtocol.log("event 0x" + Integer.toHexString(event.minValue) + " -> " + msg);
		Handler h = c.UIHandler;
		if (h != null)
			h.sendMessage(h.obtainMessage(msg));
	}

	// Waits for an event with this code (removing it) until timeOutLimit; null on timeout or lost link.
	private PtpPair takeEvent(int code) {
		long start = System.currentTimeMillis();
		while (eventThread != null) {
			synchronized (ptpClient.eventList) {
				for (int i = 0; i < ptpClient.eventList.size(); i++) {
					if (ptpClient.eventList.get(i).minValue == code)
						return ptpClient.eventList.remove(i);
				}
			}
			if (ptpClient.timeOutLimit != 0 && System.currentTimeMillis() - start > ptpClient.timeOutLimit)
				break;
			pause(10);
		}
		return null;
	}

	private void closeSockets() {
		try {
			if (ptpClient.commandSocket != null)
				ptpClient.commandSocket.close();
			if (ptpClient.eventSocket != null)
				ptpClient.eventSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public boolean checkConnectionError(boolean error) {
		if (error) {
			PtpIpProtocol.log("connection error, close link");
			stopEventListener();
			closeSockets();
			ptpClient.connectStatus = ptpClient.remoteCtrlStatus = ptpClient.playbackStatus = '\u00fa';
			ptpClient.gpsStatus = '\u00ff';
		}
		return error;
	}

	public void Set_CancelTransfer() {
		if (ptpClient.eventSocket != null)
			protocol.sendEventPacket(ptpClient.eventSocket);
	}

	// ---- remote control (remoteCtrlStatus) ----
	public Runnable previewRunnable = new Runnable() {
		@Override
		public void run() {
			ptpClient.remoteCtrlStatus = (remoteCtrlAction == '\u0001' && protocol.startLiveView(cmd())) ? '\u0006' : '\u00fa';
		}
	};

	public Runnable captureRunnable = new Runnable() {
		@Override
		public void run() {
			PtpIpClient c = ptpClient;
			c.remoteCtrlStatus = '\u00fb';
			char status = '\u00fa';
			if (protocol.vendorCommand100e(cmd())) {
				PtpPair added = takeEvent(0x4002);
				if (added != null && takeEvent(0x400D) != null) {
					if (!c.downloadAfterCapture || protocol.getObject(cmd(), added.maxValue, c.currentFilename, c.objectStorePath))
						status = '\u0006';
				}
			}
			c.remoteCtrlStatus = status;
		}
	};

	// ---- playback (playbackStatus): 0x01 scan; 0x10/0x11 by index; 0x12..0x17 by handle ----
	public Runnable playbackRunnable = new Runnable() {
		@Override
		public void run() {
			ptpClient.playbackStatus = playback();
		}
	};

	private char playback() {
		PtpIpClient c = ptpClient;
		char action = playbackAction;
		int handle = objectHandle;
		if (action == '\u0001') {
			storageId = protocol.getStorageIds(cmd());
			if (storageId == -1)
				return '\u00fa';
			int folders = protocol.getObjectHandles(cmd(), storageId, 0, 0xFFFFFFFF, folderHandles);
			int[] counts = new int[folders];
			for (int i = 0; i < folders; i++)
				counts[i] = protocol.getNumOfObjects(cmd(), storageId, c.nFilterFileType, folderHandles[i]);
			if (protocol.errorFlag)
				return '\u00fa';
			c.folderObjectCounts = counts;
			c.folderCount = folders;
			return '\u0003';
		}
		if (action == '\u0010' || action == '\u0011') {
			if (action == '\u0010' || objectHandles == null) {
				objectHandles = new int[c.folderObjectCounts[c.folderIndex]];
				protocol.getObjectHandles(cmd(), storageId, c.nFilterFileType, folderHandles[c.folderIndex], objectHandles);
				if (protocol.errorFlag)
					return '\u00fa';
			}
			handle = objectHandles[c.objectIndex];
			action = c.playbackType;
		}
		boolean ok;
		switch (action) {
		case '\u0012': ok = protocol.getThumb(cmd(), handle, c.currentFilename, c.thumbStorePath); break;
		case '\u0017': ok = protocol.getNormalThumb(cmd(), handle, c.currentFilename, c.thumbStorePath); break;
		case '\u0013': ok = protocol.getObject(cmd(), handle, c.currentFilename, c.objectStorePath); break;
		case '\u0015': ok = protocol.getObjectInfo(cmd(), handle); break;
		case '\u0014':
			while (true) {
				if (cancelPartial) {
					protocol.discardPartialObject(c.currentFilename, c.objectStorePath);
					return PlaybackErrorCodes.PLAYBACK_FILE_ERROR;
				}
				int part = protocol.getPartialObject(cmd(), handle, c.currentFilename, c.objectStorePath, c.currentSize, c.partialChunkSize);
				if (part == 1) {
					c.currentSize += c.partialChunkSize;
				} else {
					ok = part == 2;
					if (ok)
						c.currentSize = new File(c.objectStorePath + c.currentFilename).length();
					break;
				}
			}
			break;
		default: ok = false;
		}
		return ok ? '\u0016' : '\u00fa';
	}

	// ---- gps (gpsStatus) ----
	public Runnable gpsRunnable = new Runnable() {
		@Override
		public void run() {
			ptpClient.gpsStatus = protocol.setGpsInfo(cmd(), ptpClient.gpsInfo, ptpClient.gpsCount) ? '\u0001' : '\u00ff';
		}
	};

	// ---- synchronous requests on the command socket ----
	public boolean setExposureBias(int v) { return protocol.setDeviceProp20496(cmd(), v); }
	public boolean setFlashMode(int v) { return protocol.setDeviceProp20492(cmd(), v); }
	public boolean setWhiteBalanceMode(int v) { return protocol.setDeviceProp20485(cmd(), v); }
	public boolean setRemoteControlMode(int v) { return protocol.setDeviceProp55842(cmd(), v); }
	public boolean setFunctionalMode(int v) { return protocol.setDeviceProp20482(cmd(), v); }
	public boolean setFocusMode(int v) { return protocol.setDeviceProp20490(cmd(), v); }
	public boolean setMeteringMode(int v) { return protocol.setDeviceProp20491(cmd(), v); }
	public boolean setAfAreaMode(int v) { return protocol.setDeviceProp55843(cmd(), v); }
	public boolean setAfLampMode(int v) { return protocol.setDeviceProp55844(cmd(), v); }
	public boolean setContinuousAfMode(int v) { return protocol.setDeviceProp55845(cmd(), v); }
	public boolean setDateStampMode(int v) { return protocol.setDeviceProp55846(cmd(), v); }
	public boolean setDigitalZoomMode(int v) { return protocol.setDeviceProp55847(cmd(), v); }
	public boolean setStabilizerMode(int v) { return protocol.setDeviceProp55849(cmd(), v); }
	public boolean setWindCutMode(int v) { return protocol.setDeviceProp55851(cmd(), v); }
	public boolean setQualityMode(int v) { return protocol.setDeviceProp55857(cmd(), v); }
	public boolean setIsoMode(int v) { return protocol.setDeviceProp55858(cmd(), v); }
	public boolean setMaxIsoMode(int v) { return protocol.setDeviceProp55859(cmd(), v); }

	public int getBatteryLevel() { return protocol.getDeviceProp20481(cmd()); }
	public int getFNumber() { return protocol.getDeviceProp20487(cmd()); }
	public int getExposureBias() { return protocol.getDeviceProp20496(cmd()); }
	public int getFlashMode() { return protocol.getDeviceProp20492(cmd()); }
	public int getWhiteBalanceMode() { return protocol.getDeviceProp20485(cmd()); }
	public int getFunctionMode() { return protocol.getDeviceProp20482(cmd()); }
	public int getFocusMode() { return protocol.getDeviceProp20490(cmd()); }
	public int getMeteringMode() { return protocol.getDeviceProp20491(cmd()); }
	public int getOpticalZoom() { return (int) protocol.getDeviceProp20488(cmd()); }
	public int getAfAreaMode() { return protocol.getDeviceProp55843(cmd()); }
	public int getAfLampMode() { return protocol.getDeviceProp55844(cmd()); }
	public int getContinuousAfMode() { return protocol.getDeviceProp55845(cmd()); }
	public int getDateStampMode() { return protocol.getDeviceProp55846(cmd()); }
	public int getDigitalZoomMode() { return protocol.getDeviceProp55847(cmd()); }
	public int getStabilizerMode() { return protocol.getDeviceProp55849(cmd()); }
	public int getWindCutMode() { return protocol.getDeviceProp55851(cmd()); }
	public int getQualityMode() { return protocol.getDeviceProp55857(cmd()); }
	public int getIsoMode() { return protocol.getDeviceProp55858(cmd()); }
	public int getMaxIsoMode() { return protocol.getDeviceProp55859(cmd()); }
	public int getFlashCoverMode() { return protocol.getDeviceProp55825(cmd()); }
	public int getDscMode() { return protocol.getDeviceProp55841(cmd()); }
	public int Get_Timer_Mode() { return protocol.GetTimerMode(cmd()); }
	public int Get_FlashCharge() { return protocol.GetFlashCharge(cmd()); }

	// 0xDA28: low 16 bits max optical step, high 16 bits max digital step
	public int[] getMaxZoomSteps() {
		int steps = protocol.getDeviceProp55848(cmd());
		return steps == -1 ? null : new int[] { steps & 0xFFFF, steps >>> 16 };
	}

	public boolean zoomTo(int step) { return protocol.setCameraMode(cmd(), step); }
	public boolean initiateRecord() { return protocol.vendorCommand9b11(cmd()); }
	public boolean terminateRecord() { return protocol.vendorCommand9b12(cmd()); }
	public boolean readDeviceParameter() { return protocol.getImageSize(cmd()); }
	public boolean readDeviceStatus() { return protocol.getCameraSettings(cmd()); }
	public int[] getSelectObjectHandles() { return protocol.getSelectedObjectHandles(cmd()); }
	public PtpDeviceInfo getDeviceInfo() { return protocol.getDeviceInfo(cmd()); }
	public sRtspInfo getRtspInfo() { return protocol.getRtspInfo(cmd()); }
	public sFocusInfo initiateS1() { return protocol.getFocusInfo(cmd()); }
	public boolean releaseS1() { return protocol.releaseS1(cmd()); }
	public String getImageSize() { return protocol.getStringProp20483(cmd()); }
	public String getDateTime() { return protocol.getStringProp20497(cmd()); }

	public boolean setImageSize(String size) {
		try {
			return protocol.setDeviceProp20483String(cmd(), size);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean setDscDateTime() {
		try {
			return protocol.setDeviceProp20497String(cmd(), new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date()));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
