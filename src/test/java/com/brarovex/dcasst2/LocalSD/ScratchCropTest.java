package com.brarovex.dcasst2.LocalSD;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CropView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

@RunWith(AppRunner.class)
public class ScratchCropTest {
	@Test
	public void explore() throws Exception {
		Phone.boot();
		int[][] sizes = { { 640, 480 }, { 480, 640 }, { 1000, 750 }, { 4000, 3000 }, { 3000, 4000 }, { 1024, 768 }, { 800, 600 }, { 1280, 720 }, { 720, 1280 }, { 1920, 1080 }, {80,60}, {60,80}, {2592,1944}, {1944,2592} };
		for (int[] sz : sizes) {
			File f = File.createTempFile("crop", ".jpg");
			ImageIO.write(new BufferedImage(sz[0], sz[1], BufferedImage.TYPE_INT_RGB), "jpg", f);
			CropActivity c = Robolectric.buildActivity(CropActivity.class, new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("file_path", f.getPath())).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			CropView v = c.findViewById(R.id.iv_image);
			int W = c.mbitmap.getWidth(), H = c.mbitmap.getHeight();
			// drag top edge far up, bottom edge far down, left edge far left, right far right
			drag(v, v.getWidth() / 2f, v.getmCropTop(), v.getWidth() / 2f, -100);
			drag(v, v.getWidth() / 2f, v.getmCropButtom(), v.getWidth() / 2f, 5000);
			int y = v.getSavedY(), h = v.getSavedHeight();
			drag(v, v.getmCropLeft(), (v.getmCropTop()+v.getmCropButtom())/2, -100, (v.getmCropTop()+v.getmCropButtom())/2);
			drag(v, v.getmCropRight(), (v.getmCropTop()+v.getmCropButtom())/2, 5000, (v.getmCropTop()+v.getmCropButtom())/2);
			System.out.println("DBG " + sz[0] + "x" + sz[1] + " bmp " + W + "x" + H + " view " + v.getWidth() + "x" + v.getHeight() + " scale " + v.getmScaleX() + " y+h " + (y + h) + " x+w " + (v.getSavedX() + v.getSavedWidth()) + " rect " + v.getSavedX() + "," + v.getSavedY() + "," + v.getSavedWidth() + "," + v.getSavedHeight());
		}
	}

	static void drag(CropView v, float x0, float y0, float x1, float y1) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
