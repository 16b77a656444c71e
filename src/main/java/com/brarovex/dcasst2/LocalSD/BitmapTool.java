package com.brarovex.dcasst2.LocalSD;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;

import java.io.File;

/**
 * Makes the 100 x 100 icon of a local image and saves it to the icon path.
 */
public class BitmapTool {

	/**
	 * Returns the icon, or null when the image is missing or cannot be decoded.
	 */
	public static Bitmap createIconFile(Context context, String imgUrl, String iconUrl){
		Bitmap bitmap = null;
		try{
			File file = new File(imgUrl);
			if(file.exists()){
				bitmap = CreateBitmapThumb.create(context, imgUrl, 100, 100, MediaStore.Images.Thumbnails.MICRO_KIND);
				if(bitmap != null){
					Log.e("BitmapTool", "call savelocalThumb");
					CommonData.saveLocalThumb(bitmap, iconUrl);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return bitmap;
	}
}
