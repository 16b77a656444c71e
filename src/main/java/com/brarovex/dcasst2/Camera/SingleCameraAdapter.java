/*
 * Supplies the pages of a single-camera gallery, each holding a zoomable PhotoView for the full
 * image and an ImageView for its thumbnail. getView fills a page from the first source that has an
 * image: the full-image cache, then the thumbnail cache, then the thumbnail file on disk. If none
 * of these has one, it asks the registered UpdateImageListener to load that position. Loaders
 * return their results through addOriBitmap and addBitmap. Both caches hold soft references keyed
 * by the position as a string, so the system may free the bitmaps under memory pressure.
 */
package com.brarovex.dcasst2.Camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.PhotoView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SingleCameraAdapter extends BaseAdapter {
    private static final String TAG = "CameraGalleryAdapter";
    private Context context = null;
    private LayoutInflater inflater;
    /**
     * Each entry must hold Integer values under folder_id and file_id, which are used to build the
     * thumbnail file name.
     */
    private ArrayList<HashMap<String, Object>> fileList;
    private int screenW = 0;
    private int screenH = 0;
    private int statusbarHeiht = 0;
    private boolean debug = true;
    /**
     * Thumbnail bitmaps by position; getFromFile also fills this cache after a successful disk
     * read.
     */
    private HashMap<String, SoftReference<Bitmap>> imageCache = null;
    /**
     * Full-size bitmaps by position; when one is present it takes priority over the thumbnail.
     */
    private HashMap<String, SoftReference<Bitmap>> imageOriCache = null;
    private UpdateImageListener mUpdateImageListener;

    public final static int DEFAULT_CAMERA_IMAGE = R.drawable.ic_loading_pic;

    /**
     * The context is later cast to Activity in getView, so it must be an Activity.
     */
    public SingleCameraAdapter(Context context, ArrayList<HashMap<String, Object>> aList,
                               int _screenW, int _screenH, int _statusbarHeiht) {
        this.context = context;
        this.fileList = aList;
        inflater = LayoutInflater.from(context);
        imageCache = new HashMap<String, SoftReference<Bitmap>>();
        imageOriCache = new HashMap<String, SoftReference<Bitmap>>();

        screenW = _screenW;
        screenH = _screenH;
        statusbarHeiht = _statusbarHeiht;
    }

    public void setScreenW(int _screenW) {
        this.screenW = _screenW;
    }

    public void setScreenH(int _screenH) {
        this.screenH = _screenH;
    }

    public void setStatusbarHeight(int statusbarHeight) {
        this.statusbarHeiht = statusbarHeight;
    }

    public void addBitmap(int position, Bitmap image) {
        // The key "" + position matches the String.valueOf(position) lookups, so position 3 is
        // stored and found under "3".
        imageCache.put("" + position, new SoftReference<Bitmap>(image));
    }

    public void addOriBitmap(int position, Bitmap oriImage) {
        imageOriCache.put("" + position, new SoftReference<Bitmap>(oriImage));
    }

    public int getCount() {
        return fileList.size();
    }

    public Object getItem(int arg0) {
        return fileList.get(arg0);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Recycled views skip inflation, so every view setting below is reapplied to clear values
        // left over from the previous position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_single_camera_gallery_item, null);
        }

        convertView.setTag(position);
        PhotoView ivShow = (PhotoView) convertView.findViewById(R.id.iv_show);
        ivShow.setmActivity((Activity) this.context);
        ivShow.setScreen_W(screenW);
        // The status bar height is taken off the usable height, so 1920 and 60 give the PhotoView
        // 1860.
        ivShow.setScreen_H(screenH - statusbarHeiht);
        // The tags ori_ and img_ followed by the position let each image view be found again for a
        // given position.
        ivShow.setTag("ori_" + position);

        ImageView iv_thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
        iv_thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Made visible again because checkOriCache hides the thumbnail when a full image is shown,
        // and this view may be recycled from such a page.
        iv_thumb.setVisibility(View.VISIBLE);
        iv_thumb.setTag("img_" + position);

        //依次尝试原图缓存、缩略图缓存、缩略图文件，都没有时通知监听器去加载
        if (!checkOriCache(position, ivShow, iv_thumb)) {
            if (!getFromCache(position, iv_thumb)) {
                if (!getFromFile(position, iv_thumb)) {
                    // This is reached only when all three sources fail, and it requires a listener
                    // to have been set through setUpdateImageListener.
                    mUpdateImageListener.onUpdate(position);
                }
            }
        }
        return (convertView);
    }

    public void setUpdateImageListener(UpdateImageListener l) {
        mUpdateImageListener = l;
    }

    private boolean checkOriCache(int position, PhotoView photoV, ImageView thumbV) {
        boolean exists = false;
        try {
            // The reference is kept until its bitmap is found cleared, and only then removed, so
            // the next miss falls through to the other sources.
            if (imageOriCache.containsKey(String.valueOf(position))) {
                Bitmap bmp = imageOriCache.get(String.valueOf(position)).get();
                if (bmp != null) {
                    photoV.setImageBitmap(bmp);
                    // The thumbnail is hidden so that only the full image shows.
                    thumbV.setVisibility(View.INVISIBLE);
                    exists = true;
                } else {
                    imageOriCache.remove(String.valueOf(position));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return exists;
    }

    private String getThumbName(int position) {
        // Both ids are unboxed from the list entry to build the name, so an entry without them
        // makes getFromFile fail and return false.
        int folderId = (Integer) fileList.get(position).get("folder_id");
        int fileId = (Integer) fileList.get(position).get("file_id");
        String filename = CommonData.getThumbnailName(folderId, fileId);

        return filename;
    }

    private boolean getFromCache(int position, ImageView imageView) {    //读取内存里的image信息
        boolean exists = false;
        try {
            if (imageCache.containsKey(String.valueOf(position))) {    //判断imageCache是否有和position一样的key
                Bitmap bmp = imageCache.get(String.valueOf(position)).get();    //获取imageCache对应的key的bitmap信息
                if (bmp != null) {
                    imageView.setImageBitmap(bmp);
                    exists = true;
                } else {
                    // A cleared soft reference is dropped, so getView moves on to the thumbnail
                    // file.
                    imageCache.remove(String.valueOf(position));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return exists;
    }

    private boolean getFromFile(int position, ImageView imageView) {    //读取文件里的image信息
        boolean exists = false;
        try {
            String filename = getThumbName(position);
            File outFile = new File(CommonData.IMAGE_THUMBNAIL_PATH + filename);
            // The existence check avoids decoding a missing file, and a null decode result also
            // counts as a miss, so the listener is asked to load the image.
            if (outFile.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(CommonData.IMAGE_THUMBNAIL_PATH + filename);
                if (bmp != null) {
                    imageView.setImageBitmap(bmp);
                    // A successful disk read is cached so later calls for this position are served
                    // from memory.
                    addBitmap(position, bmp);
                    exists = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return exists;
    }

    public interface UpdateImageListener {
        void onUpdate(int position);
    }
}
