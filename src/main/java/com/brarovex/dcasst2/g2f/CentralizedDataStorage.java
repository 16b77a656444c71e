/*
 * Holds one process-wide set of camera-session state that other classes in the package read and
 * write through getInstance: transaction ID, storage and object handles, browsing and selection
 * position, focus results, flash and thumbnail indexes, a cancel flag, an Android Handler and the
 * latest quick-view Bitmap. Every accessor is synchronized on the single instance, so each
 * individual read or write is atomic and visible across threads. A get followed by a set takes the
 * lock twice, so another thread may write in between; an example is reading the transaction ID and
 * writing it back plus one.
 */
package com.brarovex.dcasst2.g2f;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.SparseArray;

import java.util.ArrayList;

class CentralizedDataStorage {
	/**
	 * Created on the first getInstance call and then reused for the life of the process.
	 */
	private static CentralizedDataStorage mInstance = null;
	
	private boolean mIsInitSuccess = false;
	
	/**
	 * Only ever stored as given; nothing in this class advances it, so a caller that needs a new
	 * ID per request must read it, compute the next one and write it back.
	 */
	private int mTransactionID = 0;
	private int mFolderNumber = 0;
	
	private byte[] mObjectHandle = null;
	/**
	 * Allocated as a 4-byte array up front, so getStorageID returns a non-null array before any
	 * setStorageID call.
	 */
	private byte[] mStorageID = new byte [4] ;
	
	private int mObjectNumber = 0;
	private int mCurrentIndex = 0;
	
	private int mResponseCode = 0;
	
	private boolean  mIsCancelOperation = false;
	
	/**
	 * Selection state is kept apart from the full object list: the selected handles, how many
	 * there are, and the position reached among them.
	 */
	private byte[] mSelectedObjectHandles = null;
	private int mSelectedObjectNumber = 0;
	private int mSelectedIndex = 0;
	
	private ArrayList<FocusResult> mFocusResultList = null;
	private int mCurrentFocalValue = 0;
	private int mNumOfSelectedImages = 0;
	/**
	 * These three start at -1, while the other counters start at 0.
	 */
	private int mFlashModeIndex = -1;
	private String mFileStorePath;
	private int mObjectThumbIndex = -1;
	private int mFolderIndex = -1;
	
	private Bitmap mLastestQuickView = null;
	
	/**
	 * Builds the instance lazily on first use, and every later call returns that same object.
	 */
	protected static CentralizedDataStorage getInstance() {
		if (null == mInstance) {
			mInstance = new CentralizedDataStorage();
		}
		
		return mInstance;
	}
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private CentralizedDataStorage() {
	}

	private Handler mToHandler;
	/**
	 * Pre-built so that getCurrentObject returns an object even before setCurrentObject runs.
	 */
	private PTPIPObjectInfo mCurrentObject = new PTPIPObjectInfo(); 
	/**
	 * Both maps start empty rather than null and are keyed by int.
	 */
	private SparseArray<byte[]> mObjectHandleList = new SparseArray<byte[]>();
	private SparseArray<byte[]> mFolderHandleList = new SparseArray<byte[]>();

	protected synchronized int getTransactionID() {
		return mTransactionID;
	}

	protected synchronized void setTransactionID(int aTransactionID) {
		this.mTransactionID = aTransactionID;
	}

	protected synchronized int getFolderNumber() {
		return mFolderNumber;
	}

	protected synchronized void setFolderNumber(int aFolderNumber) {
		this.mFolderNumber = aFolderNumber;
	}

	protected synchronized byte[] getObjectHandle() {
		return mObjectHandle;
	}

	/**
	 * Stores the caller's array itself, so later changes the caller makes to that array show
	 * through getObjectHandle.
	 */
	protected synchronized void setObjectHandle(byte[] aObjectHandle) {
		this.mObjectHandle = aObjectHandle;
	}
	
	protected synchronized byte[] getStorageID() {
		return mStorageID;
	}

	protected synchronized void setStorageID(byte[] storageID) {
		mStorageID = storageID;
	}
	
	protected synchronized int getObjectNumber() {
		return mObjectNumber;
	}

	protected synchronized void setObjectNumber(int objectNumber) {
		mObjectNumber = objectNumber;
	}
	
	protected synchronized int getCurrentIndex() {
		return mCurrentIndex;
	}

	protected synchronized void setCurrentIndex(int currentIndex) {
		mCurrentIndex = currentIndex;
	}
	
	protected synchronized String getFileStorePath() {
		return mFileStorePath;
	}

	protected synchronized void setFileStorePath(String fileStorePath) {
		mFileStorePath = fileStorePath;
	}
	
	protected synchronized int getResponseCode() {
		return mResponseCode;
	}

	protected synchronized void setResponseCode(int responseCode) {
		this.mResponseCode = responseCode;
	}
	
	public synchronized boolean isCancelOperation() {
		return mIsCancelOperation;
	}

	public synchronized void setIsCancelOperation(boolean isCancelOperation) {
		this.mIsCancelOperation = isCancelOperation;
	}
	
	public synchronized byte[] getSelectedObjectHandles() {
		return mSelectedObjectHandles;
	}

	public synchronized void setSelectedObjectHandles(byte[] selectedObjectHandles) {
		this.mSelectedObjectHandles = selectedObjectHandles;
	}
	
	public synchronized int getSelectedObjectNumber() {
		return mSelectedObjectNumber;
	}

	public synchronized void setSelectedObjectNumber(int selectedObjectNumber) {
		this.mSelectedObjectNumber = selectedObjectNumber;
	}
	
	public synchronized int getSelectedIndex() {
		return mSelectedIndex;
	}

	public synchronized void setSelectedIndex(int selectedIndex) {
		this.mSelectedIndex = selectedIndex;
	}
	
	public synchronized PTPIPObjectInfo getCurrentObject() {
		return mCurrentObject;
	}

	public synchronized void setCurrentObject(PTPIPObjectInfo currentObject) {
		this.mCurrentObject = currentObject;
	}
	
	public synchronized ArrayList<FocusResult> getFocusResultList() {
		return mFocusResultList;
	}

	/**
	 * When a different list replaces the stored one, the old list is cleared first, so any other
	 * holder of it then sees it empty. Passing the same list again leaves it untouched. Passing
	 * null clears the old list and stores null.
	 */
	public synchronized void setFocusResultList(ArrayList<FocusResult> focusResultList) {
		if (focusResultList != mFocusResultList) {
			if (null != mFocusResultList) {
				mFocusResultList.clear();
			}
		}
		this.mFocusResultList = focusResultList;
	}
	
	public synchronized int getCurrentFocalValue() {
		return mCurrentFocalValue;
	}

	public synchronized void setCurrentFocalValue(int currentFocalValue) {
		this.mCurrentFocalValue = currentFocalValue;
	}
	
	public synchronized int getNumOfSelectedImages() {
		return mNumOfSelectedImages;
	}

	public synchronized void setNumOfSelectedImages(int numOfSelectedImages) {
		this.mNumOfSelectedImages = numOfSelectedImages;
	}
	
	public synchronized int getFlashModeIndex() {
		return mFlashModeIndex;
	}

	public synchronized void setFlashModeIndex(int flashModeIndex) {
		this.mFlashModeIndex = flashModeIndex;
	}
	
	public synchronized int getObjectThumbIndex() {
		return mObjectThumbIndex;
	}

	public synchronized void setObjectThumbIndex(int objectThumbIndex) {
		this.mObjectThumbIndex = objectThumbIndex;
	}
	
	public synchronized int getFolderIndex() {
		return mFolderIndex;
	}

	public synchronized void setFolderIndex(int folderIndex) {
		this.mFolderIndex = folderIndex;
	}

	public synchronized void setHandler(Handler aHandler){
		mToHandler = aHandler;
	}
	
	public synchronized Handler getHandler(){
		return mToHandler;
	}
	
	public synchronized boolean getInitSuccess(){
		return mIsInitSuccess;
	}
	
	public synchronized void setInitSuccess(boolean isInitSuccess){
		mIsInitSuccess = isInitSuccess;
	}

	public synchronized Bitmap getLastestQuickView() {
		return mLastestQuickView;
	}

	public synchronized void setLastestQuickView(Bitmap aLastestQuickView) {
		mLastestQuickView = aLastestQuickView;
	}
	
	/**
	 * Returns the stored map itself, so changes made through it happen outside this object's lock.
	 */
	public synchronized SparseArray<byte[]> getObjectHandleList() {
		return mObjectHandleList;
	}

	public synchronized void setObjectHandleList(SparseArray<byte[]> objectHandleList) {
		this.mObjectHandleList = objectHandleList;
	}
	
	public synchronized SparseArray<byte[]> getFolderHandleList() {
		return mFolderHandleList;
	}

	public synchronized void setFolderHandleList(SparseArray<byte[]> folderHandleList) {
		this.mFolderHandleList = folderHandleList;
	}
}
