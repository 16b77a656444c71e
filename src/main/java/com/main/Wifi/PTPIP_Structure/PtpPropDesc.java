package com.main.Wifi.PTPIP_Structure;

/**
 * Plain property description record, filled in directly by other code.
 */
public class PtpPropDesc {
    public int propertyCode;       // 屬性代碼
    public byte dataTypeCode;      // 資料類型
    public int getSetFlag;         // 唯讀/可讀寫標記
    public long factoryDefault;     // 原廠預設值
    public long currentValue;      // 目前值
    public long formFlag;          // 表單旗標
    public int groupCode;         // 群組代碼
    public byte valueCount;        // 值數量
    public long maxValue;          // 最大值
}
