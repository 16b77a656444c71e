package com.brarovex.dcasst2.LocalSD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.TextView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.EntranceActivity;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.CropView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** J18-J20: the phone files tab, one photo with rotate and crop, sharing. */
@RunWith(AppRunner.class)
public class LocalSDJobsTest {
	File dcim;

	@Before
	public void setUp() throws Exception {
		Phone.boot();
		Phone.wifi("HomeNet");
		dcim = new File(CommonData.LOCAL_DEFAULT_PATH + "DCIM");
		clear(new File(CommonData.LOCAL_DEFAULT_PATH));
		// the media provider knows no photo, so thumbnails come from the files themselves
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new BaseCursor() {
					@Override
					public int getCount() {
						return 0;
					}

					@Override
					public void close() {
					}
				});
	}

	@After
	public void tearDown() {
		clear(new File(CommonData.LOCAL_DEFAULT_PATH));
	}

	private static void clear(File f) {
		File[] l = f.listFiles();
		if (l != null)
			for (File c : l) {
				clear(c);
				c.delete();
			}
	}

	private static File photo(File dir, String name, int w, int h, long time) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, x < w / 2 ? 0xff0000 : 0x0000ff);
		ImageIO.write(img, "jpg", f);
		f.setLastModified(time);
		return f;
	}

	private static void until(BooleanSupplier c) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertTrue(c.getAsBoolean());
	}

	/** Entrance row 2, as a user reaches the phone files. */
	private static MainActivity openPhoneFiles() {
		EntranceActivity menu = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		ListView rows = menu.findViewById(R.id.lv_entrance_list);
		rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
		return (MainActivity) Phone.next();
	}

	private static LocalSDActivity page(MainActivity main) {
		return (LocalSDActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static void tap(GridView g, int pos) {
		g.performItemClick(g.getChildAt(pos), pos, pos);
	}

	@SuppressWarnings("unchecked")
	private static String cell(GridView g, int pos, String key) {
		return ((HashMap<String, Object>) g.getAdapter().getItem(pos)).get(key).toString();
	}

	@Test
	public void foldersFilesThumbnailsSelectionAndBack() throws Exception {
		photo(dcim, "loose.jpg", 64, 48, 1_600_000_000_000L);
		File trip = new File(dcim, "Trip");
		photo(trip, "b.jpg", 60, 80, 1_600_000_200_000L);
		photo(trip, "a.jpg", 80, 60, 1_600_000_100_000L);
		photo(new File(trip, "cache"), "c.jpg", 10, 10, 1);
		MainActivity main = openPhoneFiles();
		LocalSDActivity local = page(main);
		GridView folders = local.findViewById(R.id.gv_folder_list), files = local.findViewById(R.id.gv_content_list);
		until(() -> folders.getAdapter() != null && folders.getChildCount() == 2);
		assertEquals("sdcard", cell(folders, 0, "file_name"));
		assertEquals("Trip", cell(folders, 1, "file_name"));
		assertEquals("type_v", cell(folders, 1, "img_type"));
		ImageView coverV = folders.getChildAt(1).findViewById(R.id.iv_folder_image_v);
		until(() -> coverV.getVisibility() == View.VISIBLE && new File(CommonData.IMAGE_THUMBNAIL_LOCAL + "b.jpg").exists());

		tap(folders, 1);
		until(() -> files.getVisibility() == View.VISIBLE && files.getChildCount() == 2);
		assertEquals("a.jpg", cell(files, 0, "file_name"));
		until(() -> new File(CommonData.IMAGE_THUMBNAIL_LOCAL + "a.jpg").exists() && new File(CommonData.IMAGE_THUMBNAIL_LOCAL + "b.jpg").exists());

		View bar = main.findViewById(R.id.ll_file_button_group), share = main.findViewById(R.id.ib_share);
		assertEquals(View.GONE, bar.getVisibility());
		local.findViewById(R.id.btn_selection).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertFalse(share.isEnabled());
		tap(files, 1);
		assertTrue(share.isEnabled());
		tap(files, 1);
		assertFalse(share.isEnabled());

		back(main);
		assertEquals(View.GONE, bar.getVisibility());
		back(main);
		until(() -> folders.getVisibility() == View.VISIBLE && files.getVisibility() != View.VISIBLE);
		back(main);
		assertTrue(main.isFinishing());
		assertTrue(Phone.next() instanceof EntranceActivity);
	}

	private static Bitmap shown(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	/** Opens the Trip folder with a.jpg (80x60, red left, blue right) and b.jpg. */
	private GridView openTrip(MainActivity main) throws Exception {
		GridView folders = page(main).findViewById(R.id.gv_folder_list), files = page(main).findViewById(R.id.gv_content_list);
		until(() -> folders.getChildCount() == 1);
		tap(folders, 0);
		until(() -> files.getVisibility() == View.VISIBLE && files.getChildCount() == 2);
		return files;
	}

	@Test
	public void onePhotoTurnedAndCroppedIsSavedAndShown() throws Exception {
		File trip = new File(dcim, "Trip"), a = photo(trip, "a.jpg", 80, 60, 1_600_000_100_000L);
		photo(trip, "b.jpg", 80, 60, 1_600_000_200_000L);
		MainActivity main = openPhoneFiles();
		tap(openTrip(main), 0);
		singlePhotoActivity one = (singlePhotoActivity) Phone.next();
		assertEquals("a.jpg", ((TextView) one.findViewById(R.id.tv_title)).getText().toString());

		one.findViewById(R.id.btn_rotate).performClick();
		RotateActivity rotate = (RotateActivity) Phone.next();
		rotate.findViewById(R.id.btn_rotate_right).performClick();
		rotate.findViewById(R.id.ll_btn_done).performClick();
		until(rotate::isFinishing);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(rotate).getResultCode());
		BufferedImage turned = ImageIO.read(a);
		assertEquals(60, turned.getWidth());
		assertEquals(80, turned.getHeight());
		assertTrue((turned.getRGB(30, 5) & 0xff0000) > 0xc00000 && (turned.getRGB(30, 75) & 0xff) > 0xc0);
		shadowOf(one).receiveResult(rotate.getIntent(), shadowOf(rotate).getResultCode(), null);
		ImageView big = one.findViewById(R.id.gl_mygallery).findViewWithTag(0).findViewById(R.id.iv_show);
		until(() -> shown(big) != null && shown(big).getHeight() == 80);

		one.findViewById(R.id.btn_crop).performClick();
		CropActivity crop = (CropActivity) Phone.next();
		shadowOf(Looper.getMainLooper()).idle();
		CropView frame = crop.findViewById(R.id.iv_image);
		float x = frame.getWidth() / 2f, top = frame.getmCropTop(), mid = (top + frame.getmCropButtom()) / 2 + 10;
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, top, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, mid, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, mid, 0));
		int w = frame.getSavedWidth(), h = frame.getSavedHeight();
		assertTrue(w < 60 && h < 40);
		crop.findViewById(R.id.ll_btn_done).performClick();
		until(crop::isFinishing);
		assertEquals(1, shadowOf(crop).getResultCode());
		BufferedImage cut = ImageIO.read(a);
		assertEquals(w, cut.getWidth());
		assertEquals(h, cut.getHeight());
		assertTrue((cut.getRGB(w / 2, 1) & 0xff) > 0xc0 && (cut.getRGB(w / 2, 1) & 0xff0000) < 0x400000);
		shadowOf(one).receiveResult(crop.getIntent(), 1, null);

		one.findViewById(R.id.btn_back).performClick();
		assertTrue(one.isFinishing());
		shadowOf(main).receiveResult(one.getIntent(), shadowOf(one).getResultCode(), null);
		GridView files = openTrip(main);
		ImageView thumb = files.getChildAt(0).findViewById(R.id.iv_image);
		until(() -> shown(thumb) != null && shown(thumb).getWidth() == w && shown(thumb).getHeight() == h);
	}

	private static void back(MainActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
