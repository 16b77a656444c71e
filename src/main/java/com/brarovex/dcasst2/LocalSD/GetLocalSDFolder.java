/*
 * Scans a directory for JPG, JPEG and PNG images and builds the list of grid entries that is
 * posted to a Handler. run lists the top level of the directory. Loose images there are gathered
 * into one "sdcard" pseudo-folder. Each subfolder is handed to getFolderPicFile, which searches it
 * recursively for its newest image to use as a cover. Folder entries for every depth are added to
 * the shared folderList, so nested folders end up as one flat list. The result is sent as a
 * UI_SET_GRIDVIEW message whose obj is dataList.
 */
package com.brarovex.dcasst2.LocalSD;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Meant to be run on a worker thread, since it walks the file system and reads image headers
 * before posting the result through mHandler.
 */
public class GetLocalSDFolder implements Runnable 
{
	private Handler mHandler;
	private String mDirPath;
	/**
	 * Final result list: the "sdcard" entry comes first when present, followed by every folder
	 * entry in the order folderList received them.
	 */
	ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    /**
     * Filled both by run and by the recursive getFolderPicFile. A nested folder's entry is
     * therefore added before the entry of the folder that contains it.
     */
    ArrayList<HashMap<String, Object>> folderList = new ArrayList<HashMap<String, Object>>();
    /**
     * Used as a prefix joined straight to the bare file name, so images with the same name in
     * different folders get the same icon and scaled paths.
     */
    String mThumbPath = CommonData.IMAGE_THUMBNAIL_LOCAL;
    String mScaledOriPath = CommonData.IMAGE_THUMBNAIL_LOCAL_SCALED_ORI;
    
    
    /**
     * The handler receives the finished list; dirPath is the directory whose top level is scanned.
     */
    public GetLocalSDFolder(Handler handler, String dirPath)
    {
        mHandler = handler;
        mDirPath = dirPath;
    }

    
	public  void run()
	{
		Log.e("localSDBug", "getLocalSDFolder run start..");
		String sdcard_img_url = "";        
		String sdcard_icon_url = "";
		String sdcrad_scaled_ori_url = "";
		// Starts at 0 and is replaced only by a strictly greater timestamp, so an image whose
		// lastModified is 0 never becomes the sdcard cover.
		long sdcard_pic_time = 0;
        ArrayList<HashMap<String, Object>> sdCardFileList = new ArrayList<HashMap<String, Object>>();
        
		File path = new File(mDirPath);
        File[] files = path.listFiles();
        // listFiles() returns null for unreadable or missing directories
        if (files == null)
        {
            // An unreadable directory is treated as empty, so the handler still gets a message,
            // with an empty list.
            files = new File[0];
        }
        for (File entry : files) 
        {
            String fileName = entry.getName();
            
            // Filter hidden files
            if (fileName.startsWith(".")) 
            {
                continue;
            }
                        
            //Folder
            if (entry.isDirectory())
            {
                // Filter cache folder
                if (entry.getName().equals("cache"))
                {
                    continue;
                }
                                
                HashMap<String, Object> hash = new HashMap<String, Object>();
                hash.put("file_name", fileName);
                hash.put("file_size", 0);
                hash.put("file_date", entry.lastModified());
                hash.put("file_type", "folder");
                // This call may already have added entries for this folder's subfolders to
                // folderList.
                FileData tempFile = getFolderPicFile(entry.getAbsolutePath());
                // A folder with no image directly inside it gets no entry, even when its
                // subfolders contain images and are listed.
                if (tempFile.CoverFile != null)
                {                    
                    hash.put("img_url", tempFile.CoverFile.getAbsolutePath());
                    hash.put("icon_url", mThumbPath + tempFile.CoverFile.getName());
                    hash.put("scaled_ori_url", mScaledOriPath + tempFile.CoverFile.getName());
                    hash.put("file_count", tempFile.FileCount);                
                    
                    String type = "type_h";
                    File file  = new File(tempFile.CoverFile.getAbsolutePath()) ;
                    if (file.exists())
                    {
                        FileInputStream is;
                        try 
                        {                                                         
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            // Only the width and height are read, so no pixel memory is allocated
                            // to find the orientation.
                            options.inJustDecodeBounds = true;
                            is = new FileInputStream(tempFile.CoverFile.getAbsolutePath());
                            if (is != null)
                            {                            
                                BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
                                int imageWidth = options.outWidth;
                                int imageHeight = options.outHeight;
                                // Portrait only when strictly taller. For example, 600x800 gives
                                // type_v, while 800x800 and 800x600 give type_h.
                                if (imageHeight > imageWidth)
                                    type = "type_v";
                                else
                                    type = "type_h";
                                is.close();
                            }
                        } 
                        catch (FileNotFoundException e) 
                        {
                            // On a read failure the type keeps its default of type_h.
                            e.printStackTrace();
                        } 
                        catch (IOException e) 
                        {
                            e.printStackTrace();
                        }
                    }
                    hash.put("img_type", type);

                    folderList.add(hash);
                }
            }
            else
            {
                // Takes the text after the last dot, lowercased, so "Photo.JPG" gives "jpg". A
                // name with no dot yields the whole name, because lastIndexOf returns -1 and the
                // +1 makes it 0.
                String subName = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();

                if (subName.equals("jpg") || subName.equals("jpeg") || subName.equals("png")) 
                {
                    HashMap<String, Object> hash = new HashMap<String, Object>();
                    hash.put("file_name", fileName);
                    hash.put("file_size", entry.length());
                    hash.put("file_date", entry.lastModified());
                    hash.put("file_type", "file");
                    hash.put("img_url", entry.getAbsolutePath());
                    hash.put("icon_url", mThumbPath + fileName);
                    hash.put("scaled_ori_url", mScaledOriPath + fileName);
                    // Keeps the newest loose image as the sdcard cover. With timestamps 100, 300,
                    // 200 the second file wins. On equal timestamps the first one listed stays.
                    if (entry.lastModified() > sdcard_pic_time)
                    {
                        sdcard_pic_time = entry.lastModified();
                        sdcard_img_url = entry.getAbsolutePath();
                        sdcard_icon_url = mThumbPath + fileName;
                        sdcrad_scaled_ori_url = mScaledOriPath + fileName;
                        hash.put("file_count", 0);
                    }

                    sdCardFileList.add(hash);
                }                
            }
        }
        
        // The pseudo-folder only exists when at least one loose image was found, and its count is
        // the number of those images.
        if (sdCardFileList.size() > 0)
        {
            HashMap<String, Object> hash = new HashMap<String, Object>();
            hash.put("file_name", "sdcard");
            hash.put("file_size", 0);
            // A date of 0 marks this entry as synthetic rather than taken from a real folder.
            hash.put("file_date", 0);
            hash.put("file_type", "folder");
            hash.put("img_url", sdcard_img_url);
            hash.put("icon_url", sdcard_icon_url);          
            hash.put("file_count", sdCardFileList.size());
            hash.put("scaled_ori_url", sdcrad_scaled_ori_url); 
            String type = "type_h";
            File file  = new File(sdcard_img_url) ;
            if (file.exists())
            {
                FileInputStream is;
                try {                                                          
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    options.inJustDecodeBounds = true;
                    is = new FileInputStream(sdcard_img_url);
                    if (is != null)
                    {                            
                        BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
                        int imageWidth = options.outWidth;
                        int imageHeight = options.outHeight;
                        if (imageHeight > imageWidth)
                            type = "type_v";
                        else
                            type = "type_h";
                        is.close();
                    }
                } catch (FileNotFoundException e) 
                {
                    e.printStackTrace();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
            hash.put("img_type", type);
            dataList.add(hash);
        }
        
        if (folderList.size() > 0)
        {
            // Appended after the sdcard entry so the pseudo-folder is always at index 0 when it
            // exists.
            dataList.addAll(folderList);
        }
        // The message carries dataList itself as obj, with what set to
        // LocalSDActivity.UI_SET_GRIDVIEW.
        Message msg = mHandler.obtainMessage(LocalSDActivity.UI_SET_GRIDVIEW, dataList);
        mHandler.sendMessage(msg);
        Log.e("localSDBug", "   getLocalSDFolder run end..");
	};
	

	/**
	 * Returns the newest direct image of folderPath and the number of direct images. As a side
	 * effect, it adds an entry to folderList for each subfolder at any depth that has its own
	 * cover. Synchronized on this instance; the recursive calls run on the same thread, so they
	 * re-enter the lock without blocking.
	 */
	private synchronized FileData getFolderPicFile(String folderPath)
    {		 
        FileData mFileData = new FileData();
        // The cover stays null when no image has a positive timestamp, and the caller then leaves
        // this folder unlisted.
        long time = 0L;
        int count = 0; 

        File path = new File(folderPath);
        File[] files = path.listFiles();	
        // listFiles() returns null for unreadable or missing directories
        if (files == null)
        {
            files = new File[0];
        }
        for (File entry : files) 
        {
            String fileName = entry.getName();

            // Filter hidden files
            if (fileName.startsWith(".")) 
            {
                continue;
            }          

            if (entry.isFile()) 
            {
                String subName = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();           
                if (subName.equals("jpg") || subName.equals("jpeg") || subName.equals("png")) 
                {
                    // Strictly greater, so among equal timestamps the first file listed is the
                    // cover.
                    if (entry.lastModified() > time)
                    {
                        mFileData.CoverFile = entry;
                        time = entry.lastModified();
                    }
                    // Counts every direct image, including ones that did not become the cover.
                    // Images in subfolders are not counted.
                    count++;
                }
            }
            else if (entry.isDirectory())
            {
                
                if (entry.getName().equals("cache"))
                {
                    continue;
                }
                
                HashMap<String, Object> hash = new HashMap<String, Object>();
                hash.put("file_name", fileName);
                hash.put("file_size", entry.length());
                hash.put("file_date", entry.lastModified());
                hash.put("file_type", "folder");

                
                // The recursion repeats the same scan one level down. Its subfolder entries are
                // added before this one.
                FileData tempFile = getFolderPicFile(entry.getAbsolutePath());
                if (tempFile.CoverFile != null)
                {                    
                    hash.put("img_url", tempFile.CoverFile.getAbsolutePath());
                    hash.put("icon_url", mThumbPath + tempFile.CoverFile.getName());
                    hash.put("scaled_ori_url", mScaledOriPath + tempFile.CoverFile.getName());                    
                    hash.put("file_count", tempFile.FileCount);

                    String type = "type_h";                    
                    File file  = new File(tempFile.CoverFile.getAbsolutePath()) ;
                    if (file.exists())
                    {
                        FileInputStream is;
                        try {                                                           
                            is = new FileInputStream(tempFile.CoverFile.getAbsolutePath());
                            if (is != null)
                            {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPurgeable = true;
                                options.inInputShareable = true;
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);                                                         
                                int imageWidth = options.outWidth;
                                int imageHeight = options.outHeight;

                                if (imageHeight > imageWidth)
                                    type = "type_v";
                                else
                                    type = "type_h";
                                is.close();                            
                            }
                        } 
                        catch (FileNotFoundException e) 
                        {
                            e.printStackTrace();
                        } 
                        catch (IOException e) 
                        {
                            e.printStackTrace();
                        }
                    }
                    // Defaults to type_h when the cover's bounds could not be read.
                    hash.put("img_type", type);    
                    folderList.add(hash);
                }
            }
        }

        mFileData.FileCount = count;
        
        return mFileData;
    }
	
    /**
     * Carries the pair of results from a folder scan: CoverFile is the newest direct image or
     * null, and FileCount is the number of direct images.
     */
    class FileData
    {
        File CoverFile;
        int FileCount;
    }
}
