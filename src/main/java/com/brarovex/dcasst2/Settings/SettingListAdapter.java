/*
 * Backs the settings list: each row is a title string from data, and getView picks that row's
 * layout by comparing the title with string resources. It then fills the row from state the host
 * pushes in through the setters: GPS mode, saving path, preview flag, upload state and account
 * status. Apart from updateVersionName, the setters do not call notifyDataSetChanged, so the host
 * must refresh the list after changing them. Toggling the auto upload switch reports OPEN or CLOSE
 * through the listener passed to setAutoUploadListener, which must be set before a row with that
 * switch is bound or toggled.
 */
package com.brarovex.dcasst2.Settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;

import java.util.ArrayList;

public class SettingListAdapter extends BaseAdapter {
   ArrayList<String> data = new ArrayList<String>();
   String TAG = "SettingListAdapter";
   Context mContext;
   LayoutInflater inflater;
   /**
    * Picks the icon in the GPS record type row: 0 walk, 1 bike, 2 car, and 3 hides the icon; other
    * values leave whatever image the cell already had.
    */
   int gpsMode = 0;
   String SaavingPath = "";
   int photoPreview = 0;
   String VersionName = "";
   String mAccount = "";
   /**
    * Chooses the account row subtitle: 0 shows the account, 1 to 3 all show the incorrect account
    * or password message, 4 adds a no-space note, 5 adds a logging-in note, and any other value
    * sets no text.
    */
   int mShowAccountTag = 0;
   /**
    * 1 means auto upload is on; it checks the switch, lets the upload count show and keeps the
    * account row visible.
    */
   int mIsUploadOpen = 0;
   String mStrLastUpdateTime = "";
   int mUploadCount = 0;
   
   public String getmAccount() {
	return mAccount;
}

public void setmAccount(String mAccount) {
	this.mAccount = mAccount;
}
   
   public int getmShowAccountTag() {
	return mShowAccountTag;
}

public void setmShowAccountTag(int mShowAccountTag) {
	this.mShowAccountTag = mShowAccountTag;
}

public int getmIsUploadOpen() {
	return mIsUploadOpen;
}

public void setmIsUploadOpen(int mIsUploadOpen) {
	this.mIsUploadOpen = mIsUploadOpen;
}

public String getmStrLastUpdateTime() {
	return mStrLastUpdateTime;
}

public void setmStrLastUpdateTime(String mStrLastUpdateTime) {
	this.mStrLastUpdateTime = mStrLastUpdateTime;
}

public int getmUploadCount() {
	return mUploadCount;
}

public void setmUploadCount(int mUploadCount) {
	this.mUploadCount = mUploadCount;
}

public void setGPSMode(int gpsmode) {
	   gpsMode = gpsmode;
   }
   
   public void setSaavingPath(String path) {
	   SaavingPath = path;
   }
   
   public void setPreView(int preview) {
	   photoPreview = preview;
   }
   
   /**
    * Re-reads the installed versionName of this package and redraws the list; if the lookup fails,
    * the previous value is kept.
    */
   public void updateVersionName() {
		try {
			VersionName = mContext.getPackageManager().getPackageInfo("com.brarovex.dcasst2", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	   notifyDataSetChanged();
   }
   
   public SettingListAdapter(Context context, ArrayList<String> data) {
      mContext = context;
      this.data = data;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Same lookup as updateVersionName; on failure VersionName stays empty, so the version row
      // shows nothing after its label.
      try {
			VersionName = mContext.getPackageManager().getPackageInfo("com.brarovex.dcasst2", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
   }

   @Override
   public int getCount() {
      return data.size();
   }

   @Override
   public Object getItem(int position) {
      return null;
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
	   // Cells are recycled across rows, so each branch below sets the visibility of every view it
	   // needs rather than relying on layout defaults.
	   if(convertView == null){
		   convertView  = inflater.inflate(R.layout.cell_setting_list, null);
	   }
	   TextView tv_title = (TextView)convertView.findViewById(R.id.tv_title);
	   TextView tv_subTitle = (TextView)convertView.findViewById(R.id.tv_sub_title);
	   TextView tv_centerTitle = (TextView)convertView.findViewById(R.id.tv_center_title);
	   TextView tv_buttomLine1dp = (TextView)convertView.findViewById(R.id.tv_buttomLine_1dp);
	   TextView tv_buttomLine3dp = (TextView)convertView.findViewById(R.id.tv_buttomLine_3dp);
	   ImageView iv_image = (ImageView)convertView.findViewById(R.id.iv_image);
	   Switch sw_upload = (Switch)convertView.findViewById(R.id.sw_upload);
	   TextView tv_upload_count = (TextView)convertView.findViewById(R.id.tv_upload_count);
	   Log.d(TAG, "position = " + position);
	   convertView.setTag(position);
	   // The listener is attached before the auto upload branch calls setChecked, so binding a
	   // recycled switch whose checked state changes also calls autoUpload.
	   sw_upload.setOnCheckedChangeListener(onSwitchUploadChangeListener);
	   
	   String itemTitle = data.get(position);
	   
	   // The icon is decided separately from the text layout; the photo preview row passes through
	   // this check and also through the later export and preview branch.
	   if(itemTitle.equals(mContext.getString(R.string.text_setting_gps_record_type)))
	   {
		   iv_image.setVisibility(View.VISIBLE);
		   if(gpsMode == 0)
		   {
			   iv_image.setImageResource(R.drawable.ic_walk_pic);
		   }
		   else if(gpsMode == 1)
		   {
			   iv_image.setImageResource(R.drawable.ic_bike_pic);
		   }
		   else if(gpsMode == 2)
		   {
			   iv_image.setImageResource(R.drawable.ic_car_pic);
		   }
		   else if(gpsMode == 3)
		   {
			   iv_image.setVisibility(View.INVISIBLE);
		   }
	   }
	   else if(itemTitle.equals(mContext.getString(R.string.text_setting_photo_preview)))
	   {
		   iv_image.setVisibility(View.VISIBLE);
		   if(photoPreview == 1)
		   {
			   iv_image.setImageResource(R.drawable.btn_radio_selected);
		   }
		   else
		   {
			   iv_image.setImageResource(R.drawable.btn_radio_normal);
		   }
	   }
	   else
	   {
		   iv_image.setVisibility(View.GONE);
	   }
	   
	   // Section header rows: the later visibility calls override the earlier ones. This leaves
	   // the centered title and both bottom lines visible, the title invisible and the subtitle
	   // removed from layout.
	   if(itemTitle.equals(mContext.getString(R.string.text_setting_gps)) || 
			   itemTitle.equals(mContext.getString(R.string.text_setting_camera)) ||
			   itemTitle.equals(mContext.getString(R.string.text_setting_about)) ||
			   itemTitle.equals(mContext.getString(R.string.text_setting_upload_to_benq_cloud)))
	   {
		   tv_title.setVisibility(View.VISIBLE);
		   tv_centerTitle.setVisibility(View.VISIBLE);
		   tv_buttomLine1dp.setVisibility(View.VISIBLE);
		   tv_title.setVisibility(View.INVISIBLE);
		   tv_subTitle.setVisibility(View.GONE);
		   tv_buttomLine3dp.setVisibility(View.VISIBLE);
		   tv_centerTitle.setText(data.get(position));
		   sw_upload.setVisibility(View.GONE);
		   tv_upload_count.setVisibility(View.GONE);
	   }
	   else if(itemTitle.equals(mContext.getString(R.string.text_setting_export_gps_file)) ||
			   itemTitle.equals(mContext.getString(R.string.text_setting_photo_preview)) )
	   {
		   tv_title.setVisibility(View.VISIBLE);
		   tv_subTitle.setVisibility(View.VISIBLE);
		   tv_centerTitle.setVisibility(View.VISIBLE);
		   tv_buttomLine1dp.setVisibility(View.VISIBLE);
		   tv_title.setVisibility(View.INVISIBLE);
		   tv_subTitle.setVisibility(View.INVISIBLE);
		   tv_buttomLine1dp.setVisibility(View.INVISIBLE);
		   tv_buttomLine3dp.setVisibility(View.INVISIBLE);
		   tv_centerTitle.setText(data.get(position));
		   sw_upload.setVisibility(View.GONE);
		   tv_upload_count.setVisibility(View.GONE);
	   }
	   else if(itemTitle.equals(mContext.getString(R.string.text_setting_file_saving_path)))
	   {
		   tv_title.setVisibility(View.VISIBLE);
		   tv_subTitle.setVisibility(View.VISIBLE);
		   tv_centerTitle.setVisibility(View.VISIBLE);
		   tv_buttomLine1dp.setVisibility(View.VISIBLE);
		   tv_title.setVisibility(View.VISIBLE);
		   tv_subTitle.setVisibility(View.VISIBLE);
		   tv_centerTitle.setVisibility(View.INVISIBLE);
		   tv_buttomLine3dp.setVisibility(View.INVISIBLE);
		   tv_title.setText(data.get(position));
		   tv_subTitle.setText(mContext.getString(R.string.text_setting_current_path) +" "+ CommonData.LOCAL_DEFAULT_PATH + SaavingPath);
		   sw_upload.setVisibility(View.GONE);
		   tv_upload_count.setVisibility(View.GONE);
	   }
	   else if(itemTitle.equals(mContext.getString(R.string.text_setting_version_update)))
	   {
		   tv_title.setVisibility(View.VISIBLE);
		   tv_subTitle.setVisibility(View.VISIBLE);
		   tv_centerTitle.setVisibility(View.VISIBLE);
		   tv_buttomLine1dp.setVisibility(View.VISIBLE);
		   tv_title.setVisibility(View.INVISIBLE);
		   tv_subTitle.setVisibility(View.INVISIBLE);
		   tv_buttomLine3dp.setVisibility(View.INVISIBLE);
		   // Appends the version in parentheses to the row title, placed directly after the
		   // current-version label with no separator.
		   tv_centerTitle.setText(data.get(position) + " (" + mContext.getString(R.string.text_setting_current_version) + VersionName + ")");
		   sw_upload.setVisibility(View.GONE);
		   tv_upload_count.setVisibility(View.GONE);
	   }
	   else if (itemTitle.equals(mContext.getString(R.string.text_setting_auto_upload))) // 自動上傳
	   {
		   tv_centerTitle.setVisibility(View.VISIBLE);
		   tv_buttomLine1dp.setVisibility(View.VISIBLE);
		   tv_title.setVisibility(View.VISIBLE);
		   tv_subTitle.setVisibility(View.VISIBLE);
		   tv_centerTitle.setVisibility(View.INVISIBLE);
		   tv_title.setText(data.get(position));
		   sw_upload.setVisibility(View.VISIBLE);
		   tv_buttomLine3dp.setVisibility(View.INVISIBLE);
		   tv_upload_count.setVisibility(View.VISIBLE);
		   
		   // 更新最後上傳時間
		   if(mStrLastUpdateTime != null && mStrLastUpdateTime.length() > 0)
		   {
			   tv_subTitle.setText(mContext.getString(R.string.text_setting_last_time_upload) + " " + mStrLastUpdateTime);
		   }
		   else
		   {
			   tv_subTitle.setText("");
		   }
		   
		   // 切換上傳按鈕
		   if(mIsUploadOpen == 1)
		   {
			   sw_upload.setChecked(true);
		   }
		   else
		   {
			   sw_upload.setChecked(false);
		   }
		   
		   // 更新上傳數量
		   if(mUploadCount > 0 && mIsUploadOpen == 1)
		   {
			   tv_upload_count.setText("(" + mUploadCount + ")");
		   }
		   else
		   {
			   tv_upload_count.setText("");
		   }
		   // String tags let View.findViewWithTag locate these views inside the list without
		   // knowing the row position.
		   tv_upload_count.setTag("tv_upload_count");
		   tv_subTitle.setTag("tv_update_last_time");
		   sw_upload.setTag("sw_upload");
	   }
	   else if (itemTitle.equals(mContext.getString(R.string.text_setting_account))) { //登入的帳號
		   if (mShowAccountTag == 0) {
			   tv_subTitle.setText(mAccount);
		   }
		   else if (mShowAccountTag == 1 || mShowAccountTag == 2 || mShowAccountTag == 3) {
			   tv_subTitle.setText(mContext.getString(R.string.text_setting_incorrect_account_or_password));
		   }
		   else if (mShowAccountTag == 4) {
			   tv_subTitle.setText(mAccount + " (" + mContext.getString(R.string.text_no_available_space) + ")");
		   }
		   else if (mShowAccountTag == 5) {
			   tv_subTitle.setText(mAccount + " (" + mContext.getString(R.string.text_log_in_ing) + ")");
		   }
		   
		   tv_title.setText(data.get(position));
		   sw_upload.setVisibility(View.GONE);
		   tv_upload_count.setVisibility(View.GONE);
		   
		   // With upload off, the account row collapses: every text view and both lines are GONE,
		   // though the cell itself stays in the list.
		   if(mIsUploadOpen == 1)
		   {
			   tv_title.setVisibility(View.VISIBLE);
			   tv_subTitle.setVisibility(View.VISIBLE);
			   tv_centerTitle.setVisibility(View.INVISIBLE);
			   tv_buttomLine1dp.setVisibility(View.VISIBLE);
			   tv_buttomLine3dp.setVisibility(View.INVISIBLE);
		   }
		   else
		   {
			   tv_title.setVisibility(View.GONE);
			   tv_subTitle.setVisibility(View.GONE);
			   tv_centerTitle.setVisibility(View.GONE);
			   tv_buttomLine1dp.setVisibility(View.GONE);
			   tv_buttomLine3dp.setVisibility(View.GONE);
		   }
		   
		   tv_title.setTag("tv_account_title");
		   tv_subTitle.setTag("tv_account_subtitle");
		   tv_centerTitle.setTag("tv_account_centertitle");
		   tv_buttomLine1dp.setTag("tv_account_1dp");
	   }
	   else
	   {
		   tv_title.setVisibility(View.VISIBLE);
		   tv_subTitle.setVisibility(View.VISIBLE);
		   tv_centerTitle.setVisibility(View.VISIBLE);
		   tv_buttomLine1dp.setVisibility(View.VISIBLE);
		   tv_title.setVisibility(View.INVISIBLE);
		   tv_subTitle.setVisibility(View.INVISIBLE);
		   tv_buttomLine3dp.setVisibility(View.INVISIBLE);
		   tv_centerTitle.setText(data.get(position));
		   sw_upload.setVisibility(View.GONE);
		   tv_upload_count.setVisibility(View.GONE);
	   }
	   return convertView;
      
   }
   
   /**
    * Maps the switch state to listener codes: checked sends OPEN (0) and unchecked sends CLOSE
    * (1).
    */
   private CompoundButton.OnCheckedChangeListener onSwitchUploadChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton switchR, boolean isChecked) {
			if(isChecked == true)
			{
				Log.i(TAG, "onSwitchUploadChangeListener(), isChecked = " + isChecked);
				mAutoUploadListener.autoUpload(0);
			}
			else
			{
				Log.i(TAG, "onSwitchUploadChangeListener(), isChecked = " + isChecked);
				mAutoUploadListener.autoUpload(1);
			}
		}
	};
	
	/**
	 * Receives every switch change from onSwitchUploadChangeListener; set it through
	 * setAutoUploadListener before the list is shown.
	 */
	AutoUploadListener mAutoUploadListener;
	
	/**
	 * Callback to the host for the auto upload switch; uploadMode is OPEN or CLOSE.
	 */
	public interface AutoUploadListener {
		public static final int OPEN = 0;
		public static final int CLOSE = 1;
		public void autoUpload(int uploadMode);
	}
	
	public void setAutoUploadListener(AutoUploadListener aAutoUploadListener) {
		mAutoUploadListener = aAutoUploadListener;
	}

}
