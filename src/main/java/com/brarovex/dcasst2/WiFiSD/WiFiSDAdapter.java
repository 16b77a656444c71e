/*
 * Backs a file browser grid for a Wi-Fi SD listing, where each fileList entry is a map holding
 * "file_type" ("folder" or "file") and "file_name". Folders render as an icon with their name;
 * files render as a thumbnail with a mask and, while selection mode is on, a checkbox. Selection
 * state lives in selectionList, an int array parallel to fileList with 1 for selected and 0
 * otherwise. addItemSelection and resetSelectdList change it and report the count through
 * OnWiFiSelectCountlistener, and getDownloadList reads it. Thumbnails come from a soft-referenced
 * cache filled by addBitmap; misses go to UpdateWiFiImageListener along with the target ImageView.
 */
package com.brarovex.dcasst2.WiFiSD;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.dcasst2.R;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class WiFiSDAdapter extends BaseAdapter
{
  private final int     DEFAULT_IMAGE    = R.drawable.ic_loading_pic;
  public static final int DEFAULT_FOLDER_IMAGE    = R.drawable.ic_folder;
  public static final int DEFAULT_WIFISD_IMAGE    = R.drawable.ic_loading_pic;
  
  private HashMap<String, SoftReference<Bitmap>> imageCache = null;
  private String TAG = "WiFiSDAdapter";

  public static final String TYPE_FOLDER = "folder";
  public static final String TYPE_FILE = "file"; 
  
  // Adapter
  private Context                        context;
  private LayoutInflater                 inflater;
  // File list
  private ArrayList<HashMap<String, Object>> fileList  = new ArrayList<HashMap<String, Object>>();

  /**
   * Gathers entries in getDownloadList; only resetSelectdList clears it.
   */
  private ArrayList<HashMap<String, Object>> selectedList  = new ArrayList<HashMap<String, Object>>();

  private boolean isSelectionEnable = false;

  // Check List
  private int[]                         selectionList;

  private SimpleDateFormat df            = new SimpleDateFormat();


  private UpdateWiFiImageListener mUpdateWiFiImageListener; 
  private OnWiFiSelectCountlistener mOnWiFiSelectCountlistener;

  public interface UpdateWiFiImageListener{
    void onUpdate(int position, ImageView iv_image);
  }
  
  public interface OnWiFiSelectCountlistener {
    
    void onCountChanged(int count);
    
  }

  public WiFiSDAdapter(Context _context, ArrayList<HashMap<String, Object>> _fileList)
  {
    context = _context;
    fileList = _fileList;
    // The array length is fixed here from the list size at construction time.
    selectionList = new int[_fileList.size()];
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    imageCache = new HashMap<String, SoftReference<Bitmap>>();

    for (int i = 0; i < selectionList.length; i++)
      selectionList[i] = 0;

  }

  /**
   * The key must be String.valueOf(position), e.g. "4", for checkCache to find it.
   */
  public void addBitmap(String key,Bitmap bitmap){
    imageCache.put(key, new SoftReference<Bitmap>(bitmap));
  }
  
  /**
   * Toggles one slot between 0 and 1, then reports the new count and redraws so the checkbox image
   * follows.
   */
  public void addItemSelection(int index)
  {
    if (selectionList[index] == 1)
      selectionList[index] = 0;
    else
      selectionList[index] = 1;
    
    checkSelectCount();
    notifyDataSetChanged();
  }
  
  /**
   * Returns the selected entries in list order, e.g. slots {0,1,1} give entries 1 and 2; each call
   * also appends them to selectedList, so repeated calls add them again there.
   */
  public ArrayList<HashMap<String, Object>> getDownloadList(){
	  ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String,Object>>();
	  for(int j = 0 ; j < selectionList.length ; j++){

		  if(selectionList[j] == 1){
			  selectedList.add(fileList.get(j));
			  result.add(fileList.get(j));
		  }
	  }
	  
	  return result;
  }
  
  /**
   * Clears every slot, reports a count of 0 if a listener is set, and redraws so all checkboxes
   * show unselected.
   */
  public void resetSelectdList(){
	  for( int i = 0; i < selectionList.length; i++)
	      selectionList[i] = 0;
	  checkSelectCount();
	  selectedList.clear();
	  notifyDataSetChanged();
  }
  /**
   * Redraws so file cells show or hide their checkboxes on the next getView.
   */
  public void setSelectionEnable(boolean selectionEnable)
  {
    if (selectionEnable)
      isSelectionEnable = true;
    else
      isSelectionEnable = false;
    
    notifyDataSetChanged();
  }

  @Override
  public int getCount()
  {
    return fileList.size();
  }

  @Override
  public Object getItem(int position)
  {
    // Always null, so callers read entries from the list they passed in rather than through this
    // method.
    return null;
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // The holder caches the child views on the cell so recycled cells skip findViewById.
    WiFISDViewTag tag = null;

    // Cell
    if (convertView == null)
    {
      tag = new WiFISDViewTag();
      convertView = inflater.inflate(R.layout.cell_file_list, null);
      tag.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
      tag.ivMask    = (ImageView) convertView.findViewById(R.id.iv_mask);
      tag.ivFolder = (ImageView) convertView.findViewById(R.id.iv_folder);
      tag.ivSelectionBox = (ImageView) convertView.findViewById(R.id.iv_selectionbox);
      tag.tvFolderName = (TextView) convertView.findViewById(R.id.tv_folder_name);
      convertView.setTag(tag);
    }
    else
    {
      tag = (WiFISDViewTag) convertView.getTag();
    }

    // Check type of items
    String fileType = fileList.get(position).get("file_type").toString();
    String fileName = fileList.get(position).get("file_name").toString();

    // A type string that is neither "folder" nor "file" skips both branches and leaves the cell as
    // the recycled view last had it.
    if(fileType.equals(TYPE_FOLDER)){
      tag.ivImage.setVisibility(View.GONE);
      tag.ivMask.setVisibility(View.INVISIBLE);
      tag.ivFolder.setVisibility(View.VISIBLE);
      tag.tvFolderName.setVisibility(View.VISIBLE);
      tag.tvFolderName.setText(fileName);
      
      // Folders never show a checkbox, even in selection mode.
      tag.ivSelectionBox.setVisibility(View.GONE);

      tag.ivFolder.setImageResource(R.drawable.ic_folder);
    }else if(fileType.equals(TYPE_FILE)){
      if (isSelectionEnable) {

    	  tag.ivSelectionBox.setVisibility(View.VISIBLE);
    	  
	    if (selectionList[position] == 1)
	    {
	      tag.ivSelectionBox.setImageResource(R.drawable.btn_selectionbox_selected);
	
	    }else{
	
	      tag.ivSelectionBox.setImageResource(R.drawable.btn_selectionbox_normal);
	
	    }
      }else{
    	  tag.ivSelectionBox.setVisibility(View.GONE);
      }
      tag.ivImage.setVisibility(View.VISIBLE);
      tag.ivMask.setVisibility(View.VISIBLE);
      tag.ivFolder.setVisibility(View.GONE);
      tag.tvFolderName.setVisibility(View.GONE);


      // The placeholder is set before the cache check so a recycled cell does not keep showing
      // another position's image while the listener loads this one.
      tag.ivImage.setImageResource(R.drawable.ic_loading_pic);
      tag.ivImage.setTag("img_" + position);


      // The listener is called with no null check, so setUpdateImageListener must come before the
      // first uncached file cell is drawn.
      if (!checkCache(position,tag.ivImage))
    	  mUpdateWiFiImageListener.onUpdate(position,tag.ivImage);
    }
    
    return convertView;
  }

  public void setUpdateImageListener(UpdateWiFiImageListener listener){
    mUpdateWiFiImageListener = listener;
  }
  
  public void setOnWiFiSelectCountlistener(OnWiFiSelectCountlistener aOnWiFiSelectCountlistener) {
    mOnWiFiSelectCountlistener = aOnWiFiSelectCountlistener;
  }
  
  /**
   * Counts slots holding 1 and reports only when a listener is set and the array is non-empty, so
   * an empty list never reports 0.
   */
  private void checkSelectCount() {
    try {
      int count = 0;
      if (mOnWiFiSelectCountlistener != null && selectionList != null && selectionList.length > 0) {
        for (int i = 0 ;i < selectionList.length; i++) {
          if (selectionList[i] == 1)
            count++;
        }
        
        mOnWiFiSelectCountlistener.onCountChanged(count);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A cleared reference stays in the map and keeps missing until addBitmap replaces it.
   */
  private boolean checkCache(int key,ImageView iv_show) {
    boolean result = false;
    if(imageCache.containsKey(String.valueOf(key))) {
      Bitmap bitmap = imageCache.get(String.valueOf(key)).get();
      if (bitmap != null) {
        iv_show.setImageBitmap(bitmap);
        result = true;
      }
    }
    return result;
  }

	/**
	 * View holder stored as each cell's tag; built once per inflated cell.
	 */
	private class WiFISDViewTag
	{
		ImageView	ivImage;
		ImageView ivMask;
		ImageView ivFolder;
		ImageView ivSelectionBox;
		TextView tvFolderName;
	}

}
