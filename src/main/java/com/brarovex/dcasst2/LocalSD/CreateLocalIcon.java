/*
 * Keeps one lazily created shared instance, returned by getInstance; the State enum and
 * setObserver hold no logic.
 */
package com.brarovex.dcasst2.LocalSD;

public class CreateLocalIcon {
	
	private static CreateLocalIcon mCreateLocalIcon;
					
	private enum State {
		Free,
		Busy,
		finish
	}
	
	private CreateLocalIcon(){
	}
	
	public static CreateLocalIcon getInstance() {
		if (mCreateLocalIcon == null){
			mCreateLocalIcon = new CreateLocalIcon();
		}
		return mCreateLocalIcon;
	}
	
	public void setObserver() {
		
	}
	
	
	
}
