/*
 * Scans one directory, without recursion, for visible regular files with a jpg, jpeg or png
 * extension. Each file becomes a map of name, size, modification time and derived paths. The maps
 * are sorted oldest first and posted to the handler as UI_SET_FILE_GRIDVIEW. Given such maps, the
 * icon helpers write a 100 by 100 thumbnail to icon_url when no file exists there.
 */
package com.brarovex.dcasst2.LocalSD;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GetLocalSDFile implements Runnable{

	private Handler mHandler;
	private String mDirPath;
	private ArrayList<HashMap<String, Object>> mFileList = new ArrayList<HashMap<String, Object>>();
	private Context mContext;
	String mThumbPath = CommonData.IMAGE_THUMBNAIL_LOCAL;
	String mScaledOriPath = CommonData.IMAGE_THUMBNAIL_LOCAL_SCALED_ORI;
	
	public GetLocalSDFile(Handler handler, String dirPath, Context context){
		mHandler = handler;
		mDirPath = dirPath;
		mContext = context;
	}
	
	@Override
	public void run() {
		File path = new File(mDirPath);
		File[] dirs = path.listFiles();
		// listFiles returns null for a missing path, a non-directory or an I/O error; the empty
		// array still lets an empty list be sent.
		if(dirs == null) dirs = new File[0];
		for(File data : dirs){
			String fileName = data.getName();
			if(!fileName.startsWith(".") && data.isFile()){
				// Takes the text after the last dot, lowercased, so IMG_01.JPG gives jpg. A name
				// without a dot yields the whole name, because lastIndexOf returns -1.
				String subName = fileName.substring(fileName.lastIndexOf(".")+1,fileName.length()).toLowerCase();
				if(subName.equals("jpg") || subName.equals("jpeg") || subName.equals("png")){
					HashMap<String,Object> hash = new HashMap<String,Object>();
		    		hash.put("file_name", fileName);
		    		hash.put("file_size", data.length());
		    		hash.put("file_date", data.lastModified());
		    		hash.put("file_type", "file");
		    		hash.put("img_url", data.getAbsolutePath());
		    		// Paths are plain concatenations with the file name, so same-named files from
		    		// different folders share one icon path and one scaled path.
		    		hash.put("icon_url", mThumbPath + fileName);
		    		hash.put("scaled_ori_url", mScaledOriPath + fileName);
		    		hash.put("file_count", 0);
		    		mFileList.add(hash);
				}
	    	}	 
		}
		
		Collections.sort(mFileList , new Comparator<HashMap<String, Object>>(){
			@Override
			public int compare(HashMap<String, Object> lhs,	HashMap<String, Object> rhs) {
				// Sorts ascending by the stored modification time; a missing or unparsable value
				// makes the pair compare equal.
				int result = 0;
				try{
					String lhsstrDate = lhs.get("file_date").toString();
		    		String rhsstrDate = rhs.get("file_date").toString();
					result=Long.valueOf(lhsstrDate).compareTo(Long.valueOf(rhsstrDate));
				}catch(Exception e){
					e.printStackTrace();
				}
				return result;
			}
			
		});
		
		// 207: file list fetched
		Message msg = mHandler.obtainMessage(LocalSDActivity.UI_SET_FILE_GRIDVIEW, mFileList);
		mHandler.sendMessage(msg);
	}

	private void createIcon(ArrayList<HashMap<String, Object>> fileList){
		for(int i = 0; i < fileList.size(); i++){
			processCreateIcon(fileList.get(i));
		}
	}
	
	private void processCreateIcon(HashMap<String, Object> hMap){
		if(!checkIconExists(hMap)){
			createIconFile(hMap);
		}
	}
	
	/**
	 * Any failure reading icon_url counts as absent, which leads to an attempt to create the icon.
	 */
	private boolean checkIconExists(HashMap<String, Object> hMap){
		boolean isExists = false;
		try{
			String iconFilePath = hMap.get("icon_url").toString();
			File file = new File(iconFilePath);
			if(file.exists()){
				isExists = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isExists;
	}
	
	private void createIconFile(HashMap<String, Object> hMap){
		try{
			String imgurl = hMap.get("img_url").toString();
			String iconURL = hMap.get("icon_url").toString();
			File file = new File(imgurl);
			if(file.exists()){
				// The source must still exist, and nothing is saved when every thumbnail source
				// yields null.
				Bitmap bitmap = CreateBitmapThumb.create(mContext, imgurl, 100, 100, MediaStore.Images.Thumbnails.MICRO_KIND);
				if(bitmap != null){
					Log.e("getlocalsd", "call savelocalThumb");
					CommonData.saveLocalThumb(bitmap, iconURL);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
