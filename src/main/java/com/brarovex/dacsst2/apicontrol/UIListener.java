/*
 * Callbacks that tell the UI about connection permission, session end, browse mode and file lists,
 * camera push progress bars, folder counts, added scan files, power-off and block-mode results.
 * ApiManager invokes several of them and checks for a null listener first.
 */
package com.brarovex.dacsst2.apicontrol;

import java.util.ArrayList;
import java.util.HashMap;

public interface UIListener {

	void notNeedConnect();

	void waitForAllow();

	void userAllow();

	void userNotAllow();

	void endDoneToMain();
	
	void switchUIToPushByCamera();

	void setFileList(ArrayList<HashMap<String, Object>> list);
	void setBrowseModeDone();

	void getFileListDone();

	void pushByCameraInitbar(int totalSize);

	void pushByCameraUpdatebar(int finishSize);

	void pushByCameraFinishbar(int finishSize, int totalSize,
			boolean pushBySelf);
	
	void setTempFileList(ArrayList<HashMap<String, Object>> list);
	
	void setwifisdFolderNum(int folderNum);
	
	void addScanFile(String addedFilePath);
	
	void powerOffThisPageOver();


	void blockModeDoneToMain();

	void blockModeDoneToOtherPage();

}
