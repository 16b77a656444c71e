/*
 * Launch router that always finishes itself, then opens the help pages with Path "Main" on the
 * first run or EntranceActivity after that. The first run is detected by a missing int in the
 * "first_time" preferences, and that int is written during the same check.
 */
package com.brarovex.dcasst2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brarovex.dcasst2.common.ApplicationHelper;

public class Logo extends Activity{
	boolean isFirst;
	@Override
	public ApplicationHelper getApplicationContext() {
		return (ApplicationHelper) super.getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		processIsfirstTime();
		// first launch shows the help pages
		if(isFirst){
			this.finish();
			Intent intent = new Intent(Logo.this, HelpActivity.class);
			Bundle bundle = new Bundle();
	        bundle.putString("Path", "Main");
	        intent.putExtras(bundle);
			startActivity(intent);
		}else{
			this.finish();
			Intent intent = new Intent(Logo.this, EntranceActivity.class);
			startActivity(intent);
		}
	}

	private void processIsfirstTime() { // Check Is First Time
		SharedPreferences spIsFirst = this.getSharedPreferences("first_time", Context.MODE_PRIVATE);
		SharedPreferences.Editor spetIsFirst = spIsFirst.edit();
		// The default of -1 means the key is absent; any stored value counts as not first. The
		// value is committed before help is shown, so help will not appear again even if this
		// first session is interrupted.
		int isfirst = spIsFirst.getInt("first_time_isfirst",-1);
		if( isfirst == -1){
			isFirst=true;
			spetIsFirst.putInt("first_time_isfirst", 1);
			spetIsFirst.commit();
		}else
			isFirst=false;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		System.gc();
	}

}
