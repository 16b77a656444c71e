/*
 * A text-input dialog for editing a GPS description. A caller sets the starting text with
 * setGpsdes before the dialog is first shown, because onCreate copies mGpsdes into the field only
 * then. Pressing the keyboard's Done action hides the keyboard, dismisses the dialog, trims the
 * text, stores it in mGpsdes and passes it to the registered listener with ok set to true.
 */
package com.brarovex.dcasst2.common;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brarovex.dcasst2.R;

public class GpsDesDialog extends AlertDialog {
	boolean debug = true;
	static final String TAG = "GpsDesDialog";
	Context mContext;
	String mGpsdes = "";
	EditText et_gps_des;

	public GpsDesDialog(Context context) {
		super(context);
		mContext = context;
	}

	public GpsDesDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gpsdes_dialog);
		findView();
	}

	private void findView() {
		et_gps_des = (EditText) findViewById(R.id.et_gps_des);
		et_gps_des.setText(mGpsdes);
		setEditText();
	}

	private void confirmClick() {
		dismiss();
		// Reading after dismiss still works, because the EditText keeps its content.
		mGpsdes = et_gps_des.getText().toString().trim();
		if (mGpsDesButtonListener != null) {

			// Listener is always called with ok true; closing the dialog any other way does not
			// call it.
			mGpsDesButtonListener.onClick(true, mGpsdes);
		}

	}

	// callback interface method for button click
	public interface GpsDesButtonListener {
		void onClick(boolean ok, String gpsdes);
	}

	// listener object
	private GpsDesButtonListener mGpsDesButtonListener = null;

	// listener registration method
	public void setOnButtonClickListener(GpsDesButtonListener aGpsDesButtonListener) {
		mGpsDesButtonListener = aGpsDesButtonListener;
	}

	public void setGpsdes(String aGpsdes) {
		mGpsdes = aGpsdes;
	}

	private void setEditText() {
		// Makes the keyboard show a Done action, which the listener below turns into the confirm
		// step.
		et_gps_des.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et_gps_des.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean done = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
					confirmClick();
					done = true;
				}
				// Returning false for other actions leaves them to the default editor handling.
				return done;
			}

		});

	}

}
