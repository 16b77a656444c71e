/*
 * Fetches a directory listing over HTTP from CommonData.DSC_IP and parses each comma-separated
 * line into a map of name, path, size, date, type and URLs. Folders go into fileList at once,
 * while ".jpg" files collect in tempList and are appended after all folders, so folders come
 * first; other files are dropped. The manager then receives both lists and the folder count, and
 * message 113 is posted, even when the request or parsing failed.
 */
package com.brarovex.dcasst2.task.wifisd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dcasst2.common.CommonData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifisdGetFileList implements Runnable {

	private ApiManager mApiManager;
	private Handler mHandler;
	private String mDirPath;
	
	public WifisdGetFileList(ApiManager apiManager, String dirPath) {
		mApiManager = apiManager;
		mHandler = mApiManager.getHandler();
		
		mDirPath = dirPath;
	}
	
	@Override
	public void run() {
		if(checkIsCanceled() == false) {
	        ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
	        ArrayList<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	        int wifisdFolderNum = 0;
	
	    	String FILE_LIST_URL = "http://" + CommonData.DSC_IP + "/command.cgi?op=100&DIR=/" + mDirPath;
	    	Log.e(CommonData.TAG, "FILE_LIST_URL = " + FILE_LIST_URL);
	    	
	    	 String str = "";
	        BufferedReader reader = null;
	        
	        try{
	            URL url = new URL(FILE_LIST_URL);
	            URLConnection conn = url.openConnection();
	            conn.setConnectTimeout(3000);
	            conn.setReadTimeout(3000);
	            conn.connect();
	            // Reading as ISO-8859-1 maps each byte to one char, so the later getBytes(CHARSET)
	            // recovers the raw bytes, and decoding them again as UTF-8 restores non-Latin
	            // names.
	            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),CHARSET));
	            // the first line is a header and is skipped
	            str = reader.readLine();
	            
	            long filesize = 0;
	        	String filename = "";
	        	String folderpath = "";
	        	String imgURL = "";
	        	String iconURL = "";//thumbnail
	        	String type = "";
	        	Date mDate;
	        	while((str = reader.readLine()) != null){
	            	
	                Log.d(CommonData.TAG, "line: " + str);
	                
	                // Fields used are 0 folder path, 1 name, 2 size, 3 attributes, 4 packed date
	                // and 5 packed time. A shorter line throws ArrayIndexOutOfBoundsException,
	                // which ends the whole loop and keeps only the entries parsed so far.
	                String[] parts = str.split(",");
	                Log.d(CommonData.TAG, "parts.length = " + parts.length);
	                filesize = Long.parseLong(parts[2]);
	                filename = new String(parts[1].getBytes(CHARSET), "utf-8");
	                folderpath = new String(parts[0].getBytes(CHARSET), "utf-8");
	                Log.d(CommonData.TAG, "parts[1] = " + parts[1] + ", parts[0] = " + parts[0]);
	                Log.d(CommonData.TAG, "filename = " + filename + ", folderpath = " + folderpath);
	                imgURL = "http://" + CommonData.DSC_IP + folderpath + "/" + filename + "?size=" + filesize;
	                
	                // date and time are packed FAT bit fields
	                int date = Integer.parseInt(parts[4]);
	                // Day is bits 0-4, month bits 5-8 and year bits 9-15 counted from 1980; e.g.
	                // date 33 gives d=1, m=0, y=1980. The minus one yields the zero-based month
	                // that Calendar.set expects.
	                int d = date & 0x1f;
	    			int m = ((date & 0x1e0) >> 5) - 1;
	    			int y = ((date & 0xfe00) >> 9) + 1980;
	    			int time = Integer.parseInt(parts[5]);
	    			// Seconds are stored in two-second units in bits 0-4, minutes in bits 5-10 and
	    			// hours in bits 11-15; e.g. time 2085 gives s=10, mi=1, h=1.
	    			int s = (time & 0x1f) * 2;
	    			int mi = (time & 0x7e0) >> 5;
	    			int h = (time & 0xf800) >> 11;
	                
	                // Calendar.set does not clear the milliseconds taken from getInstance(), so
	                // file_date may carry the sub-second part of the current time.
	                Calendar mCalendar = Calendar.getInstance();
	        		mCalendar.set(y,m,d,h,mi,s);
	        		mDate = mCalendar.getTime();
	        		Log.d(CommonData.TAG, mDate.toString());
	        		
	        		iconURL = "";
	                type = "";
	                long attr = Long.parseLong(parts[3]);
	                // Bit 0x10 of the attributes marks a folder here; any other entry is kept only
	                // if its name ends in ".jpg".
	                if((attr & 0x00000010) == 0){
	                    // The name must end in ".jpg", in any case.
	                    Pattern pattern = Pattern.compile("\\.jpg$", Pattern.CASE_INSENSITIVE);
	                    Matcher matcher = pattern.matcher(filename);
	                    int end_str = 0;
	                    if(matcher.find()) {
	                    	end_str = matcher.end();
	                    }
	                    // end_str stays 0 when there is no match, so such a file keeps an empty
	                    // type and is added to neither list.
	                    if(end_str > 0){
	                    	
	                    	iconURL = "http://" + CommonData.DSC_IP + "/thumbnail.cgi?" + folderpath + "/" + filename;
	                        type = "file";//wifisd
	                        all_folder = false;
							// The time stamp is prefixed after imgURL and iconURL are built, so
							// only the stored file_name changes and the URLs still name the file
							// on the card.
							filename = CommonData.getCurrentTimeStamp() + filename;
	                    }
	                }else{
	                    type = "folder";//wifisd
	                    
	                }
	                
	                Log.e(CommonData.TAG, "file_name = " + filename);
	                Log.e(CommonData.TAG, "folder_path = " + folderpath);
	                Log.e(CommonData.TAG, "file_size = " + filesize);
	                Log.e(CommonData.TAG, "file_date = " + mDate.toString());
	                Log.e(CommonData.TAG, "file_type = " + type);
	                Log.e(CommonData.TAG, "img_url = " + imgURL);
	                Log.e(CommonData.TAG, "icon_url = " + iconURL);
	                
	                HashMap<String, Object> hash = new HashMap<String, Object>();
	                hash.put("file_name", filename);
					hash.put("folder_path", folderpath);
					hash.put("file_size", filesize);
					hash.put("file_date", mCalendar.getTimeInMillis());
					hash.put("file_type", type);
					hash.put("img_url", imgURL);
					hash.put("icon_url", iconURL); 
					
					if(type.equals("folder")){
		            	wifisdFolderNum++;
		            	fileList.add(hash);
		            }else if(type.equals("file")){
		            	tempList.add(hash);//transfer to fileList
		            }                
	        	}
	        	fileList.addAll(tempList);
	        	Log.e("BenQCamera", "wifisd fileList.size() = " + fileList.size());
	        	
	        } catch (final MalformedURLException e) {
	            e.printStackTrace();
	            Log.e("BenQCamera", "wifisd MalformedURLException");
	            
	        } catch (final IOException e) {
	            e.printStackTrace();
	            Log.e("BenQCamera", "wifisd IOException");
	            
	        } catch (final NumberFormatException e) {
	            // A malformed number field also stops parsing at that line; like the other errors,
	            // it is only logged.
	            e.printStackTrace();
	        } catch (final ArrayIndexOutOfBoundsException e) {
	            e.printStackTrace();
	        } finally {
	        	if(reader != null)
	        		try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
	        }
	        Log.e("BenQCamera", "wifisd fileList = " + fileList);
	        Log.e("BenQCamera", "wifisd tempList = " + tempList);
	        Log.e("BenQCamera", "wifisd wifisdFolderNum = " + wifisdFolderNum);
	        
	        // This runs even after an IOException or a parse error, so the lists may be empty or partial.
	        sendFileListToUI(fileList);
	        sendTempFileListToUI(tempList);
	        sendWifisdFolderNumToUI(wifisdFolderNum);
	        
	        Message msg = mHandler.obtainMessage(113);
	        mHandler.sendMessage(msg);
			
		}
	}
	
    private void sendFileListToUI(ArrayList<HashMap<String, Object>> fileList) {
    	mApiManager.sendFileListToUI(fileList);
    }
    
    private void sendTempFileListToUI(ArrayList<HashMap<String, Object>> tempList) {
    	mApiManager.sendTempFileListToUI(tempList);
    }
	
    private void sendWifisdFolderNumToUI(int wifisdFolderNum) {
    	mApiManager.sendWifisdFolderNumToUI(wifisdFolderNum);
    }
	
	private boolean checkIsCanceled() {
		boolean isCanceled = false;
		// The task counts as canceled whenever mGetFileList.mObjToCancel holds anything other than
		// this instance's toString(), including null.
		if(toString().equals(mApiManager.mGetFileList.mObjToCancel) == false)
			isCanceled = true;
		return isCanceled;
	}
	
	/**
	 * Although declared after run(), this instance field initializer runs before the constructor
	 * body, so run() always sees the value.
	 */
	private String CHARSET = "ISO-8859-1";
	boolean all_folder = true;
}
