/*
 * Shows a dialog with a grid of installed sharing apps and starts the share once the user taps
 * one. The constructors fix the mode (SINGLE or MULTI), whether the files are already local, the
 * file paths, and which page opened the dialog. onCreate builds the grid through SNSListAdapter,
 * which scans installed packages at once and closes the dialog through its callback when none
 * match. A tap on a local file starts SNSShare directly; a tap on a card file hands the list to
 * DownloadActivity so it is fetched first. The context must be the hosting Activity, because the
 * click paths cast it.
 */
package com.brarovex.dcasst2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.brarovex.dcasst2.LocalSD.LocalSDActivity;
import com.brarovex.dcasst2.WiFiSD.DownloadActivity;
import com.brarovex.dcasst2.WiFiSD.WiFiSDActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SNSList extends Dialog {
	private GridView sns_list;
	private String TAG = "SNSList";
	private SNSListAdapter adapter;
	public static final int SINGLE = 0;
	public static final int MULTI = 1;
	/**
	 * Holds SINGLE or MULTI; it picks the branch taken in onItemClick and which package whitelist
	 * the adapter loads.
	 */
	private int SingleOrMulti = 0;
	/**
	 * Passed to the adapter, where MULTI with a count of 1 still uses the single-share whitelist.
	 */
	private int photoCount = 0;
	/**
	 * Set from the tapped item's package name before any share or download starts, and read later
	 * by shareWithoutDL.
	 */
	private String SNSType = null;
	private String SinglePath = null;
	private Context context;
	/**
	 * Starts empty; the multi and download constructors replace it with the caller's list rather
	 * than copying entries into it.
	 */
	private ArrayList<Uri> patharray = new ArrayList<Uri>();
	private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Always true for the constructors that take one path; the others take it from the caller.
	 */
	private boolean is_Local = false;
	/**
	 * A value of 2 makes a click notify LocalSDActivity and start SNSShare through the parent
	 * activity with request code 2; constructors that don't set it leave it at 0.
	 */
	private int localSDPage;


	/**
	 * Only one constructor sets this; otherwise null is forwarded to DownloadActivity.
	 */
	String currentPageMode;

	//Single,Share without DL
	public SNSList(Context context,int Single_or_Multi,String  singlePath,int photoCount,int fromSD) {
		super(context, R.style.Setting_Dialog);
		Log.i("wifishare","SNSList 建構子4");
		is_Local=true;
		this.context = context;
		this.SingleOrMulti = Single_or_Multi;
		this.SinglePath = singlePath;
		this.photoCount = photoCount;
		this.localSDPage = fromSD;
		// The no-title feature must be requested before onCreate calls setContentView, or Android
		// refuses the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// Multi, share without DL
	public SNSList(Context context,int Single_or_Multi,int photoCount,boolean isLocal,ArrayList<Uri>localpath,ArrayList<HashMap<String, Object>> dataL,int currentWindowMode)
	{
		super(context, R.style.Setting_Dialog);
		Log.i("wifishare","SNSList 建構子5");
		this.context = context;
		this.SingleOrMulti = Single_or_Multi;
		this.photoCount = photoCount;
		is_Local=isLocal;
		patharray=localpath;
		dataList = dataL;
		this.localSDPage = currentWindowMode;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	//Single or Multi, Download first
	public SNSList(Context context,int Single_or_Multi,int photoCount,boolean isLocal,ArrayList<Uri>localpath,ArrayList<HashMap<String, Object>> dataL,String currentPageMode)
	{
		super(context, R.style.Setting_Dialog);
		Log.i("wifishare","SNSList 建構子3");
		this.context = context;
		this.SingleOrMulti = Single_or_Multi;
		this.photoCount = photoCount;
		is_Local=isLocal;
		patharray=localpath;
		dataList = dataL;
		this.currentPageMode=currentPageMode;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	//Single or Multi, Download first
	public SNSList(Context context,int Single_or_Multi,int photoCount,boolean isLocal,ArrayList<Uri>localpath,ArrayList<HashMap<String, Object>> dataL)
	{
		super(context, R.style.Setting_Dialog);
		Log.i("wifishare","SNSList 建構子2");
		this.context = context;
		this.SingleOrMulti = Single_or_Multi;
		this.photoCount = photoCount;
		is_Local=isLocal;
		patharray=localpath;
		dataList = dataL;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// Single, Share without DL
	public SNSList(Context context,int Single_or_Multi,String Path,int photoCount) {
		super(context, R.style.Setting_Dialog);
		Log.i("wifishare","SNSList 建構子1");
		is_Local=true;
		this.context = context;
		this.SingleOrMulti = Single_or_Multi;
		this.SinglePath = Path;
		this.photoCount = photoCount;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_list);
		processView();
	}

	public void processView() {

		sns_list = (GridView) this.findViewById(R.id.sns_list);
		// The adapter scans packages inside its constructor, so the empty-result callback can
		// dismiss the dialog before the grid is even attached.
		adapter = new SNSListAdapter(context, SingleOrMulti, photoCount, mDoScanShareAppInfo);

		Log.d(TAG, "SingleOrMulti = " + SingleOrMulti);
		sns_list.setAdapter(adapter);
		sns_list.setEnabled(true);
		sns_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// Disabling the grid stops a second tap from launching another share or download
				// before dismiss takes effect.
				sns_list.setEnabled(false);
				Log.i("wifishare","SNSList 有人被選到了 onItemClick");
				Log.d(TAG, parent.getItemAtPosition(position).toString());
				// The position indexes the adapter's app_info directly, which is the same order
				// the grid shows.
				SNSType = adapter.getApp_info().get(position)
						.get("appPackageName").toString();
				Log.e(TAG, "SNSType = " + SNSType);
				Log.i("wifishare","SNSList SNSType = " + SNSType + " ,is_Local = " + is_Local);

				// The four branches cover each mode and location pair, for example MULTI with
				// is_Local false goes to processDownload.
				if (SingleOrMulti == SINGLE && is_Local) {// Single /Local
					Log.i("wifishare","SNSList 有人被選到了 onItemClick #1");
					// A failed cast is caught and printed so the share still goes ahead.
					if(localSDPage==2){
						try {
							((LocalSDActivity)context).snslistSelectItemEvent();
							Log.e("mantisxxx","call snslistSelectItemEvent()...");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The one path becomes a file URI so SNSShare gets the same patharray form the
					// multi paths use.
					Uri uri = Uri.fromFile(new File(SinglePath));
					patharray.add(uri);


					Intent intent = new Intent();
					intent.setClass(context, SNSShare.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", SinglePath);
					bundle.putString("SNSType", SNSType);
					bundle.putParcelableArrayList("patharray", patharray);
					bundle.putInt("SingleOrMulti", SingleOrMulti);
					intent.putExtras(bundle);

					// From page 2 the intent is started through the parent activity, so its result
					// with code 2 goes to that parent.
					if(localSDPage==2){
						((Activity)context).getParent().startActivityForResult(intent, 2);
					}else{
						context.startActivity(intent);
					}


					((Activity) context).overridePendingTransition(
							android.R.anim.fade_in, android.R.anim.fade_out);
					Log.d(TAG, "intent.setClass(context, SNSShare.class)");
				} else if (SingleOrMulti == SINGLE && !is_Local) {// Single/webserver
					Log.i("wifishare","SNSList 有人被選到了 onItemClick #2");
					processDownload(SNSType);
				} else if (SingleOrMulti == MULTI && !is_Local) {// Multi/webserver
					Log.i("wifishare","SNSList 有人被選到了 onItemClick #3");
					processDownload(SNSType);
				} else if (SingleOrMulti == MULTI && is_Local) {// Multi/Local
					Log.i("wifishare","SNSList 有人被選到了 onItemClick #4");
					shareWithoutDL();
				}
				// Dismiss runs after every branch, including when no branch matches.
				dismiss();
			}
		});
	}

	/**
	 * Requires the context to be a WiFiSDActivity. It stops that activity's connection, notifies
	 * it, then starts DownloadActivity through the parent with request code 1. It passes the
	 * download list, the page mode and an SNS_INFO bundle holding the chosen app and mode.
	 */
	public void processDownload(String SNSType) {
		((WiFiSDActivity) context).stopConnection();
		
		Log.e("mantisxxx","call snslistSelectItemEvent()...");
		((WiFiSDActivity)context).snslistSelectItemEvent();
		
		Intent intent = new Intent();
		intent.setClass(context, DownloadActivity.class);
		intent.putExtra("Download_List", dataList);
		intent.putExtra("fromSNSList", true);
		
		intent.putExtra("currentPageMode", currentPageMode);
		
		Bundle bundle = new Bundle();
		bundle.putString("SNSType", SNSType);
		bundle.putInt("SingleOrMulti", SingleOrMulti);
		intent.putExtra("SNS_INFO", bundle);
		((Activity) context).getParent().startActivityForResult(intent, 1);
		((Activity) context).overridePendingTransition(
				android.R.anim.fade_in, android.R.anim.fade_out);
	}


	/**
	 * With zero matching apps the dialog closes and a toast says that no sharing app is available;
	 * any other count leaves it open.
	 */
	private SNSListAdapter.DoScanShareAppInfo mDoScanShareAppInfo = new SNSListAdapter.DoScanShareAppInfo(){
		@Override
		public void getScanResult(int app_count) {
			if(app_count==0){
				SNSList.this.dismiss();
				Toast.makeText(context,context.getString(R.string.text_no_available_share_app), Toast.LENGTH_SHORT).show();
			}			
		}
	};

	/**
	 * Used for MULTI with local files. With the constructors that reach it, SinglePath is null, so
	 * SNSShare gets its files from patharray.
	 */
	private void shareWithoutDL()
	{
		
		if(localSDPage==2){
			try {
				((LocalSDActivity)context).snslistSelectItemEvent();
				Log.e("mantisxxx","call snslistSelectItemEvent()...");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		Intent intent = new Intent();
		intent.setClass(context, SNSShare.class);
		Bundle bundle = new Bundle();
		bundle.putString("path", SinglePath);		
		bundle.putString("SNSType", SNSType);
		bundle.putParcelableArrayList("patharray", patharray);
		bundle.putInt("SingleOrMulti", SingleOrMulti);
		intent.putExtras(bundle);
		// Same launch rule as the single local branch: page 2 goes through the parent for a
		// result, otherwise a plain start.
		if(localSDPage==2){
			((Activity)context).getParent().startActivityForResult(intent, 2);
		}else{
			context.startActivity(intent);
		}

	}

}
