/*
 * Shows a bitmap that can be dragged and pinch-zoomed by changing the view's own bounds, not its
 * image matrix. setImageBitmap sizes the view's RelativeLayout params so the bitmap fits the
 * screen size given through setScreen_W and setScreen_H, keeping aspect ratio. onLayout then saves
 * that fitted frame in the start_* fields. Touch events set a drag or zoom mode: dragging calls
 * layout clamped to the screen edges, and pinching calls setScale, which grows or shrinks the
 * frame with setFrame. After a shrink, MyAsyncTask grows the frame back toward the saved start
 * bounds, posting each step through the activity's UI thread. setmActivity must be called before
 * setImageBitmap or layout, because both read the orientation from that activity.
 */
package com.brarovex.dcasst2.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brarovex.dcasst2.Camera.SingleCameraActivity;
import com.brarovex.dcasst2.WiFiSD.SingleCameraSDActivity;

public class PhotoView extends ImageView{
	
	private final String TAG = "Photoview";
	/**
	 * Screen size set by the caller; it is the fitting target in setImageBitmap and the clamp edge
	 * for dragging and zooming.
	 */
	private int screen_W;
	private int screen_H;
	
	/**
	 * Set in setImageBitmap from the screen size: at most three times it, at least half. With a
	 * 1080x1920 screen, MAX_W is 3240 and MIN_W is 540.
	 */
	private int MAX_W;
	private int MAX_H;
	private int MIN_W;
	private int MIN_H;
	
	/**
	 * Finger spacing at the last applied pinch step and at the current move; their ratio is the
	 * scale passed to setScale.
	 */
	private float beforeLenght;
	private float afterLenght;
	
	/**
	 * start_x and start_y are the finger's grab offset from the view's left and top edges;
	 * current_x and current_y are the raw screen coordinates of the last handled touch.
	 */
	private int start_x;
	private int start_y;
	private int current_x;
	private int current_y;
	/**
	 * -1 means not recorded yet; onLayout fills these with the fitted frame, and the restore
	 * animation clamps to them.
	 */
	private int start_Top = -1;
	private int start_Right = -1;
	private int start_Bottom = -1;
	private int start_Left = -1;
	private float scale_temp;
	/**
	 * Frame computed by the latest setScale step before it is applied with setFrame.
	 */
	private int current_Top;
	private int current_Right;
	private int current_Bottom;
	private int current_Left;
	
	/**
	 * True when the frame covers the whole screen on that axis; set in setScale, and only then
	 * does onTouchMove allow dragging on that axis.
	 */
	private boolean isControl_V;
	private boolean isControl_H;
	/**
	 * Static, so all PhotoView instances share it; set when a shrink leaves neither axis covering
	 * the screen, and ACTION_POINTER_UP starts the restore animation only when it is set.
	 */
	static boolean isScaleAnim = false;
	
	/**
	 * doAnimation makes onTouchEvent ignore input while the restore runs; isShrinking is set by
	 * any shrink step and starts the restore on ACTION_UP. doInBackground clears both.
	 */
	Boolean doAnimation = false;
	Boolean isShrinking = false;
	
	private Activity mActivity;
	
	Boolean isPending = false;
	
	int counter = 0;
	Bitmap mBitmap;
	
	
	float dx;
	float dy;
	
	
	int mbitmapW;
	int mbitmapH;
	
	/**
	 * 0 makes the next setImageBitmap recompute the fitted layout params; after it becomes 1,
	 * later calls keep the current size until configurationChanged or rotateReset sets it back to
	 * 0.
	 */
	int rectok;
	
	/**
	 * Bitmap size on screen, found in onDraw as intrinsic size times the image matrix scale.
	 */
	int bitmapDisplayWidth;
	int bitmapDisplayHeight;
	/**
	 * Set by every zoom step in setScale; cleared by setImageBitmap, configurationChanged,
	 * rotateReset and a restore that ran at least one step; read through getIsImageBigger.
	 */
	boolean isImageBigger;
	/**
	 * True when the bitmap is relatively wider than the screen, so its width is fitted to the
	 * screen width; setScale and the animation recompute it.
	 */
	boolean isAlignWidth;
	
	private OrientationMode orientationMode = OrientationMode.NONE;
	private enum OrientationMode{
		NONE,
		PORT,
		LAND,
	};
	
	/**
	 * DRAG after the first finger goes down, ZOOM after a second finger, and NONE after either
	 * kind of up.
	 */
	private MODE mode = MODE.NONE;
	private enum MODE{
		NONE,
		DRAG,
		ZOOM,
	};
	
	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		isControl_V = false;
		isControl_H = false;
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		isControl_V = false;
		isControl_H = false;
	}

	public PhotoView(Context context) {
		super(context);
		isControl_V = false;
		isControl_H = false;
	}

	/**
	 * Puts drag and frame state back to the start; start_* go back to -1 so that onLayout records
	 * the fitted frame again.
	 */
	private void resetVariable(){
		
		current_Top = 0;
		current_Right = 0;
		current_Bottom = 0;
		current_Left = 0;
		start_Top = -1;
		start_Right = -1;
		start_Bottom = -1;
		start_Left = -1;
		start_x = 0;
		start_y = 0;
		current_x = 0;
		current_y = 0;
		
	}

	public void setmActivity(Activity mActivity) {
			this.mActivity = mActivity;
			
	}
	
	public void setScreen_W(int screen_W){
		this.screen_W = screen_W;
		
	}
	public void setScreen_H(int screen_H){
		this.screen_H = screen_H;
		
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// Refreshes orientationMode from the activity, so mActivity must already be set or this
		// throws.
		getConfigrationDirect();	
		// Limits are recomputed on every call, so they follow the latest screen size.
		MAX_W = screen_W * 3;
		MAX_H = screen_H * 3;
		MIN_W = screen_W/2;
		MIN_H = screen_H/2;
		
		mBitmap = bm;
		
		Log.d("landland", "setImageBitmap 1, screen_W = " + screen_W +" ,screen_H = " + screen_H );
		
		// Layout params change only on the first call after rectok is reset, and only for a
		// non-null bitmap.
		if(rectok == 0 && bm != null){
			rectok=1;
			
			int bitmapW = bm.getWidth();
			int bitmapH = bm.getHeight();
			
	        // Example: a 4000x3000 bitmap has ratio 1.333 and a 1080x1920 screen has 0.5625, so
	        // the width is fitted: scale 1080/4000 = 0.27 gives a 1080x810 view. A 3000x4000
	        // bitmap (0.75) is also width-fitted, at 1080x1440.
	        float bitmapWHratio  = (float)bitmapW/(float)bitmapH;
	        float  screenWHratio  = (float)screen_W/(float)screen_H;
	        Log.d("rotateBug", "bitmapW = " + bitmapW + " ,bitmapH = " + bitmapH+ ",screen_W = " + screen_W +" ,screen_H = " + screen_H );
	        
	        int adjustBitmapW;
	        int adjustBitmapH;
	        
	        //圖片 w/h 較扁  寬對齊螢幕的寬
	        if(bitmapWHratio > screenWHratio){
	        	Log.i("rotateBug","setImageBitmap(): 圖片比較扁,應對齊螢幕的寬 ,bitmapWHratio" + bitmapWHratio +",screenWHratio = " + screenWHratio);
	        	isAlignWidth = true;
	        	float rasio = (float)screen_W/ bitmapW;
	        	adjustBitmapW = screen_W;
	        	int h = (int) (bitmapH * rasio);
	         	adjustBitmapH = h;
	        }
	        //圖片 w/h 較瘦  高對齊螢幕的高
	        else{
	        	Log.i("rotateBug","setImageBitmap(): 圖片比較高,應對齊螢幕的高 ,bitmapWHratio" + bitmapWHratio +",screenWHratio = " + screenWHratio);
	        	isAlignWidth =false;
	        	float rasio = (float)screen_H/ bitmapH;
	        	adjustBitmapH = screen_H;
	        	int w = (int) (bitmapW * rasio);
	         	adjustBitmapW = w;
	        	
	        }
	        
	         mbitmapH = adjustBitmapH;
	         mbitmapW = adjustBitmapW;
			Log.i("rotateBug", "setImageBitmap(): 理想的調整後的imageview 寬高:" + mbitmapW + "," + mbitmapH);
	         
			// Replaces the view's layout params completely, so any rules or margins set earlier on
			// it are dropped.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mbitmapW, mbitmapH);	     
	         setLayoutParams(params);
	         
	        
		}
		
		
		// A newly set bitmap counts as not zoomed.
		isImageBigger = false;  
		super.setImageBitmap(bm);

	}


	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		Log.i("onlayout", " top = " + top + " ,bottom = " + bottom + " ,left = " + left + " ,right = " + right+" ,changed = " + changed );
		
		Log.d("landland", "onLayout()" );
		

		// Refreshes orientationMode on each layout pass.
		getConfigrationDirect();		
		
		// Remember the initial bounds once the view is laid out at its fitted size
		if(isAlignWidth){
			// A frame is treated as the fitted one only when it sits at the left edge with exactly
			// the fitted width (or, for height-fitted bitmaps, at the top edge with the fitted
			// height). Frames that setScale or dragging move away from that edge or size do not
			// overwrite the saved bounds.
			if(left == 0 && (right-left)==mbitmapW &&top != bottom ){

				start_Top = top;
				start_Left = left;
				start_Bottom = bottom;
				start_Right = right;
				
				Log.i("onlayout", "僅一次 top = " + top + " ,bottom = " + bottom + " ,left = " + left + " ,right = " + right);
			}
		}
		else{
			if(top == 0 && (bottom-top)==mbitmapH && left != right ){
				
				start_Top = top;
				start_Left = left;
				start_Bottom = bottom;
				start_Right = right;
				
				Log.i("onlayout", "僅一次 top = " + top + " ,bottom = " + bottom + " ,left = " + left + " ,right = " + right);
			}
		}


		
	}

	
	@Override
	protected void onDraw(Canvas canvas) { 
		
		super.onDraw(canvas);
		
		// Reads the nine matrix values; index 0 is the X scale, the same slot as Matrix.MSCALE_X.
		float f[] = new float[9];
		getImageMatrix().getValues(f);
		
		final float scaleX = f[0];
		final float scaleY = f[Matrix.MSCALE_Y];
		
		final Drawable d =  getDrawable();
		
		if (d != null) {
			
			int origW = d.getIntrinsicWidth();
			int origH = d.getIntrinsicHeight();
			// Example: a 4000-pixel-wide drawable at scale 0.27 is shown 1080 pixels wide.
			final int actW = Math.round(origW * scaleX);
			final int actH = Math.round(origH * scaleY);
			
			bitmapDisplayWidth = actW;
			bitmapDisplayHeight = actH;
			Log.e("DBG", "onDraw(): [" + origW + "," + origH + "] -> [" + actW + "," + actH + "] & scales: x="+ scaleX + " y=" + scaleY);
			
			
			// If the scaled image falls short of the view on either axis, the whole bitmap is
			// drawn again, stretched over the full view area on top of what super drew. mBitmap is
			// also replaced with the drawable's bitmap.
			if(bitmapDisplayWidth < getWidth() || bitmapDisplayHeight < getHeight()){
				
				if (d instanceof BitmapDrawable) {
					Log.v("zoom","復原bitmap大小!! bitmapDisplayWidth = " + bitmapDisplayWidth + " ,bitmapDisplayHeight = " + bitmapDisplayHeight + " ,getWidth() = " + getWidth() + " ,getHeight() = " + getHeight());
					mBitmap = ((BitmapDrawable)d).getBitmap();
					if(mBitmap != null){
					    canvas.drawBitmap(mBitmap, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new Rect( 0, 0, getWidth(), getHeight()), null);
					}
				}
			}
			
			
		}
		
	}
	
	
	//==========onTouchEvent Part===============
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int event_type = event.getAction();
		
		Log.i(TAG, "onTouchEvent");
		
		// While the restore animation runs, every event is dropped but still consumed.
		if(!doAnimation){
			// Masking removes the pointer index bits, so the multi-touch actions match their
			// constants.
			switch (event_type & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
					onTouchDown(event);
					Log.v("eventHandler", "PhotoView : ACTION_DOWN");
				break;
			case MotionEvent.ACTION_MOVE:
					onTouchMove(event);
					Log.v("eventHandler", "PhotoView : ACTION_MOVE");
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
					onPointerDown(event);
					Log.v("eventHandler", "PhotoView : ACTION_POINTER_DOWN");
				break;
	
			case MotionEvent.ACTION_UP:	
						mode = MODE.NONE;
						
						// Starts the restore only if some shrink step happened during this
						// gesture.
						if(isShrinking){
							doAnimation = true;
							doScaleAnim();
						}
						Log.v("eventHandler", "PhotoView : ACTION_UP");
				break;
			case MotionEvent.ACTION_POINTER_UP:	
						mode = MODE.NONE;
						// Unlike ACTION_UP, this checks the shared isScaleAnim flag, which
						// setScale sets only when the frame no longer covers the screen.
						if(isScaleAnim){
							doAnimation = true;
							doScaleAnim();
						}
				break;
			}
		}
		
		// Always consumed, so the view keeps getting the rest of the gesture.
		return true;
	}
	
	

	void onTouchDown(MotionEvent event) {
	 	mode = MODE.DRAG;	 	
	 	
	 	// When the view is wider than the screen and shifted left, add the offset to start_x
		current_x = (int) event.getRawX();
		current_y = (int) event.getRawY();


		// start_x is the grab offset inside the view. When the view is wider than the screen and
		// pushed left, it is taken as the raw X plus the hidden width.
		start_x = (int) event.getX();
		// Amount by which the view is wider than the screen.
		int bigger = this.getWidth() - screen_W;
		
		if(bigger > 0){
			if(getLeft() < 0){
				int start_x_plus = getLeft()*-1;
				start_x = current_x + start_x_plus;
			}
		}
		
		// Vertical grab offset: raw Y minus the view's top inside its parent.
		start_y = current_y - getTop();
		
		Log.w("eventHandler", "onTouchDown() current_x = " + current_x + " ,start_x = " + start_x
				+" ,current_y = " + current_y + " ,start_y = " + start_y);

		Log.w("dragBug", "onTouchDown() : current_x = " + current_x + " , start_x = " + start_x + " ,current_y = " + current_y + " , start_y = " + start_y);
		
	}

	void onPointerDown(MotionEvent event) {
		// Only a second finger starts zoom; with three or more pointers down, the mode and
		// baseline stay unchanged.
		if (event.getPointerCount() == 2) {
			mode = MODE.ZOOM;
			beforeLenght = getDistance(event);
		}
	}

	
	void onTouchMove(MotionEvent event) {
		if (mode == MODE.DRAG) {			
			int left;
			int right;
			int top;
			int bottom;
			
			Log.i("dragBug", "onTouchMove() : 處理拖動");
			// Keeps the finger at its grab offset. Because current_x and current_y still hold the
			// previous event's position and are updated only after layout, the view trails the
			// finger by one event.
			left = current_x - start_x;
			right = current_x + this.getWidth() - start_x;
			top = current_y - start_y;

			bottom = current_y - start_y + this.getHeight();

			Log.v("eventHandler", "onTouchMove() current_x = " + current_x + " ,start_x = " + start_x
					+" ,current_y = " + current_y + " ,start_y = " + start_y);

			Log.d("dragBug", "onTouchMove() left = "+ left  + " , right = " + right + " , top = "+ top + " , bottom = " + bottom);

			// Keeps the view covering the screen: left can't go past 0 and right can't come inside
			// screen_W. Example: width 2160 on a 1080 screen limits left to the range -1080..0.
			if (isControl_H) {
				if (left >= 0) {
					left = 0;
						
					right = this.getWidth();
					Log.w("eventHandler", "onTouchMove() left >= 0 ");
				}
		
				if (right <= screen_W) {				
					left = screen_W - this.getWidth();

					right = screen_W;
					Log.w("eventHandler", "onTouchMove() right <= screen_W ");
				}

			} else {
			
				// An axis that does not cover the screen keeps its present position.
				left = this.getLeft();
				right = this.getRight();
			}
			
			if (isControl_V) {
				if (top >= 0) {
					
					top = 0;

					bottom = this.getHeight();
					Log.w("fffff", "垂直判斷 : top >= 0 ,top = " + top + ", bottom = " + bottom);
					Log.w("eventHandler", "onTouchMove() top >= 0 ");
				}
				
				if (bottom <= screen_H) {
					
					top = screen_H - this.getHeight();
					bottom = screen_H;
					Log.w("fffff","垂直判斷 : bottom <= screen_H , top = " + top + " , bottom = " + bottom);
					Log.w("eventHandler", "onTouchMove() bottom <= screen_H ");
				}
			} 
			else {
					
				top = this.getTop();
				bottom = this.getBottom();
			}
			

			// Layout changes only when at least one axis can be dragged.
			if(	isControl_H || isControl_V	)
			{
				Log.e("dragBug", "onTouchMove() : setPosition() left = "
						+ left + " ,right = " + right + " ,top = " + top
						+ " ,bottom = " + bottom);
				Log.e("eventHandler", "onTouchMove() : setPosition() left = "
						+ left + " ,right = " + right + " ,top = " + top
						+ " ,bottom = " + bottom);
				setPosition(left, top, right, bottom);
				
			}
			
			current_x = (int) event.getRawX();
			current_y = (int) event.getRawY();
			Log.i("dragBug", "onTouchMove() : 處理移動後,不管是否移動: current_x = " + current_x + " ,current_y = " + current_y);
		}
		
		else if (mode == MODE.ZOOM) {
			// Zoom needs a loaded bitmap and permission from the host activity.
			if(isOriPhotoDownloadFinish()){
				// Pinching is handled only while the grandparent's X is within 5 pixels of 0.
				if(Math.abs(getParentCoor() - 0) <= 5){
					float gapLenght;
					afterLenght = getDistance(event);
					
					gapLenght = afterLenght - beforeLenght;
	
					// Moves of 5 pixels or less are ignored and beforeLenght is kept, so small
					// moves add up until they pass the threshold. Example: 200 to 260 gives a gap
					// of 60 and a scale of 1.3.
					if (Math.abs(gapLenght) > 5f) 
					{
						scale_temp = afterLenght / beforeLenght;
						Log.i("zoom", "scale_temp = " + scale_temp);
						setScale(scale_temp);
						beforeLenght = afterLenght;
					}
				}
			}
		}
	}

	/**
	 * Returns the distance between pointers 0 and 1. If reading them throws, dx and dy keep their
	 * values from the last call, so the previous distance is returned.
	 */
	float getDistance(MotionEvent event) {
		
		try {
			dx = event.getX(0) - event.getX(1);
			dy = event.getY(0) - event.getY(1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();

		}
		
		return FloatMath.sqrt(dx * dx + dy * dy);
	}
	
	private void setPosition(int left, int top, int right, int bottom) {
		this.layout(left, top, right, bottom);
	}

	void setScale(float scale) {
		
		// Each side moves a quarter of the size change, so the frame grows or shrinks by half of
		// width times the change in scale. Example: width 1080 at scale 1.3 gives disX 81 and a
		// width of 1242.
		int disX = (int) ((this.getWidth()*Math.abs((1.0f-scale)))/4);//放大縮小
		int disY = (int) ((this.getHeight()*Math.abs((1.0f-scale)))/4);
		
		Log.i("zoom", "disX = " + disX + " , disY = " + disY);
		Log.d("rotateBug", "scale = " + scale + " ,getWidth() = " + getWidth() + " ,MIN_W = " + MIN_W);
		
		// The check is on the width before the step, so one step can take it past MAX_W.
		if (scale > 1.0f && getWidth() <= MAX_W) {
	
			current_Left = getLeft() - disX;
			current_Top = getTop()   - disY;
			current_Right = getRight()  +  disX;
			current_Bottom = getBottom() + disY;
			
			Log.i("zoom", "放大  L " + current_Left + ",T " + current_Top + " ,R " + current_Right + " ,B " + current_Bottom);
			Log.i("zoom", "放大 current_Right - current_Left = " + (current_Right - current_Left) + " ,current_Bottom - current_Top = " + (current_Bottom - current_Top));
			
			
			// setFrame sets the bounds directly, without a layout pass, so the parent's next
			// layout can replace them.
			this.setFrame(current_Left, current_Top, current_Right,current_Bottom);
		
			if(current_Top <= 0 && current_Bottom >= screen_H){
				isControl_V =true;
			}
			else{
				isControl_V = false;
			}
			
			if(current_Left <= 0 && current_Right >= screen_W){
				isControl_H =true;
			}
			else{
				isControl_H = false;
			}
			
			isImageBigger = true;
		}
		
		else if (scale < 1.0f ) {
			
			// mBitmap is non-null here because the zoom path checks isOriPhotoDownloadFinish
			// first.
			int bitmapW = mBitmap.getWidth();
			int bitmapH = mBitmap.getHeight();
			
	        float bitmapWHratio  = (float)bitmapW/(float)bitmapH;
	        float  screenWHratio  = (float)screen_W/(float)screen_H;
	        
	        //圖片 w/h 較扁  寬對齊螢幕的寬
	        if(bitmapWHratio > screenWHratio){
	        	isAlignWidth = true;
	        }
	        else{
	        	isAlignWidth =false;
	        }
	        
	        // Shrinking is allowed only while the fitted dimension is at least half the screen's.
	        boolean condition;
	        
	        if(isAlignWidth){
	        	if(getWidth() >= MIN_W){
	        		condition = true;
	        	}
	        	else{
	        		condition = false;
	        	}    	
	        }
	        else{
	        	if(getHeight() >= MIN_H){
	        		condition = true;
	        	}
	        	else{
	        		condition = false;
	        	}      	
	        }
	        
			if (condition) {
				Log.d("rotateBug", "small = true;");
				isShrinking = true;
				current_Left = getLeft()  + disX;
				current_Top = getTop()    + disY ;
				current_Right = getRight() - disX;
				current_Bottom = getBottom() - disY;
				
				
				// While the frame covers the screen vertically, the top stays at 0 and the whole
				// vertical shrink is taken from the bottom. If that lifts the bottom above
				// screen_H, the bottom is pinned there and vertical dragging stops.
				if(isControl_V && current_Top >0 ){
					
					current_Top = 0;
					current_Bottom = getBottom() - (disY*2);

					if( current_Bottom <  screen_H){
						current_Bottom = screen_H;
						isControl_V = false;
					}
				}
			
		
				
				// Mirror case: the bottom is pinned to the screen edge and the shrink is taken
				// from the top, down to top 0.
				if(isControl_V && current_Bottom < screen_H){

					current_Bottom = screen_H;
					current_Top = getTop() + (disY*2);

					if( current_Top >  0){
						current_Top = 0;
						isControl_V = false;
					}
				}
				
				
				// Same pinning on the horizontal axis, first for the left edge and then for the
				// right.
				if(isControl_H && current_Left >= 0){
					
					current_Left = 0;
					current_Right = getRight() - (disX*2);

					if( current_Right <=  screen_W){
						current_Right = screen_W;
						isControl_H = false;
					}
				}
				
				if(isControl_H && current_Right <= screen_W){

					current_Right = screen_W;
					current_Left = getLeft() + (disX*2);

					if( current_Left >=  0){
						current_Left = 0;
						isControl_H = false;
					}
				}
				

				Log.i("zoom", "縮小  L " + current_Left + ",T " + current_Top + " ,R " + current_Right + " ,B " + current_Bottom);
				Log.i("zoom", "縮小 current_Right - current_Left = " + (current_Right - current_Left) + " ,current_Bottom - current_Top = " + (current_Bottom - current_Top));
				
				// Both branches apply the frame; they differ only in that isScaleAnim is set when
				// no axis still covers the screen.
				if (!isControl_H&& !isControl_V) {
					this.setFrame(current_Left, current_Top, current_Right,current_Bottom);
					isScaleAnim = true;
				}else{
					this.setFrame(current_Left, current_Top, current_Right,current_Bottom);
			
				}
				isImageBigger = true;
			}
		}
		

		
	}
	
	/**
	 * Takes the current size and bounds as the animation's start, and clears isScaleAnim so a
	 * later pointer-up does not start a second run.
	 */
	public void doScaleAnim() {
		 myAsyncTask = new MyAsyncTask(
				screen_W,
				getWidth(),
				getHeight());
		 myAsyncTask.setLTRB(getLeft(), getTop(), getRight(), getBottom());
		 myAsyncTask.execute();
		 isScaleAnim = false;
	}
	
	/**
	 * Grows the frame back in steps until the fitted dimension passes the screen size, with each
	 * edge clamped to the saved start bounds.
	 */
	class MyAsyncTask extends AsyncTask<Void, Integer, Void> {
		private float STEP = 8;
		private int current_Width;
		private int current_Height;
		private int screen_W;

		private float scale_WH;

		public void setLTRB(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			Log.v("zoom", "top = "+top +" ,bottom = "+ bottom +" ,left = " + left+ " ,right = " + right );
		}

		private int left;
		private int top;
		private int right;
		private int bottom;
		private float step_H;
		private float step_V;

		public MyAsyncTask(int screen_W, int current_Width, int current_Height) {
			this.screen_W = screen_W;
			this.current_Width = current_Width;
			this.current_Height = current_Height;
			// step_V scales STEP by height/width, so both axes grow in proportion. Example:
			// 540x720 gives step_V = 10.67.
			this.scale_WH = (float) current_Height / (float) current_Width;
			this.step_H = STEP;

			this.step_V = scale_WH * STEP;

		
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			Log.i("zoom", "縮放 current_Width = " + current_Width + " , current_Height = " + current_Height + " , screen_W = " + screen_W + " , screen_H = " + screen_H);
			
			// screen_W here is the task's own copy, while screen_H is read from the outer view.
			int bitmapW = mBitmap.getWidth();
			int bitmapH = mBitmap.getHeight();
			
	        float bitmapWHratio  = (float)bitmapW/(float)bitmapH;
	        float  screenWHratio  = (float)screen_W/(float)screen_H;
	         Log.d("rotateBug", "bitmapW = " + bitmapW + " ,bitmapH = " + bitmapH+ ",screen_W = " + screen_W +" ,screen_H = " + screen_H );
			
	        if(bitmapWHratio > screenWHratio){
	        	isAlignWidth = true;
	        }
	        else{
	        	isAlignWidth =false;
	        }
	      
	        
		if(isAlignWidth)
		{
			Log.i("zoom", "橫圖!!!");
				boolean isZoomAnim = false;
				// Each pass widens the frame by 2*step_H = 16 and sleeps 10 ms. If the width is
				// already past screen_W, no step runs.
				while (current_Width <= screen_W) {
					
					Log.v("zoom", "已縮小至螢幕寬,可以讓gallery 滑");
					
					left = (int) (left - step_H);
					top = (int) (top - step_V);
					right = (int) (right + step_H);
					bottom = (int) (bottom + step_V);
					current_Width = (int) (current_Width + step_H * 2);

					Log.v("zoom", "start_Top = " + start_Top + " ,start_Bottom = "+ start_Bottom + " ,start_Left = " + start_Left	+ " ,start_Right = " + start_Right);

					// Clamped so the frame never grows past the fitted bounds that onLayout
					// recorded.
					left = Math.max(left, start_Left);
					top = Math.max(top, start_Top);
					right = Math.min(right, start_Right);
					bottom = Math.min(bottom, start_Bottom);

					Log.e("zoom", "縮放 top=" + top + ",bottom=" + bottom + ",left=" + left + ",right=" + right);
					// Called directly from the worker thread; the frame change reaches the view
					// only through mActivity.runOnUiThread.
					onProgressUpdate(left, top, right, bottom);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					isZoomAnim = true;

				}
				// isImageBigger is cleared only if at least one step ran.
				if (isZoomAnim) {
					isImageBigger = false;
				}
			}//isAlignWidth
			else{
				Log.i("zoom", "直圖!!!");
				boolean isZoomAnim = false;
				while (current_Height <= screen_H) {
					Log.v("zoom", "已縮小至螢幕高,可以讓gallery 滑");
					
					left = (int) (left - step_H);
					top = (int) (top - step_V);
					right = (int) (right + step_H);
					bottom = (int) (bottom + step_V);
					current_Height = (int) (current_Height + step_V * 2);
					Log.v("zoom", "start_Top = " + start_Top + " ,start_Bottom = "+ start_Bottom + " ,start_Left = " + start_Left	+ " ,start_Right = " + start_Right);

					left = Math.max(left, start_Left);
					top = Math.max(top, start_Top);
					right = Math.min(right, start_Right);
					bottom = Math.min(bottom, start_Bottom);

					Log.e("zoom", "縮放 top=" + top + ",bottom=" + bottom + ",left=" + left + ",right=" + right);
					onProgressUpdate(left, top, right, bottom);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					isZoomAnim = true;

				}
				if (isZoomAnim) {
					isImageBigger = false;
				}
			}
			
			// Clears the flags from the worker thread so touch handling starts again.
			doAnimation = false;
			isShrinking = false;

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Values arrive in the order left, top, right, bottom.
					PhotoView.this.setFrame(values[0], values[1], values[2],
							values[3]);
				}
			});
			
			
		}
	}
	private MyAsyncTask myAsyncTask;
	
	
	/**
	 * Portrait also switches the scale type to FIT_CENTER; any other value only resets the fit.
	 */
	public void configurationChanged(int direct){	
		
		if(direct == Configuration.ORIENTATION_LANDSCAPE){
			this.orientationMode = OrientationMode.LAND;
		}
		else if(direct == Configuration.ORIENTATION_PORTRAIT){
			this.orientationMode = OrientationMode.PORT;
			this.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		
		Log.i("landland", "direct = " + direct );		
		// Forces setImageBitmap to recompute the fitted size from the current screen_W and
		// screen_H.
		rectok = 0;
		if(mBitmap != null){			
			this.setImageBitmap(mBitmap);
		}
		
		isImageBigger = false;		
	 	this.invalidate();
	 	
	}
	
	/**
	 * Unlike configurationChanged, this also clears drag and start bounds and uses the bitmap
	 * passed in.
	 */
	public void rotateReset(Bitmap bitmap) {
		
		rectok = 0;
		resetVariable();
		if(bitmap != null){
			this.setImageBitmap(bitmap);
		}
		
		isImageBigger = false;		
	 	this.invalidate();
	}
	

	
	/**
	 * Orientation values other than landscape or portrait leave orientationMode unchanged.
	 */
	private void getConfigrationDirect(){	
	 	int direct = mActivity.getResources().getConfiguration().orientation;  
	 	if(direct == Configuration.ORIENTATION_LANDSCAPE){
			this.orientationMode = OrientationMode.LAND;
		}
		else if(direct == Configuration.ORIENTATION_PORTRAIT){
			this.orientationMode = OrientationMode.PORT;
		}
	 	
	}
    
	public boolean getIsImageBigger(){
		return isImageBigger;
	}
	
/**
 * False with no bitmap. For the two camera activities, true only when their currentButtonMode
 * equals 2; any other activity always allows zoom.
 */
private boolean isOriPhotoDownloadFinish(){
		
		boolean isZoomable;
		
		if (mBitmap == null) {
			isZoomable = false;
			Log.e("bugbugbug", "isOriPhotoDownloadFinish mBitmap == null");
		}
		else {
			if(mActivity instanceof SingleCameraActivity){
				isZoomable = ( ((SingleCameraActivity)mActivity).currentButtonMode == 2);
			}
			else if(mActivity instanceof SingleCameraSDActivity){
				isZoomable = ( ((SingleCameraSDActivity)mActivity).currentButtonMode == 2);
			}
			else{
				isZoomable = true;
			}
			Log.e("bugbugbug", "isOriPhotoDownloadFinish isZoomable == " +  isZoomable);
		}
		return  isZoomable;
}

/**
 * Returns the grandparent's X when the parent is a RelativeLayout. It returns 0 in other cases, or
 * when reading the grandparent throws, such as when it is not a RelativeLayout.
 */
private float getParentCoor(){
	float CoorX = 0.0f;
	try{
		if(getParent() instanceof RelativeLayout)	{
			CoorX = ( (RelativeLayout) getParent().getParent() ).getX();
			Log.e("parentCoor1206","parent CoorX = " + CoorX);
			
		}
	}
	catch(Exception e){
		e.printStackTrace();
		Log.e("parentCoor1206","Error getParentCoor");
	}
	return CoorX;
}




	
	
}
