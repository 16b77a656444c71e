package com.main.Wifi.WiFi_Function;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.main.Wifi.PTPIP_Structure.PtpCameraState;
import com.main.Wifi.PTPIP_Structure.PtpCommand;
import com.main.Wifi.PTPIP_Structure.PtpContainerHeader;
import com.main.Wifi.PTPIP_Structure.PtpDataContainer;
import com.main.Wifi.PTPIP_Structure.PtpDataPacket;
import com.main.Wifi.PTPIP_Structure.PtpDeviceInfo;
import com.main.Wifi.PTPIP_Structure.PtpIpClient;
import com.main.Wifi.PTPIP_Structure.PtpObjectProperty;
import com.main.Wifi.PTPIP_Structure.PtpPair;
import com.main.Wifi.PTPIP_Structure.PtpResponse;
import com.main.Wifi.PTPIP_Structure.PtpStartDataPacket;
import com.main.Wifi.PTPIP_Structure.sFocusFrame;
import com.main.Wifi.PTPIP_Structure.sFocusInfo;
import com.main.Wifi.PTPIP_Structure.sPTPIP_ObjectInfo;
import com.main.Wifi.PTPIP_Structure.sRtspInfo;
import com.main.Wifi.Wifi_Def.PTPIP_Const;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class PtpIpProtocol

{
    public static FileWriter logWriter;
	public static boolean logEnabled = true;
	private static String logTag = "android camera";
	
	long frameDelay;
	int frameSize;
	long endTime;
	int i;
	boolean previewResult;
	long startTime;
	long accumulator;
	int byteIndex;
	long bitShift;

    public PtpIpClient ptpClient = null;
	
	public volatile boolean	errorFlag = false;
	public boolean  memoryFullFlag = false;
	public boolean deviceBusyFlag = false;
	public boolean noThumbnialFlag = false;
	
	Timer eventTimer = null;
	
	// double buffer for live view frames
	byte [][]frameBuffers = new byte[2][61440];
	int frameIndex=0;

	byte [] scratchBuffer = new byte[384];
	DataInputStream inputStream;
	boolean inputReady ;
	FileOutputStream partialOutput;

	boolean hasDataPhase;

	DataOutputStream outputStream;
	boolean outputReady;

	boolean bTimeOutOn;
	Thread writeTimeOutThread;

	
	PtpIpProtocol( PtpIpClient ptpClient )
	{
		inputStream=null;
		inputReady = false;
		partialOutput = null;
		hasDataPhase = false;
		
		outputStream = null;
		outputReady = false;
		
		bTimeOutOn = false;
		writeTimeOutThread = null;
		preSendSize = 0;
		WriteTimeOutSocket = null;
		WriteTimeOutSocketOut = null;

		this.ptpClient = ptpClient;
		
		eventTimer = null;
		
		errorFlag = false;
	}
	// wlan functions

	/*
	Returns true if a scanned SSID matches <ssid>.
	*/
	public boolean scanForSsid( WifiManager wifi, String ssid ) 
	{
		boolean	result = false;
		
		// wait for wifi to be enabled
		waitForWifiEnabled( wifi );

		SystemClock.sleep(100);

		// active scan
		wifi.startScan();

		List<ScanResult> scanList = wifi.getScanResults();

		if ( scanList != null )
		{
			for ( ScanResult scan : scanList )
			{
				if ( scan.SSID.equalsIgnoreCase( ssid ) )
				{
					result = true;

					break;
				}
			}
		}
		
		return result;
	}


	/*
	Connects to the network named <ssidname> unless already connected to it.
	Returns true if the connection was enabled.
	*/
	public boolean connectToSsid( WifiManager wifi, String ssidname ) 
	{
		boolean			result = false;

		// get current connection
		WifiInfo	info = wifi.getConnectionInfo();

		if (( info != null ) && ( info.getSSID() != null ))
		{
			log( "SSID: " + info.getSSID() );

			if ( info.getSSID().equals( ssidname ))
			{
				// already connected
				result = true;
			}
		}

		// otherwise scan for the network and connect to it
		if ( result == false )
		{
			result = false;

			SystemClock.sleep(100);

			// active scan
			wifi.startScan();

			List<ScanResult>	scan = wifi.getScanResults();

			// get current network list
			List<WifiConfiguration> netList = wifi.getConfiguredNetworks();
			
			// loop through to find a match
			if ( scan != null )
			{
				for ( ScanResult wifiRouter : scan )
				{
					if ( wifiRouter.SSID.equalsIgnoreCase( ssidname ))
					{
						// found a match; connect to the network
						result = connectNetwork( wifi, wifiRouter, netList, ssidname );

						break;
					}
				}
			}
		}
	
		return result;
	}
	

	void waitForWifiEnabled( WifiManager wifiManager ) 
	{
		int repeated = 0;

		for ( ;; ) 
		{
			if ( wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) 
			{
				break;
			}

			if ( repeated == 0 ) 
			{
				// refused (always so from Android 10 on): waiting would never end
				if ( !wifiManager.setWifiEnabled( true ) )
				{
					break;
				}
			}

			SystemClock.sleep(100);

			log("wifi wait");

			repeated++;
		}
	}
	
	public boolean connectNetwork( WifiManager wifiManager, ScanResult router, List<WifiConfiguration> netList, String ssid ) 
	{

		// build configuration
		WifiConfiguration	conf = new WifiConfiguration(); 
			
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
		conf.BSSID = router.BSSID;
		conf.SSID = "\"" + router.SSID + "\"";
		conf.hiddenSSID = false;
		conf.status = WifiConfiguration.Status.ENABLED;
		conf.preSharedKey = null;
		
					
		// reuse an existing configuration for this SSID, otherwise add the new one
		int i = 0;
		boolean isNew = false;
		for(WifiConfiguration wificonfnet : netList){
		    if (wificonfnet.SSID.equalsIgnoreCase("\"" + ssid + "\"")){
		    	i = wificonfnet.networkId;
		    	isNew = true;
		    	log("2");
		    	break;
		    }
		}

		if(!isNew){
			i = wifiManager.addNetwork(conf);
		}

		return (wifiManager.enableNetwork(i, true));
	}

	public boolean hasIpAddress( WifiManager wifiManager ) 
	{
		boolean			result = false;

		WifiInfo		info = wifiManager.getConnectionInfo();
				
		if ( info.getIpAddress() != 0 ) 
		{
			//display phone ip
			log("phone_ip:"+wifiManager.getConnectionInfo().getIpAddress() +"\n"
					+(wifiManager.getConnectionInfo().getIpAddress()&0xFF)+"."
					+(wifiManager.getConnectionInfo().getIpAddress()>>8 &0xFF)+"."
					+(wifiManager.getConnectionInfo().getIpAddress()>>16 &0xFF)+"."
					+(wifiManager.getConnectionInfo().getIpAddress()>>24 &0xFF));

			// we have an IP address
			result = true;
		}

		return result;
	}

	/*
	Creates a socket to the camera.
	If successful, returns reference to socket
	*/
	public Socket openSocket( String dscIP, int dscPort )
	{
		Socket inSocket = null;

		outputReady = false;
		inputReady = false;

		try 
		{   
			// create socket
			inSocket = new Socket( dscIP, dscPort );  
		}
		catch (UnknownHostException ey) 
		{
		    ey.printStackTrace();
		    errorFlag = true;

		    return null;
		} 
		catch (IOException ey) 
		{
		    ey.printStackTrace();
		    errorFlag = true;

		    return null;
		}

		try 
		{
			inSocket.setReceiveBufferSize(1048576);
			inSocket.setSendBufferSize(1024);
		    inSocket.setTcpNoDelay(true);
		    inSocket.setTrafficClass(0x08);
		} 
		catch (SocketException ey) 
		{
		    ey.printStackTrace();
		    errorFlag = true;
		    return null;

		} 
		
		log("A_A_V start");
		
		SystemClock.sleep(100);

		if ( inSocket.isConnected() ) 
		{
			log("PTP IP A_B_K ok");
		}
		
		log("A_A_V end");
		
		// the first socket opened is the command socket, the second one the event socket
		if ( ptpClient.isDisconnecting == false )
		{
			ptpClient.isDisconnecting = true;
			ptpClient.commandSocket = inSocket;
		}
		else
		{
			ptpClient.isBusy = true;
			ptpClient.eventSocket = inSocket;
		}
		return inSocket;
	}
	

	/*
	Initializes the PTP/IP session with the camera.
	Returns true if successful, false otherwise.
	*/
	public boolean initSession( Socket socket )
	{
		boolean	result = true;

		// build the request packet.
		sendInitRequest( socket );
	
		// read the acknowledgement
		result = readInitAck( socket );
		
		return result;
	}

	void sendInitRequest( Socket outSocket  )
	{
		int size;

		if ( ptpClient.androidName.length() > 39 )
		{
			PTPIP_Const.DefaultCodeEighteen = 81;
		}
		else
		{
			PTPIP_Const.DefaultCodeEighteen = ptpClient.androidName.length() * 2 + 2;
		}

		size = PTPIP_Const.DefaultCodeEighteen + 24 + 4;

		log("A_P_K:" + PTPIP_Const.DefaultCodeEighteen 
					+ " length:" + size);

		byte[] buffer = new byte[size];

		int i;
		for (i=0; i < size; i++)
		{
			 buffer[i] = 0;
		}

		// init command request
		putType( buffer, 1 );

		if (ptpClient.androidGuid != null){
			putGuid(buffer, ptpClient.androidGuid);
		}
		else{
		    putGuidBytes( buffer, ptpClient.androidGuidBytes );
		}

		putName( buffer, ptpClient.androidName );

		putLength( buffer, size );

		int g = PTPIP_Const.DefaultCodeEighteen + 24;

		putInt( buffer, g, 4, 1L );

		for( i = 0; i < 16; i ++ )
		{
			log("A_B_O : "+ (char)buffer[8+i]);
		}

		for( i = 25; i < size - 4; i+=2 )
		{
			log("cameraName : "+ (char)buffer[i] );
		}

		log("Init B_I_Q req out start");

		try
		{
			DataOutputStream outStream = new DataOutputStream(outSocket.getOutputStream());
			outStream.write( buffer, 0, size );
			outStream.flush();

		} catch (IOException ey) 
		{
			 errorFlag = true;
		    ey.printStackTrace();
		}
		
        log("Init B_I_Q req out finished");
	}

	boolean readInitAck( Socket socket  )
	{
		boolean	result = false;

		byte[]	buffer = new byte[4];

		char[] m_Guid = new char[16];

		log("Init B_I_Q ack in start");

		// Read the header to learn the size of the packet.
		int headerSize = readHeaderLength( buffer, socket );

		if (( headerSize != 0 ) && ( errorFlag == false ))
		{
			buffer = new byte[headerSize];

			int i;
			for (i=4; i < headerSize; i++)
			{
				 buffer[i] = 0;
			}

			int packetType = readHeaderType( buffer, socket );

			readPayload( buffer, headerSize, socket );
		
			// init command ack
			if (( packetType == 2 ) && ( headerSize >= 28 ))
			{
				ptpClient.connectionNumber = (int)getInt(buffer, 8 , 4);

				log("A_A_M.A_B_S : " + ptpClient.connectionNumber);

				for( i = 0; i < 16; i++ )
				{
					m_Guid[i] = (char)buffer[i + 12];
				}

				ptpClient.ServerGUID = String.valueOf(m_Guid);

				Log.e(ptpClient.logTag, "A_A_M.ServerGUID : "+ptpClient.ServerGUID);

				log("Init B_I_Q ack in finished");

				return true;
			}

			dumpBytes( buffer, 0, headerSize );

			log("inital B_I_Q fail! ");

			errorFlag = true;

			return result;
		}

		return result;
	}
	  
	public boolean openEventChannel( Socket socket )
	{
		boolean	result = true;

		sendEventInitRequest( socket );

		result = readEventInitAck( socket );
		
		return result;
	}

	void sendEventInitRequest( Socket outSocket  )
	{
		int size = 26;

		byte[] buffer = new byte[size];

		for (int i=0; i < size; i++)
		{
			 buffer[i] = 0;
		}

		size = 12;

		putLength( buffer, size );

		// init event request
		putType( buffer, 3 );

		int g = 8;

		putInt( buffer, g, 4, ptpClient.connectionNumber);

		if (logEnabled){
		    log("Init evt req out start");
		}

		try 
		{ 		 
			DataOutputStream outStream = new DataOutputStream(outSocket.getOutputStream());
			ptpClient.outputStream = outStream;

			putLength( ptpClient.sendHeaderBuffer, 8 );
			putType( ptpClient.sendHeaderBuffer, 13 );

			outStream.write( buffer, 0, size );
			outStream.flush();
	   	} 
		catch (IOException ey) 
		{
	       ey.printStackTrace();
	       errorFlag = true;
	    }
		
		if (logEnabled){
		    log("Init evt req out finished");
		}
	}
  
	boolean readEventInitAck( Socket socket  )
	{
		boolean	result = false;

		byte[]	buffer = new byte[4];

		log("Init B_I_Q ack in start");

		// Read the header to learn the size of the packet.
		int headerSize = readHeaderLength( buffer, socket );

		if (( headerSize != 0 )){
			buffer = new byte[headerSize];

			for (int i=4; i < headerSize; i++)
			{
				 buffer[i] = 0;
			}

			int packetType = readHeaderType( buffer, socket );

			try
			{ 
				DataInputStream inStream = new DataInputStream(socket.getInputStream());
				ptpClient.inputStream = inStream;
		   } 
			catch (IOException ey) 
			{
		       ey.printStackTrace();
		    }

			// init event ack
			if (( packetType == 4 ))
			{
				log("Init evt ack in finished");

				return true;
			}

			dumpBytes( buffer, 0, headerSize );

			log("inital event fail! ");

			errorFlag = true;

			return result;
		}
		return result;
	}
	
	// Sends an event packet every 5 seconds and reads the camera's reply.
	public void PTPIPEvent( final Socket socket ){
	    
	    if (eventTimer == null){
	        
	        eventTimer = new Timer();
	        eventTimer.scheduleAtFixedRate(new TimerTask() {
	            
	            @Override
	            public void run() {
	                byte[] buffer = new byte[50];

	                putInt( buffer, 0, 4, 8L );
	                putInt( buffer, 4, 8, 13L );
	                
	                try {
	                    
	                    DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());
	                    outStream.write(buffer, 0, 8);
	                    outStream.flush();
	                    
	                    log("SP event!");
	                    
	                } catch (IOException e) {
	                    e.printStackTrace();
	                    errorFlag = true;
	                }
	                
	                try
	                {
	                    DataInputStream inStream = new DataInputStream(socket.getInputStream());
	                    inStream.read( buffer, 0, 8 );
	                 
	                    log("camera event!");
	                } 
	                catch (IOException ey) 
	                {
	                    ey.printStackTrace();
	                    errorFlag = true;
	                }
	            }
	        }, 0L, 5000L);
	    }
	}
		
	/*
	Opens a PTP session.
	*/
	public boolean openSession( Socket socket )
	{
		boolean end = false;

		sendOpenSession( socket );

		end = readOpenSessionAck( socket );

		return end;
	}

	// Open session request
	void sendOpenSession( Socket socket )
	{
		log("Open session out start");

		sendRequest( socket, '\u1002', 1, 1, ptpClient.sessionId, 0L, 0L );

		log("Open session out finished");
	}

	boolean readOpenSessionAck( Socket socket  )
	{
		log("Open session ack in start");

		return readResponse( socket );
	}
	/*
	Close the current session.
	*/
	public boolean closeSession( Socket socket )
	{
		boolean end = false;

		sendCloseSession( socket );

		end = readCloseSessionAck( socket );

		return end;
	}

	// Close session
	void sendCloseSession( Socket socket )
	{
		log("Close session out start");

		sendRequest( socket, '\u1003', 1, 0, 0L, 0L, 0L );

		log("Close session out finished");
	}

	boolean readCloseSessionAck( Socket socket  )
	{
		log("Close session ack in finished");

		return readResponse( socket );
	}

	/*
	Requests the device info. The data is read but not parsed; always returns null.
	*/
	public PtpDeviceInfo getDeviceInfo( Socket socket )
	{
		PtpDeviceInfo info;

		// send request
		sendGetDeviceInfo( socket );

		// read response
		info = readDeviceInfo( socket );

		return info;
	}

	// Get device info
	void sendGetDeviceInfo( Socket socket )
	{
		log("A_C_K start");

		sendRequest( socket, '\u1001', 1, 0, 0L, 0L, 0L );

		log("A_C_K finished");
	}

	PtpDeviceInfo readDeviceInfo( Socket socket  )
	{
		log("A_C_L start");

		PtpDataContainer	buffer = new PtpDataContainer();

		if ( readDataResponse( socket, buffer ) == false )
		{	
			errorFlag = true;
		}

		return null;
	}
	

	//get rtsp info
	public sRtspInfo getRtspInfo( Socket socket )
	{
		sRtspInfo info;

		// send request
		sendGetRtspInfo( socket );

		// read response
		info = readRtspInfo( socket );

		return info;
	}

	// Get rtsp info
	void sendGetRtspInfo( Socket socket )
	{
		log("A_C_R start");

		sendRequest( socket, '\u9001', 1, 0, 0L, 0L, 0L );

		log("A_C_R finished");
	}

	sRtspInfo readRtspInfo( Socket socket  )
	{
		log("A_C_S start");

		sRtspInfo	info = null;
		PtpDataContainer buffer = new PtpDataContainer();
		PtpResponse responseInfo = new PtpResponse();

		if ( readDataAndResponse( socket, buffer, responseInfo ) == true )
		{
			info =new sRtspInfo();

			if(responseInfo.data.length>3){
			    info.EncodeType = (int)getInt(responseInfo.data, 0, 4 );
			} else{
			    log("read EncodeType error!");
			}
			
			if(responseInfo.data.length>7){
			    info.width = (int)getInt(responseInfo.data, 4, 4 );
			} else{
			    log("read width error!");
			}
			
			if(responseInfo.data.length>11){
			    info.height = (int)getInt(responseInfo.data, 8, 4 );
			} else{
			    log("read height error!");
			}
			log("RtspInfo: "+info.EncodeType+" "+info.width+" "+info.height);
		}
		else
		{
			errorFlag = true;
		}
			
		return info;
	}
	
	//get the handles of the objects selected on the camera
	public int[] getSelectedObjectHandles( Socket socket )
	{
		int[] info = null;

		// send request
		sendGetSelectedObjectHandles( socket );

		// read response
		info = readSelectedObjectHandles( socket );

		return info;
	}

	// Get selected object handles
	void sendGetSelectedObjectHandles( Socket socket )
	{
		log("A_C_X start");

		sendRequest( socket, '\u9021', 1, 0, 0L, 0L, 0L );

		log("A_C_X finished");
	}

	int[] readSelectedObjectHandles( Socket socket  )
	{
		log("A_C_Y in start");

		PtpDataContainer	buffer = new PtpDataContainer();
		int[] array = null;
		int data = 0;
		int count = 0;
		int	index;

		if ( readDataResponse( socket, buffer ) == true )
		{
			 count = (int)getInt(buffer.data, 0 , 4);

			log("A_C_M : "+ count);

			array = new int[count];

			for( index = 0; index < count; index++ )
			{
				data = (int)getInt(buffer.data, 4 + index * 4, 4);

				array[index] = data;

				log("A_C_Z[" + index + "]: " + data );
			}
		}
		else
		{
			errorFlag = true;
		}

		return array;
	}

	//get capture situation and focusInfo
	public sFocusInfo getFocusInfo( Socket socket )
	{
		sFocusInfo info = null;

		// send request
		sendGetFocusInfo( socket );

		// read response
		info = readFocusInfo( socket );

		return info;
	}

	// Get focus info
	void sendGetFocusInfo( Socket socket )
	{
		log("A_D_B start");

		sendRequest( socket, '\u9011', 1, 0, 0L, 0L, 0L );

		log("A_D_B finished");
	}

	sFocusInfo readFocusInfo( Socket socket  )
	{
		log("A_D_C in start");

		PtpDataContainer buffer = new PtpDataContainer();
		sFocusInfo info = null;

		if ( readDataResponse( socket, buffer ) == true )
		{
			info =new sFocusInfo();

			if( buffer.data != null ){

				if(memoryFullFlag == true)
				{
					log("capture memory full" );
					info.bMemoryFull = true;
				}
				else
				{
					log("A_D_C length:" + buffer.data.length);
					
					if (buffer.data.length > 14)
					{
						info.NumberElements = (int) getInt(buffer.data,0,4);
						log("A_C_M : "+ info.NumberElements);
						info.width = (int) getInt(buffer.data,10,2);
						info.height = (int) getInt(buffer.data,12,2);
					}
					if (buffer.data.length >= info.NumberElements * 10 + 14)
					{
						log("A_C_M : "+ info.NumberElements);
						info.FocusFrames = new ArrayList<sFocusFrame>();
						for( int i = 0; i < info.NumberElements; i++ )
						{
							sFocusFrame FocusFrame = new sFocusFrame();
							FocusFrame.bFocusSuccess =(int)getInt(buffer.data, 14 + i * 10, 2);

							FocusFrame.TopLeftX =(int)getInt(buffer.data, 16 + i * 10, 2);
							FocusFrame.TopLeftY =(int)getInt(buffer.data, 18 + i * 10, 2);

							FocusFrame.BottomRightX =(int)getInt(buffer.data, 20 + i * 10, 2);
							FocusFrame.BottomRightY =(int)getInt(buffer.data, 22 + i * 10, 2);

							info.FocusFrames.add(FocusFrame);
						}
					}
					else
					{
						info.NumberElements = 0;
					}
				}
			}
			else
			{
			    log("A_C_O.A_C_U is null");
			}
		}
		else
		{
			errorFlag = true;
		}

		return info;
	}
	
	/*
	Sends RELEASE_S1 (0x9012).
	*/
	boolean releaseS1( Socket socket )
	{
		log("A_D_E B_I_Q response in start");

		sendReleaseS1( socket );

		return readReleaseS1Ack( socket);
	}

	// Send release S1 request
	void sendReleaseS1( Socket socket)
	{
		log("A_D_F B_I_Q out start");

		sendRequest( socket, '\u9012', 1, 0, 0L, 0L, 0L );

		log("A_D_F B_I_Q out finished");
	}

	boolean readReleaseS1Ack( Socket socket )
	{
		log("A_D_G B_I_Q response in start");

		return readResponse( socket );
	}

	/*
	Requests the storage ids and returns the first one; -1 on failure.
	*/
	public int getStorageIds( Socket socket )
	{
		int StorageIds = -1;

		// send request
		sendGetStorageIds( socket );

		// read response
		StorageIds = readStorageIds( socket );

		return StorageIds;
	}

	// Send get storage ids request
	void sendGetStorageIds( Socket socket )
	{
		log("get storage ids out start");

		sendRequest( socket, '\u1004', 1, 0, 0L, 0L, 0L );

		log("get storage ids out finished");
	}

	int readStorageIds( Socket socket )
	{
		log("get storage ids in start");

		int StorageIds = -1;
		int count = 0;

		PtpDataContainer	buffer = new PtpDataContainer();

		if ( readDataResponse( socket, buffer ) == true )
		{
			count = (int)getInt(buffer.data, 0, 4);

			log("A_C_M : "+ count);

			StorageIds = (int)getInt(buffer.data, 4, 4);

			log("storage ids: " + StorageIds);
		}
		else
		{
			errorFlag = true;
			StorageIds = -1;
		}

		return StorageIds;
	}

	/*
	Requests the storage info for the given storage id.
	*/
	public PtpObjectProperty getStoreInfo( Socket socket , int StorageId)
	{
		PtpObjectProperty StoreInfo;

		// send request
		sendGetStoreInfo( socket ,StorageId);

		// read response
		StoreInfo = readStoreInfo( socket);

		return StoreInfo;
	}

	// Send get storage info request
	void sendGetStoreInfo( Socket socket, int StorageId)
	{
		log("A_D_M out start");

		sendRequest( socket, '\u1005', 1, 1, StorageId, 0L, 0L );

		log("A_D_M out finished");
	}

	PtpObjectProperty readStoreInfo( Socket socket )
	{
		log("A_D_N in start");

		PtpObjectProperty storeInfo = new PtpObjectProperty();

		PtpDataContainer	buffer = new PtpDataContainer();

		if ( readDataResponse( socket, buffer ) == true )
		{
			storeInfo.dateSeparator = (char) getInt(buffer.data, 0, 2);
			storeInfo.timeSeparator = (char) getInt(buffer.data, 2, 2);
			storeInfo.zoneMarker = (char) getInt(buffer.data, 4, 2);
			storeInfo.startMillis = getInt(buffer.data, 6, 8);
			storeInfo.endMillis = getInt(buffer.data, 14, 8);
			storeInfo.sequenceNumber = (int) getInt(buffer.data, 22, 4);

			log("B_I_C: " + storeInfo.dateSeparator);
			log("B_I_D: " + storeInfo.timeSeparator);
			log("B_I_E: " + storeInfo.zoneMarker);
			log("B_I_F: " + storeInfo.startMillis);
			log("B_I_G: " + storeInfo.endMillis  );
			log("B_I_H: " + storeInfo.sequenceNumber  );
		}
		else
		{
			errorFlag = true;
			storeInfo = null;
		}

		return storeInfo;
	}

    public boolean setCameraMode( Socket socket, int value )
    {
        boolean end = false;

        sendSetCameraMode( socket, value);

        end = readSetCameraModeAck( socket );

        return end;
    }

    // Send set camera mode request
    void sendSetCameraMode( Socket socket, int value)
    {
        log("A_D_O start");

        sendRequest( socket, '\u9706', 1, 1, value, 0L, 0L );

        log("A_D_O finished");
    }

    boolean readSetCameraModeAck( Socket socket )
    {
        log("A_D_O in start");

        return readResponse( socket );
    }

    /*
    Gets the value for the selected property
    If successful, returns value selected; -1 otherwise.
    */
    public int getDevicePropValue( Socket socket, int value )
    {
        int count = -1;

        // send request
        sendGetDevicePropValue( socket, value);

        // read response
        count = readDevicePropValue( socket );

        return count;
    }

    // Send get device prop value request
    void sendGetDevicePropValue( Socket socket, int value )
    {
        log("Get device prop value out start");

        sendRequest( socket, '\u1015', 1, 1, value, 0L, 0L );

        log("Get device prop value out finished");
    }

    int readDevicePropValue( Socket socket )
    {
        log("Get device prop value data phase in start");

        int array = -1;

        PtpDataContainer buffer = new PtpDataContainer();

        if ( readDataResponse( socket, buffer ) == true )
        {
            log("prop value: " + getInt(buffer.data, 0, (int) buffer.dataLength ));

            array = (int) getInt(buffer.data, 0, (int) buffer.dataLength );
        }
        else
        {
            errorFlag = true;
            array = -1;
        }

        return array;
    }
	
	/*
	Starts the live view.
	*/
	public boolean startLiveView( Socket socket)
	{
		boolean end = false;
		
		sendStartLiveView( socket );

		end = readStartLiveViewAck( socket);

		return end;
	}

	// Send start live view request
	void sendStartLiveView( Socket socket )
	{
		log("start live view B_I_Q out start");

		sendRequest( socket, '\u9710', 1, 0, 0L, 0L, 0L );

		log("start live view B_I_Q out finished");
	}

	boolean readStartLiveViewAck( Socket socket )
	{
		log("Start live view B_I_Q response in start");

		return readResponse( socket );
	}

	/*
	Asks whether the device is ready.
	*/
	public boolean deviceReady( Socket socket)
	{
		boolean end = false;

		sendDeviceReady( socket );

		end = readDeviceReadyAck( socket);

		return end;
	}

	// Send device ready request
	void sendDeviceReady( Socket socket )
	{
		log("device ready B_I_Q out start");

		sendRequest( socket, '\u9709', 1, 0, 0L, 0L, 0L );

		log("device ready B_I_Q out finished");
	}

	boolean readDeviceReadyAck( Socket socket )
	{
		log("device ready B_I_Q response in start");

		return readResponse( socket );
	}
	
	/*
	 * Requests one live view frame; waits so that a frame takes at least 33 ms.
	 */
	public boolean getPreviewFrame( Socket socket, PtpDataPacket frameInfo )
	{
		// send request
		startTime = SystemClock.elapsedRealtime();
		log("WIFI startGetPreviewFrameRequest:"+startTime);
		
		sendGetPreviewFrameRequest( socket );

		    log("WIFI send Request complete");
		    
		    previewResult = readPreviewFrame( socket, frameInfo );
		    
		 	endTime = SystemClock.elapsedRealtime();
		
			ptpClient.frameDuration = (int) (endTime - startTime);
			ptpClient.frameEndTime = (int) endTime;
			
			frameDelay = 33L - (endTime - startTime);

			if (frameDelay > 0L){
			    try {
	                Thread.sleep( frameDelay );
	            } catch (InterruptedException e) {
	                
	                e.printStackTrace();
	            }
			}

		return previewResult;
	}
	// Get a preview frame
	void sendGetPreviewFrameRequest( Socket socket )
	{
		sendRequest( socket, '\u9712', 1, 0, 0L, 0L, 0L );
	}

	boolean readPreviewFrame( Socket socket, PtpDataPacket dataPacket ) {

        boolean result = false;

	    PtpResponse     responseInfo = new PtpResponse();
	    
        try
        {   
            if (!inputReady){
                  
                inputStream = new DataInputStream(socket.getInputStream());
                inputReady = true;
            }

            //read header here
            inputStream.readFully( scratchBuffer, 0, 20 );
            
            // frame size without the 384 byte info block
            frameSize = (int)( getInt( scratchBuffer, 12, 4 ) - 384L );
            
            if (frameSize < 0 || frameSize > frameBuffers[ frameIndex ].length ){
                
                log("A_E_H size too big!!");
                errorFlag = true;
                return result;
            }
            
            inputStream.readFully( scratchBuffer, 0, 12 );
            inputStream.readFully( scratchBuffer, 0, 384);
            
            ptpClient.storageMaxCapacity = (int)getInt( scratchBuffer, 384-4, 4 );
            ptpClient.objectHandle = (int)getInt(scratchBuffer, 384-8, 4);
            ptpClient.powerState = (byte)getInt( scratchBuffer, 384-10, 1 );
            ptpClient.storageType = (char)getInt( scratchBuffer, 384-12, 2 );
            
            ptpClient.isReceiving = false;

            Message msg = ptpClient.UIHandler.obtainMessage( ptpClient.MsgForLiveView );
            
            ptpClient.UIHandler.sendMessageDelayed( msg, 5L );
            
            inputStream.readFully( frameBuffers[ frameIndex ], 0, frameSize);

            dataPacket.payloadLength = frameSize;
            dataPacket.payload = frameBuffers[ frameIndex ];
            
            frameIndex = (frameIndex + 1)%2;
            
            ptpClient.isReceiving = true;
            ptpClient.frameCount ++;
            ptpClient.lastFrameTime = SystemClock.elapsedRealtime();
            log("WIFI getPreviewFrameComplete:"+SystemClock.elapsedRealtime());
            
            inputStream.readFully( scratchBuffer, 0, 14 );
            
            log("Get response in start");
            
            responseInfo.u16ResponseCode = (char) getInt(scratchBuffer, 8, 2);
            responseInfo.transactionId = (int) getInt(scratchBuffer, 10, 4);
            
            if (responseInfo.transactionId == ptpClient.transactionId) {
              //update transaction ID
                ptpClient.transactionId++;
            } else {
                errorFlag = true;
                log("TransactionID error:" + ptpClient.transactionId + " "
                        + responseInfo.transactionId);
            }

            result = handleResponseCode(responseInfo.u16ResponseCode);
        }
        //if preview data timeout ,will exception
        catch (IOException ey) 
        {
            ey.printStackTrace();
            errorFlag = true;
        }
        
        return result;
    }
	
	/*
	Ends the live view.
	*/
	public boolean endLiveView( Socket socket)
	{
		boolean end = false;
		
		sendEndLiveView( socket );

		end = readEndLiveViewAck( socket);

		return end;
	}

	// Send end live view request
	void sendEndLiveView( Socket socket )
	{
		log("END live view B_I_Q out start");

		sendRequest( socket, '\u9711', 1, 0, 0L, 0L, 0L );

		log("END live view B_I_Q out finished");
	}

	boolean readEndLiveViewAck( Socket socket )
	{
		log("end live view B_I_Q response in start");

		return readResponse( socket );
	}

	public boolean vendorCommand9002( Socket socket)
	{
		boolean end = false;
		
		sendVendorCommand9002( socket );

		end = readVendorCommand9002Ack( socket);

		return end;
	}

	// Send vendor command 0x9002
	void sendVendorCommand9002( Socket socket )
	{
		log("A_E_N B_I_Q out start");

		sendRequest( socket, '\u9002', 1, 0, 0L, 0L, 0L );

		log("A_E_N B_I_Q out finished");
	}

	boolean readVendorCommand9002Ack( Socket socket )
	{
		log("A_E_O B_I_Q response in start");

		return readResponse( socket );
	}

	public boolean vendorCommand9003( Socket socket)
	{
		boolean end = false;
		
		sendVendorCommand9003( socket );

		end = readVendorCommand9003Ack( socket);

		return end;
	}

	// Send vendor command 0x9003
	void sendVendorCommand9003( Socket socket )
	{
		log("A_E_Q B_I_Q out start");

		sendRequest( socket, '\u9003', 1, 0, 0L, 0L, 0L );

		log("A_E_Q B_I_Q out finished");
	}

	boolean readVendorCommand9003Ack( Socket socket )
	{
		log("A_E_R B_I_Q response in start");

		return readResponse( socket );
	}

	public boolean vendorCommand9201( Socket socket)
	{
		boolean end = false;
		
		sendVendorCommand9201( socket );

		end = readVendorCommand9201Ack( socket);

		return end;
	}

	public boolean vendorCommand9b11( Socket socket)
	{
		boolean end = false;
		
		sendVendorCommand9b11( socket );

		end = readVendorCommand9b11Ack( socket);

		return end;
	}

	public boolean vendorCommand9b12( Socket socket)
	{
		boolean end = false;
		
		sendVendorCommand9b12( socket );

		end = readVendorCommand9b12Ack( socket);

		return end;
	}

	public boolean vendorCommand100e( Socket socket)
	{
		boolean end = false;
		
		sendVendorCommand100e( socket );

		end = readVendorCommand100eAck( socket);

		return end;
	}

	// Send command 0x100E with two zero parameters
	void sendVendorCommand100e( Socket socket )
	{
		log("A_E_S B_I_Q out start");

		sendRequest( socket, '\u100e', 1, 2, 0L, 0L, 0L );

		log("A_E_S B_I_Q out finished");
	}

	boolean readVendorCommand100eAck( Socket socket )
	{
		log("A_E_S B_I_Q response in start");

		return readResponse( socket );
	}

	// Send vendor command 0x9201
	void sendVendorCommand9201( Socket socket )
	{
		log("A_E_S B_I_Q out start");

		sendRequest( socket, '\u9201', 1, 0, 0L, 0L, 0L );

		log("A_E_S B_I_Q out finished");
	}

	boolean readVendorCommand9201Ack( Socket socket )
	{
		log("A_E_S B_I_Q response in start");

		return readResponse( socket );
	}

	// Send vendor command 0x9B12
	void sendVendorCommand9b12( Socket socket )
	{
		log("A_E_Z B_I_Q out start");

		sendRequest( socket, '\u9b12', 1, 0, 0L, 0L, 0L );

		log("A_E_S B_I_Q out finished");
	}

	boolean readVendorCommand9b12Ack( Socket socket )
	{
		log("A_F_A B_I_Q response in start");

		return readResponse( socket );
	}

	// Send vendor command 0x9B11
	void sendVendorCommand9b11( Socket socket )
	{
		log("A_E_W B_I_Q out start");

		sendRequest( socket, '\u9b11', 1, 0, 0L, 0L, 0L );

		log("A_E_W B_I_Q out finished");
	}

	boolean readVendorCommand9b11Ack( Socket socket )
	{
		log("A_E_X B_I_Q response in start");

		return readResponse( socket );
	}
	
	void sendEventPacket( Socket socket)
	{
		log("B_U_U B_I_Q out start");

		SendPTPIPEventPacket( socket, 16385, 0, 0 );

		log("B_U_U B_I_Q out finished");
	}
	
	// Writes an event packet: event code, transaction id 0xFFFFFFFF and an optional parameter.
	void SendPTPIPEventPacket ( Socket socket, int nEventType, int nNumParams, int nParam )
	{
		int theEventSize = nNumParams * 4 + 10;

		putLength( ptpClient.sendBuffer, theEventSize );
		putType( ptpClient.sendBuffer, 8 );

		putInt( ptpClient.sendBuffer, 8, 2, nEventType );
		putInt( ptpClient.sendBuffer, 10, 4, -1L );

		if ( nNumParams > 0 )
		{
			putInt( ptpClient.sendBuffer, 14, 4, nParam );
		}

		try {

		    DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());

			outStream.write( ptpClient.sendBuffer, 0, theEventSize );

			outStream.flush();

	   } catch (IOException ey) {

	       ey.printStackTrace();
	       errorFlag = true;
	    }
	}
	/*
	Reads one event packet from the event socket; returns null on timeout or error.
	*/
	public PtpPair readEventPacket( Socket socket )
	{
	    InputStream dataInput = null;
	    
	    try {
            dataInput = socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
	    
	    PtpPair result;
	   try{
		int size = 4;

		byte[] buffer = new byte[size];

		int offset = 0;
		
		ptpClient.eventSocket.setSoTimeout(100);
		
		dataInput.read( buffer,0,4 );
		
		if (buffer != null && buffer.length >= 4) {
		    
	    	size = (int)getInt(buffer, 0, 4) ;
	    	log("A_F_G:" + size);
	    	
	    	if (size < 14){
	    		
                errorFlag = true;
                result = null;
                
	    	} else {
	    	    
	    		ptpClient.eventSocket.setSoTimeout(2000);
	    	    
	    	    buffer = new byte[size];
	    	    
	    	    dataInput.read( buffer,offset,size - 4 );
	    	    
	            int type = (int)getInt( buffer, offset, 4 );
	            offset += 4;
	            
	            int code = (int)getInt( buffer, offset, 2 );
	            offset += 2;
	            
	            int id = (int)getInt( buffer, offset, 4 );
	            offset += 4;
	            
	            log("A_F_G:" + size + " packetType:" + type + " A_F_I:"+code + " A_F_J:"+id + " A_F_H:" + offset);
	            
	    	    result = new PtpPair();
	    	    
	    	    result.minValue = code;
	    		switch(code){
	    		
	    		case 16386:
	    		{
	    			int handle = (int)getInt(buffer, offset, 4) ;
	    			result.maxValue = handle;
	    			log("B_B_I handler:"+handle);
	    			break;
	    		}
	    		case 16397:
	    		    
	    		    log("B_B_S!!");
	    		    break;
	    			
	    		case 51714:    
	    			
		            result.maxValue = (int)getInt(buffer, offset, 4);
		            log("B_B_Y :"+result.maxValue);
		            break;
	    		
	    		case 51715:
		            result.maxValue = (int)getInt(buffer, offset, 4) ;
		            log("B_B_Z:"+result.maxValue);
		            break;

	    		default:
	    			break;
	    		}
	    	}
		} 
		else
		{
		  	log("unknow A_G_U.length < 4...A_G_U:" + buffer);
		    errorFlag = true;
		    result = null;
		}
	   }
	   catch (IOException ey) 
		{
		    result = null;
		}
		
		return result;
	}
	void sendVendorCommand9003Alt( Socket socket)
	{
		log("A_F_L B_I_Q out start");

		sendRequest( socket, '\u9003', 1, 0, 0L, 0L, 0L );

		log("A_F_L B_I_Q out finished");
	 }
	
	PtpPair pollEvent( Socket socket )
	{
		return null;
	}
	
	/*
	Requests the display size (0x9A01).
	*/
	public boolean getImageSize( Socket socket)
	{
		boolean result = true;
		PtpDataContainer	buffer;

		// build request
		sendGetImageSize( socket );

		// read response
		buffer = readImageSize( socket);

		if ( buffer != null )
		{
			ptpClient.displayWidth = (int)getInt( buffer.data, 0, 2 );
			ptpClient.displayHeight = (int)getInt( buffer.data, 2, 2 );
		}
		else
		{
			errorFlag = true;
			result = false;
		}

		return result;		
	}

	void sendGetImageSize( Socket socket )
	{
		log("A_F_O start");
	
		sendRequest( socket, '\u9a01', 1, 0, 0L, 0L, 0L );
	
		log("A_F_O finished");
	}
	
	PtpDataContainer readImageSize( Socket socket )
	{
		log("A_F_P start");

		PtpDataContainer buffer = new PtpDataContainer();
	
		if ( !readDataResponse( socket, buffer ))
		{
			buffer = null;
		}

		return buffer;
	}
	
	/*
	Requests the camera settings (0x9A02).
	*/
	public boolean getCameraSettings( Socket socket )
	{
		boolean result = true;
		PtpDataContainer buffer;

		// build request
		sendGetCameraSettings( socket );
		
		// read response
		buffer = readCameraSettings( socket );
		
		if ( buffer != null )
		{
			if (buffer.data.length > 1){
			    ptpClient.lensType = (int)getInt( buffer.data, 0, 2 );
			}
			
			if (buffer.data.length > 2){
			    ptpClient.powerState = (byte)getInt( buffer.data, 2, 1 );
			}
			
			if (buffer.data.length > 5){
			    ptpClient.storageFree = (int)getInt( buffer.data, 4, 2 );
			}
			
			if (buffer.data.length > 7){
			    ptpClient.objectCount = (int)getInt( buffer.data, 6, 2 );
			}
			
			if (buffer.data.length > 11){
			    ptpClient.storageMaxCapacity = getInt( buffer.data, 8, 4 );
			}
			
			if (buffer.data.length > 15){
			    ptpClient.storageFreeBytes = getInt( buffer.data, 12, 4 );
			}

			if (buffer.data.length > 17){
			    ptpClient.protectionFlag = (byte)getInt( buffer.data, 16, 2 );
			}
			
			if (buffer.data.length > 19){
			    ptpClient.accessFlag = (byte)getInt( buffer.data, 18, 2 );
			}
			
			if (buffer.data.length > 23){
			    ptpClient.objectSize = getInt( buffer.data, 20, 4 );
			}
		}
		else
		{
			errorFlag = true;
			result = false;
		}			
		
		return result;
	}

	// Build request for camera settings
	void sendGetCameraSettings( Socket socket )
	{
		log("A_F_R start");
		
		sendRequest( socket, '\u9a02', 1, 0, 0L, 0L, 0L );
		
		log("A_F_R finished");
	}
	
	PtpDataContainer readCameraSettings( Socket socket )
	{
		log("A_F_S start");

		PtpDataContainer buffer = new PtpDataContainer();
		
		if ( !readDataResponse( socket, buffer ))
		{
			buffer = null;
		}

		return buffer;
	}
	
	/*
	Gets the thumbnail (0x9707) of the object and saves it to path + name.
	*/
	public boolean getThumb( Socket socket, int handler, String name, String  path)
	{
		boolean end = false;

		sendGetThumb( socket ,handler);

		end = readThumb( socket, name, path );

		return end;
	}

	// Send get thumb request
	void sendGetThumb( Socket socket ,int handler)
	{
		log("Get thumb out start");

		sendRequest( socket, '\u9707', 1, 1, handler, 0L, 0L );

		log("Get thumb out finished");
	}

	boolean readThumb( Socket socket, String name, String  path )
	{
		boolean end = true;

		log("Get thumb in start");

		File thumbPath = new File( ptpClient.thumbStorePath );

		if ( thumbPath.exists() == false )
		{
			thumbPath.mkdirs();
		}

		FileOutputStream fileOutputStream = null;

		PtpDataContainer buffer = new PtpDataContainer();


		if ( readDataResponse( socket, buffer ) == true )
		{
		    
			if ( buffer.data != null ){

			    fileOutputStream = createOutputFile( name, path );
			    writeToFile( fileOutputStream, buffer.data, 0, (int) buffer.dataLength );
			    closeFile( fileOutputStream );

			} 

		}
		else
		{
			errorFlag = true;
			end = false;
		}
		
		return end;
	}
	
	/*
	Gets the standard thumbnail (0x100A) of the object and saves it to path + name.
	*/
	public boolean getNormalThumb( Socket socket, int handler, String name, String  path)
	{
		boolean end = false;

		sendGetNormalThumb( socket ,handler);

		end = readNormalThumb( socket, name, path );

		return end;
	}

	// Send get normal thumb request
	void sendGetNormalThumb( Socket socket ,int handler)
	{
		log("Get Normal thumb out start");

		sendRequest( socket, '\u100a', 1, 1, handler, 0L, 0L );

		log("Get Normal thumb out finished");
	}

	boolean readNormalThumb( Socket socket, String name, String  path )
	{
		boolean end = true;

		log("Get thumb in start");

		File thumbPath = new File( ptpClient.thumbStorePath );

		if ( thumbPath.exists() == false )
		{
			thumbPath.mkdirs();
		}

		FileOutputStream fileOutputStream = null;

		PtpDataContainer buffer = new PtpDataContainer();


		if ( readDataResponse( socket, buffer ) == true )
		{
		    
			if ( buffer.data != null ){

			    fileOutputStream = createOutputFile( name, path );
			    writeToFile( fileOutputStream, buffer.data, 0, (int) buffer.dataLength );
			    closeFile( fileOutputStream );

			} 

		}
		else
		{
			errorFlag = true;
			end = false;
		}
		
		return end;
	}

	/*
	Gets ObjectInfo for the specified object and stores it in the camera state.
	*/
	public boolean getObjectInfo( Socket socket, int handler)
	{
		boolean end = true;
		PtpDataContainer buffer = null;

		// send request
		sendGetObjectInfo( socket ,handler);

		// read response
		buffer = readObjectInfo( socket);

		if ( buffer != null )
		{
			// fill in buffers
			applyObjectInfo( buffer );
		}
		else
		{
			errorFlag = true;
			end = false;
		}

		return end;
	}

	// Send get object info request
	void sendGetObjectInfo( Socket socket ,int handler)
	{
		log("Get object info out start");

		sendRequest( socket, '\u1008', 1, 1, handler, 0L, 0L );

		log("Get object info out finished");
	}

	PtpDataContainer readObjectInfo( Socket socket )
	{
		log("Get object info in start");

		PtpDataContainer	buffer = new PtpDataContainer();

		if ( readDataResponse( socket, buffer ) == false )
		{
			buffer = null;
		}

		return buffer;
	}
		
	// Apply object info
	void applyObjectInfo( PtpDataContainer buffer )
	{
		//put data into current object info table
		if (buffer != null && buffer.data != null)
		{
			ptpClient.objectInfoLength = buffer.data.length;
			
			if(buffer.data.length>3){
			    ptpClient.currentObjectInfo.StorageID = (int)getInt( buffer.data, 0, 4 );
			}
			
			if(buffer.data.length>5){
			    ptpClient.currentObjectInfo.ObjectFormat = (char)getInt( buffer.data, 4, 2 );
			}
			
			if(buffer.data.length>7){
			    ptpClient.currentObjectInfo.ProtectionStatus = (char)getInt( buffer.data, 6, 2 );
			}
			
			if(buffer.data.length>11){
			    ptpClient.currentObjectInfo.ObjectCompressSize = getInt( buffer.data, 8, 4 );
			}
			
			if(buffer.data.length>13){
			    ptpClient.currentObjectInfo.ThumbFormat = ((char)getInt( buffer.data, 12, 2 ));
			}
			
			if(buffer.data.length>17){
			    ptpClient.currentObjectInfo.ThumbCompressSize = ((int)getInt( buffer.data, 14, 4 ));
			}
			
			if(buffer.data.length>21){
			    ptpClient.currentObjectInfo.ThumbPixWidth = ((int)getInt( buffer.data, 18, 4 ));
			}
			
			if(buffer.data.length>25){
			    ptpClient.currentObjectInfo.ThumbPixHeight = ((int)getInt( buffer.data, 22, 4 ));
			}
			
			if(buffer.data.length>29){
			    ptpClient.currentObjectInfo.ImagePixWidth = ((int)getInt( buffer.data, 26, 4 ));
			}
			
			if(buffer.data.length>33){
			    ptpClient.currentObjectInfo.ImagePixHeight = ((int)getInt( buffer.data, 30, 4 ));
			}
			
			if(buffer.data.length>37){
			    ptpClient.currentObjectInfo.ImageBitDepth = ((int)getInt( buffer.data, 34, 4 ));
			}
			
			if(buffer.data.length>41){
			    ptpClient.currentObjectInfo.ParentObject = ((int)getInt( buffer.data, 38, 4 ));
			}
			
			if(buffer.data.length>43){
			    ptpClient.currentObjectInfo.AssocationType = ((char)getInt( buffer.data, 42, 2 ));
			}
			
			if(buffer.data.length>47){
			    ptpClient.currentObjectInfo.AssocationDesc = ((int)getInt( buffer.data, 44, 4 ));
			}
			
			if(buffer.data.length>51){
			    ptpClient.currentObjectInfo.SequenceNumber = ((int)getInt( buffer.data, 48, 4 ));
			}
			
			//filename
			if(buffer.data.length>52){
			    ptpClient.currentObjectInfo.filenameLength = buffer.data[52] * 2 - 2;

			    log("filenameLength:"+ptpClient.currentObjectInfo.filenameLength);

			    if (ptpClient.currentObjectInfo.filenameLength > 0 
			            && buffer.data.length > ptpClient.currentObjectInfo.filenameLength + 52)
			    {
			        try
			        {
			            ptpClient.currentObjectInfo.filename = new String(buffer.data,53,ptpClient.currentObjectInfo.filenameLength,"UTF-16LE");

			        } catch (UnsupportedEncodingException e)
			        {
			            errorFlag = true;
			            e.printStackTrace();
			        }
			    }
			}
			
			// read captured date string
			int i = ptpClient.currentObjectInfo.filenameLength + 52 + 2 + 1;

			if (buffer.data.length > i){
			    ptpClient.currentObjectInfo.captureDateLength = buffer.data[i] * 2 - 2;

			    log("captureDateLength:"+ptpClient.currentObjectInfo.captureDateLength);

			    if (ptpClient.currentObjectInfo.captureDateLength > 0
			            && buffer.data.length > ptpClient.currentObjectInfo.captureDateLength + i)
			    {
			        try
			        {
			            ptpClient.currentObjectInfo.captureDate = new String(buffer.data, i+1, ptpClient.currentObjectInfo.captureDateLength,"UTF-16LE" );
			        } catch (UnsupportedEncodingException e)
			        {
			            errorFlag = true;
			            e.printStackTrace();
			        }
			    }
			}

			// read modification date string
			i = ptpClient.currentObjectInfo.captureDateLength + i + 2 + 1;
			
			if (buffer.data.length > i){
			    ptpClient.currentObjectInfo.modificationDateLength = buffer.data[i] * 2 - 2;

			    log("modificationDateLength:"+ptpClient.currentObjectInfo.modificationDateLength);

			    if (ptpClient.currentObjectInfo.modificationDateLength > 0
			            && buffer.data.length > ptpClient.currentObjectInfo.modificationDateLength + i)
			    {
			        try
			        {
			            ptpClient.currentObjectInfo.modificationDate = new String(buffer.data,i+1,ptpClient.currentObjectInfo.modificationDateLength,"UTF-16LE");
			        } catch (UnsupportedEncodingException e)
			        {
			            errorFlag = true;
			            e.printStackTrace();
			        }
			    }
			}

			log("A_C_N " + ptpClient.currentObjectInfo.StorageID);
			
			log("objectFormat " + ptpClient.currentObjectInfo.ObjectFormat);
			log("protectionStatus " + ptpClient.currentObjectInfo.ProtectionStatus);
			log("objectCompressedSize " + ptpClient.currentObjectInfo.ObjectCompressSize);
			log("thumsEndData.ucValueormat " + ptpClient.currentObjectInfo.ThumbFormat);
			log("thumbCompressedSize " + ptpClient.currentObjectInfo.ThumbCompressSize);

			log("filename " + ptpClient.currentObjectInfo.filename);
			log("height " + ptpClient.currentObjectInfo.ImagePixHeight);
			log("width " + ptpClient.currentObjectInfo.ImagePixWidth);
			
		}
	}
	
	/*
	Gets the object corresponding to the handle and saves it to path + name.
	*/
	public boolean getObject( Socket socket, int handler, String name, String path)
	{
		boolean end = false;

		// Send the get object request and read the response.
		sendGetObject( socket, handler);

		end = readObjectData( socket, name, path);

		return end;
	}

	// Send get object request
	void sendGetObject( Socket socket, int handler)
	{
		log("Get object out start");
		sendRequest( socket, '\u1009', 1, 1, handler, 0L, 0L );
		log("Get object out finished");
	}

	// Reads start data (9), data (10), end data (12) and response (7) packets, writing the payload to a file.
	boolean readObjectData( Socket socket ,String name, String path )
	{
		final int maxBuffer = 1024*1024;

		File objectPath = new File( ptpClient.objectStorePath );

		if ( objectPath.exists() == false )
		{
			objectPath.mkdirs();
		}

		FileOutputStream fileOutputStream = null;

		DataInputStream dataInput = null;

		log("Get object data phase in start");
		
		PtpStartDataPacket	startData = new PtpStartDataPacket();
		PtpResponse	responseInfo = new PtpResponse();
		PtpDataContainer endData = new PtpDataContainer();
		PtpCommand commandData = new PtpCommand();

		byte[] databuffer = new byte[maxBuffer];

		int	len;

		while( true )
		{
			log("A_G_L....");
			if( errorFlag == true )
			{
				closeFile( fileOutputStream );
				return false;
			}

			len = readHeaderLength(databuffer, socket );

			if ( len < 12 )
			{
				closeFile( fileOutputStream );
				return false;
			}

			//read the type
			int packetType = readHeaderType(databuffer, socket );

			// Read the payload into the buffer.
			if(len > maxBuffer)
				readPayload(databuffer, maxBuffer, socket );
			else
				readPayload(databuffer, len, socket );

			// Process the payload
			switch ( packetType )
			{
				// response packet
				case 7:
				{
					log("Get response in start");

					responseInfo.length = len;
					responseInfo.type = packetType;
					responseInfo.u16ResponseCode = (char) getInt(databuffer, 8, 2);
					responseInfo.transactionId = (int) getInt(databuffer, 10, 4);

			        if (responseInfo.transactionId == ptpClient.transactionId) {

			          //update transaction ID
			            ptpClient.transactionId++;

			        } else {
			            errorFlag = true;
			            log("TransactionID error:" + ptpClient.transactionId + " "
			                    + responseInfo.transactionId);
			        }

					return handleResponseCode( responseInfo.u16ResponseCode );
				}
				// start data packet
				case 9:
				{
					startData.length = len;
					startData.type = packetType;
					startData.transactionId = (int)getInt( databuffer, 8, 4 );
					startData.u64TotalDataLength = getInt( databuffer, 12, 4 );

					log("A_G_N.u64TotalDataLength: " + startData.u64TotalDataLength);

					log("Get data phase1 in finished");
					continue;
				}
				// data packet
				case 10:
				{
					commandData.length = len;
					commandData.type = packetType;
					commandData.transactionId = (int)getInt( databuffer, 8, 4 );

					if (fileOutputStream == null)
					{
						fileOutputStream = createOutputFile( name, path );
					}

					if (len > maxBuffer){
						try {
							fileOutputStream.write( databuffer, 12, maxBuffer - 12 );
						} catch (IOException e) {
							e.printStackTrace();
							errorFlag = true;
	                    }
	                    
                        len -= maxBuffer;
                        
						while(len > maxBuffer){
							try
							{
								if (dataInput == null)
								{
									dataInput = new DataInputStream(socket.getInputStream());
								}
								dataInput.readFully( databuffer, 0, maxBuffer ); 
						    } 
							catch (IOException ey) 
							{
						        ey.printStackTrace();
							    errorFlag = true;
			                }
							try {
								fileOutputStream.write( databuffer, 0, maxBuffer);
							} catch (IOException e) {
								e.printStackTrace();
								errorFlag = true;
		                    }
						    len -= maxBuffer;

						}
						if (len > 0){
							try
							{
								if (dataInput == null)
								{
									dataInput = new DataInputStream(socket.getInputStream());
								}
								dataInput.readFully( databuffer, 0, len );
						    } 
							catch (IOException ey) 
							{
								ey.printStackTrace();
								errorFlag = true;
		                    }
							try {
								fileOutputStream.write( databuffer, 0, len);
							} catch (IOException e) {
								e.printStackTrace();
								errorFlag = true;
		                    }
						}
						continue;
					}

					try {
						fileOutputStream.write( databuffer, 12, len-12 );
					} catch (IOException e) {
						e.printStackTrace();
						errorFlag = true;
                    } 
					continue;
				}
				// end data packet
				case 12:
				{
				    endData.length = len;
					endData.type = packetType;

					if (fileOutputStream == null)
					{
						fileOutputStream = createOutputFile( name, path );
					}
					if (len > maxBuffer){
						try {
							fileOutputStream.write( databuffer, 12, maxBuffer - 12 );
						} catch (IOException e) {
							e.printStackTrace();
							errorFlag = true;
	                    }
	                    len -= maxBuffer;
						while(len > maxBuffer){
							try
							{
								if (dataInput == null)
								{
									dataInput = new DataInputStream(socket.getInputStream());
								}
								dataInput.readFully( databuffer, 0, maxBuffer ); 
						    } 
							catch (IOException ey) 
							{
						        ey.printStackTrace();
							    errorFlag = true;
						    }
							try {
								fileOutputStream.write( databuffer, 0, maxBuffer);
							} catch (IOException e) {
								e.printStackTrace();
								errorFlag = true;
		                    }
						    len -= maxBuffer;

						}
						if (len > 0){
							try
							{
								if (dataInput == null)
								{
									dataInput = new DataInputStream(socket.getInputStream());
								}
								dataInput.readFully( databuffer, 0, len ); 
						    } 
							catch (IOException ey) 
							{
						        ey.printStackTrace();
							    errorFlag = true;
						    }
							try {
								fileOutputStream.write( databuffer, 0, len);
							} catch (IOException e) {
								e.printStackTrace();
								errorFlag = true;
		                    }
						}
					}
					else
					{
						try {
							fileOutputStream.write( databuffer, 12, len-12 );
						} catch (IOException e) {
							e.printStackTrace();
							errorFlag = true;
	                    }
					}
					closeFile( fileOutputStream);

					endTime = SystemClock.elapsedRealtime();
					continue;
				}
				default:
					return false;
			}
		}  
	}
	
	/*
	Gets <size> bytes of the object from <position> and appends them to path + name.
	Returns 2 if fewer bytes than requested were announced, 1 on success, 0 on failure.
	*/
	public int getPartialObject( Socket socket, int handler, String name, String  path, long position, int size )
	{
		int end = -1;

		sendGetPartialObject( socket, handler, position, size);
		
		end = readPartialObjectData( socket, name, path, size );

		return end;
	}
	
	public void discardPartialObject( String name, String  path )
	{
		log("A_G_T:" + path + name);
		log("A_G_P:" + partialOutput);
		
		if (partialOutput != null){
			
			closeFile( partialOutput);
			partialOutput = null;
			File file = new File( path + name );
			file.delete();
		}
	}
	// Build request for partial object
	void sendGetPartialObject( Socket socket, int handler, long offset, int length )
	{
		log("Get partial object out start");

		sendRequest( socket, '\u101b', 1, 3, handler, offset, length );

		log("Get partial object out finished");
	}

	// read partial object
	int readPartialObjectData( Socket socket, String name, String  path, int length )
	{
		long dataSize = 0;

		final int maxBuffer = 1024*1024;

		File objectPath = new File( ptpClient.objectStorePath );

		if ( objectPath.exists() == false )
		{
			objectPath.mkdirs();
		}

		DataInputStream dataInput = null;

		log("Get A_G_S in start");

		PtpStartDataPacket	startData = new PtpStartDataPacket();
		PtpResponse	responseInfo = new PtpResponse();
		PtpDataContainer endData = new PtpDataContainer();
		PtpCommand commandData = new PtpCommand();

		byte[] databuffer = new byte[maxBuffer];

		int	len;

		while( true )
		{
			log("A_G_S....");
			if( errorFlag == true )
			{
				if (partialOutput != null)
				{
					closeFile( partialOutput );
					partialOutput = null;
					log("A_G_P close");
				}
				return 0;
			}

			len = readHeaderLength(databuffer, socket );

			if ( len < 12 )
			{
				if (partialOutput != null)
				{
					closeFile( partialOutput );
					partialOutput = null;
					log("A_G_P close");
				}
				return 0;
			}

			//read the type
			int packetType = readHeaderType(databuffer, socket );
			
			// Read the payload into the buffer.
			if(len > maxBuffer)
				readPayload(databuffer, maxBuffer, socket );
			else
				readPayload(databuffer, len, socket );
			
			// Process the payload
			switch ( packetType )
			{
				// response packet
				case 7:
				{
					log("Get response in start");

					responseInfo.length = len;
					responseInfo.type = packetType;
					responseInfo.u16ResponseCode = (char) getInt(databuffer, 8, 2);
					responseInfo.transactionId = (int) getInt(databuffer, 10, 4);

					if (responseInfo.transactionId == ptpClient.transactionId) {
						//update transaction ID
		                ptpClient.transactionId++;
		                
			        } else {
			            errorFlag = true;
			            log("TransactionID error:" + ptpClient.transactionId + " "
			                    + responseInfo.transactionId);
			        }

					if ( dataSize < length )
					{
						return 2;
					}
					return handleResponseCode( responseInfo.u16ResponseCode ) ? 1 : 0;
				}
				// start data packet
				case 9:
				{
					startData.length = len;
					startData.type = packetType;
					startData.transactionId = (int)getInt( databuffer, 8, 4 );
					startData.u64TotalDataLength = getInt( databuffer, 12, 4 );
					dataSize = startData.u64TotalDataLength;
					log("A_G_N.u64TotalDataLength: " + startData.u64TotalDataLength);
					log("Get A_Q_X in finished");
					continue;
				}
				// data packet
				case 10:
				{
					commandData.length = len;
					commandData.type = packetType;
					commandData.transactionId = (int)getInt( databuffer, 8, 4 );

					if (partialOutput == null)
					{
						log("A_G_P Open:" + name + " " + path);
						partialOutput = createOutputFile( name, path );
					}
					if (len > maxBuffer){
						try {
							partialOutput.write( databuffer, 12, maxBuffer - 12 );

						} catch (IOException e) {
							e.printStackTrace();
							errorFlag = true;
	                    }
	                    len -= maxBuffer;
						while(len > maxBuffer){
							try
							{
								if (dataInput == null)
								{
									dataInput = new DataInputStream(socket.getInputStream());
								}
								dataInput.readFully( databuffer, 0, maxBuffer ); 
						    } 
							catch (IOException ey) 
							{
						        ey.printStackTrace();
							    errorFlag = true;
						    }
							try {
								partialOutput.write( databuffer, 0, maxBuffer );

							} catch (IOException e) {
								e.printStackTrace();
								errorFlag = true;
		                    }
						    len -= maxBuffer;

						}
						if (len > 0){
							try
							{
								if (dataInput == null)
								{
									dataInput = new DataInputStream(socket.getInputStream());
								}
								dataInput.readFully( databuffer, 0, len ); 
						    } 
							catch (IOException ey) 
							{
						        ey.printStackTrace();
							    errorFlag = true;
						    }
							try {
								partialOutput.write( databuffer, 0, len );

							} catch (IOException e) {
								e.printStackTrace();
								errorFlag = true;
		                    }
						}
						continue;
					}

					try 
					{
						partialOutput.write( databuffer, 12, len-12);
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						errorFlag = true;
                    }
					continue;
				}
				// end data packet
				case 12:
				{
					endData.length = len;
					endData.type = packetType;

					if (partialOutput == null)
					{
						log("A_G_P Open:" + name + " " + path);

						partialOutput = createOutputFile( name, path );
					}

					if (len > maxBuffer){
						try {
							partialOutput.write( databuffer, 12, maxBuffer - 12 );

						} catch (IOException e) {
							e.printStackTrace();
							errorFlag = true;
	                    }
	                    len -= maxBuffer;
						while(len > maxBuffer){
							try
							{
								if (dataInput == null)
								{
									dataInput = new DataInputStream(socket.getInputStream());
								}
								dataInput.readFully( databuffer, 0, maxBuffer ); 
						    } 
							catch (IOException ey) 
							{
						        ey.printStackTrace();
							    errorFlag = true;
						    }
							try {
								partialOutput.write( databuffer, 0, maxBuffer );

							} catch (IOException e) {
								e.printStackTrace();
								errorFlag = true;
		                    }
						    len -= maxBuffer;

						}
						if (len > 0){
							try
							{
								if (dataInput == null)
								{
									dataInput = new DataInputStream(socket.getInputStream());
								}
								dataInput.readFully( databuffer, 0, len ); 
						    } 
							catch (IOException ey) 
							{
						        ey.printStackTrace();
							    errorFlag = true;
						    }
							try {
								partialOutput.write( databuffer, 0, len );

							} catch (IOException e) {
								e.printStackTrace();
								errorFlag = true;
		                    }
						}
					}
					else
					{
						try
						{
							partialOutput.write( databuffer, 12, len-12 );
				        } 
						catch (IOException e) 
						{
							e.printStackTrace();
							errorFlag = true;
                        }
					}

					// the object ends within this request: close the file
					if ( dataSize < length )
					{
						log("A_G_B");

						closeFile( partialOutput);
						partialOutput = null;		
					}

				    endTime = SystemClock.elapsedRealtime();			
    				continue;
				}
				default:
					return 0;
			}
		}  
	}
	

    /*
    Sends vendor command 0x9B01 with the two given values.
    */
    public boolean vendorCommand9b01( Socket socket, int position, int size)
    {
        boolean end = false;
        
        sendVendorCommand9b01( socket, position, size);

        end = readVendorCommand9b01Ack( socket);

        return end;
    }

    void sendVendorCommand9b01( Socket socket, int position ,int size)
    {
        log("A_G_W out start");

        sendRequest( socket, '\u9b01', 1, 2, size, position, 0L );

        log("A_G_W out finished");
    }

    boolean readVendorCommand9b01Ack( Socket socket )
    {
        log("A_G_V response in start");
        
        boolean result = readResponse( socket );
        
        log("A_G_V response in end");

        return result;
    }
    
	/*================================================================
	DEVICE PROPERTY SERVICES
	=================================================================*/
	public boolean setDeviceProp20496( Socket socket, int value)
	{
		setDeviceProp( socket, 0x5010, 2, value );
		
		return awaitSetPropAck( socket);
	}

	public boolean setDeviceProp20492( Socket socket, int value)
	{
		setDeviceProp( socket, 0x500C, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp20485( Socket socket, int value)
	{
		setDeviceProp( socket, 20485, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp55842( Socket socket, int value)
	{
		setDeviceProp( socket, 55842, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp20482( Socket socket, int value)
	{
		setDeviceProp( socket, 0x5002, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp20490( Socket socket, int value)
	{
		setDeviceProp( socket, 0x500A, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp55843( Socket socket, int value)
	{
		setDeviceProp( socket, 55843, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp55844( Socket socket, int value)
	{
		setDeviceProp( socket, 55844, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp55845( Socket socket, int value)
	{
		setDeviceProp( socket, 55845, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp55846( Socket socket, int value)
	{
		setDeviceProp( socket, 55846, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp55847( Socket socket, int value)
	{
		setDeviceProp( socket, 55847, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp55849( Socket socket, int value)
	{
		setDeviceProp( socket, 55849, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp55851( Socket socket, int value)
	{
		setDeviceProp( socket, 55851, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp55857( Socket socket, int value)
	{
		setDeviceProp( socket, 55857, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp55858( Socket socket, int value)
	{
		setDeviceProp( socket, 55858, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp55859( Socket socket, int value)
	{
		setDeviceProp( socket, 55859, 2, value );

		return awaitSetPropAck( socket );
	}

	public boolean setDeviceProp20491( Socket socket, int value)
	{
		setDeviceProp( socket, 0x500B, 2, value );

		return awaitSetPropAck( socket );
	}

	// Send set device prop request for int properties: command, start data and end data packets
	void setDeviceProp( Socket socket, int handler ,int nSize, int nValue  )
	{
		byte[] buffer = new byte[nSize];
		
		log("Set device prop value out start" );

		// Send the property request
		sendRequest( socket, '\u1016', 2, 1, handler, 0L, 0L );

		sendStartData( socket ,nSize);

		putInt( buffer, 0, nSize, nValue );

		sendEndData( socket, buffer, nSize );

		log("Set device prop value out finished" );
	}

	boolean awaitSetPropAck( Socket socket  )
	{
		log("Set device prop value data phase in start");

		return readResponse( socket );
	}

	/*
	Gets the value for the selected property
	If successful, returns value selected; -1 otherwise.
	*/
	public int getDeviceProp20481( Socket socket)
	{
		return getDevicePropValue( socket, 0x5001 );
	}

	public int getDeviceProp20487( Socket socket)
	{
		return getDevicePropValue( socket, 0x5007 );
	}

	public int getDeviceProp20496( Socket socket)
	{
		return getDevicePropValue( socket, 0x5010 );
	}

	public int getDeviceProp20492( Socket socket )
	{
		return getDevicePropValue( socket, 0x500C );
	}

	public int getDeviceProp20485( Socket socket )
	{
		return getDevicePropValue( socket, 20485 );
	}

	public int getDeviceProp20482(Socket socket )
	{
		return getDevicePropValue( socket, 0x5002 );
	}

	public int getDeviceProp20490( Socket socket )
	{
		return getDevicePropValue( socket, 0x500A );
	}
	
	public int getDeviceProp55843( Socket socket )
	{
		return getDevicePropValue( socket, 55843 );
	}
	
	public int getDeviceProp55844( Socket socket )
	{
		return getDevicePropValue( socket, 55844 );
	}

	public int getDeviceProp55845( Socket socket )
	{
		return getDevicePropValue( socket, 55845 );
	}
	
	public int getDeviceProp55846( Socket socket )
	{
		return getDevicePropValue( socket, 55846 );
	}

	public int getDeviceProp55847( Socket socket )
	{
		return getDevicePropValue( socket, 55847 );
	}

	public int getDeviceProp55848( Socket socket )
	{
		return getDevicePropValue( socket, 55848 );
	}
	public int getDeviceProp55849( Socket socket )
	{
		return getDevicePropValue( socket, 55849 );
	}
	public int getDeviceProp55851( Socket socket )
	{
		return getDevicePropValue( socket, 55851 );
	}
	public int getDeviceProp55857( Socket socket )
	{
		return getDevicePropValue( socket, 55857 );
	}
	public int getDeviceProp55858( Socket socket )
	{
		return getDevicePropValue( socket, 55858 );
	}
	public int getDeviceProp55859( Socket socket )
	{
		return getDevicePropValue( socket, 55859 );
	}
	public int getDeviceProp20491( Socket socket )
	{
		return getDevicePropValue( socket, 0x500B );
	}
	public long getDeviceProp20488( Socket socket )
	{
		return getDevicePropValue( socket, 0x5008 );
	}
	public int getDeviceProp55825( Socket socket )
	{
		return getDevicePropValue( socket, 55825 );
	}
	public int getDeviceProp55841( Socket socket )
	{
		return getDevicePropValue( socket, 55841 );
	}

	public int GetTimerMode( Socket socket )
	{
	    return getDevicePropValue( socket, 55860 );
	}

	public int GetFlashCharge( Socket socket )
	{
	    return getDevicePropValue( socket, 55861 );
	}

	// Send set device prop request for string properties
	boolean setDeviceProp20497String( Socket socket, String value ) throws IOException
	{
		boolean	result = false;
	
		setDeviceProp( socket, 0x5011, 31, value );
	
		if ( errorFlag == false )
		{
			// receive acknowledgement
			awaitSetPropAck( socket );

			if ( errorFlag == false )
			{
				result = true;
			}
		}
	
		return result;	
	}

	boolean setDeviceProp20483String( Socket socket, String value ) throws IOException
	{
		boolean		result = false;
	
		setDeviceProp( socket, 0x5003, value.length() * 2 + 1, value );

		
		if ( errorFlag == false )
		{
			// receive acknowledgement
			awaitSetPropAck( socket );


			if ( errorFlag == false )
			{
				result = true;
			}
		}
	
		return result;	
	}
	
	// String value: one length byte followed by UTF-16LE characters
	void setDeviceProp( Socket socket, int handler ,int nSize, String str  )
	{
		byte[] buffer = new byte[nSize];
		
		log("Set device prop value out start" );

		// Send the property request
		sendRequest( socket, '\u1016', 2, 1, handler, 0L, 0L );

		sendStartData( socket, nSize );

		buffer[0] = (byte) ( (nSize - 1) / 2 );

		for (int i = 0; i < (nSize - 1) / 2; i += 1)
		{
		    putInt( buffer, i * 2 + 1, 2, str.charAt(i) );
		}

		sendEndData( socket, buffer, nSize );

		log("Set device prop value out finished" );
	}
	
	String getStringProp20497( Socket socket )
	{
		char[] StrComponents = new char[16];
		String tmp = new String();
		
		sendGetDevicePropValue( socket, 0x5011 );

		log("A_I_R in start");

		PtpDataContainer	buffer = new PtpDataContainer();

		if ( readDataResponse( socket, buffer ) == true )
		{
			int size = (int) getInt( buffer.data, 0, 1 );
			
			StrComponents = new char[Math.max( size, buffer.data.length / 2 )];

			//find string components
			getChars( buffer.data, 1, buffer.data.length - 1, StrComponents );

			if (buffer.data.length <= size*2){

				log("A_I_R data size wrong!!");
			}
			
			for (int i = 0; i < size; i++){
			    
				tmp = tmp + StrComponents[i];
			}
			
			log("tmp: "+tmp);
		    return tmp;
		}

		errorFlag = true;

		return null;
	}

	String getStringProp20483( Socket socket)
	{
		char[] StrComponents = new char[9];
		String tmp = new String();

		sendGetDevicePropValue( socket ,0x5003);

		log("A_I_T in start");

		PtpDataContainer	buffer = new PtpDataContainer();

		if ( readDataResponse( socket, buffer ) == true )
		{
			int size = (int)getInt( buffer.data, 0, 1 );

			log("A_I_S:" + size);

			StrComponents = new char[Math.max( size, buffer.data.length / 2 )];

			//find string components
			getChars( buffer.data, 1, buffer.data.length - 1, StrComponents );

			if (buffer.data.length <= size*2){

				log("A_I_T data size wrong!!");
			}

			for (int i = 0; i < size; i++)
			{
			    tmp = tmp + StrComponents[i];
			}

			log("tmp:" + tmp);

		    return tmp;
		}

		errorFlag = true;

		return null;
	}
	
	// Packs the GPS info into a 104 byte block and sets it as property 55809.
	public boolean setGpsInfo(Socket socket, PtpCameraState gpsInfo, int size )
	{
		byte[] tmp = new byte[104];

		putInt(tmp, 0, 1, gpsInfo.latitudeRef[0]);
		putInt(tmp, 0+1, 1, gpsInfo.latitudeRef[1]);
		putInt(tmp, 0+1+1, 1, gpsInfo.longitudeRef[0]);
		putInt(tmp, 0+1+1+1, 1, gpsInfo.longitudeRef[1]);

		putInt(tmp, 0+1+1+1+1, 4, gpsInfo.latDegrees);
		putInt(tmp, 0+1+1+1+1+4, 4, gpsInfo.latDegreesDenom);
		putInt(tmp, 0+1+1+1+1+4+4, 4, gpsInfo.latMinutes);
		putInt(tmp, 0+1+1+1+1+4+4+4, 4, gpsInfo.latMinutesDenom);
		putInt(tmp, 0+1+1+1+1+4+4+4+4, 4, gpsInfo.latSeconds);
		putInt(tmp, 0+1+1+1+1+4+4+4+4+4, 4, gpsInfo.latSecondsDenom);
		putInt(tmp, 0+1+1+1+1+4+4+4+4+4+4, 4, gpsInfo.lonDegrees);
		putInt(tmp, 0+1+1+1+1+4+4+4+4+4+4+4, 4, gpsInfo.lonDegreesDenom);
		putInt(tmp, 0+1+1+1+1+4+4+4+4+4+4+4+4, 4, gpsInfo.lonMinutes);
		putInt(tmp, 0+1+1+1+1+4+4+4+4+4+4+4+4+4, 4, gpsInfo.lonMinutesDenom);
		putInt(tmp, 0+1+1+1+1+4+4+4+4+4+4+4+4+4+4, 4, gpsInfo.lonSeconds);
		putInt(tmp, 0+1+1+1+1+4+4+4+4+4+4+4+4+4+4+4, 4, gpsInfo.lonSecondsDenom);
		putInt(tmp, 0+1+1+1+1+4+4+4+4+4+4+4+4+4+4+4+4, 1, gpsInfo.altitudeRef);
		putInt(tmp, 56, 4, gpsInfo.altitudeValue);
		putInt(tmp, 60, 4, gpsInfo.altitudeDenom);
		putBytes(tmp, 64, 11, gpsInfo.dateStamp);
		putInt(tmp, 76, 4, gpsInfo.hour);
		putInt(tmp, 80, 4, gpsInfo.hourDenom);
		putInt(tmp, 84, 4, gpsInfo.minute);
		putInt(tmp, 88, 4, gpsInfo.minuteDenom);
		putInt(tmp, 92, 4, gpsInfo.second);
		putInt(tmp, 96, 4, gpsInfo.secondDenom);
		putInt(tmp, 100, 4, gpsInfo.gpsCount);
		setDeviceProp(socket, 55809, size, 104, tmp );

		return awaitSetPropAck(socket);
	}
	
	void setDeviceProp(Socket socket, int opCode, int param1, int nSize, byte[] values )
	{
		byte[] buffer = new byte[nSize];
		
		log("Set device prop value out start1" );

		// Send the property request
		sendRequest( socket, '\u1016', 2, 2, opCode, param1, 0L );

		sendStartData( socket ,nSize);
		putBytes(buffer, 0,nSize,values);
		sendEndData( socket, buffer, nSize );

		log("Set device prop value out finished1" );
	}
	
	/*
	Sends the ObjectInfo of an object to the responder; returns the response result.
	*/
	public boolean sendObjectInfo( Socket socket, sPTPIP_ObjectInfo ObjectInfo)
	{
		boolean end = false;

		writeObjectInfo( socket, ObjectInfo);

		end = readSendObjectInfoAck( socket);

		return end;
	}

	// Send send object info request
	void writeObjectInfo( Socket socket, sPTPIP_ObjectInfo ObjectInfo)
	{
		log("A_I_W start");
		
		byte[] databuffer = new byte[Math.max( 100, (int) ( 56 + 2 * ( ObjectInfo.filenameLength + ObjectInfo.captureDateLength
				+ ObjectInfo.modificationDateLength + ObjectInfo.keywordsLength ) ) )];

		sendRequest( socket, '\u100c', 2, 0, 0L, 0L, 0L);

		putInt(databuffer, 0, 4, ObjectInfo.StorageID);
		putInt(databuffer, 0+4, 2, ObjectInfo.ObjectFormat);
		putInt(databuffer, 0+4+2, 2, ObjectInfo.ProtectionStatus);
		putInt(databuffer, 0+4+2+2, 4, ObjectInfo.ObjectCompressSize);
		putInt(databuffer, 0+4+2+2+4, 2, ObjectInfo.ThumbFormat);
		putInt(databuffer, 0+4+2+2+4+2, 4, ObjectInfo.ThumbCompressSize);
		putInt(databuffer, 0+4+2+2+4+2+4, 4, ObjectInfo.ThumbPixWidth);
		putInt(databuffer, 0+4+2+2+4+2+4+4, 4, ObjectInfo.ThumbPixHeight);
		putInt(databuffer, 0+4+2+2+4+2+4+4+4, 4, ObjectInfo.ImagePixWidth);
		putInt(databuffer, 0+4+2+2+4+2+4+4+4+4, 4, ObjectInfo.ImagePixHeight);
		putInt(databuffer, 0+4+2+2+4+2+4+4+4+4+4, 4, ObjectInfo.ImageBitDepth);
		putInt(databuffer, 0+4+2+2+4+2+4+4+4+4+4+4, 4, ObjectInfo.ParentObject);
		putInt(databuffer, 0+4+2+2+4+2+4+4+4+4+4+4+4, 4, ObjectInfo.AssocationType);
		putInt(databuffer, 44, 4, ObjectInfo.AssocationDesc);
		putInt(databuffer, 48, 4, ObjectInfo.SequenceNumber);

		putInt(databuffer, 52, 1, ObjectInfo.filenameLength);
		databuffer[52] = (byte) ObjectInfo.filenameLength;

		int i;
		for ( i=0; i < ObjectInfo.filenameLength; i++ )
		{
		    putInt(databuffer, i * 2 + 53, 2, ObjectInfo.filename.charAt(i) );
		}
		int index = i*2+53;
		databuffer[index] = (byte) ObjectInfo.captureDateLength;

		for ( i=0; i < ObjectInfo.captureDateLength; i++ )
		{
		    putInt(databuffer, index + 1 + i * 2, 2,  ObjectInfo.captureDate.charAt(i) );
		}
		index = index + 1 + i*2;

		databuffer[index] = (byte) ObjectInfo.modificationDateLength;

		for ( i=0; i < ObjectInfo.modificationDateLength; i++ )
		{
		    putInt(databuffer, index + 1 + i * 2, 2, ObjectInfo.modificationDate.charAt(i) );
		}
		index = index + 1 + i*2;

		databuffer[index] = (byte) ObjectInfo.keywordsLength;

		for ( i=0; i < ObjectInfo.keywordsLength; i++ )
		{
		    putInt(databuffer, index + 1 + i * 2, 2, ObjectInfo.keywords.charAt(i) );
		}
		index = index + 1 + i*2;

		sendStartData( socket, index );

		sendEndData( socket, databuffer, index );

		log("A_I_W finished");
	}

	boolean readSendObjectInfoAck( Socket socket  )
	{
		log("A_I_X response in start");

		return readResponse( socket );
	}

	/*
	Sends the object data to the responder; returns the response result.
	*/
	public boolean sendObjectData( Socket socket, byte[] byteData, int nSize)
	{
		boolean end = false;
		
		writeObjectData( socket, byteData, nSize);

		end = readObjectDataAck( socket);

		return end;
	}

	// Send send object data request
	void writeObjectData( Socket socket, byte[] byteData,int nSize)
	{
		log("A_I_Z start");
		
		sendRequest( socket, '\u100d', 2, 0, 0L, 0L, 0L );

		sendStartData( socket, nSize );

		sendEndData( socket, byteData, nSize );

		log("A_I_Z finished");
	}

	boolean readObjectDataAck( Socket socket )
	{
		log("A_J_A response in start");

		return readResponse( socket );
	}
	
	/*
	Requests the object handles; fills <array> and returns their number.
	*/
	public int getObjectHandles( Socket socket, int ulStorageID, int ulObjectFormat ,int nHandler, int[] array)
	{
		int result = 0;

		// build and send
		sendGetObjectHandles( socket, ulStorageID, ulObjectFormat, nHandler);

		// read response
		result = readObjectHandles( socket, array );
		
		return result;
	}

	// Build get object handles
	void sendGetObjectHandles( Socket socket, int ulStorageID, int ulObjectFormat ,int nHandler)
	{
		log("A_J_C out start handler:" + nHandler);

		sendRequest( socket, '\u1007', 1, 3, ulStorageID, ulObjectFormat, nHandler );

		log("A_J_C out finished");
	}

	// read object handles
	int readObjectHandles( Socket socket, int[] array )
	{
		int size = 0;

		log("get object handles in start");
	
		PtpDataContainer	buffer = new PtpDataContainer();
	
		if ( readDataResponse( socket, buffer ))
		{
			size = (int)getInt( buffer.data, 0, 4 );

			log("numOfHandles : "+ size);

			for( int i=0; i < size; i++ )
			{
				array[i] = (int)getInt( buffer.data, (i + 1)*4 , 4 );

				log("handles[" + i + "]: " + array[i]);
			}
		}
	
		return size;
	}

	/*
	Requests the number of objects; returns it, or 0 on failure.
	*/
	public int getNumOfObjects( Socket socket, int ulStorageID, int ulObjectFormat, int nHandler )
	{
		int result = 0;

		sendGetNumOfObjects( socket, ulStorageID, ulObjectFormat, nHandler );

		result = readNumOfObjects( socket );

		return result;
	}

	// Send get number of objects request
	void sendGetNumOfObjects( Socket socket, int ulStorageID, int ulObjectFormat, int nHandler )
	{
		log("SendNumOfObject out start");

		sendRequest( socket, '\u1006', 1, 3, ulStorageID, ulObjectFormat, nHandler );

		log("SendNumOfObject out finished");
	}

	// The count is the first parameter of the response packet.
	int readNumOfObjects( Socket socket  )
	{
		int result = 0;
	
		log("SendNumOfObject in start");
		
		PtpResponse	responseInfo = new PtpResponse();
		byte[] databuffer = new byte[4];
		responseInfo.length = readHeaderLength(databuffer, socket );
	
		if ( responseInfo.length < 14 )
		{
			errorFlag = true;
		}
		else
		{
			databuffer = new byte[ responseInfo.length ];

			responseInfo.type = readHeaderType(databuffer, socket );

			readPayload(databuffer, responseInfo.length, socket );

			responseInfo.u16ResponseCode = (char) getInt(databuffer, 8, 2);
			responseInfo.transactionId = (int) getInt(databuffer, 10, 4);


			if (responseInfo.transactionId == ptpClient.transactionId) {

				// update transaction ID
				ptpClient.transactionId++;
			} else {

				errorFlag = true;
				log("TransactionID error:" + ptpClient.transactionId + " "
								+ responseInfo.transactionId);
			}

			if (( responseInfo.type == 7 ) 
					&& ( handleResponseCode( responseInfo.u16ResponseCode ))
					&& ( responseInfo.length >= 18 ))
			{
				result = (int) getInt( databuffer, 14, 4 );
			}
			else
			{
				errorFlag = true;
			}
		}

		return result;
	}
	
	public void writeToFile( FileOutputStream fileOutputStream, byte[] data, int start, int end )//databuffer start end
	{
		if (fileOutputStream != null)
		{
			try {
				fileOutputStream.write( data, start, end );
			} catch (IOException ey) {
				errorFlag = true;
				ey.printStackTrace();
			}
		}
	}
	
	public void closeFile( FileOutputStream fileOutputStream )
	{

		if (fileOutputStream != null)
		{
			try {
				fileOutputStream.close();
				log("A_G_B success!");
			} catch (IOException ey) {
				errorFlag = true;
				ey.printStackTrace();
			}
		}
	}
	
	// Recreates the file path + name (up to 20 tries each for delete and create) and opens it.
	public  FileOutputStream createOutputFile( String name, String  path )
	{
		name = ( name == null ? "null" : name );
		File vPath = new File( path + name);

		if ( vPath != null )
		{
			boolean result = false;

			log("file exists:"+vPath.exists());

			if ( vPath.exists() == true )
			{
				for( int i = 0; i < 20; i++ )
				{
					log("A_F_Z:" + vPath + " " + vPath.exists());
					result = vPath.delete();
					if ( result == true )
					{
						log("A_F_Z file delete success!");
						break;
					}
					else
					{
						log("A_F_Z file delete fail");
					}
				}
			}

			for( int i = 0; i < 20; i++ )
			{
				try
				{
					result = vPath.createNewFile();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				if ( result == true )
				{
					log("A_F_Z createNewFile success!");
					break;
				}
				else
				{
					log("A_F_Z createNewFile fail " + (i + 1));
				}
			}
		}
		else
		{
			log("A_F_Z vPath is null");
		}
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(vPath);
		} catch (FileNotFoundException e) {
			errorFlag = true;
			e.printStackTrace();
		}
		return fileOutputStream;
	}

	/*================================================================
	UTILITY METHODS
	=================================================================*/
	// Reads an optional data phase (start data + data packet) into <buffer>, then the response packet.
	boolean readDataResponse( Socket socket, PtpDataContainer buffer )
	{
		log("A_C_P in start");

		PtpStartDataPacket	startData = new PtpStartDataPacket();
		PtpResponse	responseInfo = new PtpResponse();

		byte[] tmp = new byte[4];

		ptpClient.isGpsEnabled = false;

		int headerLength = readHeaderLength(tmp, socket );

		if ( headerLength == 0 )
		{
			return false;
		}
		else
		{
			tmp = new byte[ headerLength ];
			//read the type
			int packetType = readHeaderType(tmp, socket );

			// Read the payload into the buffer.
			readPayload(tmp, headerLength, socket );

			// Process the payload
			switch ( packetType )
			{
				// response packet
				case 7:
				{
					break;
				}

				// start data packet
				case 9:
				{
					if ( headerLength < 20 )
					{
						errorFlag = true;
						return false;
					}

					startData.length = headerLength;
					startData.type = packetType;
					startData.transactionId = (int)getInt( tmp, 8, 4 );
					startData.u64TotalDataLength = getInt( tmp, 12, 8 );

					log("A_G_N.u64TotalDataLength:" + startData.u64TotalDataLength);

					log("data phase1 in finished");

					//read data packet
					headerLength = readHeaderLength(tmp, socket );

					if (( headerLength < 12 )||( errorFlag == true ))
					{
						return false;
					}

					tmp = new byte[ headerLength ];
					//read the type
					packetType = readHeaderType(tmp, socket );

					if( errorFlag == true )
					    return false;

					readPayload(tmp, headerLength, socket );

					if( errorFlag == true )
					    return false;

					buffer.length = headerLength;
					buffer.type = packetType;
					buffer.transactionId = (int) getInt(tmp, 8, 4);
					buffer.dataLength = headerLength-12;
					buffer.data = new byte[headerLength-12];
					buffer.data = Arrays.copyOfRange(tmp, 12, headerLength);

					log("data phase2 in finished");

					//read response packet
					headerLength = readHeaderLength(tmp, socket );

					if (( headerLength == 0 )||( errorFlag == true ))
					{
						return false;
					}

					tmp = new byte[ headerLength ];
					//read the type
					packetType = readHeaderType(tmp, socket );

					if( errorFlag == true )
					{
						return false;
					}
					readPayload(tmp, headerLength, socket );

					if( errorFlag == true )
					{
					    return false;
					}
					
					hasDataPhase = true;

					break;
				}

				default:
				{
					return false;
				}
			}

			if ( headerLength < 14 )
			{
				errorFlag = true;
				return false;
			}

			log("response in start");

			responseInfo.length = headerLength;
			responseInfo.type = packetType;
			responseInfo.u16ResponseCode = (char) getInt(tmp, 8, 2);
			responseInfo.transactionId = (int) getInt(tmp, 10, 4);


	        if (responseInfo.transactionId == ptpClient.transactionId) {
	            
	          //update transaction ID
				ptpClient.transactionId++;
	            
	        } else {
	            
	            errorFlag = true;
	            log("TransactionID error:" + ptpClient.transactionId + " "
	                    + responseInfo.transactionId);
	        }
	
			
	        if ( hasDataPhase )
	        {
                ptpClient.isGpsEnabled = true;
	        }
	        else
	        {
	            ptpClient.isGpsEnabled = false;
	        }	  

			hasDataPhase = false;

			return handleResponseCode( responseInfo.u16ResponseCode );
		}
	}
	// Same as readDataResponse, but also keeps the response parameters in responseInfo.data.
	boolean readDataAndResponse( Socket socket, PtpDataContainer buffer , PtpResponse responseInfo)
	{
		boolean res = false;
		log("A_C_P in start");

		PtpStartDataPacket	startData = new PtpStartDataPacket();

		byte[] tmp = new byte[4];

		ptpClient.isGpsEnabled = false;

		int headerLength = readHeaderLength(tmp, socket );

		if (headerLength != 0)
		{
			tmp = new byte[ headerLength ];
			//read the type
			int packetType = readHeaderType(tmp, socket );

			// Read the payload into the buffer.
			readPayload(tmp, headerLength, socket );

			// Process the payload
			switch ( packetType )
			{
				// response packet
				case 7:
				{
					break;
				}

				// start data packet
				case 9:
				{
					if ( headerLength < 20 )
					{
						errorFlag = true;
						return res;
					}

					startData.length = headerLength;
					startData.type = packetType;
					startData.transactionId = (int)getInt( tmp, 8, 4 );
					startData.u64TotalDataLength = getInt( tmp, 12, 8 );

					log("A_G_N.u64TotalDataLength:" + startData.u64TotalDataLength);

					log("data phase1 in finished");

					//read data packet
					headerLength = readHeaderLength(tmp, socket );

					if ((headerLength < 12 )||(errorFlag == true ))
					{
						return res;
					}

					tmp = new byte[ headerLength ];
					//read the type
					packetType = readHeaderType(tmp, socket );

					if( errorFlag == false )
					{
						readPayload(tmp, headerLength, socket );

						if(errorFlag == false )
						{
							buffer.length = headerLength;
							buffer.type = packetType;
							buffer.transactionId = (int) getInt(tmp, 8, 4);
							buffer.dataLength = headerLength-12;
							buffer.data = new byte[headerLength-12];
							buffer.data = Arrays.copyOfRange(tmp, 12, headerLength);

							log("data phase2 in finished");

							//read response packet
							headerLength = readHeaderLength(tmp, socket );

							if (( headerLength == 0 )||( errorFlag == true ))
							{
								return res;
							}

							tmp = new byte[ headerLength ];
							//read the type
							packetType = readHeaderType(tmp, socket );

							if(errorFlag == false )
							{
								readPayload(tmp, headerLength, socket );

								if(errorFlag == false )
								{
									hasDataPhase = true;
								}else{
									return res;
								}
							}else{
								return res;
							}
						}else{
							return res;
						}
					}else{
						return res;
					}
					break;
				}

				default:
				{
					return res;
				}
			}

			if ( headerLength < 14 )
			{
				errorFlag = true;
				return res;
			}

			log("response in start");

			responseInfo.length = headerLength;
			responseInfo.type = packetType;
			responseInfo.u16ResponseCode = (char) getInt(tmp, 8, 2);
			responseInfo.transactionId = (int) getInt(tmp, 10, 4);

			responseInfo.data = new byte[headerLength-14];
			responseInfo.data = Arrays.copyOfRange(tmp, 14, headerLength);

	        if (responseInfo.transactionId == ptpClient.transactionId) {
	        	//update transaction ID
				ptpClient.transactionId++;
	        } else {
	            errorFlag = true;
	            log("TransactionID error:" + ptpClient.transactionId + " "
	                    + responseInfo.transactionId);
	        }

	        if ( hasDataPhase )
	        {
                ptpClient.isGpsEnabled = true;
	        }
	        else
	        {
	            ptpClient.isGpsEnabled = false;
	        }	  

			hasDataPhase = false;

			res =  handleResponseCode( responseInfo.u16ResponseCode );
		}
		return res;
	}

	// Reads a response packet and checks its transaction id and response code.
	public boolean readResponse( Socket socket )
	{
		boolean	result = false;

		PtpResponse	responseInfo = new PtpResponse();

		byte[] tmp = new byte[4];

		responseInfo.length = readHeaderLength(tmp, socket );

		if( errorFlag == false )
		{
			if ( responseInfo.length < 14 )
			{
				errorFlag = true;
			}
			else
			{
				tmp = new byte[ responseInfo.length ];
				//read the type
				responseInfo.type = readHeaderType(tmp, socket );

				if( errorFlag == false )
				{
					readPayload(tmp, responseInfo.length, socket );

					if( errorFlag == false )
					{
						responseInfo.u16ResponseCode = (char) getInt(tmp, 8, 2);
						responseInfo.transactionId = (int) getInt(tmp, 10, 4);


				        if (responseInfo.transactionId == ptpClient.transactionId) {

				        	//update transaction ID
				                ptpClient.transactionId++;
                
					        if ( responseInfo.type == 7 )
							{
								result = handleResponseCode( responseInfo.u16ResponseCode );
							}
							else
							{
								errorFlag = true;
							}
				        } else {
				            errorFlag = true;
				            log("TransactionID error:" + ptpClient.transactionId + " "
				                    + responseInfo.transactionId);
				        }
					}
				}
			}
		}

		return result;
	}

	// Resets the status flags except the error flag and sets them from the response code; false for an unexpected code or a pending error.
	public boolean handleResponseCode(char code )
	{
		boolean	result = ( errorFlag == false );

		memoryFullFlag = false;
		deviceBusyFlag = false;
		noThumbnialFlag = false;

		
		logResponseCode( code );

		if ( code == '\u2001' )
		{
			log("resp ok");
		}
		else if (code == '\ua001')
		{
		    log("resp ok");
		}
		else if (code == '\u200c')
		{
		    log("resp memory");
		    
		    memoryFullFlag = true;
		}
		else if ( code == '\u2019' )
		{
			log("resp A_T_W");

			deviceBusyFlag = true;
		}
		else if ( code == '\u2010' )
		{
			log("resp NO_THUMBNAIL");
			
			noThumbnialFlag = true;
		}
		else
		{
			// Errors
			log("resp error! ");

			result = false;
		}

		return result;
	}
	
	/*================================================================
	BASIC FUNCTIONS
	=================================================================*/
	/*
	Reads the 4-byte length field of a packet header into buffer[0..3] and returns it.
	*/
	public int readHeaderLength( byte[] buffer, Socket socket )
	{
		try {
	        
	        DataInputStream inStream = new DataInputStream(socket.getInputStream());
	        inStream.readFully( buffer,0,4 );
	     } 
		catch (IOException ey) 
		{
	        ey.printStackTrace();
		    errorFlag = true;
	    }

		int length = (int)getInt( buffer, 0, 4 );

		log("A_B_L : " + length);

		if ( length < 8 )
		{
			errorFlag = true;
			length = 0;
		}

		return length;
	}
	
	/*
	Reads the 4-byte type field of a packet header into buffer[4..7] and returns it.
	*/
	public int readHeaderType( byte[] buffer, Socket socket )
	{
		try
		{
			DataInputStream inStream = new DataInputStream(socket.getInputStream());
			inStream.readFully( buffer,4, 4 );
	     } 
		catch (IOException ey) 
		{
	        ey.printStackTrace();
		    errorFlag = true;
	    }

		int type = (int)getInt( buffer, 4, 4 );

		log("A_B_M : " + type);

		return type;
	}
	
	/*
	Reads the payload of the packet according to its length.
	*/
	public void readPayload( byte[] buffer, int length, Socket socket )
	{
		try
		{
			DataInputStream inStream = new DataInputStream(socket.getInputStream());
			inStream.readFully( buffer,8, length - 8 );
	     } 
		catch (IOException ey) 
		{
	        ey.printStackTrace();
		    errorFlag = true;
	    }
	}
	
	void logResponseCode( int code )
	{
		log( "A_Q_V CODE: ");

		switch ( code )
		{
		case 8193:
		case 40961:
			log( code + " OK" );
			break;
		case 8194:
			log( code + " A_T_D" );
			break;
		case 8195:
			log( code + " A_T_E" );
			break;
		case 8196:
			log( code + " A_T_F" );
			break;
		case 8197:
			log( code + " A_T_G" );
			break;
		case 8198:
			log( code + " A_T_H" );
			break;
		case 8199:
			log( code + " A_T_I" );
			break;
		case 8200:
			log( code + " A_T_J" );
			break;
		case 8201:
			log( code + " A_T_K" );
			break;
		case 8202:
			log( code + " A_T_L" );
			break;
		case 8203:
			log( code + " A_T_M" );
			break;
		case 8204:
			log( code + " A_T_N" );
			break;
		case 8205:
			log( code + " A_T_O" );
			break;
		case 8206:
			log( code + " A_T_P" );
			break;
		case 8207:
			log( code + " A_T_Q" );
			break;
		case 8208:
			log( code + " A_T_R" );
			break;
		case 8210:
			log( code + " A_T_S" );
			break;
		case 8211:
			log( code + " A_T_T" );
			break;
		case 8212:
			log( code + " A_T_U" );
			break;
		case 8213:
			log( code + " A_T_V" );
			break;
		case 8217:
			log( code + " A_T_W" );
			break;
		case 8218:
			log( code + " A_T_X" );
			break;
		case 8219:
			log( code + " A_T_Y" );
			break;
		case 8220:
			log( code + " A_T_Z" );
			break;
		case 8221:
			log( code + " A_U_A" );
			break;
		case 8222:
			log( code + " A_U_B" );
			break;
		case 8224:
			log( code + " A_U_C" );
			break;
		case 40962:
			log( code + " A_U_E" );
			break;
		case 40963:
			log( code + " A_U_F" );
			break;
		case 40964:
			log( code + " A_U_G" );
			break;
		case 40971:
			log( code + " A_U_H" );
			break;
		case 40993:
			log( code + " A_U_I" );
			break;
		case 40994:
			log( code + " A_U_J" );
			break;
		case 43009:
			log( code + " A_U_K" );
			break;
		case 43010:
			log( code + " A_U_L" );
			break;
		default:
			log( code + " UNKNOWN" );
			break;
		}
	}

	/*
	Sends a generic PTP-IP command request packet.
	*/
	void sendRequest( Socket socket, char op, int dataPhase, int numOfParameter, long parameter1, long parameter2, long parameter3 )
	{
		ptpClient.requestHeader.length = numOfParameter * 4 + 18;
		ptpClient.requestHeader.type = 6;
		ptpClient.requestHeader.dataPhase = dataPhase;
		ptpClient.requestHeader.opCode = op;
		ptpClient.requestHeader.transactionId = ptpClient.transactionId;

		log("A_A_M.B_H_P:" + ptpClient.transactionId);
				
		if ( numOfParameter >= 1 )
		{
			ptpClient.requestHeader.param1 = parameter1;
		}

		if ( numOfParameter >= 2 )
		{
			ptpClient.requestHeader.param2 = parameter2;
		}

		if ( numOfParameter >= 3 )
		{
			ptpClient.requestHeader.param3 = parameter3;
		}
		
		writeRequest( ptpClient.requestHeader ,socket);
	}

	// Encodes and writes a command request packet.
	void writeRequest( PtpContainerHeader outContainer ,Socket outSocket)
	{  
		
		putLength( ptpClient.sendBuffer, outContainer.length );
		putType( ptpClient.sendBuffer, outContainer.type );
		putTransactionId( ptpClient.sendBuffer, outContainer.dataPhase );
		putOpCode( ptpClient.sendBuffer, outContainer.opCode );

		putInt( ptpClient.sendBuffer, 14, 4, outContainer.transactionId);
	   
		if ( outContainer.length > 18 )
		{
			putInt( ptpClient.sendBuffer, 18, 4, outContainer.param1 );
		}
		
		if ( outContainer.length > 22 )
		{
			putInt( ptpClient.sendBuffer, 22, 4, outContainer.param2 );
		}
		
		if ( outContainer.length > 26 )
		{
			putInt( ptpClient.sendBuffer, 26, 4, outContainer.param3 );
		}

		try 
		{	
			if ( outputReady == false )
			{
			outputStream = new DataOutputStream(outSocket.getOutputStream());
			outputReady = true;
			}

			outputStream.write( ptpClient.sendBuffer, 0, outContainer.length );		

			outputStream.flush();

	    } catch (IOException ey) 
		{	
			ey.printStackTrace();
			errorFlag = true;
		}
	}
	
	Socket WriteTimeOutSocket = null;
	DataOutputStream WriteTimeOutSocketOut = null;

	
	private void setWriteTimeOut(Socket pSocket, DataOutputStream pOut)
	{
		while ( writeTimeOutThread != null )
		{}
		
		preSendSize = pOut.size();
		WriteTimeOutSocket = pSocket;
		WriteTimeOutSocketOut = pOut;
		
		writeTimeOutThread = new Thread (WriteTimeOutProcess);
				
		writeTimeOutThread.start();
	}
	
	int preSendSize = 0;
	// Closes the socket when nothing has been written for more than 10 seconds.
	private Runnable WriteTimeOutProcess = new Runnable ()
	{
		@Override
		public void run()
		{					
			long beginTime = SystemClock.elapsedRealtime();
			
			while ( bTimeOutOn )
			{				
				if ( WriteTimeOutSocketOut.size() != preSendSize )
				{
					beginTime = SystemClock.elapsedRealtime();
					preSendSize = WriteTimeOutSocketOut.size();
					continue;
				}
				if ( SystemClock.elapsedRealtime() - beginTime <= 10000L )
				{
					continue;
				}
				try
				{
					log( "WriteTimeOut!!" );
					WriteTimeOutSocket.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					continue;
				}					
				break;
			}	
			
			writeTimeOutThread = null;
		}
	};
	// Writes a data start phase packet.
	void sendStartData( Socket outSocket  ,long length )
	{
		PtpStartDataPacket	startData = new PtpStartDataPacket();

		startData.length = 20;

		startData.type = 9;

		startData.transactionId = ptpClient.transactionId;

		startData.u64TotalDataLength = length;

		log("A_A_M.B_H_P:" + ptpClient.transactionId);

		writeStartData( startData, outSocket  );
	}

	// Writes a PTPStartData struct.
	void writeStartData( PtpStartDataPacket outContainer ,Socket outSocket  )
	{    
		byte[] buffer = new byte[outContainer.length];

		for (int i=0; i < outContainer.length; i++)
		{
			 buffer[i] = 0;
		}

		putLength( buffer, outContainer.length );

		putType( buffer, outContainer.type );
		putTransactionId( buffer, outContainer.transactionId );
		putInt( buffer, 12, 8, outContainer.u64TotalDataLength );

		try
		{	  
			DataOutputStream outStream = new DataOutputStream(outSocket.getOutputStream());
		  
			outStream.write( buffer, 0, outContainer.length );
			
			outStream.flush();
	   } catch (IOException ey) 
		{
		       ey.printStackTrace();
			   errorFlag = true;
		}       
	}
	
	// Writes a data end phase packet.
	void sendEndData( Socket outSocket,  byte[] tmp ,int length)

	{
		PtpDataContainer endData = new PtpDataContainer();

		endData.length = length + 12;
		endData.type = 12;
		endData.transactionId = ptpClient.transactionId;
		endData.dataLength = length;
		endData.data = new byte[(int) endData.dataLength ];

		for (int i=0; i < length; i++)
		{
		    endData.data[i] = tmp[i];
		}

		log("A_A_M.B_H_P:" + ptpClient.transactionId);

		writeEndData( endData, outSocket );		
	}

	// Writes a PTPData packet.
	void writeEndData( PtpDataContainer outContainer, Socket outSocket  ) 
	{
		byte[] endDataBf = new byte[outContainer.length];

		for (int i=0; i < outContainer.length; i++)
		{
			 endDataBf[i] = 0;
		}

		putLength( endDataBf, outContainer.length );

		putType( endDataBf, outContainer.type );

		putTransactionId( endDataBf, outContainer.transactionId );
 
		putBytes( endDataBf, 12,(int) outContainer.dataLength, outContainer.data );
	
		try
		{
			DataOutputStream outStream = new DataOutputStream(outSocket.getOutputStream());            
		  
			outStream.write( endDataBf, 0, outContainer.length );
			
			outStream.flush();
	   	} 
		catch (IOException ey) 
		{
	       	ey.printStackTrace();
			errorFlag = true;
    	} 
	}

	// set of methods to encode the request packet
	public void putLength( byte[] b, int n )
	{
		putInt( b, 0, 4, n );
	}

	public void putType( byte[] b, int n )
	{
		putInt( b, 4, 4, n );
	}

	public void putGuid ( byte[] b, String n )
	{
		int i, l;

		l = n.length();

		if ( l > 16 ){
			l = 16;
		}

		for( i = 0; i < l; i++ )
		b[i + 4 + 4] = (byte)n.charAt( i );
	}

	public void putGuidBytes ( byte[] b, byte[] n )
	{
		int i, l;

		l = n.length;

		if ( l > 16 ){
		l = 16;
		}

		for( i = 0; i < l; i++ )
		b[i + 4 + 4] = n[i];
	}

	// writes a 4-byte value at offset 8
	public void putTransactionId( byte[] b, int n )
	{
		putInt( b, 8, 4, n );
	}

	// length byte at offset 24, then up to 39 UTF-16LE characters and a terminating zero
	public void putName( byte[] b, String n )
	{
		int i, l;

		l = n.length();

		if ( l > 39 ){
		l = 39;
		}

		b[24] = (byte) l;

		for ( i = 0; i < l; i++ )
		{
		    putInt(b, i * 2 + 25, 2, n.charAt(i) );
		}

		putInt(b, i * 2 + 25, 2, 0L );
	}

	public void putTransactionIdField( byte[] b, int n )
	{
		putInt( b, 14, 4, n );
	}

	public void putSessionId( byte[] b, int n )
	{
		putInt( b, 18, 4, n );
	}

	public void putOpCode ( byte[] b, int n )
	{
		putInt( b, 12, 2, n );
	}

	// little-endian encoding of the o low bytes of n
	public void putInt( byte[] b, int a, int o, long n )
	{
		int i;
		int offset;

		offset = 0;

		for( i = 0; i < o; i++ )
		{
			b[i + a] = (byte) (n >> offset & 0xFF);
			offset += 8;
		}
	}

	public void putBytes( byte[] b, int a, int o, byte[] n )
	{
		int i;

		for( i = 0; i < o; i++ )
		{
			b[i + a] = n[i];
		}
	}

	public void putChars( byte[] b, int a, int o, char[] n )
	{
		int i;
		for( i = 0; i < o; i+= 2 )
		{
			b[i + a] = (byte) (n[i/2] >> 0 & 0xFF);
			b[i + 1 + a] = (byte) (n[i/2] >> 8 & 0xFF);
		}
	}

	// little-endian decoding of o bytes
	public long getInt( byte[] b, int a, int o )
	{
		accumulator = 0;
		byteIndex = 0;
		bitShift = 0;

		while ( byteIndex < o )
		{
		    accumulator = accumulator | ((long)b[ byteIndex + a ] << (int)bitShift & (0xFFL << (int)bitShift));
		    byteIndex++;
		    bitShift += 8;
		}

		return accumulator;
	}
	public void getChars( byte[] b, int a, int o, char[] n )
	{
		int i;
		for( i = 0; i < o; i+= 2 )
		{
			n[i/2]  = '\u0000';
			n[i/2] |= (b[ i + a ] << 0 & 0xFF);
			n[i/2] |= (b[ i+1 + a ] << 8 & 0xFF00);
		}
	}
	public void getBytes( byte[] b, int a, int o, byte[] n )
	{
		int i;

		for( i = 0; i < o; i++ )
		{
			n[i] = b[ i + a ];
		}
	}
	
	void dumpBytes( byte[] b, int a, int o )
	{
		log("A_G_U: " + o + "bytes");

		for( int i = 0 + a; i < o + a; i++ )
		{
			log("value of " + i + " byte: " + (int) b[i]);
		}
	}

	public static void writeLog(String msg)
	{		
		if (logWriter != null)
		{
			msg		=	msg + "\r\n";
			msg		=	new String ( msg );
			try
			{
			    logWriter.write(msg.toCharArray());
			} catch (IOException e)
			{
                e.printStackTrace();
            }
		}
	}
	
	static void log(String msg) 
	{
		if (logEnabled) 
		{			
			if (logWriter == null)
			{
				Log.e(logTag, msg);
			}
			else
			{
				writeLog(msg);
			}
		}
	}
}
