package com.main.Wifi.PTPIP_Structure;

/**
 * Several PTP codes are char fields, so they stay unsigned 16-bit, while StorageID and
 * ParentObject are int. Each string has its own length field beside it, and nothing here keeps the
 * two in step.
 */
public class sPTPIP_ObjectInfo {
    public char  ProtectionStatus;  // PTP保護狀態碼
    public char  ObjectFormat;      // PTP檔案格式碼
    public char  ThumbFormat;       // PTP縮圖格式碼
    public int  StorageID;          // PTP儲存媒體ID
    public char  AssocationType;    // PTP關聯類型碼
    public int  AssocationDesc;     // PTP關聯描述碼
    public long ObjectCompressSize; // 物件壓縮資料大小
    public int bufferLength;               // 緩衝區長度
    public int modificationDateLength;  // 修改日期長度
    public String modificationDate;     // 修改日期時間字串
    public int captureDateLength;       // 拍攝日期長度
    public String captureDate;          // 拍攝日期時間字串

    public int keywordsLength;          // 關鍵字長度
    public String keywords;             // 關鍵字
	public int filenameLength;  		 // 變長檔名長度
    public String filename;             // 變長檔名字串
    public int ParentObject;        // PTP父物件控制碼
    public int ThumbCompressSize;   // 縮圖壓縮資料大小
    public int ThumbPixWidth;       // 縮圖像素寬度
    public int ThumbPixHeight;      // 縮圖像素高度
    public int ImagePixWidth;       // 影像像素寬度
    public int ImagePixHeight;      // 影像像素高度
	public int ImageBitDepth;
	public int SequenceNumber;
}
