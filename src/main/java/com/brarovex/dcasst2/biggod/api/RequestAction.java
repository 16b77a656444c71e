/*
 * Gives each server action a string constant. Each constant here has a template in RequestCommand
 * with the same name minus the ACTION_ prefix, such as ACTION_CREATE_ALBUM and CREATE_ALBUM. The
 * values hold no address or parameters. They are compile-time constants, so javac copies them into
 * the classes that use them, and those classes must be recompiled after a value changes.
 */
package com.brarovex.dcasst2.biggod.api;

public class RequestAction {

	/**
	 * The DSC prefix in a value does not follow the constant name: this value starts with DSC, but
	 * the name has no DSC part.
	 */
	public static final String ACTION_CLOUD_SERVICE_LOGIN = "DSCcloudServiceLogin";
	public static final String ACTION_CREATE_ACCOUNT = "DSCcreateAccount";
	public static final String ACTION_GET_ACCESS_TOKEN = "DSCgetAccessToken";
	public static final String ACTION_DSC_CRESATE_FILE = "DSCcreateFile";
	public static final String ACTION_DSC_DELETE_FILE = "DSCdeleteFile";
	public static final String ACTION_GET_ALBUM_LIST = "getAlbumList";
	public static final String ACTION_CREATE_ALBUM = "createAlbum";
	public static final String ACTION_DELETE_ALBUM = "deleteAlbum";
	public static final String ACTION_EDIT_ALBUM_NAME = "editAlbumName";
	public static final String ACTION_GET_TAG_LIST = "getTagList";
	public static final String ACTION_CREATE_TAG = "createTag";
	public static final String ACTION_DELETE_TAG = "deleteTag";
	public static final String ACTION_EDIT_TAG = "editTag";
	/**
	 * The value is ClearPhotoTag, which starts with a capital and is worded differently from the
	 * constant name, so copy each value exactly rather than deriving it from the name.
	 */
	public static final String ACTION_CLEAR_TAG = "ClearPhotoTag";
	public static final String ACTION_SAVE_TAG_TO_PHOTO = "saveTagToPhoto";
	public static final String ACTION_DSC_GET_PIC_LOCA_GROUP = "DSCgetPicLocaGroup";
	public static final String ACTION_DSC_UPDATE_METADATA = "DSCupdateMetadata";
	public static final String ACTION_GET_DRAWER_INFO = "getDrawerInfo";
	public static final String ACTION_GET_PHOTO_BY_TYPE = "getPhotoListByType";
	public static final String ACTION_MOVE_PHOTO_TO_ALBUM = "movePhotoToAlbum";
	public static final String ACTION_GET_IMG_BY_MONTH = "getImgByMonth";
	public static final String ACTION_DSC_GET_IMG_BY_DAY = "DSCgetImgByDay";
	public static final String ACTION_GET_SPACE_INFO = "getSpaceInfo";
	public static final String ACTION_ENLARGE_CLOUND_SPACE = "enlargeCloudSpace";
	public static final String ACTION_GET_LNT_LNG_BY_CITY = "getLntLngByCity";
	public static final String ACTION_GET_HISTORY_TODAY_ALBUM = "getHistoryTodayAlbum";

}
