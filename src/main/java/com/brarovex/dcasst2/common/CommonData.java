/*
 * Holds the values shared across the app (timing values, the camera address and card URL prefix,
 * result and message codes, storage paths, database table and column names, preference file names
 * and keys) plus static helpers for storage and images. When the class loads, IMAGE_ORIGIONAL_PATH
 * calls getExternalSDCardDirectory. If the default external storage reports no total space, that
 * method falls back through getBiggestFolderInRootDir, getExternalStorageRootDir, checkIsRootDir,
 * getExternalStorageList and fileListFilter, so every path constant below depends on that first
 * pick. checkIsSDcardNoSpace and the StatFs helpers measure space in bytes as doubles.
 * decodeSampledBitmapFromResource loads images scaled down, and saveLocalThumb and deleteFile
 * write and remove files.
 */
package com.brarovex.dcasst2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.brarovex.dcasst2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Same value used between different classes ,define it here
 */
public class CommonData {
	public static final int timeoutForConnectWifi = 30000;
	public final static boolean DEBUG = true;
	public static final String mTAG = "BenQCamera";
	public static final String WIFISD_SSID_2 = "flashair";
	/**
	 * The system property dsc.ip can override the camera address. WIFISD_URL_PREFIX is built from
	 * it once, when the class loads, so setting the property later changes neither value. The
	 * prefix ends with DIR=/, so callers append a directory path relative to the card root.
	 */
	public static final String DSC_IP = System.getProperty("dsc.ip", "192.168.0.1");
	public static final String WIFISD_URL_PREFIX = "http://" + DSC_IP + "/command.cgi?op=100&DIR=/";
	public static final int apiTimeout = 30000;

	/**
	 * FILE_ERROR and IMG_FOLDER hold drawable resource ids, while FileError next to them is a
	 * plain integer code.
	 */
	public static final int FILE_ERROR = R.drawable.img_error;
	public static final int IMG_FOLDER = R.drawable.ic_folder;
	public static final int FileError = 3;

	/**
	 * In these response and file-structure codes, success values are positive and failure values
	 * negative.
	 */
	public static final int ResponseOK = 1;
	public static final int ResponseFail = 2;
	public static final int GetThumbnail_OK = 11;
	public static final int GetFileStruct_OK = 10;
	public static final int GetFileStruct_FAIL = -10;
	public static final int Get_Thumbnail_exception = -11;

	public static final int CONNECT_OK_NEED_ALLOW = 99;
	public static final int CONNECT_OK_ALREADY_ALLOW = 100;
	public static final int CONNECT_OK_NOT_ALLOW = 101;
	public static final int CONNECT_OK = 101;

	public static final int CONNECT_FAIL = -101;

	/**
	 * From here through GET_FILE_LIST, each operation has an OK code and a FAIL code that is its
	 * negation, for example 107 and -107 for zoom info, so the sign alone separates success from
	 * failure.
	 */
	public static final int LAST_THUMB_OK = 102;
	public static final int LAST_THUMB_FAIL = -102;

	public static final int END_OK = 103;
	public static final int END_FAIL = -103;

	public static final int LIVE_OK = 104;
	public static final int LIVE_FAIL = -104;

	public static final int GET_FLASH_INFO_OK = 105;
	public static final int GET_FLASH_INFO_FAIL = -105;

	public static final int STOP_RTSP_OK = 106;
	public static final int STOP_RTSP_FAIL = -106;

	public static final int GET_ZOOM_INFO_OK = 107;
	public static final int GET_ZOOM_INFO_FAIL = -107;

	public static final int INIT_S1_OK = 108;
	public static final int Init_S1_FAIL = -108;

	public static final int CAPTURE_OK = 109;
	public static final int CAPTURE_FAIL = -109;

	public static final int SET_ZOOM_OK = 110;
	public static final int SET_ZOOM_FAIL = -110;

	public static final int SET_FLASH_OK = 111;
	public static final int SET_FLASH_FAIL = -111;

	public static final int SET_BROWSE_MODE_OK = 112;
	public static final int SET_BROWSE_MODE_FAIL = -112;

	public static final int GET_FILE_LIST_OK = 113;
	public static final int GET_FILE_LIST_FAIL = -113;

	/**
	 * The message codes sit in their own range, 1001 to 1008, apart from the result codes above.
	 */
	public static final int MsgForLiveView = 1001;
	public static final int MsgForGpsRequest = 1002;
	public static final int MsgForFileTransfer = 1003;
	public static final int MsgForFlashCoverOpen = 1004;
	public static final int MsgForFlashCoverClose = 1005;
	public static final int MsgForDSCAllowConnect = 1006;
	public static final int MsgForDSCNotAllowConnect = 1007;
	public static final int MsgForCancelTransfer = 1008;

	public static final int BlockCamera_ok = 118;
	public static final int BlockCamera_fail = -118;

	public static final int PUSH_BY_CAMERA_FAIL = 117;

	/**
	 * This is resolved once, when the class is first loaded, by calling
	 * getExternalSDCardDirectory, so the storage choice stays fixed for the process. It always
	 * ends in a slash, and every path below is built from it.
	 */
	public static final String IMAGE_ORIGIONAL_PATH = getExternalSDCardDirectory().getPath() + "/";

	/**
	 * The leading dot in the folder name hides it on Unix-style file systems, and the thumbnail
	 * and temp folders nest under it.
	 */
	private static final String IMAGE_BASE_PATH = IMAGE_ORIGIONAL_PATH
			+ "Android/data/.com.brarovex.dcasst2/";

	public static final String IMAGE_THUMBNAIL_PATH = IMAGE_BASE_PATH
			+ "thumbnial/";

	public static final String IMAGE_THUMBNAIL_LOCAL = IMAGE_BASE_PATH
			+ "thumbnial/local/";
	/**
	 * This nests one level under IMAGE_THUMBNAIL_LOCAL, giving base + thumbnial/local/scaledOri/.
	 */
	public static final String IMAGE_THUMBNAIL_LOCAL_SCALED_ORI = IMAGE_THUMBNAIL_LOCAL
			+ "scaledOri/";

	public static final String IMAGE_ORIGINAL_TEMP_PATH = IMAGE_BASE_PATH
			+ "temp/";
	
	/**
	 * Downloads and the local default both point at the storage root itself, not at the app
	 * folder.
	 */
	public static final String IMAGE_DOWNLOAD_PATH = IMAGE_ORIGIONAL_PATH; 
	
	public static final String LOCAL_DEFAULT_PATH = IMAGE_ORIGIONAL_PATH; 
	
	public static final String GPX_STORAGE_PATH = IMAGE_ORIGIONAL_PATH + "GPX/";

	public static final String TAG = CommonData.class.getSimpleName();

	/**
	 * These are the table and column names for the auto-upload table; the uploaded flag is stored
	 * in a column named has_modified.
	 */
	public static final String AUTO_UPLOAD_TABLE_NAME = "AUTO_UPLOAD";
	public static final String AUTO_UPLOAD_FIELD_ID = "_id";
	public static final String AUTO_UPLOAD_FIELD_DATA = "data";
	public static final String AUTO_UPLOAD_FIELD_EXIST = "exist";
	public static final String AUTO_UPLOAD_FIELD_LAST_MODIFIED = "last_modified";
	public static final String AUTO_UPLOAD_FIELD_HAS_UPLOADED = "has_modified";

	public static final String USER_INFO_TABLE_NAME = "USER_INFO";
	public static final String USER_INFO_FIELD_ACCOUNT = "account";
	public static final String USER_INFO_FIELD_ID = "_id";
	public static final String USER_INFO_FIELD_PASSWORD = "password";
	public static final String USER_INFO_FIELD_SHOW_ACCOUNT_TAG = "show_account_tag";
	public static final String USER_INFO_FIELD_LAST_UPDATE_TIME = "last_update_time";
	public static final String USER_INFO_FIELD_IS_UPLOAD_OPEN = "is_upload_open";

	/**
	 * SP_CURRENT_MODE names a preferences file and SP_CURRENT_MODE_KEY the int key inside it,
	 * whose values 0 to 3 stand for none and the three modes.
	 */
	public static final String SP_CURRENT_MODE = "spCurrentMode";
	public static final String SP_CURRENT_MODE_KEY = "currentmode";
	public static final int SP_CURRENT_MODE_NONE = 0;
	public static final int SP_CURRENT_MODE_SM = 1;
	public static final int SP_CURRENT_MODE_BW = 2;
	public static final int SP_CURRENT_MODE_GPS = 3;
	
	/**
	 * This preference file and key record which screen to go to; the values run 0 to 5, and -1
	 * serves as the default.
	 */
	public static final String SHAREPREFERENCE_NO_3G = "no_3g";
	public static final String SHAREPREFERENCE_NO_3G_KEY_GOTO = "no_3g_goto";
	public static final int SHAREPREFERENCE_NO_3G_KEY_GOTO_VALUE_CAMERA = 0;
	public static final int SHAREPREFERENCE_NO_3G_KEY_GOTO_VALUE_WIFISD = 1;
	public static final int SHAREPREFERENCE_NO_3G_KEY_GOTO_VALUE_LOCAL = 2;
	public static final int SHAREPREFERENCE_NO_3G_KEY_GOTO_VALUE_MAP = 3;
	public static final int SHAREPREFERENCE_NO_3G_KEY_GOTO_VALUE_SETTING = 4;
	public static final int SHAREPREFERENCE_NO_3G_KEY_GOTO_VALUE_VIEWPHOTOS = 5;
	public static final int SHAREPREFERENCE_NO_3G_KEY_GOTO_VALUE_DEFAULT = -1;
	
	/**
	 * Here 1 marks that the first run is over, and -1 is the default value.
	 */
	public static final String SHAREPREFERENCE_FIRST_TIME = "first_time";
	public static final String SHAREPREFERENCE_FIRST_TIME_KEY_ISFIRST = "first_time_isfirst";
	public static final int SHAREPREFERENCE_FIRST_TIME_KEY_ISFIRST_VALUE_NOT_FIRST = 1;
	public static final int SHAREPREFERENCE_FIRST_TIME_KEY_ISFIRST_VALUE_DEFAULT = -1;
	
	public static final String SHAREPREFERENCE_SMARTCONTROL = "SmartControl";
	public static final String SHAREPREFERENCE_SMARTCONTROL_KEY_FLASH_COVER = "Flash_cover";
	public static final String SHAREPREFERENCE_SMARTCONTROL_KEY_ZOOMMAX = "ZoomInfo_max";
	public static final String SHAREPREFERENCE_SMARTCONTROL_KEY_ZOOMCURRENT = "ZoomInfo_current";
	public static final String GOOGLE_PLAT_SERVICE_PACKAGE_NAME = "com.google.android.gms";
	/**
	 * Returns an underscore followed by the current local time as
	 * year_month_day_hour_minute_second, each field zero-padded, so names that share a prefix sort
	 * in time order. A new SimpleDateFormat is created on each call, which avoids sharing that
	 * non-thread-safe class between callers.
	 */
	public static String getCurrentTimeStamp() {
		Date now = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		final String timeStamp = "_" + formatter.format(now);
		return timeStamp;
	}
	
	/**
	 * For folder 100 and file 5 this yields thumb_100_5.jpg; the numbers are not padded.
	 */
	public static String getThumbnailName(int folderNum, int filenum){
		return "thumb_" + folderNum + "_" + filenum + ".jpg";
	}
	
	/**
	 * Starts from the platform external storage directory and swaps in the largest folder under
	 * the storage root only when that directory's total space measures zero or less. Any exception
	 * from the check or the search is logged and swallowed, so a failed search keeps the default
	 * directory as the result.
	 */
	public static File getExternalSDCardDirectory(){
		File file = Environment.getExternalStorageDirectory();
		Log.e(TAG, "call getExternalSDCardDirectory() , getExternalStorageDirectory() = " + file.getPath());
		try{
			// getExternalStorageTotalSpace returns 0 when the path is not a directory, and that
			// case also triggers the fallback.
			if(getExternalStorageTotalSpace(file) <= 0){
				file = getBiggestFolderInRootDir();
			}
			Log.e(TAG, "getExternalSDCardDirectory(), OK ,file = " + file.getPath() );
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG, "Error getExternalSDCardDirectory(), " + ex.getClass() + " ," + ex.getMessage());
		}
		return file;
	}
	
	/**
	 * Returns true when the free bytes at filename are at most fileSize, so equality counts as no
	 * space. A missing path or any failure reads as 0 free bytes, so a nonexistent folder with
	 * fileSize 0 still reports no space.
	 */
	public static boolean checkIsSDcardNoSpace(String filename , long fileSize){
		boolean isNoSpace = false;
		double currentSpace = getFreeSpaceFromFolder(filename);
		if(currentSpace <= fileSize){
			isNoSpace = true;
		}else{
			isNoSpace = false;
		}
		Log.e(TAG, "currentSpace = " + currentSpace);
		Log.e(TAG, "fileSize = " + fileSize);
		Log.e(TAG, "isNoSpace = " + isNoSpace);
		return isNoSpace;
	}
	
	/**
	 * Returns 0 instead of throwing when the path does not exist or the StatFs query fails.
	 */
	private static double getFreeSpaceFromFolder(String filename){
		double freeSpace = 0;
		File folder;
		try{
			folder = new File(filename);
			if(folder.exists()){
				freeSpace = getExternalStorageFreeSpace(folder);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return freeSpace;
	}
	
	/**
	 * Scans the directories under the storage root and keeps the one with the largest total space.
	 * Because the test is >=, a later folder wins a tie, and when every size is 0 the last folder
	 * listed wins. An empty list returns the platform external storage directory. Errors are
	 * logged and rethrown to getExternalSDCardDirectory.
	 */
	private static File getBiggestFolderInRootDir() throws Exception{
		File biggestFolder = Environment.getExternalStorageDirectory();
		try{
			File[] rootFolders = getExternalStorageList(getExternalStorageRootDir());
			double possibleBiggestSize = 0;
			double possibleSize = 0;
			for(File possibleFolder : rootFolders){
				possibleSize = getExternalStorageTotalSpace(possibleFolder);
				if(possibleSize >= possibleBiggestSize){
					possibleBiggestSize = possibleSize;
					biggestFolder = possibleFolder;
				}
			}
			Log.e(TAG, "getBiggestFolderInRootDir(), OK ,file = " + biggestFolder.getPath() );
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG, "Error: getBiggestFolderInRootDir(), " + ex.getClass() + " ," + ex.getMessage());
			throw ex;
		}
		return biggestFolder;
	}
	
	/**
	 * Picks the directory whose children are candidate volumes: the external storage directory
	 * itself if it sits one level below the root, otherwise its parent. For /storage/emulated/0
	 * the parent /storage/emulated is used; if the parent is null or not a directory, the original
	 * is kept.
	 */
	private static File getExternalStorageRootDir()throws Exception{
		File rootDir;
		try{
			File innerDir = Environment.getExternalStorageDirectory();
			if(checkIsRootDir(innerDir)){
				rootDir = innerDir;
			}else{
				File pFile = innerDir.getParentFile();
				if(pFile != null && pFile.isDirectory()){
					rootDir = pFile;
				}else{
					rootDir = innerDir;
				}
			}
			Log.e(TAG, "getExternalStorageRootDir() " + rootDir.getPath());
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG, "Error: getExternalStorageRootDir() " + ex.getClass() + " ," + ex.getMessage());
			throw ex;
		}		
		return rootDir;
	}
	
	/**
	 * Counts separator characters by removing them and comparing lengths. Exactly one means a
	 * top-level path such as /sdcard, while /storage/emulated/0 has three and fails. A null or
	 * non-directory argument returns false.
	 */
	private static boolean checkIsRootDir(File file) throws Exception{
		boolean isRootDir = false;
		if(file != null){
			try{
				if(file.isDirectory()){
					String path = file.getPath();
					String result = path.replace(String.valueOf(File.separatorChar), "");
					int i = path.length() - result.length();
					if(i == 1){
						isRootDir = true;
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
				Log.e(TAG, "Error: checkIsRootDir() " + ex.getClass() + " ," + ex.getMessage());
				throw ex;
			}
		}
		return isRootDir;
	}
	
	/**
	 * Lists the children of rootFile and passes them through fileListFilter. If rootFile is not a
	 * directory, the list starts as null, which ends in an exception rethrown to the caller.
	 */
	private static File[] getExternalStorageList(File rootFile) throws Exception{
		File[] fileList;
		try{
			fileList = null;
			if(rootFile.isDirectory()){
				fileList = rootFile.listFiles();			
			}
			fileList = fileListFilter(fileList);
			String list_log = "";
			for(File f : fileList){
				list_log += f.getPath() + " ";
			}
			Log.e(TAG, "getExternalStorageList() " + list_log);
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG, "Error: getExternalStorageList() " + ex.getClass() + " ," + ex.getMessage());
			throw ex;
		}
		return fileList;
	}
	
	//keep only the entries whose path contains no '.'
	private static File[] fileListFilter(File[] fList){
		File[] filteredFileList;
		try{
			ArrayList<File> tempList = new ArrayList<File>();
			// The whole path is tested, so entries such as .android_secure are removed, and a dot
			// anywhere in the root's own path would drop every entry.
			for(File file : fList){
				if(!file.getPath().contains(".")){
					tempList.add(file);
				}
			}
			filteredFileList = new File[tempList.size()];
			filteredFileList = tempList.toArray(filteredFileList);
		}catch(Exception ex){
			ex.printStackTrace();
			// On failure, such as a null array, the unfiltered input is returned unchanged.
			filteredFileList = fList;
			Log.e(TAG, "Error: fileListFilter() " + ex.getClass() + " ," + ex.getMessage());
		}
		
		return filteredFileList;
	}

	
	/**
	 * Returns the free space in bytes for a directory via StatFs. A non-directory yields 0 instead
	 * of an error, while StatFs failures are rethrown.
	 */
	private static double getExternalStorageFreeSpace(File sdcard) throws Exception{
		double freeSpace = 0; //bytes
		try{

			if(sdcard.isDirectory()){
				StatFs stat = new StatFs(sdcard.getPath());
				freeSpace = getFreeSpaceApi1(stat);
	        	Log.e(TAG, "getExternalStorageFreeSpace() " + sdcard.getPath()  + " ,result = " + freeSpace);
	        }else{
	        	Log.e(TAG, "getExternalStorageFreeSpace() " + sdcard.getPath() + " is not a folder!");
	        }
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG, "Error: getExternalStorageFreeSpace() " + ex.getClass() + " ," + ex.getMessage() + " file = " + sdcard.getPath());
			throw ex;
		}
		return freeSpace;
	}
	
	
	@SuppressWarnings("deprecation")
	private static double getFreeSpaceApi1(StatFs stat) throws Exception{
		double longSpace = 0;
		try{
			// Both factors are cast to double before multiplying, so products beyond the int
			// range, such as 1,000,000 blocks of 4096 bytes, do not overflow.
			double sdAvailSize = (double) stat.getAvailableBlocks()
					* (double) stat.getBlockSize();
			longSpace =  sdAvailSize ; 
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG, "Error: getFreeSpaceApi1() " + ex.getClass() + " ," + ex.getMessage());
			throw ex;
		}
		return longSpace;
	}
	
	/**
	 * Works like getExternalStorageFreeSpace but uses the total block count, so it measures the
	 * volume size rather than what is left.
	 */
	private static double getExternalStorageTotalSpace(File sdcard) throws Exception{
		double totalSpace = 0; //bytes
		try{

			if(sdcard.isDirectory()){
				StatFs stat = new StatFs(sdcard.getPath());
				totalSpace = getTotalSpace(stat);
	        	Log.e(TAG, "getExternalStorageFreeSpace() " + sdcard.getPath()  + " ,result = " + totalSpace);
	        }else{
	        	Log.e(TAG, "getExternalStorageFreeSpace() " + sdcard.getPath() + " is not a folder!");
	        }
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG, "Error: getExternalStorageFreeSpace() " + ex.getClass() + " ," + ex.getMessage() + " file = " + sdcard.getPath());
			throw ex;
		}
		return totalSpace;
	}
	@SuppressWarnings("deprecation")
	private static double getTotalSpace(StatFs stat) throws Exception{
		double longSpace = 0;
		try{
			double sdTotalSize = (double) stat.getBlockCount()
					* (double) stat.getBlockSize();
			longSpace =  sdTotalSize ; 
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG, "Error: getFreeSpaceApi1() " + ex.getClass() + " ," + ex.getMessage());
			throw ex;
		}
		return longSpace;
	}

	/**
	 * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and
	 * outHeight; calculateInSampleSize turns those into an integer shrink factor, and the second
	 * pass decodes with it. A missing file throws before any decoding, while an unreadable one
	 * leaves the sizes at -1, giving a factor of 1, and the final decode returns null.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String filePath,
			int reqWidth, int reqHeight) throws Exception {
		// First decode with inJustDecodeBounds=true to check dimensions
		Log.i(TAG, "filePath= " + filePath);
		checkFileExists(filePath);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// These flags are set on the same options object that is reused later, so they also apply
		// to the second, real decode.
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Throws a plain Exception when the path does not exist; only existence is checked, not
	 * whether the file can be read.
	 */
	private static void checkFileExists(String filePath) throws Exception{
		try{
			File f = new File(filePath);
			if(!f.exists()){
				throw new Exception("Error file not exists");
			}
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
	}
	/**
	 * Returns 1 unless the image exceeds the request in either dimension; otherwise each ratio is
	 * rounded to the nearest integer and the larger one is used. For 4000x3000 into 800x600 both
	 * ratios are 5. For a width of 3000 and a height of 1000 into 500x500 the ratios are 6 and 2,
	 * giving 6. A zero request makes the float ratio infinite, and Math.round then returns
	 * Integer.MAX_VALUE.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) throws Exception {
		// Raw height and width of image
		try{			
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;
			Log.i(TAG, "ori height = " + height + " , ori width = " + width );
			if (height > reqHeight || width > reqWidth) {
	
				// Calculate ratios of height and width to requested height and
				// width
				final int heightRatio = Math.round((float) height
						/ (float) reqHeight);
				final int widthRatio = Math.round((float) width
						/ (float) reqWidth);
	
				// Choose the larger ratio as inSampleSize value
				inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
				Log.i(TAG,
						"heightRatio = " + heightRatio + " , widthRatio = "
								+ widthRatio + " , inSampleSize = " + inSampleSize);
			}
			return inSampleSize;
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG, "Error: calculateInSampleSize");
			throw ex;
		}
	}
	
	/**
	 * Reads Local_Save_Path from the private Setting_Record preferences. When the value is missing
	 * or empty, it first stores DCIM with a synchronous commit, so the first call returns DCIM and
	 * later reads see the same value.
	 */
	public static String getLocalPath(Context context){
    	SharedPreferences SettingData = context.getSharedPreferences("Setting_Record", 0);
    	SharedPreferences.Editor SettingDataEditor = SettingData.edit();
    	String StoragePath = SettingData.getString("Local_Save_Path", "");
    	if(StoragePath == null || StoragePath.equals("")){
    		SettingDataEditor.putString("Local_Save_Path", "DCIM");
        	SettingDataEditor.commit();
    	}
    	
    	return SettingData.getString("Local_Save_Path", "DCIM");
	}
	
	/**
	 * Creates the parent directory from the text up to the last slash, then writes bm as a JPEG at
	 * quality 100. Errors, including a null bitmap, are logged and not rethrown, and the finally
	 * block closes the stream if compress fails before the inner close runs.
	 */
	public static void saveLocalThumb(Bitmap bm, String filePath){
		File DirectoryLV = new File(filePath.substring(0,filePath.lastIndexOf("/")+1));
		if(!DirectoryLV.exists()){
			DirectoryLV.mkdirs();
		}
		File f = new File(filePath);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			Log.e("localicon", "saveLocalThumb ok");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("localicon", "error "+e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Deletes the file if it is present; the result of delete and any exception are ignored, so
	 * callers get no signal of failure.
	 */
	public static void deleteFile(String filePath){
		try{
			File f = new File(filePath);
			if(f.exists()){
				f.delete();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
