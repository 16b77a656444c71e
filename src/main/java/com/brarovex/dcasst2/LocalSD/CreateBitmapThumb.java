/*
 * Produces a thumbnail bitmap for an image file by trying three sources in turn, each only if the
 * one before gave nothing. The sources are the EXIF-embedded preview, the MediaStore thumbnail of
 * the matching row, and a sampled decode of the file. Any exception ends the search and returns
 * whatever was obtained so far, possibly null.
 */
package com.brarovex.dcasst2.LocalSD;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;

public class CreateBitmapThumb {
	
	private static BitmapFactory.Options options = new BitmapFactory.Options();
	
	// Tries the EXIF thumbnail first, then the MediaStore thumbnail, then decodes the file itself.
	public static Bitmap create(Context context, String path, int mWidth, int mHeight, int thumbnails_option){
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inJustDecodeBounds = false;
		Bitmap bmp = null;
		
		try{
			ExifInterface exif=new ExifInterface(path);
			if(exif.hasThumbnail()){
				Log.e("localSDBug", "get thumb by EXIF start");
				byte[] jpegs = exif.getThumbnail();
				Bitmap bitmap = BitmapFactory.decodeByteArray(jpegs,0,jpegs.length);
				if(bitmap != null){
					// extractThumbnail makes a centered copy of exactly mWidth by mHeight. The
					// full decoded preview is then recycled, since only the extracted copy is
					// kept.
					bmp = ThumbnailUtils.extractThumbnail(bitmap, mWidth, mHeight, thumbnails_option);
					bitmap.recycle();
				}
				Log.e("localSDBug", "get thumb by EXIF ok");
			}
			if(bmp == null){
				ContentResolver resolver = context.getContentResolver();
				Log.e("localSDBug", "get thumb by MediaStore start");
				// Finds the row whose _data column equals the exact path. Column 0 of the
				// projection is the _id handed to getThumbnail, and thumbnails_option selects the
				// thumbnail kind.
				Cursor mediaCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id","_data"}, "_data=?", new String[]{path}, null); 
				Log.e("localSDBug", "   query ok");
				if(mediaCursor.getCount() > 0){
					mediaCursor.moveToFirst();
					bmp = MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaCursor.getInt(0), thumbnails_option, null);
				}
				mediaCursor.close();
				Log.e("localSDBug", "get thumb by MediaStore ok");
				if(bmp == null){
					Log.e("localSDBug", "get thumb by decode start");
					// As a last resort, the original file itself is decoded, passing the requested
					// width and height.
					bmp = CommonData.decodeSampledBitmapFromResource(path, mWidth, mHeight);
					Log.e("localSDBug", "get thumb by decode ok");
				}
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
		}


		return bmp;
	}
}
