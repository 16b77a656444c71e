/*
 * Shows a device preview image and, when focus display is switched on, overlays one corner-only
 * box per focus area, green where focus succeeded and red otherwise. Callers hand in a list of
 * focus areas with setFocusList and turn the overlay on with setFlag; onDraw reads both on every
 * redraw. The list is held by reference, so clearFocusList empties the caller's own list as well.
 */
package com.brarovex.dcasst2.Camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 *一个ImageView子类，用来显示设备当前的预览图片，
 * 其重要方法为在其onDraw方法中提供了一个画图方法，
 * 该方法会将设备端成功对焦及未成功对焦的位置分别用绿色及红色的矩形框标识。
 */

public class MyLiveImageView extends ImageView {

    static final String TAG = "MyLiveImageView";
    /**
     * Only this value makes onDraw draw the boxes; any other flag value draws the bare image.
     */
    final int FLAG_SHOW_FOCUS = 1;
    final int FLAG_NOT_SHOW = 2;
    int flag = FLAG_NOT_SHOW;
    /**
     * Each map must hold the integer keys TopLeftX, TopLeftY, BottomRightX, BottomRightY, Wspace,
     * Hspace and bFocusSuccess, all read by onDraw.
     */
    ArrayList<HashMap<String, Integer>> focusList;
    Paint paint;

    public MyLiveImageView(Context context) {
        super(context);
        paint = new Paint();
        // Each constructor sets a 3-pixel stroke so the corner lines stay visible over the image;
        // onDraw changes only the colour.
        paint.setStrokeWidth(3);
    }

    public MyLiveImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setStrokeWidth(3);
    }

    public MyLiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setStrokeWidth(3);
    }

    /**
     * Neither setter redraws the view, so the new value shows on the next onDraw.
     */
    public void setFlag(int flag){
        this.flag = flag;
    }
    public void setFocusList(ArrayList<HashMap<String, Integer>> focusList) {
        this.focusList = focusList;
    }
    public void clearFocusList(){
        this.focusList.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //对焦框在这里画：每个框只画四个角
        super.onDraw(canvas);
        if (flag == FLAG_SHOW_FOCUS && focusList != null && focusList.size() > 0) {
            for (int i = 0; i < focusList.size(); ++i) {
                HashMap<String, Integer> hashMap = focusList.get(i);
                int TopLeftX = hashMap.get("TopLeftX");
                int TopLeftY = hashMap.get("TopLeftY");
                int BottomRightX = hashMap.get("BottomRightX");
                int BottomRightY = hashMap.get("BottomRightY");
                int Wspace = hashMap.get("Wspace");
                int Hspace = hashMap.get("Hspace");
                // Only the value 1 counts as success; 0 or any other value gives red.
                if (hashMap.get("bFocusSuccess") == 1) {
                    paint.setColor(Color.GREEN);
                } else {
                    //未对焦或者对焦失败
                    paint.setColor(Color.RED);
                }

                // Each corner is two lines running inward from a box corner; for example, TopLeft
                // (10,20) with Wspace 5 and Hspace 4 gives (10,20)-(15,20) and (10,20)-(10,24).
                canvas.drawLine(TopLeftX, TopLeftY, (TopLeftX + Wspace), TopLeftY, paint);
                canvas.drawLine(TopLeftX, TopLeftY, TopLeftX, (TopLeftY + Hspace), paint);
                // The bottom and right corners subtract the spans, so every arm points toward the
                // box's centre.
                canvas.drawLine(TopLeftX, BottomRightY, TopLeftX, (BottomRightY - Hspace), paint);
                canvas.drawLine(TopLeftX, BottomRightY, (TopLeftX + Wspace), BottomRightY, paint);
                canvas.drawLine(BottomRightX, TopLeftY, (BottomRightX - Wspace), TopLeftY, paint);
                canvas.drawLine(BottomRightX, TopLeftY, BottomRightX, (TopLeftY + Hspace), paint);
                canvas.drawLine(BottomRightX, BottomRightY, BottomRightX, (BottomRightY - Hspace), paint);
                canvas.drawLine(BottomRightX, BottomRightY, (BottomRightX - Wspace), BottomRightY, paint);
            }
        }
    }
}
