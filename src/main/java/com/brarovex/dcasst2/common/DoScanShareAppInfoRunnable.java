/*
 * Finds which installed apps appear in a resource list of share targets and posts them to a
 * Handler. run calls getAppInfo and then sends a message whose what is OK and whose obj is the
 * collected list, so the handler's thread receives the results. The list is chosen by mode and
 * photo count: mode 0, or mode 1 with exactly one photo, uses sns_list, and mode 1 with any other
 * count uses sns_list_multi. Each match adds a map with the keys appName, appPackageName and
 * appIcon.
 */
package com.brarovex.dcasst2.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DoScanShareAppInfoRunnable implements Runnable {
	private static final String TAG = "DoScanShareAppInfoRunnable";
	public static final int OK = 1;
	private Context context;
	private Resources resources = null;
	/**
	 * Built up across calls and never cleared, so running this object a second time appends the
	 * same apps again.
	 */
	private ArrayList<HashMap<String, Object>> app_info = new ArrayList<HashMap<String, Object>>();
	private List<PackageInfo> arraylist;
	private Handler handler;
	private int SingleOrMulti = 0;
	private int photoCount = 0;

	public DoScanShareAppInfoRunnable(Context context,int SingleOrMulti,int photoCount, Handler handler) {
		// The cast throws ClassCastException when the context is not an Activity.
		this.context = (Activity) context;
		this.photoCount = photoCount;
		resources = this.context.getResources();
		this.SingleOrMulti = SingleOrMulti;
		this.handler = handler;
	}
	@Override
	public void run() {
		getAppInfo();
		// The message carries the same list object this runnable keeps filling.
		Message msg = handler.obtainMessage(OK, app_info);
		handler.sendMessage(msg);
	}

	// get share app info
	private void getAppInfo() {
		String[] listContent = null;
		if (SingleOrMulti == 0) {
			listContent = resources.getStringArray(R.array.sns_list);
		} else if (SingleOrMulti == 1) {
			if (photoCount == 1) {
				listContent = resources.getStringArray(R.array.sns_list);
			} else {
				listContent = resources.getStringArray(R.array.sns_list_multi);
			}
		}
		arraylist = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo p : arraylist) {
			String appPackageName = p.packageName;
			Log.d(TAG, "packageName====> " + appPackageName);
			// The inner loop does not stop at the first match, so a package named twice in the
			// array yields two entries.
			for (int i = 0; i < listContent.length; i++) {
				if (appPackageName.equals(listContent[i])) {
					String appName = p.applicationInfo.loadLabel(
							context.getPackageManager()).toString();
					Drawable iApp = p.applicationInfo.loadIcon(context
							.getPackageManager());
					HashMap<String, Object> hashmap = new HashMap<String, Object>();
					hashmap.put("appName", appName);
					hashmap.put("appPackageName", appPackageName);
					hashmap.put("appIcon", iApp);
					app_info.add(hashmap);
				}
			}
		}
	}
}
