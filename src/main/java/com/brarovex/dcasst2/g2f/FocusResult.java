package com.brarovex.dcasst2.g2f;

/**
 * this class contains TopLeftX, TopLeftY, BottomRightX, BottomRightY, and Focus Result
 */
public class FocusResult {	
	/**
	 * Define the position to mTopLeftX, mTopLeftY of screen, mBottomRightX, mBottomRightY of screen and it's result.
	 */
	public int mTopLeftX ;
	public int mTopLeftY ;
	public int mBottomRightX ;
	public int mBottomRightY ;
	/**
	 * Nothing checks that the top-left corner precedes the bottom-right one.
	 */
	public int mResult ;
}
