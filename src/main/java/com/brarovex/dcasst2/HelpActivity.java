/*
 * Shows two help pages and tracks the current one in page_cond; a horizontal fling moves between
 * pages and back steps back. The "Path" extra ("Main" or "Setting") decides the exit: Main opens
 * EntranceActivity, anything else just finishes back to the caller. Each page swap calls
 * setContentView and rebinds the close button, because the old view is replaced.
 */
package com.brarovex.dcasst2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

public class HelpActivity extends Activity implements GestureDetector.OnGestureListener {
	String TAG = "HelpActivity";
	Button btnClose;
	SeekBar sbZoom;
	private GestureDetector gestureScanner;
	String	path;
	/**
	 * 1 or 2; page 1 uses layout activity_help_02 and page 2 uses activity_help_01.
	 */
	int page_cond=1;
	int screenWidth, screenHeight;
	
	View.OnClickListener onCloseListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Disabled so a double tap cannot run gotoMain twice and open two EntranceActivity
			// instances.
			btnClose.setEnabled(false);
			if(path.equals("Main")){
				gotoMain();
			}else{
				backToSetting();
			}
		}
	};

	void help_page_1(){
		setContentView(R.layout.activity_help_02);
		page_cond = 1;
		btnClose = (Button) this.findViewById( R.id.btn_close );
		btnClose.setOnClickListener( onCloseListener );	
	}
	
	void help_page_2(){
		setContentView(R.layout.activity_help_01);
		page_cond = 2;
		btnClose = (Button) this.findViewById( R.id.btn_close );
		btnClose.setOnClickListener( onCloseListener );	
		
		sbZoom = (SeekBar)this.findViewById(R.id.sb_zoom);
		sbZoom.setEnabled(false);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_help);
		gestureScanner = new GestureDetector( this );
		processBundle();
		help_page_1();
		// warn when the Android version is newer than the supported maximum
		Log.i("DCAsst2", "android version=" + android.os.Build.VERSION.SDK_INT);
		String supportSDK = getString(R.string.dialog_version_max_support);
		if (android.os.Build.VERSION.SDK_INT > Integer.parseInt(supportSDK)) {
			new AlertDialog.Builder(HelpActivity.this)
				.setMessage(getString(R.string.dialog_version_control_desc))
				.setNegativeButton(getString(R.string.btn_text_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				}).show();
			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	void processBundle(){
		// Callers must supply a "Path" string extra; the path.equals calls elsewhere assume it is
		// non-null.
		path = this.getIntent().getExtras().getString("Path");
	}

	
	
	@Override
	public boolean onTouchEvent( MotionEvent me ){
		return gestureScanner.onTouchEvent( me );
	}
	
	/**
	 * Returning true on down keeps the detector tracking the gesture so it can report the fling.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A positive velocityX (rightward swipe) goes back: page 2 to page 1, or closes page 1
		// when opened from Setting. A leftward swipe goes forward: page 1 to page 2, or page 2 to
		// EntranceActivity when opened from Main. Other combinations do nothing.
		if(velocityX > 0){
			Log.i("LLL","page 0");
			if(page_cond == 2)
				help_page_1();
			else if (page_cond == 1 && path.equals("Setting"))
				backToSetting();
		}else{
			Log.i("LLL","page 1");
			if(page_cond == 1)
				help_page_2();
			else if (page_cond == 2 && path.equals("Main"))
				gotoMain();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
	
	void gotoMain(){
		this.finish();
		Intent intent = new Intent(HelpActivity.this, EntranceActivity.class);
		startActivity(intent);
		
	}
	
	void backToSetting(){
		this.finish();
	}
	
	/**
	 * From Main, back on page 1 just finishes without opening EntranceActivity, unlike the close
	 * button.
	 */
	public void onBackPressed(){
		if(path.equals("Main")){
			if(page_cond == 2){
				help_page_1();
			}else if(page_cond == 1){
				finish();
			}
		}else{
			if(page_cond == 2){
				help_page_1();
			}else if(page_cond == 1){
				backToSetting();
			}
		}
	}
	
}
