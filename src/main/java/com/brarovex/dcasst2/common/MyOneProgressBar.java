/*
 * A dialog that shows the widget_one_progressbar_dialog layout in the Dialog_OneProgressBar style;
 * by default it keeps Dialog's cancel settings.
 */
package com.brarovex.dcasst2.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.brarovex.dcasst2.R;

public class MyOneProgressBar extends Dialog {

	public MyOneProgressBar(Context context) {
		super(context, R.style.Dialog_OneProgressBar);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.widget_one_progressbar_dialog);
	}
	
	private void setCancelOption(){
		// Cancels from both the back key and outside touches.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
}
