/*
 * Holds the whole state of one PTP/IP camera connection in public mutable fields. These cover
 * sockets and streams, session and transaction counters, Handler message ids, work-status flags,
 * camera settings, and the folder and object currently being browsed or downloaded. The class has
 * no logic of its own, so the code that uses it must fill each field before reading it. After
 * construction, object references are null, numbers are 0 and flags are false, except where a
 * field initializer sets another value.
 */
package com.main.Wifi.PTPIP_Structure;

import Ability.RTP.RTP_Function.RtspClient;

import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class PtpIpClient {
    public Handler UIHandler;
    public String ServerGUID;
    public String ssid;
    public String ip;
    public int port;
    public int nFilterFileType = 0;
    public String logTag = "android camera";
    /**
     * Each Msg id starts at -1 and nothing in this class changes it, so callers assign real ids
     * after construction.
     */
    public int MsgForLiveView = -1;
    public int MsgForGpsRequest = -1;
    public int MsgForFileTransfer = -1;
    public int MsgForFlashCoverOpen = -1;
    public int MsgForFlashCoverClose = -1;
    public int MsgForDSCAllowConnect = -1;
    public int MsgForDSCNotAllowConnect = -1;
    public int MsgForCancelTransfer = -1;
    public WifiManager mWifiManager;
    public String objectStorePath;
    public String thumbStorePath;
    public int u16_RC_FlashCharge;

    /**
     * androidGuid, androidName and androidGuidBytes start null, and none is derived from another
     * here.
     */
    public String androidGuid;
    public String androidName;
    public byte[] androidGuidBytes;
    /**
     * These counters start at 0 and this class never increments them.
     */
    public int transactionId;
    public int sessionId;
    public int connectionNumber;
    public int frameCount;
    public long lastFrameTime;
    public long totalDataLength;

    /**
     * All these flags are false after construction.
     */
    public boolean isLiveView;          // 即時顯示狀態
    public boolean isGpsRequest;        // GPS請求狀態
    public boolean isFileTransfer;      // 檔案傳輸狀態
    public boolean autoNaming;          // 拍照檔名自動命名
    public boolean isRecording;         // 錄影狀態
    public boolean downloadAfterCapture; // 拍照後下載
    public boolean isConnected;         // 連接狀態
    public boolean isConnecting;        // 連接中狀態
    public boolean isDisconnecting;     // 斷開連接中狀態
    public boolean isBusy;              // 忙碌狀態
    public int displayWidth;            // 顯示寬度
    public int displayHeight;           // 顯示高度

    /**
     * rtpFunction stays null until assigned, and isRtspStarted starts false alongside it.
     */
    public RtspClient rtpFunction = null;
    public boolean isRtspStarted = false;
    /**
     * requestHeader is the only holder object created with the client, so it is non-null after
     * construction. dataPacket, gpsInfo, currentObjectInfo and currentObjectProperty all start
     * null.
     */
    public PtpContainerHeader requestHeader = new PtpContainerHeader();
    /**
     * 4*128 gives a 512-byte send buffer, while recvHeaderBuffer and sendHeaderBuffer hold only
     * 8 bytes each.
     */
    public byte[] sendBuffer = new byte[4*128];
    public boolean isReceiving = false;
    /**
     * Holds -1 until a response code is stored.
     */
    public int     lastResponseCode = -1;

    /**
     * Start as false, null and null, and no thread or list is created here.
     */
    public boolean stopListening = false;
    public Thread listenerThreadRef = null;
    public ArrayList<PtpPair> eventList = null;

    /**
     * Both streams start null. They are fields separate from the two sockets below, so nothing
     * here ties a stream to its socket.
     */
    public DataOutputStream outputStream = null;
    public DataInputStream inputStream = null;
    public byte[] recvHeaderBuffer = new byte[8];
    public byte[] sendHeaderBuffer = new byte[8];
    public boolean isSessionOpen = false;
    public int timeOutLimit = 0;
    public Socket eventSocket;              // 事件通道
    public Socket commandSocket;            // 命令通道
    public boolean isLocked;                // 操作鎖定狀態
    public int frameEndTime;            // 最近一幀結束時間
    public int frameDuration;           // 最近一幀耗時
    /**
     * These four are volatile, so a write on one thread is seen by reads on other threads without
     * a lock. Each starts as the char 0.
     */
    public volatile char connectStatus;                 // 連線工作狀態
    public volatile char remoteCtrlStatus;           // 遙控工作狀態
    public volatile char playbackStatus;              // 播放工作狀態
    public volatile char gpsStatus;           // GPS工作狀態
    public boolean isShutterHalf;       // 半按快門狀態
    public boolean isCancelled;         // 動作取消狀態
    public boolean isPaused;            // 動作暫停狀態
    public int gpsCount;                // GPS 衛星數或剩餘點數
    public int batteryPercent;          // 電池電量
    public int zoomPosition;            // 變焦位置
    public boolean isAutoFocus;         // 自動對焦狀態
    public boolean isFlashOn;           // 閃光燈狀態
    public boolean isGpsEnabled;        // GPS啟用狀態
    /**
     * ip_port is independent of the port field above, and this class sets neither.
     */
    public int ip_port;               // IP/Port port
    public int isoValue;              // ISO值
    public int apertureValue;             // 光圈值
    public int shutterValue;              // 快門速度
    public int exposureBias;              // 曝光補償調整
    public int whiteBalance;              // 白平衡模式
    public int focusMode;                 // 對焦模式
    public int driveMode;                 // 拍攝模式
    public int imageQuality;              // 影像品質
    public int imageSize;                 // 影像尺寸
    public int meteringMode;              // 測光模式
    public int colorSpace;                // 色彩空間
    public int saturation;                // 飽和度
    public int sharpness;                 // 銳利度
    public int contrast;                  // 對比度
    public int brightness;                // 亮度
    public int tintValue;                 // 色調值
    public int noiseReduction;            // 雜訊濾除
    public int filterMode;                // 圖像效果模式
    public int bracketCount;              // 曝光包圍
    public int timerDelay;                // 自拍延遲計時器
    public int remainingShots;            // 剩餘張數
    public int lensType;                  // 鏡頭類型
    public int storageType;               // 儲存媒體類型
    public int storageFree;               // 儲存媒體剩餘空間
    public int objectCount;               // Object 數量 (檔案數量)
    /**
     * These capacities are long, while storageFree above is int.
     */
    public long storageMaxCapacity;           // 容量
    public long storageFreeBytes;             // 剩餘容量
    public byte    powerState;               // 電源狀態
    public byte    protectionFlag;           // 保護狀態
    public byte    accessFlag;               // 存取狀態
    public long    objectSize;               // Object 大小 (位元組)
    public int objectHandle;              // Object 控制碼
    public PtpDataPacket dataPacket;
    public int folderCount;
    /**
     * The arrays start null; folderIndex and objectIndex start at 0.
     */
    public int[] folderObjectCounts;     // 各資料夾的Object數量
    public String[] filenames;           // 檔案名稱陣列
    public int folderIndex;              // 目前資料夾索引
    public int objectIndex;              // 資料夾中目前Object索引
    public sPTPIP_ObjectInfo currentObjectInfo;  // 目前Object資訊
    public char playbackType;             // 播放工作類型
    public long currentSize;                  // 目前Object大小
    public String currentFilename;       // 目前檔案名稱
    public int objectInfoLength;          // 目前Object資訊資料長度
    public int partialChunkSize;          // 分段下載每段大小

    public PtpObjectProperty currentObjectProperty;
    public PtpCameraState gpsInfo;

    /**
     * Starts at 0.
     */
    public int   armStatus;

    /**
     * Does nothing, so every starting value comes from the field initializers above.
     */
    public PtpIpClient() {

    }
}
