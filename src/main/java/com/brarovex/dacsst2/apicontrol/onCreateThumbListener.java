/*
 * Callbacks reporting a thumbnail bitmap made for a file, or a broken image by position.
 */
package com.brarovex.dacsst2.apicontrol;

import android.graphics.Bitmap;

public interface onCreateThumbListener {
	void onCreateOk(String addedFilePath, Bitmap bp);
	void onBrokenImg(int position);
}
