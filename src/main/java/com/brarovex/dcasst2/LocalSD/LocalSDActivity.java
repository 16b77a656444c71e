/*
 * Browses images on local storage in two pages hosted inside a parent activity: a grid of folders,
 * and a grid of the files in one chosen folder. Every page change and worker result goes through
 * uiHandler messages. UI_GET_FOLDER_LIST and UI_GET_FILE_LIST start GetLocalSDFolder or
 * GetLocalSDFile on a new thread, which post back UI_SET_GRIDVIEW or UI_SET_FILE_GRIDVIEW with the
 * result list in msg.obj. Folder thumbnails load one at a time: adapter requests queue in
 * thumbnailDownloadList, and each finished LoadImageTask posts UI_UPDATE_IMAGE to start the next.
 * The host must call setLocalSDButtonControlListner before results arrive, because the handler
 * calls that listener without a null check.
 */
package com.brarovex.dcasst2.LocalSD;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.dcasst2.EntranceActivity;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.SNSList;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.ScreenObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements ScreenObserver so the application can report screen-off, which sends the user back to
 * EntranceActivity from either page.
 */
public class LocalSDActivity extends Activity implements ScreenObserver {
	private static final String TAG = "LocalSDActivity";
	TextView lvWifiList;
	TextView tvWiFiMessage;
	/**
	 * When true, taps on file cells toggle selection instead of opening the viewer. It survives a
	 * file list reload, so UI_SET_FILE_GRIDVIEW restores the select-mode buttons.
	 */
	boolean isOnSelectMode;
	ProgressDialog mProgressDialog;
	LocalSDFolderAdapter mLocalSDFolderAdapter;
	LocalSDFileAdapter mLocalSDFileAdapter;

	/**
	 * Supplied by the host through setLocalSDButtonControlListner and called directly from the
	 * handler and the click listeners.
	 */
	LocalSDButtonControlListner mLocalSDButtonControlListner;
	
	// ui
	Button btnBack;
	Button btnSelection;
	TextView tvTitle;
	GridView gvFolderList;
	GridView gvContentList;
	
	// message
	final int UI_PROGRESS_SHOW = 201;
	final int UI_PROGRESS_HIDE = 202;
	final int UI_GET_FOLDER_LIST = 203;
	/**
	 * Public so the worker runnables can post their results with this code.
	 */
	public static final int UI_SET_GRIDVIEW = 204;
	final int UI_UPDATE_IMAGE = 205;
	final int UI_GET_FILE_LIST = 206;
	public static final int UI_SET_FILE_GRIDVIEW = 207;
	
	// page
	int folderIndex;

	final int PAGE_FOLDER = 0;
	final int PAGE_FILE = 1;
	/**
	 * Static, so getPageFlag can report the page without an instance, and every instance shares
	 * it.
	 */
	static int pageFlag;
	/**
	 * Each entry already starts with "/" (see addPath), so getPath only concatenates them.
	 */
	ArrayList<String> pathsList = new ArrayList<String>();
	/**
	 * Each dataList map is read here through img_url, icon_url, img_type and file_count; each
	 * fileList map through img_url and file_type. The handler replaces both references with the
	 * worker's list rather than filling them, and LoadImageTask relies on that identity to spot
	 * stale results.
	 */
	ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>(),
			fileList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Queue of folder positions still needing a thumbnail. The head is the one being loaded and is
	 * removed only when its task finishes; onUpdate keeps out duplicates.
	 */
	ArrayList<Integer> thumbnailDownloadList = new ArrayList<Integer>();
	String mThumbPath = CommonData.IMAGE_THUMBNAIL_LOCAL;
	String mScaledOriPath = CommonData.IMAGE_THUMBNAIL_LOCAL_SCALED_ORI;
	String currentPath = "";
	
	/**
	 * Gate that keeps at most one LoadImageTask running. Code that drops the queue resets it so
	 * the next request can start.
	 */
	boolean isLoadingImage;
	boolean bCancelDownload;
	
	private Handler uiHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case UI_PROGRESS_SHOW:
				setProgress(true);
				break;
			case UI_PROGRESS_HIDE:
				setProgress(false);
				break;
			case UI_GET_FOLDER_LIST:
				// get folder list
				stopFileGetView();
				pageFlag = PAGE_FOLDER;
			    folderIndex = 0;
				setProgress(true);
				dataList.clear();
				fileList.clear();				
				// currentPath is fixed by initPath, so every folder scan starts from the same
				// root.
				Thread folderThread = new Thread(new GetLocalSDFolder(uiHandler,currentPath));
				folderThread.start();
				break;
			case UI_SET_GRIDVIEW:
				// show local sd folder
				dataList = (ArrayList<HashMap<String, Object>>) msg.obj;
				
				// Creates the adapter on the first result and hands later results to the existing
				// one, then re-enables the grid.
				startFolderGetView();
				
				mLocalSDFolderAdapter.setUpdateLocalFolderImageListener(mUpdateLocalFolderImageListener);
				gvFolderList.setAdapter(mLocalSDFolderAdapter);
				gvFolderList.setOnItemClickListener(localFolderItemClicklistener);
				gvContentList.setVisibility(View.INVISIBLE);
				gvFolderList.setVisibility(View.VISIBLE);
				
				btnBack.setVisibility(View.INVISIBLE);
				btnSelection.setVisibility(View.INVISIBLE);
				mLocalSDButtonControlListner.onButtonEnabled(false);
				setProgress(false);
				break;
			case UI_UPDATE_IMAGE:
				// isLoadingImage is set in onPreExecute, which runs inside execute on this thread,
				// so a second UI_UPDATE_IMAGE does nothing until the task ends. For example, with
				// queue [3, 5]: the task for 3 runs; a request for 7 is appended but starts
				// nothing; onPostExecute removes 3 and posts again, which starts 5.
				if (!isLoadingImage
						&&thumbnailDownloadList.size() > 0) {
					LoadImageTask imageTask = new LoadImageTask();
					imageTask.execute(thumbnailDownloadList.get(0));
				}
				break;
			case UI_GET_FILE_LIST:
				// get file list
				stopFolderGetView();
				setProgress(true);
				btnBack.setVisibility(View.VISIBLE);
				btnSelection.setVisibility(View.VISIBLE);
				
				fileList.clear();
				// arg1 is a dataList position, so dataList must still hold that folder. Its sample
				// image's parent directory is the folder to list.
				int index = msg.arg1;
				File file = new File(dataList.get(index).get("img_url").toString());// use one img and get every folder
				Thread fileThread = new Thread(new GetLocalSDFile(uiHandler,file.getParentFile().getAbsolutePath(),LocalSDActivity.this));
				fileThread.start();
				break;
			case UI_SET_FILE_GRIDVIEW:
				// show local sd file
				fileList = (ArrayList<HashMap<String, Object>>) msg.obj;
				
				startFileGetView();
				
				mLocalSDFileAdapter.setOnSelectCountlistener(mOnSelectCountlistener);
				gvContentList.setAdapter(mLocalSDFileAdapter);
				gvContentList.setOnItemClickListener(localFileItemClickListener); // single photo view
				gvContentList.setOnScrollListener(onGridScrollListener);
				
				gvFolderList.setVisibility(View.INVISIBLE);
				gvContentList.setVisibility(View.VISIBLE);
				
				// Reapplies the current mode after a reload; both branches reset the adapter's
				// selection, so earlier checks are dropped.
				if (isOnSelectMode) {
					btnSelection.setBackgroundResource(R.drawable.btn_select_cancel);
					mLocalSDFileAdapter.resetSelectdList();
					mLocalSDFileAdapter.setSelectionEnable(true);
					mLocalSDButtonControlListner.onButtonEnabled(true);
					btnBack.setVisibility(View.INVISIBLE);					
				} else {
					isOnSelectMode = false;
					btnSelection.setBackgroundResource(R.drawable.btn_selection_selector);
					mLocalSDFileAdapter.setSelectionEnable(false);
					mLocalSDFileAdapter.resetSelectdList();
					mLocalSDButtonControlListner.onButtonEnabled(false);					
					btnBack.setVisibility(View.VISIBLE);
				}
				
				setProgress(false);
				break;
			}
		}		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this page is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_localsd);
        MainActivity.setMainButtonEnable(true);
        
        // checkScreenState already navigates away when the screen is off, so setup runs only while
        // it is on. initPath must come before scanFile, which reads currentPath and the pageFlag
        // that initPath sets.
        if(checkScreenState() == false){
        	getApplicationContext().registerScreenObserver(this);
        	createFolderIfNeed();
        	initView();
			initPath();
			scanFile();
        }
	}
	
	private void initView(){
		btnBack = (Button)findViewById(R.id.btn_back);
		btnSelection = (Button)findViewById(R.id.btn_selection);
		
		btnSelection.setOnClickListener(btnClickListener);
		btnBack.setOnClickListener(btnClickListener);
		
		gvFolderList = (GridView)findViewById(R.id.gv_folder_list);
		gvContentList = (GridView)findViewById(R.id.gv_content_list);
	}
	
	/**
	 * mkdirs also creates any missing parent folders of the scaled-originals path.
	 */
	private void createFolderIfNeed(){
		File mScaledOri = new File(mScaledOriPath);
		
		if(!mScaledOri.exists()){
			mScaledOri.mkdirs();
		}
	}
	
	private void initPath(){		
    	// addPath prefixes the combined name with "/"; with this single entry, getPath returns
    	// exactly that string.
    	addPath(CommonData.LOCAL_DEFAULT_PATH + CommonData
    			.getLocalPath(LocalSDActivity.this));
    	currentPath = getPath();
    	// Starts on the folder page, so the first scanFile asks for the folder list.
    	pageFlag = 0;
	}
	
	/**
	 * Called by the host when the viewer returns. A resultCode of 1 forces the folder page;
	 * otherwise the current page reloads, which for the file page is folder folderIndex.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data){
		if(checkScreenState() == false){
        	getApplicationContext().registerScreenObserver(this);
        	if (resultCode == 1) {
				pageFlag = PAGE_FOLDER;
			}
        	
			if(checkIsGPSNotify() == false){
				scanFile();
			}
        }
		
	}
	
	/**
	 * Reports whether MainActivity flags entry from a GPS notification; when it does, the rescan
	 * is skipped.
	 */
	private boolean checkIsGPSNotify(){
		boolean result = false;
		if(MainActivity.getIsFromGPSNotify() == true){
			result = true;
		}
		return result;
	}
	
	private void scanFile(){
		if(pageFlag == PAGE_FOLDER){
        	Message msg = uiHandler.obtainMessage(UI_GET_FOLDER_LIST);
        	uiHandler.sendMessage(msg);
        }else if(pageFlag == PAGE_FILE){
        	// Drops pending thumbnail work and the queue before switching to the file list, so no
        	// folder task starts for a list that is going away.
        	uiHandler.removeMessages(UI_UPDATE_IMAGE);
        	
        	isLoadingImage = false;
			thumbnailDownloadList.clear();
        	Message msg = uiHandler.obtainMessage(UI_GET_FILE_LIST);
        	msg.arg1 = folderIndex;
        	uiHandler.sendMessage(msg);
        }
	}	
	
	private void stopFolderGetView(){
		if(gvFolderList != null){
			gvFolderList.setEnabled(false);
		}		
	}
	
	private void stopFileGetView(){
		if(gvContentList != null){
			gvContentList.setEnabled(false);
		}		
	}
	
	private void startFolderGetView(){
		try {
		if(mLocalSDFolderAdapter == null){
			mLocalSDFolderAdapter = new LocalSDFolderAdapter(this, dataList);
		}else{
			mLocalSDFolderAdapter.setDataList(dataList);
		}
		gvFolderList.setEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startFileGetView(){
		try {
		if(mLocalSDFileAdapter == null){
			mLocalSDFileAdapter = new LocalSDFileAdapter(this, fileList);
		}else{
			mLocalSDFileAdapter.setDataList(fileList);
		}
		gvContentList.setEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Flips the cell's 0/1 flag in the adapter's checkbox array, swaps the box image on the view
	 * tagged "selectbox_" plus the index, then asks the adapter to recount. Exceptions are printed
	 * and ignored.
	 */
	private void selectBox(int index){
		try {
		ImageView selectbox = (ImageView) gvContentList.findViewWithTag("selectbox_"+index);
		int[] list = ((LocalSDFileAdapter) gvContentList.getAdapter()).getCheckBoxArray();
		
		if(list[index] == 1){
			list[index] = 0;			
			selectbox.setImageResource(R.drawable.btn_selectionbox_normal);
		}else{
			list[index] = 1;			
			selectbox.setImageResource(R.drawable.btn_selectionbox_selected);
		}
		((LocalSDFileAdapter) gvContentList.getAdapter()).checkSelectCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * One dialog is created on first use and then shown or dismissed again on each call.
	 */
	private void setProgress(boolean enable){
		if(enable){
			if(mProgressDialog == null){
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle("");
				mProgressDialog.setMessage(getString(R.string.text_loading));
				mProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.ic_loading));			
				mProgressDialog.show();
			}else{
				mProgressDialog.show();
			}
		}else{
			mProgressDialog.dismiss();
		}
	}
	
	private void addPath(String folderName) {
		pathsList.add("/" + folderName);
	} 

	private String getPath() {
		String path = "";
		for(int i = 0;i < pathsList.size();i ++)
			path += pathsList.get(i);
		return path;
	}
	
	/**
	 * Runs on the AsyncTask worker thread. It decodes a copy sampled to 180x180, caches it in the
	 * folder adapter while the list is still the shown one, and saves it to the entry's icon_url.
	 * It returns null when the index is past the task's folder list.
	 */
	Bitmap loadThumbnailBitmap(int index, ArrayList<HashMap<String, Object>> list){
		Log.e("localSDBug", "loadThumbnailBitmap start..");
		Bitmap mBitmap = null;
		
		if (list.size() <= index) {
			return null;
		}
		String iconURL = list.get(index).get("icon_url").toString();
		String imgPath = list.get(index).get("img_url").toString();
		
		try{
			mBitmap = CommonData.decodeSampledBitmapFromResource(imgPath, 180, 180);
			if (mBitmap != null) {
				if (list == dataList)
					mLocalSDFolderAdapter.addBitmap(index, mBitmap);
				Log.e(TAG, "call saveLocalThumb");
				CommonData.saveLocalThumb(mBitmap,iconURL);	
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		Log.e("localSDBug", "loadThumbnailBitmap end..");
		return mBitmap;
	}
	
	/**
	 * Loads the thumbnail for one queued folder position. Tasks are created in the handler on the
	 * UI thread, so taskList holds the folder list shown at that moment.
	 */
	class LoadImageTask extends
			AsyncTask<Integer, Integer, Bitmap> {
        int index;
        /**
         * The folder list this task was started for.
         */
        ArrayList<HashMap<String, Object>> taskList = dataList;
		@Override
		protected void onPreExecute() {
			if (!isLoadingImage) {
				isLoadingImage = true;
			}
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			 // Kept in a field so onPostExecute can find the matching cell.
			 index = params[0];
			return loadThumbnailBitmap(index, taskList);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			Log.e("localSDBug", "onPostExecute start..");
			// A result for a replaced list or an out-of-range position is dropped without touching
			// views or advancing the queue.
			if (taskList != dataList || index >= dataList.size()) {
				return;
			}
			// Cells are tagged with their Integer position, so mView exists only while that folder
			// is on screen; otherwise the bitmap is only cached in the adapter.
			View mView = gvFolderList.findViewWithTag(index);
			int fileCount = Integer.valueOf(dataList.get(index).get("file_count").toString());
			String imageType = dataList.get(index).get("img_type").toString();
		
			if (mView != null) {
				ImageView ivImageH = (ImageView) mView.findViewById(R.id.iv_folder_image_h);
				ImageView ivImageV = (ImageView) mView.findViewById(R.id.iv_folder_image_v);
				ImageView ivMask = (ImageView) mView.findViewById(R.id.iv_folder_mask);
				
				// "type_h" images go to the horizontal view; every other type goes to the vertical
				// one, and the unused view is hidden.
				if (imageType.equals("type_h")) {
					ivImageH.setImageBitmap(result);
					
					ivImageH.setVisibility(View.VISIBLE);
					ivImageV.setVisibility(View.INVISIBLE);
				} else {
					ivImageV.setImageBitmap(result);
					
					ivImageV.setVisibility(View.VISIBLE);
					ivImageH.setVisibility(View.INVISIBLE);
				}
				ivMask.setImageResource(mLocalSDFolderAdapter.getMaskImage(imageType, fileCount));
			}
			
			// Removes the finished head, then clears the gate and posts UI_UPDATE_IMAGE to start
			// the next queued position.
			if (thumbnailDownloadList.size() > 0) {
				thumbnailDownloadList.remove(0);
			}
			isLoadingImage = false;
			Message msg = uiHandler.obtainMessage(UI_UPDATE_IMAGE);
			uiHandler.sendMessage(msg);
			
			Log.e("localSDBug", "onPostExecute end..");
			super.onPostExecute(result);
		}
	}
	
	private OnClickListener btnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				isLoadingImage = false;
				// Discards every pending message, including thumbnail requests, before the folder
				// list is reloaded.
				uiHandler.removeCallbacksAndMessages(null);
				Message msg = uiHandler.obtainMessage(UI_GET_FOLDER_LIST);
				uiHandler.sendMessage(msg);	
				break;
			case R.id.btn_selection:
				// Toggles select mode. Entering it hides Back and enables the host buttons;
				// leaving it clears the selection and restores Back.
				if(!isOnSelectMode){
					isOnSelectMode = true;
					btnSelection.setBackgroundResource(R.drawable.btn_select_cancel);
					mLocalSDFileAdapter.resetSelectdList();
					mLocalSDFileAdapter.setSelectionEnable(true);
					mLocalSDButtonControlListner.onButtonEnabled(true);
					btnBack.setVisibility(View.INVISIBLE);
				}else{
					isOnSelectMode = false;
					btnSelection.setBackgroundResource(R.drawable.btn_selection_selector);
					mLocalSDFileAdapter.setSelectionEnable(false);
					mLocalSDFileAdapter.resetSelectdList();
					mLocalSDButtonControlListner.onButtonEnabled(false);
					btnBack.setVisibility(View.VISIBLE);
				}			
				break;

			default:
				break;
			}
		}		
	};
	
	private OnItemClickListener localFileItemClickListener = new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			String type = fileList.get(index).get("file_type").toString();		
			
			// Outside select mode a tap opens the viewer; inside it only entries whose file_type
			// is "file" toggle.
			if(!isOnSelectMode){
				if(fileList != null && fileList.size() > 0){
					stopFileGetView();
					thumbnailDownloadList.clear();
					// Stops queued handler work before the viewer starts.
					uiHandler.removeCallbacksAndMessages(null);
					
					Intent intent = new Intent(LocalSDActivity.this, singlePhotoActivity.class);

					// The list travels as a Serializable extra, so every value in the maps must be
					// serializable too.
					intent.putExtra("fileList", fileList);
					intent.putExtra("index", index);

					// Started through the parent activity with request code 2, since this activity
					// runs inside it.
					getParent().startActivityForResult(intent, 2);
				}				
			}else{				
				if(type.equals("file")){
					selectBox(index);	
				}
			}
		}		
	};
	
	private OnItemClickListener localFolderItemClicklistener = new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			// Records the chosen folder and drops pending thumbnail work before asking for that
			// folder's files.
			stopFolderGetView();
			
			pageFlag = PAGE_FILE;
			folderIndex = index;
			
			isLoadingImage = false;
			thumbnailDownloadList.clear();
			uiHandler.removeMessages(UI_UPDATE_IMAGE);
			Message msg = uiHandler.obtainMessage(UI_GET_FILE_LIST);
			msg.arg1 = index;
			uiHandler.sendMessage(msg);
		}		
	};
	
	private LocalSDFolderAdapter.UpdateLocalFolderImageListener mUpdateLocalFolderImageListener
	= new LocalSDFolderAdapter.UpdateLocalFolderImageListener(){
		@Override
		public void onUpdate(int position) {
			if (!thumbnailDownloadList
					.contains(position)) {
			thumbnailDownloadList
			.add(position);	
			
			Message msg = uiHandler.obtainMessage(UI_UPDATE_IMAGE);
			uiHandler.sendMessage(msg);
			}
		}
	};
	
	private LocalSDFileAdapter.OnSelectCountlistener mOnSelectCountlistener
	= new LocalSDFileAdapter.OnSelectCountlistener(){
		
		public void onCountUpdate(int count){			
				try{
					// Share is enabled only while at least one file is selected.
					if(count > 0){
						mLocalSDButtonControlListner.onShareButtonEnable(true);
					}else{
						mLocalSDButtonControlListner.onShareButtonEnable(false);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
		}
	};
	
	/**
	 * Does nothing with no selection. One file uses the single-path SNSList form with mode 0.
	 * Several files build a list of file URIs for the mode 1 form. The dialog opens at the bottom,
	 * full width.
	 */
	public void startShare() {
		ArrayList<Uri> selectUriList = new ArrayList<Uri>();
		ArrayList<HashMap<String, Object>> shareList = mLocalSDFileAdapter
				.getSelectedList();
		if (shareList == null || shareList.size() <= 0) {
			return;
		}

		SNSList snsList;
		if(shareList.size()!= 1)
		{	
			ArrayList<Uri> patharray = new ArrayList<Uri>();
			for (int i = 0; i < shareList.size(); i++) {
				String imgURL = shareList.get(i).get("img_url").toString();
				Uri uri = Uri.fromFile(new File(imgURL));
				patharray.add(uri);
			}
			snsList = new SNSList(this, 1, shareList.size(), true, patharray, shareList, 2);
		}
		else{
			String imgURL = shareList.get(0).get("img_url").toString();
			snsList = new SNSList(this, 0, imgURL, shareList.size(), 2);
		}
		
		Window window = snsList.getWindow();
		window.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
		window.setWindowAnimations(R.anim.anim_rotate);

		snsList.show();
		
		snsList.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface arg0) {
			}	
		});
	}
	
	/**
	 * Goes through the selection button's click handler, so it toggles select mode exactly as a
	 * user tap would.
	 */
	public void snslistSelectItemEvent(){
		btnSelection.performClick();
	}
	
	private OnScrollListener onGridScrollListener = new OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}		
	};
	
	public void setLocalSDButtonControlListner(LocalSDButtonControlListner mLocalSDButtonControlListner) {
		this.mLocalSDButtonControlListner = mLocalSDButtonControlListner;
	}

	public interface LocalSDButtonControlListner{
		public void onButtonEnabled(boolean mode);
		public void onShareButtonEnable(boolean enable);
	}	
	
	public static int getPageFlag(){
		return pageFlag;
	}
	
	/**
	 * Back on the folder page leaves to EntranceActivity. On the file page it first leaves select
	 * mode, and otherwise returns to the folder list through the Back button's handler.
	 */
	public void backstep(){
			switch (pageFlag) {
			case PAGE_FOLDER:
				toMain();
				break;
			case PAGE_FILE:
				if(isOnSelectMode){
					btnSelection.performClick();
				}else{
					pageFlag = PAGE_FOLDER;
					btnBack.performClick();
				}
				break;
			}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here; other keys fall through to the default handling.
		boolean result = true;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:			
			backstep();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}


	@Override
	protected void onDestroy() {
		// Dismisses the dialog so its window is not left attached after the activity ends.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
	}
	
	@Override
    public void updateScreenState(int aScreenState) {
        // 1: screen off
        if (aScreenState == ApplicationHelper.SCREENSTATE_OFF) {
            // Screen-off leaves this page at once through toMain.
            Log.d(TAG, "updateScreenState(), SCREENSTATE_OFF !");
    		toMain();
        }
    }
	
	@Override
	public boolean checkScreenState() {
    	// Returns true and navigates away when the application reports the screen off; callers
    	// skip their setup in that case.
    	boolean result = false;
    	// 1: screen off
    	if(getApplicationContext().getScreenState() == ApplicationHelper.SCREENSTATE_OFF){
    		result = true;
    		toMain();
    	}
    	Log.d(TAG, "checkScreenState(), result = " + result);
    	return result;
    }
	
    @Override
    public ApplicationHelper getApplicationContext() {
        // Requires the application class to be ApplicationHelper, which supplies
        // registerScreenObserver and getScreenState.
        return (ApplicationHelper) super.getApplicationContext();
    }
    
    private void toMain(){
		// Disables both grids and drops queued work and messages, so no handler step runs after
		// leaving. It then starts EntranceActivity and finishes the parent that hosts this page.
		stopFileGetView();
		stopFolderGetView();
		thumbnailDownloadList.clear();
		uiHandler.removeCallbacksAndMessages(null);
		
		Intent i = new Intent(getParent(),EntranceActivity.class);
		startActivity(i);
		getParent().finish();		
    }	
}
