/*
 * An ImageView that draws a white stroked frame over the displayed image and lets the user drag
 * the frame's edges or move the whole frame, then reports the frame in bitmap pixel coordinates.
 * On every layout, processBitmapRect reads the image matrix scale and centres the scaled bitmap to
 * get the mBitmap* bounds, and initCropRect then resets the frame just inside them, so any
 * relayout discards the user's frame. The internal touch listener updates the mCrop* fields, keeps
 * them within the bitmap bounds and calls invalidate so onDraw repaints. The getSaved* methods
 * divide by the scale to turn view coordinates back into bitmap pixels, so they only give
 * meaningful values after a layout has run.
 */
package com.brarovex.dcasst2.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CropView extends ImageView {

	   static final String TAG = "CropView";

	   // left side boundary
	   float mCropLeft;
	   // right side boundary
	   float mCropRight;
	   // top side boundary
	   float mCropTop;
	   // buttom side boundary
	   float mCropButtom;
	   /**
	    * Stroke paint for the frame, configured once in the constructor and reused by every
	    * onDraw.
	    */
	   private Paint paint;
	   /**
	    * View pixels per bitmap pixel, read from the image matrix by processScaleXY; both stay 0
	    * until the first layout.
	    */
	   float mScaleX = 0;
	   float mScaleY = 0;
	   
	   public float getmScaleX() {
		return mScaleX;
	   }

	   public float getmScaleY() {
		return mScaleY;
	   }

	/**
	 * A value set here lasts only until the next layout, because processScaleXY overwrites both
	 * scales.
	 */
	public void setmScaleX(float mScaleX) {
		this.mScaleX = mScaleX;
	}

	public void setmScaleY(float mScaleY) {
		this.mScaleY = mScaleY;
	}

	   public float getmCropTop() {
	     return mCropTop;
	   }

	   public float getmCropLeft() {
	     return mCropLeft;
	   }

	   public float getmCropRight() {
	     return mCropRight;
	   }

	   public float getmCropButtom() {
	     return mCropButtom;
	   }

	   /**
	    * Measures the frame's left edge from the bitmap's left edge and divides by the scale to
	    * get a bitmap column; for example, mCropLeft 65, mBitmapLeft 40 and mScaleX 0.5 give
	    * round(25 / 0.5) = 50.
	    */
	   public int getSavedX() {
	     int returnValue = 0;
	     try{
	     returnValue = Math.round((mCropLeft - mBitmapLeft) / mScaleX);
	     }catch(Exception e){
	     	e.printStackTrace();
	     	Log.e(TAG,"Error getCoorLeftTopX");
	     }
	     return returnValue;
	   }

	   public int getSavedY() {
	     int returnValue = 0;
	     	try{
	     	returnValue = Math.round((mCropTop - mBitmapTop) / mScaleY);
	     }catch (Exception e) {
	     	e.printStackTrace();
	     	Log.e(TAG,"Error getCoorLeftTopY");
	     }
	     return returnValue;
	   }
	   
	   /**
	    * Frame width in bitmap pixels; for example, right 1015, left 65 and scale 0.5 give
	    * round(950 / 0.5) = 1900.
	    */
	   public int getSavedWidth() {
	     int returnValue;
	     try{
	       returnValue = Math.round((mCropRight - mCropLeft) / mScaleX);
	     }catch(Exception e){
	     	e.printStackTrace();
	     	// Fallback uses the drawable bounds' right edge as the width.
	     	Rect bitmapBunds = getDrawable().getBounds();
	       	returnValue = bitmapBunds.right;
	     	Log.e(TAG,"Error getSavedWidth");
	     }
	     return returnValue;
	   }

	   public int getSavedHeight() {
	     int returnValue;
	     try{
	     returnValue = Math.round((mCropButtom - mCropTop) / mScaleY);
	     }catch(Exception e){
	     	e.printStackTrace();
	     	Rect bitmapBunds = getDrawable().getBounds();
			returnValue = bitmapBunds.bottom;
			Log.e(TAG,"Error getSavedHeight");
	     }
	     return returnValue;
	   }

	   /**
	    * Caller's listener, stored by the overridden setOnTouchListener; the internal listener
	    * passes each event to it first and ignores its return value.
	    */
	   private OnTouchListener touchEvent;

	   /**
	    * Listener installed by the constructor. Its fields carry one gesture's state from
	    * ACTION_DOWN to ACTION_UP, and only ACTION_UP or ACTION_CANCEL clears them.
	    */
	   private android.view.View.OnTouchListener touch = new View.OnTouchListener() {
		    // Finger position last used as the origin of the move delta while the whole frame is
		    // dragged; it is updated whenever the frame moves on that axis.
		    float moveX = 0;
		    float moveY = 0;
		    
		    boolean isTouchLeft;
		    boolean isTouchRight;
		    boolean isTouchTop;
		    boolean isTouchBottom;
		    
		    boolean isMove;

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		      // Returning true for ACTION_DOWN keeps the framework sending the rest of the gesture
		      // to this listener.
		      boolean isChecked = true;
		      if (touchEvent != null) {
		        touchEvent.onTouch(v, event);
		      }

		      if (event.getAction() == MotionEvent.ACTION_DOWN) {

		        // Distances from each edge, compared against a 50 px grab tolerance below.
		        float l = Math.abs(event.getX() - mCropLeft);
		        float r = Math.abs(event.getX() - mCropRight);
		        float t = Math.abs(event.getY() - mCropTop);
		        float b = Math.abs(event.getY() - mCropButtom);

		        // Edges can be grabbed only when the touch lies inside the frame grown by about 50
		        // px on each side.
		        if (checkBundsForActionDown(event.getX(), event.getY())) {
		          // pick the edges near the touch point
		          if (l <= 50 && r <= 50) {
		            // When the frame is under about 100 px wide, both edges can be in range and
		            // the nearer one wins, with ties going left; for example, l = 30 and r = 20
		            // grabs the right edge.
		            if (l > r) {
		              isTouchRight = true;
		            } else {
		              isTouchLeft = true;
		            }
		          } else if (l <= 50) {
		            isTouchLeft = true;
		          } else if (r <= 50) {
		            isTouchRight = true;
		          }

		          // Vertical edges are chosen independently of horizontal ones, so a corner touch
		          // grabs two edges; ties here go to the top.
		          if (t <= 50 && b <= 50) {
		            if (t > b) {
		              isTouchBottom = true;
		            } else {
		              isTouchTop = true;
		            }
		          } else if (t <= 50) {
		            isTouchTop = true;
		          } else if (b <= 50) {
		            isTouchBottom = true;
		          }
		        }

		        // Move mode is entered only when no edge was grabbed and the touch is strictly
		        // inside the frame.
		        if (!isTouchLeft && !isTouchRight && !isTouchTop
		            && !isTouchBottom) {
		          moveX = event.getX();
		          moveY = event.getY();
		          // touch Crop rect inside to moving it
		          if (moveX > mCropLeft && moveX < mCropRight
		              && moveY > mCropTop && moveY < mCropButtom) {
		        	isMove=true;
		          }
		        }
		      } else if (event.getAction() == MotionEvent.ACTION_UP
		          || event.getAction() == MotionEvent.ACTION_CANCEL) {
		        isTouchLeft = false;
		        isTouchRight = false;
		        isTouchTop = false;
		        isTouchBottom = false;
		        isMove = false;
		        moveX = 0;
		        moveY = 0;

		      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		        // Resize path: each grabbed edge follows the finger and is clamped to the bitmap
		        // bounds.
		        if (!isMove) {
		          if (isTouchLeft) {
		            if (event.getX() <= mBitmapLeft) {
		              mCropLeft = mBitmapLeft;
		            } else {
		              // Keeps the frame more than 1 px wide; when the finger reaches the opposite
		              // edge, the grab passes to that edge, so further dragging moves it instead
		              // and the frame never inverts.
		              if (mCropRight - event.getX() > 1) {
		                mCropLeft = event.getX();
		              } else {
		                isTouchLeft = false;
		                isTouchRight = true;
		              }
		            }

		          } else if (isTouchRight) {
		            if (event.getX() >= mBitmapRight) {
		              mCropRight = mBitmapRight;
		            } else {
		              if (event.getX() - mCropLeft > 1) {
		                mCropRight = event.getX();
		              } else {
		                isTouchRight = false;
		                isTouchLeft = true;
		              }
		            }
		          }

		          // Starts an independent if, not an else-if, so a corner drag changes width and
		          // height in the same event.
		          if (isTouchTop) {
		            if (event.getY() <= mBitmapTop) {
		              mCropTop = mBitmapTop;
		            } else {
		              if (mCropButtom - event.getY() > 1) {
		                mCropTop = event.getY();
		              } else {
		                isTouchTop = false;
		                isTouchBottom = true;
		              }
		            }

		          } else if (isTouchBottom) {
		            if (event.getY() >= mBitmapButtom) {
		              mCropButtom = mBitmapButtom;
		            } else {
		              if (event.getY() - mCropTop > 1) {
		                mCropButtom = event.getY();
		              } else {
		                isTouchBottom = false;
		                isTouchTop = true;
		              }
		            }
		          }

		          if (isTouchLeft || isTouchRight || isTouchTop
		              || isTouchBottom) {
		            invalidate();
		          } else {
		            // With no edge grabbed and no move in progress, this event is not consumed.
		            isChecked = false;
		          }
		        } else {
		          // Delta from the last anchor; the anchor is reset after each applied step, so
		          // movement does not build up.
		          float disX = event.getX() - moveX;
		          float disY = event.getY() - moveY;

		          // Moves both edges by the same amount, so the width is unchanged. When the shift
		          // would cross a bitmap edge, the frame is snapped flush to it instead; for
		          // example, mCropLeft 45, mBitmapLeft 40 and disX -10 give dis = -5.
		          if (mCropLeft + disX >= mBitmapLeft
		              && mCropRight + disX <= mBitmapRight) {
		            moveX = event.getX();
		            mCropLeft += disX;
		            mCropRight += disX;

		          } else if (mCropLeft + disX < mBitmapLeft) {
		        	moveX = event.getX();
		            float dis = mBitmapLeft - mCropLeft;
		            mCropLeft += dis;
		            mCropRight += dis;
		          } else if (mCropRight + disX > mBitmapRight) {
		        	moveX = event.getX();
		            float dis = mBitmapRight - mCropRight;
		            mCropLeft += dis;
		            mCropRight += dis;

		          }

		          // The vertical axis is clamped separately, so the frame can still slide along
		          // one edge while pinned at another.
		          if (mCropTop + disY >= mBitmapTop
		              && mCropButtom + disY <= mBitmapButtom) {
		        	moveY = event.getY();
		            mCropTop += disY;
		            mCropButtom += disY;

		          } else if (mCropTop + disY < mBitmapTop) {
		        	moveY = event.getY();
		            float dis = mBitmapTop - mCropTop;
		            mCropTop += dis;
		            mCropButtom += dis;
		          } else if (mCropButtom + disY > mBitmapButtom) {
		        	moveY = event.getY();
		            float dis = mBitmapButtom - mCropButtom;
		            mCropTop += dis;
		            mCropButtom += dis;
		          }

		          invalidate();

		        }

		      } else {
		        // Other actions return false and leave the edge flags as they
		        // were.
		        isChecked = false;
		      }
		      return isChecked;
		    }
	   }; 
	   
	   /**
	    * set On Touch Listener
	    */
	   @Override
	   public void setOnTouchListener(OnTouchListener touch) {
		 // Only records the caller's listener; the internal listener installed by the constructor
		 // stays in place and forwards to it.
		 touchEvent = touch;
	   }
	   
	   
	   
	   public CropView(Context context, AttributeSet attrs) { 
	       super(context, attrs); 
	       setDrawingCacheEnabled(true); // setDrawingCacheEnabled
	       paint = new Paint();
	       paint.setColor(Color.WHITE);
	       paint.setStyle(Paint.Style.STROKE);
	       paint.setStrokeWidth(5);
	       paint.setAntiAlias(true);
	       // Goes through super because the overridden setOnTouchListener only stores the caller's
	       // listener.
	       super.setOnTouchListener(touch);

	   } 

	   @Override
	   protected void onDraw(Canvas canvas) { 
		   super.onDraw(canvas);
	       Log.i( TAG,"onDraw()" );
	       // Drawn after super.onDraw, so the frame appears on top of the image.
	       canvas.drawRect(mCropLeft, mCropTop, mCropRight,
	                       mCropButtom, paint);
	   }
	   
	   
	   @Override 
	   public void setImageBitmap(Bitmap bm) { 
		   super.setImageBitmap(bm);  
	   } 


	   /**
	    * Index 0 of the 3x3 matrix values is the X scale and index 4 is the Y scale; with no
	    * rotation or skew these are the image's display scale.
	    */
	   private float getScale_X() { 
		   float[] f = new float[9]; 
		   getImageMatrix().getValues(f); 
		   return f[0]; 
	   } 
	   
	   private float getScale_Y() { 
		   float[] f = new float[9]; 
		   getImageMatrix().getValues(f);
		   return f[4]; 
	   }

	   /**
	    * The frame test is asymmetric: strictly greater than -50 from left and top, but at most 50
	    * past right and bottom.
	    */
	   private boolean checkBundsForActionDown(float getX, float getY) {
	     boolean result = false;
	     	try{
		     float l = getX - mCropLeft;
		     float r = getX - mCropRight;
		     float t = getY - mCropTop;
		     float b = getY - mCropButtom;
		     Log.v(TAG, "checkBundsForActionDown l = " + l + " ,r = " + r + " ,t = " + t + " ,b = " + b);
		     if (l > -50 && r <= 50 && t > -50 && b <= 50) {
		       result = true;
		     }
		     Log.v(TAG, "checkBundsForActionDown result = " + result);
		     }catch(Exception e){
		     	e.printStackTrace();
		     	Log.e(TAG,"Error checkBundsForActionDown");
		     }
	     return result;
	   }
	    
	   @Override
	   protected void onLayout(boolean changed, int left, int top, int right,
	       int bottom) {
	     Log.v(TAG, "onLayout(): changed = " + changed + " ,top = " + top + " ,left = " + left + " ,right = " + right + " ,bottom = " + bottom);
	     // The bitmap bounds must be computed before initCropRect, because the frame is derived
	     // from them.
	     processBitmapRect();
	     initCropRect();
	     super.onLayout(changed, left, top, right, bottom);
	   }

	   
	   private void processScaleXY(){
		   mScaleX=getScale_X();
	       mScaleY=getScale_Y();
	       Log.i(TAG,"processScaleXY(): mScaleX = "+mScaleX+" ,mScaleY = "+mScaleY);
	   }
	   
	   int mBitmapLeft;
	   int mBitmapRight;
	   int mBitmapTop;
	   int mBitmapButtom;
	   /**
	    * Centers the scaled image in the view using integer division. For example, view width 1080
	    * and scaled width 1000 give left 40 and right 1040. The scaled size is truncated, so a frame
	    * dragged to an edge never maps past the bitmap's last pixel.
	    */
	   private void processBitmapRect() {
		 try{
		   processScaleXY();
		   Rect bitmapBunds = getDrawable().getBounds();
		   // Treats the drawable bounds' bottom and right as its height and width, scales them to
		   // view pixels and truncates to int.
		   int actualBitmapHeight = (int) (bitmapBunds.bottom * mScaleY);
		   int actualBitmapWeight = (int) (bitmapBunds.right * mScaleX);
		   mBitmapTop = (this.getHeight() - actualBitmapHeight) / 2;
		   mBitmapLeft = (this.getWidth() - actualBitmapWeight) / 2;
		   mBitmapRight = mBitmapLeft + actualBitmapWeight;
		   mBitmapButtom = mBitmapTop + actualBitmapHeight;
		   Log.i(TAG, "processBitmapRect(): this.getWidth() = " + this.getWidth() + " ,this.getHeight() = " + this.getHeight());
		   Log.d(TAG, "processBitmapRect(): bitmapBunds.top = " + bitmapBunds.top + " ,bitmapBunds.left = " + bitmapBunds.left + " ,bitmapBunds.right = " + bitmapBunds.right + " ,bitmapBunds.buttom = " + bitmapBunds.bottom);
		   Log.v(TAG, "processBitmapRect(): mBitmapTop = " + mBitmapTop + " ,mBitmapLeft = " + mBitmapLeft + " ,mBitmapRight = " + mBitmapRight + " ,mBitmapButtom = " + mBitmapButtom);
		   }catch(Exception e){
		   	e.printStackTrace();
		   	Log.e(TAG,"Error processBitmapRect");
		   }
	   }

	   // inset the crop rect slightly inside the bitmap bounds
	   private void initCropRect() {

	     // Example: bitmap bounds 40..1040 by 100..700 give a frame of 65..1015 by 112..688.
	     mCropTop = mBitmapTop + 12;
	     mCropLeft = mBitmapLeft + 25;
	     mCropRight = mBitmapRight - 25;
	     mCropButtom = mBitmapButtom - 12;

	     Log.i(TAG, "initCropRect(): mCropTop = " + mCropTop + " ,mCropLeft = " + mCropLeft + " ,mCropRight = " + mCropRight + " ,mCropButtom = " + mCropButtom);

	   }
	   
}
