/*
 * Holds the signed-in account's state in static fields that the whole process shares: login
 * credentials, temporary access keys and session token, storage paths and quotas, mode flags, a
 * history list and the names of pages to return to. There are no instances. Callers write values
 * through create, setToken, setAccessToken or single setters and read them back through getters.
 * init clears the account and session fields, and inittialSaveValue separately resets the
 * first-login flag and the saved page names.
 */
package com.brarovex.dcasst2.biggod.api;

import android.content.Context;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;

import java.util.ArrayList;
import java.util.HashMap;

public class BenQUser {
	final public static String THUMBNAIL_PHOTO_SAMLLEST = "56-56.jpg";
	final public static String THUMBNAIL_PHOTO_SMALL = "200-200.jpg";
	final public static String THUMBNAIL_PHOTO_MEDIUM = "356-345.jpg";
	final public static String THUMBNAIL_PHOTO_LARGE = "438-446.jpg";
	final public static String THUMBNAIL_PHOTO_PHOTOBAR = "600-337.jpg";
	final public static String THUMBNAIL_PHOTO_BIG = "1280-720.jpg";
	final public static String THUMBNAIL_PHOTO_VERY_BIG = "1920-1032.jpg";

	final public static String THUMBNAIL_PHOTO_VERY_SMALL ="0-198.jpg";

	private static String apptype = "";
	private static String logintype = "benq";
	private static String username = "";
	private static String password = "";
	private static String memberId = "";
	private static String ProductType = "";
	private static String GoodDate = "";
	private static String Code = "";
	private static String Space = "";
	public static final String googleMap = "com.google.android.gms";

	private static boolean isFirstLogin = true;

	private static String SessionToken = "";
	private static String AccessKeyId = "";
	private static String SecretAccessKey = "";
	private static String Expiredate = "";
	private static String Fullpath = "";
	private static String Thumbnailpath = "";

	/**
	 * Both folder paths are built once, when the class is first initialized, from
	 * CommonData.getExternalSDCardDirectory(), so they never follow later changes in what that
	 * call returns; each path ends with a slash.
	 */
	public static final String LOCAL_THUMBNAIL_FOLDER = CommonData.getExternalSDCardDirectory().getPath()+ "/Android/data/com.brarovex.imagemanager" +"/";
	public static final String LOCAL_ORIGIONAL_FOLDER = CommonData.getExternalSDCardDirectory().getPath()+ "/ImageManager" +"/";

	private static String accessFolder = "";

	private static String AdminLoginID = "";
	/**
	 * Starts with a fixed default name and, unlike the account fields, is not cleared by init, so
	 * it keeps whatever setBucket stored last.
	 */
	private static String bucket = "benqcloudtest";
	private static String Email = "";
	private static String IDcolor = "";
	private static String TotalSpace = "";
	private static String FreeSpace = "";
	private static String FBTotalSpace = "";
	private static String FBFreeSpace = "";
	private static String IDpic = "";
	private static String ThumbalPath ="";
	/**
	 * FamilyMode, GoToPlayer, ViewOnlyMode, Freeze and isGoogleAvailable keep their values across
	 * init and inittialSaveValue; only their own setters change them.
	 */
	private static String FamilyMode = "1";
	private static Boolean GoToPlayer = false;
	private static Boolean ViewOnlyMode = false;
	private static Boolean Freeze = false;

	private static Boolean isGoogleAvailable = true;

	/**
	 * Null until setListData runs, and null again after init; see setListData for how it is
	 * filled.
	 */
	private static ArrayList<HashMap<String, Object>> historyList;

	// Tag
	private static String TAG = "BenQUser";

	/**
	 * Resets the login, session, path, quota and profile fields to empty strings; logintype
	 * becomes empty too rather than going back to its declared starting value. ThumbalPath,
	 * bucket, the mode flags, isFirstLogin and the saved page names are left as they are.
	 */
	public static void init() {
		apptype = "";
		logintype = "";
		BenQUser.username = "";
		BenQUser.password = "";
		memberId = "";
		BenQUser.SessionToken = "";
		BenQUser.AccessKeyId = "";
		BenQUser.SecretAccessKey = "";
		BenQUser.Expiredate = "";
		BenQUser.Fullpath = "";
		BenQUser.Thumbnailpath = "";
		BenQUser.accessFolder = "";
		BenQUser.AdminLoginID = "";
		BenQUser.Email = "";
		BenQUser.IDcolor = "";
		BenQUser.TotalSpace = "";
		BenQUser.FreeSpace = "";
		BenQUser.ProductType = "";
		BenQUser.GoodDate = "";
		BenQUser.Code = "";
		BenQUser.Space = "";
		BenQUser.FBTotalSpace = "";
		BenQUser.FBFreeSpace = "";
		BenQUser.IDpic = "";
		// Clears the list object itself before dropping the reference, and setListData keeps the
		// caller's list rather than a copy, so a caller still holding that list sees it emptied.
		if (BenQUser.historyList != null)
			BenQUser.historyList.clear();
		BenQUser.historyList = null;
	}

	/**
	 * Stores only the login identity; memberId, the token fields and the paths keep their previous
	 * values until setToken or setAccessToken is called.
	 */
	public static void create(String AppType, String LoginType, String username,
			String password) {
		BenQUser.username = username;
		BenQUser.password = password;
		apptype = AppType;
		logintype = LoginType;
	}

	public static String getApptype() {
		return apptype;
	}

	public static void setApptype(String apptype) {
		BenQUser.apptype = apptype;
	}

	public static String getMemberId() {
		// Logs the member id at verbose level on every call, including the call that setToken
		// makes.
		Log.v("getMemberId", "=="+memberId);
		return memberId;
	}

	public static void setMemberId(String memberId) {
		BenQUser.memberId = memberId;
	}

	public static String getFullpath() {
		return Fullpath;
	}

	public static void setFullpath(String fullpath) {
		Fullpath = fullpath;
	}

	public static String getAccessFolder() {
		return accessFolder;
	}

	public static void setAccessFolder(String accessFolder) {
		BenQUser.accessFolder = accessFolder;
	}

	public static String getBucket() {
		return bucket;
	}

	public static void setBucket(String bucket) {
		BenQUser.bucket = bucket;
	}

	public static void setLogintype(String logintype) {
		BenQUser.logintype = logintype;
	}

	public static String getLogintype() {
		return logintype;
	}

	public static void setUsername(String username) {
		BenQUser.username = username;
	}

	public static String getUsername() {
		return username;
	}

	public static void setPassword(String password) {
		BenQUser.password = password;
	}

	public static String getPassword() {
		return password;
	}

	public static void setEmail(String Email) {
		BenQUser.Email = Email;
	}

	public static String getEmail() {
		return Email;
	}

	public static void setIDcolor(String IDcolor) {
		BenQUser.IDcolor = IDcolor;
	}

	public static String getIDcolor() {
		return IDcolor;
	}

	public static void setTotalSpace(String TotalSpace) {
		BenQUser.TotalSpace = TotalSpace;
	}

	public static String getTotalSpace() {
		return TotalSpace;
	}

	public static void setFreeSpace(String FreeSpace) {
		BenQUser.FreeSpace = FreeSpace;
	}

	public static String getFreeSpace() {
		return FreeSpace;
	}

	public static void setCode(String Code) {
		BenQUser.Code = Code;
	}

	public static String getCode() {
		return Code;
	}

	public static void setSpace(String Space) {
		BenQUser.Space = Space;
	}

	public static String getSpace() {
		return Space;
	}

	public static void setProductType(String ProductType) {
		BenQUser.ProductType = ProductType;
	}

	public static String getProductType() {
		return ProductType;
	}

	public static void setGoodDate(String GoodDate) {
		BenQUser.GoodDate = GoodDate;
	}

	public static String getGoodDate() {
		return GoodDate;
	}

	public static void setFBTotalSpace(String TotalSpace) {
		BenQUser.FBTotalSpace = TotalSpace;
	}

	public static String getFBTotalSpace() {
		return FBTotalSpace;
	}

	public static void setFBFreeSpace(String FreeSpace) {
		BenQUser.FBFreeSpace = FreeSpace;
	}

	public static String getFBFreeSpace() {
		return FBFreeSpace;
	}

	public static void setIDpic(String IDpic) {
		BenQUser.IDpic = IDpic;
	}

	public static String getIDpic() {
		return IDpic;
	}

	public static void setAdminLoginID(String AdminLoginID) {
		BenQUser.AdminLoginID = AdminLoginID;
	}

	public static String getAdminLoginID() {
		return AdminLoginID;
	}

	/**
	 * The Boolean setters store their argument as given, so a null passed here comes back
	 * unchanged from the getter.
	 */
	public static void setViewOnlyMode(Boolean ViewOnlyMode) {
		BenQUser.ViewOnlyMode = ViewOnlyMode;
	}

	public static Boolean getViewOnlyMode() {
		return ViewOnlyMode;
	}

	public static void setFamilyMode(String FamilyMode) {
		BenQUser.FamilyMode = FamilyMode;
	}

	public static String getFamilyMode() {
		return FamilyMode;
	}

	public static void setGoToPlayer(Boolean GoToPlayer) {
		BenQUser.GoToPlayer = GoToPlayer;
	}

	public static Boolean getGoToPlayer() {
		return GoToPlayer;
	}

	public static String getSessionToken() {
		return SessionToken;
	}

	public static void setSessionToken(String sessionToken) {
		SessionToken = sessionToken;
	}

	public static String getAccessKeyId() {
		return AccessKeyId;
	}

	public static void setAccessKeyId(String accessKeyId) {
		AccessKeyId = accessKeyId;
	}

	public static String getSecretAccessKey() {
		return SecretAccessKey;
	}

	public static void setSecretAccessKey(String secretAccessKey) {
		SecretAccessKey = secretAccessKey;
	}

	public static String getExpiredate() {
		return Expiredate;
	}

	public static void setExpiredate(String expiredate) {
		Expiredate = expiredate;
	}

	public static String getThumbnailpath() {
		return Thumbnailpath;
	}

	public static void setThumbnailpath(String thumbnailpath) {
		Thumbnailpath = thumbnailpath;
	}

	/**
	 * ThumbalPath is a separate field from Thumbnailpath: setAccessToken fills both from the same
	 * argument, setToken fills only Thumbnailpath, and init clears only Thumbnailpath.
	 */
	public static String getThumbalPath() {
		return ThumbalPath;
	}

	public static void setThumbalPath(String thumbalPath) {
		ThumbalPath = thumbalPath;
	}
	
	public static void setFreeze(boolean freeze){
		Freeze = freeze;
	}
	
	/**
	 * Freeze is a Boolean field but is only set from a primitive, so this unboxing never meets
	 * null.
	 */
	public static boolean getFreeze(){
		return Freeze;
	}

	public static Boolean getIsGoogleAvailable() {
		return isGoogleAvailable;
	}

	public static void setIsGoogleAvailable(Boolean isGoogleAvailable) {
		BenQUser.isGoogleAvailable = isGoogleAvailable;
	}

	public static boolean getIsFirstLogin(){ return isFirstLogin;}

	public static void setIsFirstLogin(boolean value){isFirstLogin = value;}

	/**
	 * Stores the session credentials and paths together and derives accessFolder from Fullpath.
	 * setAccessToken stores the same values but leaves accessFolder unchanged and also copies the
	 * thumbnail path to ThumbalPath.
	 */
	public static void setToken(String MemberId, String SessionToken, String AccessKeyId, String SecretAccessKey,
			String Expiredate, String Fullpath, String Thumbnailpath) {
		Log.d(TAG, "MemberId = " + MemberId);
		Log.d(TAG, "AccessKeyId = " + AccessKeyId);
		Log.d(TAG, "ExpireDate = " + Expiredate);
		Log.d(TAG, "FullPath = " + Fullpath);

		BenQUser.memberId = MemberId;
		Log.v("BenQUser", "BenQUser.getmemberId==" +BenQUser.getMemberId());
		BenQUser.SessionToken = SessionToken;
		BenQUser.AccessKeyId = AccessKeyId;
		BenQUser.SecretAccessKey = SecretAccessKey;
		BenQUser.Expiredate = Expiredate;
		BenQUser.Fullpath = Fullpath;
		BenQUser.Thumbnailpath = Thumbnailpath;
		// access folder is the full path without its leading and trailing character
		String accrssFolder = BenQUser.Fullpath.substring(1, BenQUser.Fullpath.length()-1);
		// Example: a Fullpath of "/abc/" gives an accessFolder of "abc". Fullpath must be non-null
		// and at least two characters long or substring throws, and by then every other field has
		// already been written.
		BenQUser.accessFolder = accrssFolder;
	}

	/**
	 * Each value is written straight to its field and then again through the matching setter, with
	 * the same value both times. The last argument lands in both Thumbnailpath and ThumbalPath.
	 * accessFolder is not recomputed, so it keeps what the last setToken or setAccessFolder
	 * stored, or stays empty after init.
	 */
	public static void setAccessToken(String MemberId, String SessionToken, String AccessKeyId, String SecretAccessKey,
			String Expiredate, String Fullpath, String Thumbnailpath) {
		Log.d(TAG, "MemberId = " + MemberId);
		Log.d(TAG, "AccessKeyId = " + AccessKeyId);
		Log.d(TAG, "ExpireDate = " + Expiredate);
		Log.d(TAG, "PrefixPath = " + Fullpath);
		Log.d(TAG, "Thumbnailpath = " + Thumbnailpath);

		memberId = MemberId;
		setMemberId(MemberId);
		BenQUser.SessionToken = SessionToken;
		setSessionToken(SessionToken);
		BenQUser.AccessKeyId = AccessKeyId;
		setAccessKeyId(AccessKeyId);
		BenQUser.SecretAccessKey = SecretAccessKey;
		setSecretAccessKey(SecretAccessKey);
		BenQUser.Expiredate = Expiredate;
		setExpiredate(Expiredate);
		BenQUser.Fullpath = Fullpath;
		setFullpath(Fullpath);
		BenQUser.Thumbnailpath = Thumbnailpath;
		setThumbalPath(Thumbnailpath);
	}

	/**
	 * Keeps the given list itself, not a copy, so later changes by either side are shared. A null
	 * argument leaves a new empty list instead, so getHistoryList returns non-null after any call
	 * here.
	 */
	public static void setListData(ArrayList<HashMap<String, Object>> list){
		historyList = new ArrayList<HashMap<String, Object>>();
		if(list != null)
			historyList = list;
	}

	/**
	 * Returns null before the first setListData and after init.
	 */
	public static ArrayList<HashMap<String, Object>> getHistoryList(){
		return historyList;
	}

	public static void checkLogin(Context context) {
	}

	/**
	 * Saved page names, one per screen, which init leaves alone; inittialSaveValue resets all of
	 * them to empty in one call.
	 */
	private static String HOME_PAGE = "";
	private static String PRE_PAGE_PICTUREWALL = "";
	private static String PRE_PAGE_PHOTOCARD = "";
	private static String PRE_PAGE_SLIDESHOW = "";
	private static String PRE_PAGE_BIGPHOTO = "";
	private static String PRE_PAGE_EDITPHOTO = "";
	private static String PRE_PAGE_BIGPHOTOEDITPHOTO = "";
	private static String PRE_PAGE_EDITPHOTODIALOG = "";

	public static String getHomePage() {
		return HOME_PAGE;
	}

	public static void setHomePage(String HomePgae) {
		BenQUser.HOME_PAGE = HomePgae;
	}

	public static String getPrePage_PictureWall() {
		return PRE_PAGE_PICTUREWALL;
	}

	public static void setPrePage_PictureWall(String prePgae) {
		BenQUser.PRE_PAGE_PICTUREWALL = prePgae;
	}

	public static String getPrePage_PhotoCard() {
		return PRE_PAGE_PHOTOCARD;
	}

	public static void setPrePage_PhotoCard(String prePgae) {
		BenQUser.PRE_PAGE_PHOTOCARD = prePgae;
	}

	public static String getPrePage_SlideShow() {
		return PRE_PAGE_SLIDESHOW;
	}

	public static void setPrePage_SlideShow(String prePgae) {
		BenQUser.PRE_PAGE_SLIDESHOW = prePgae;
	}

	public static String getPrePage_BigPhoto() {
		return PRE_PAGE_BIGPHOTO;
	}

	public static void setPrePage_BigPhoto(String prePgae) {
		BenQUser.PRE_PAGE_BIGPHOTO = prePgae;
	}

	public static String getPrePage_EditPhoto() {
		return PRE_PAGE_EDITPHOTO;
	}

	public static void setPrePage_BigPhotoToEditPhoto(String prePgae) {
		BenQUser.PRE_PAGE_BIGPHOTOEDITPHOTO = prePgae;
	}
	
	public static String getPrePage_BigPhotoToEditPhoto() {
		return PRE_PAGE_BIGPHOTOEDITPHOTO;
	}

	public static void setPrePage_EditPhoto(String prePgae) {
		BenQUser.PRE_PAGE_EDITPHOTO = prePgae;
	}
	
	public static String getPrePage_EditPhotoDialog() {
		return PRE_PAGE_EDITPHOTODIALOG;
	}
	
	public static void setPrePage_EditPhotoDialog(String prePgae) {
		BenQUser.PRE_PAGE_EDITPHOTODIALOG = prePgae;
	}

	/**
	 * Resets isFirstLogin to true and every saved page name to empty while leaving account and
	 * session data untouched; init does the reverse, so clearing both sets takes both calls.
	 */
	public static void inittialSaveValue() {
		BenQUser.isFirstLogin = true;
		BenQUser.HOME_PAGE = "";
		BenQUser.PRE_PAGE_PICTUREWALL = "";
		BenQUser.PRE_PAGE_PHOTOCARD = "";
		BenQUser.PRE_PAGE_SLIDESHOW = "";
		BenQUser.PRE_PAGE_BIGPHOTO = "";
		BenQUser.PRE_PAGE_EDITPHOTO = "";
		BenQUser.PRE_PAGE_BIGPHOTOEDITPHOTO = "";
		BenQUser.PRE_PAGE_EDITPHOTODIALOG = "";
	}
}
