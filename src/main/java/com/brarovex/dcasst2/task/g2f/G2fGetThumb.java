/*
 * Loads one thumbnail for a list cell off the UI thread and shows it when done. doInBackground
 * takes the folder, file and list indexes and checks that the cell still carries the expected tag.
 * It then looks for a cached file under the thumb path. If none exists, it has the PTPIP session
 * download the thumbnail there and decodes it from disk. Results reach onCreateThumbListener on
 * the background thread. onPostExecute puts the bitmap or an error image into the ImageView only
 * if the view is still shown and tagged for this request.
 */
package com.brarovex.dcasst2.task.g2f;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dacsst2.apicontrol.onCreateThumbListener;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.g2f.PTPIPFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class G2fGetThumb extends AsyncTask<Integer, Integer, Bitmap>{

    private ApiManager mApiManager;

    private Handler mHandler;

    private PTPIPFunction mPTPIPFunc;

    private ImageView mIvThumb;

    private String mIvTag;

    private String mKey;

    private onCreateThumbListener mOnCreateThumbListener;

    private String mOripath;

    private String mThumbPath;

    private int mFolderIndex;

    private int mFileIndex;

    private int mIndexInList;

    private boolean mIsFileError;

    /**
     * Shared by both decode paths; the constructor marks it purgeable and input-shareable and asks
     * for a full decode rather than bounds only.
     */
    private BitmapFactory.Options mOptions = new BitmapFactory.Options();

    public G2fGetThumb(ApiManager apiManager, ImageView ivThumb, String ivTag, String key, onCreateThumbListener onCreateThumbListener){
        mApiManager = apiManager;
        mHandler = mApiManager.getHandler();
        mPTPIPFunc = mApiManager.getAppHelper().getGlobalPTPIPFunction();

        mIvThumb = ivThumb;
        mIvTag = ivTag;
        mKey = key;
        mOnCreateThumbListener = onCreateThumbListener;

        mOripath = mApiManager.getOriPath();
        mThumbPath = mApiManager.getThumbPath();

        mOptions.inPurgeable = true;
        mOptions.inInputShareable = true;
        mOptions.inJustDecodeBounds = false;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // Expects at least three parameters, in the order folder index, file index, position in
        // list. With fewer, the array access throws before the try block is reached.
        mFolderIndex = params[0];
        mFileIndex = params[1];
        mIndexInList = params[2];

        Bitmap bitmap= null;
        try {
            // Only the tag is read here: the cell may not be attached yet while getView still runs.
            if(mIvThumb.getTag().toString().equals(mIvTag)){
                bitmap = getThumb();
                createListen(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DscCamera","getthumb error");
            // Any exception, including a null tag, sends -11 to the handler instead of
            // propagating.
            mHandler.sendEmptyMessage(-11);
        }
        return bitmap;
    }
    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if(checkAction()){
            if(result != null){
                mIvThumb.setImageBitmap(result);
            }else if(mIsFileError){
                mIvThumb.setImageResource(R.drawable.img_error);
            }
        }
    }

    private Bitmap getThumb() throws Exception{
        // The name is built from folder 0 and the file index regardless of mFolderIndex. The same
        // name is checked on disk and used as the download target.
        String fileName = CommonData.getThumbnailName(0, mFileIndex);
        Bitmap bitmap = getFromFileIfExists(fileName);
        if(bitmap == null){
            bitmap = getFromApi(fileName);
        }

        return bitmap;
    }

    /**
     * Returns null when the file is missing, cannot be opened or does not decode; the stream is
     * closed on every path.
     */
    private Bitmap getFromFileIfExists(String fileName){
        Bitmap bitmap = null;
        File file = new File(mThumbPath + fileName);
        if(file.exists()){
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(mThumbPath + fileName);
                if(fis != null){
                    bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(),null,mOptions);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                try {
                    if(fis != null){
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    private boolean checkAction(){
        return mIvThumb.isShown() && mIvThumb.getTag().toString().equals(mIvTag);
    }

    /**
     * Downloads into the cache path, then rereads the file. mIsFileError is set only when the
     * download returned but the file gave no bitmap. A download that throws is swallowed and
     * leaves the flag false, so neither the error image nor the broken-image callback follows.
     */
    private Bitmap getFromApi(String fileName) throws Exception {
        Bitmap bitmap = null;
        if(mPTPIPFunc != null){
            try {
                mPTPIPFunc.WiFiPTPIPSetStorePath(mThumbPath + fileName);
                mPTPIPFunc.WiFiPTPIPGetCurrentThumbnail(0, mFileIndex);

                bitmap = getFromFileIfExists(fileName);
                if(bitmap == null){
                    mIsFileError = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Called on the background thread: onCreateOk receives the cache key and the bitmap, and
     * onBrokenImg receives the list position.
     */
    private void createListen(Bitmap bitmap){
        if(mOnCreateThumbListener != null){
            if(bitmap != null){
                mOnCreateThumbListener.onCreateOk(mKey, bitmap);
            }else if(mIsFileError){
                mOnCreateThumbListener.onBrokenImg(mIndexInList);
            }
        }
    }
}
