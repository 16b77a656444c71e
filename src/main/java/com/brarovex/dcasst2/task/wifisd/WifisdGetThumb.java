/*
 * Loads one thumbnail off the UI thread for a list cell whose ImageView is tagged with mIvTag. The
 * three execute parameters are the item type, the file name and the icon URL. The background step
 * first tries a cached file under the thumb path, and otherwise downloads the icon, decodes it and
 * stores it as a JPEG in that folder. It reports a decoded bitmap to the listener under mKey. The
 * UI step shows the bitmap, or a folder icon, only if the view still carries the same tag.
 * mIsFolder is set in the background and read in onPostExecute.
 */
package com.brarovex.dcasst2.task.wifisd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dacsst2.apicontrol.onCreateThumbListener;
import com.brarovex.dcasst2.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class WifisdGetThumb extends AsyncTask<String, Integer, Bitmap>
{
	private ApiManager mApiManager;
	private ImageView mIvThumb;
	private String mIvTag, mKey;
	
	private BitmapFactory.Options mOptions = new BitmapFactory.Options();
	
	private String mType;
	private String mFileName;
	private String mIconURL;
	private String mThumbPath;
	
	private boolean mIsFolder;
	
	private onCreateThumbListener mOnCreateThumbListener;
	
	public WifisdGetThumb(ApiManager apiManager, ImageView ivThumb, String tag, String key, 
										onCreateThumbListener l)
	{
		mApiManager = apiManager;
		mIvThumb = ivThumb;
		mIvTag = tag;
		mKey = key;
		mOnCreateThumbListener = l;
		
		// The thumb path is read once, at construction. File names are appended to it directly,
		// with no separator added.
		mThumbPath = mApiManager.getThumbPath();
		
		mOptions.inPurgeable = true;
		mOptions.inInputShareable = true;
		// Decode the full bitmap, not just its bounds.
		mOptions.inJustDecodeBounds = false;
	}

	@Override
	protected Bitmap doInBackground(String... params)
	{
		// Parameter order is fixed: type, file name, icon URL. Fewer than three parameters throws
		// ArrayIndexOutOfBoundsException.
		mType = params[0];
		mFileName = params[1];
		mIconURL = params[2];
	
		Bitmap bmp = null;
		
		// Only the tag is read here: the cell may not be attached yet while getView still runs.
		if (mIvThumb.getTag().toString().equals(mIvTag))
		{
			bmp = getThumb();
			
			// The listener runs here on the worker thread, before onPostExecute, and only for a
			// non-null bitmap.
			createListen(bmp);
		}
		return bmp;
	}
	
	@Override
	protected void onPostExecute(Bitmap result)
	{
		super.onPostExecute(result);
		if (checkAction())
		{
			// A null result for a non-folder item leaves the view's current image unchanged.
			if (result != null)
				mIvThumb.setImageBitmap(result);
			else if (mIsFolder)
				mIvThumb.setImageResource(R.drawable.ic_folder);
		}
	}
	
	// The view must still be visible and not yet recycled for another item
	private boolean checkAction()
	{
		return mIvThumb.isShown() && mIvThumb.getTag().toString().equals(mIvTag);
	}
	
	private Bitmap getThumb()
	{
		Bitmap result = getFromFileIfExists();
		
		// The cache is checked first, and folders are never downloaded. mIsFolder is only set when
		// a cached file exists and the type contains "folder".
		if ((result == null) && (!mIsFolder))
			result = getFromApi();
		
		return result;
	}
	
	private Bitmap getFromFileIfExists()
	{
		Bitmap result = null;
		// A name that resolves outside the thumb folder, such as one containing "..", yields null
		// here. For a non-folder the icon is still downloaded, but it is not saved.
		if (!isInThumbFolder(mThumbPath + mFileName))
			return result;
		File checkExist = new File(mThumbPath + mFileName);
		
		if (checkExist.exists())
		{
			// This is a substring match, so any type containing "folder" counts as a folder.
			if (mType.indexOf("folder") >= 0)
				mIsFolder = true;
			else
			{
				FileInputStream thumbFile;
				
				try
				{
					thumbFile = new FileInputStream(mThumbPath + mFileName);
					if (thumbFile != null)
					{
						FileDescriptor fd = thumbFile.getFD();
					
						// If the decode fails it returns null, and getThumb then falls back to the
						// download.
						result = BitmapFactory.decodeFileDescriptor(fd, null, mOptions);
						thumbFile.close();
					}
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}	
			}
		}
		return result;
	}
	
	private Bitmap getFromApi()
	{
		Bitmap result = null;
		URL mURL;
		InputStream bis = null;
		ByteArrayOutputStream baos = null;
		BufferedInputStream bistemp = null;
		
		try {
			mURL = new URL(mIconURL);

			URLConnection uc = mURL.openConnection();
			// Each limit is 4000 ms: one for connecting and one for each blocking read.
			uc.setConnectTimeout(4000);
			uc.setReadTimeout(4000);
			uc.connect();

			bis = new BufferedInputStream(uc.getInputStream());

			bistemp = new BufferedInputStream(bis, 8192);

			baos = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];

			int len = -1;

			// The whole response is buffered in memory before it is decoded.
			while ((len = bistemp.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}

			if (baos != null) {
				byte[] byteArray = baos.toByteArray();
				result = BitmapFactory.decodeByteArray(byteArray, 0,
						byteArray.length);

				// Only a successfully decoded image is cached, and only when its target path stays
				// inside the thumb folder.
				if (result != null && isInThumbFolder(mThumbPath + mFileName))
					saveOneBitmap(result, mThumbPath + mFileName);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		finally {

			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {
				}
			}

			if (bistemp != null) {
				try {
					bistemp.close();
				} catch (Exception e) {
				}
			}

			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
				}
			}

		}

		return result;
	}
	
	public void saveOneBitmap(Bitmap bmp, String bitName)
	{
		OutputStream fout = null;
		try
		{
			fout = new FileOutputStream(bitName);
			// The image is re-encoded as JPEG at quality 100, whatever the source format was. On
			// an IOException the partial file is deleted, so a truncated file is not read back as
			// a cache hit later.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			fout.flush();
			fout.close();
		} catch (IOException e)
		{
			e.printStackTrace();
			if (fout != null)
			{
				try
				{
					fout.close();
				} catch (IOException ignored)
				{
				}
			}
			new File(bitName).delete();
		}
	}
	
	private boolean isInThumbFolder(String path)
	{
		try
		{
			// The base is the parent of mThumbPath plus "x". For "/a/b/" the base is /a/b; for
			// "/a/b" it is /a.
			File base = new File(mThumbPath + "x").getAbsoluteFile().getParentFile();
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			String target = new File(path).getCanonicalPath();
			// Canonical paths resolve ".." and symlinks. The trailing separator keeps a sibling
			// such as "/a/bc" from matching the base "/a/b".
			return target.startsWith(basePath);
		} catch (IOException e)
		{
			// A path that cannot be resolved counts as outside the folder.
			return false;
		}
	}
	
	private void createListen(Bitmap bmp)
	{
		if (mOnCreateThumbListener != null)
		{
			if (bmp != null)
			{
				mOnCreateThumbListener.onCreateOk(mKey, bmp);
			}
		}
	}

}
