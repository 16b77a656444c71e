/*
 * Records downloaded image paths and later asks the system media scanner to index them.
 * addDownloadFileName queues a path and at once makes a 100 by 100 local thumbnail for it on the
 * caller's thread. scan then starts a new thread that sends one ACTION_MEDIA_SCANNER_SCAN_FILE
 * broadcast per queued path and clears the queue. The queue is appended on the caller's thread and
 * read on the scan thread with no locking here, so paths need to be added before scan is called
 * rather than during it.
 */
package com.brarovex.dcasst2.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.brarovex.dcasst2.LocalSD.CreateBitmapThumb;

import java.io.File;
import java.util.ArrayList;

public class ImageMediaScanner {

	Context mContext;
	ArrayList<String> mDownloadFileNameGroup;
	
	public ImageMediaScanner(Context aContext)
	{
		mContext = aContext;
		mDownloadFileNameGroup = new ArrayList<String>();
	}
	
	public void addDownloadFileName(String filename)throws Exception
	{
		if(mDownloadFileNameGroup != null)
		{
			mDownloadFileNameGroup.add(filename);
			Log.e("mediascan", "addDownloadFileName "+filename);
		}

		// The thumbnail is attempted even if the list is null.
		createIcon(filename);
	}
	
	private void createIcon(String filename){

		Bitmap source = CreateBitmapThumb.create(mContext, filename, 100, 100, 3);
		// Keeps only the file name after the last separator, so dir/a.jpg is saved as
		// IMAGE_THUMBNAIL_LOCAL + "a.jpg"; a path without a separator is kept whole.
		filename = filename.substring(filename.lastIndexOf(File.separator) + 1);
		Log.e("localicon", "source = "+source+" ,filename = "+filename );
		// A null thumbnail, for example when the file cannot be decoded, is skipped without error.
		if(source != null)
			CommonData.saveLocalThumb(source, CommonData.IMAGE_THUMBNAIL_LOCAL +filename);
	}

	public void scan()throws Exception
	{
		Thread thread = new Thread(){
			@Override
			public void run() {
				super.run();
				try{
					scanFromDownloadFileNameGroup();
				}catch(Exception e)
				{
					e.printStackTrace();
					Log.e("mediascan", "Error scan "+e.getMessage());
				}
			};
		};
		thread.start();		
	}
	
	
	private void scanFromDownloadFileNameGroup()throws Exception
	{
		try
		{
			Log.e("mediascan", "mDownloadFileNameGroup.size() = "+mDownloadFileNameGroup.size());
			// The count is taken once, so paths added during the loop are not scanned but are
			// removed by the clear that follows.
			int count = mDownloadFileNameGroup.size();
			for(int i = 0; i<count ; i++)
			{
				
				scanFile(mDownloadFileNameGroup.get(i));
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.e("mediascan", "Error scanFromDownloadFileNameGroup "+e.getMessage());
		}
		finally
		{
			// Runs even when a broadcast throws, so paths that were not scanned are dropped rather
			// than retried.
			clearDownloadFileNameGroup();
		}
	}
	
	private void clearDownloadFileNameGroup()throws Exception
	{
		if(mDownloadFileNameGroup != null)
		mDownloadFileNameGroup.clear();
	}
	
	private void scanFile(String filename)throws Exception
	{
		Uri uri = Uri.parse("file://"+ filename);
		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		Log.e("mediascan", "scanFile "+filename);
	}
	
	
	
}
