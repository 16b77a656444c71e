/*
 * Holds the query templates for a photo cloud service and the JSON key names used to read its
 * replies. Each endpoint group starts with a template built on COMMAND_BASE, whose %s slots
 * String.format fills by position. The constants after it name the keys to look up in that
 * endpoint's reply. Every member is a compile-time constant, so javac copies the values into the
 * classes that use them, and those classes must be recompiled after any value changes.
 */
package com.brarovex.dcasst2.biggod.api;

public class RequestCommand {

	//base
	public static final String COMMAND_BASE 				= "http://media-service.example/dscservice_api/api/response.php";
	
	/**
	 * Two slots: login id, then password. String.format inserts each argument as is, with no URL
	 * encoding, so a value holding &, = or a space changes the query text.
	 */
	public static final String CLOUD_SERVICE_LOGIN 			= COMMAND_BASE + "?loginid=%s&loginpwd=%s";
	/**
	 * Most groups define their own ResultCode key with this same value, so editing one constant
	 * leaves the other groups' lookups unchanged.
	 */
	public static final String CLOUD_SERVICE_LOGIN_RESULT_CODE 	= "ResultCode";
	//jsonobject
	public static final String CLOUD_SERVICE_LOGIN_SPACE_INFO	= "SpaceInfo";
	public static final String CLOUD_SERVICE_LOGIN_MEMBER_ID	= "MemberId";
	public static final String CLOUD_SERVICE_LOGIN_GOOD_DATE		= "GoodDate";
	public static final String CLOUD_SERVICE_LOGIN_PRODUCT_TYPE	= "ProductType";
	public static final String CLOUD_SERVICE_LOGIN_FREE_SPACE	= "FreeSpace";
	public static final String CLOUD_SERVICE_LOGIN_CODE			= "Code";
	public static final String CLOUD_SERVICE_LOGIN_TOTAL_SPACE	= "TotalSpace";
	public static final String CLOUD_SERVICE_LOGIN_SPACE			= "Space";
	
	
	/**
	 * Four slots: login id, password, coupon code, backup mail. Every slot needs an argument even
	 * when there is no coupon. With fewer arguments String.format throws
	 * MissingFormatArgumentException, and extra arguments are ignored.
	 */
	public static final String CREATE_ACCOUNT 				= COMMAND_BASE +"?loginid=%s&loginpwd=%s&couponcode=%s&backupmail=%s";
	public static final String CREATE_ACCOUNT_RESULT_CODE 		= "ResultCode";
	
	//jsonobject
	public static final String CREATE_ACCOUNT_SPACE_INFO	= "SpaceInfo";
	/**
	 * The keys from SpaceInfo through Space have the same strings as the login group's. This group
	 * adds AccessKeyId through Fullpath.
	 */
	public static final String CREATE_ACCOUNT_MEMBER_ID		= "MemberId";
	public static final String CREATE_ACCOUNT_GOOD_DATE		= "GoodDate";
	public static final String CREATE_ACCOUNT_PRODUCT_TYPE	= "ProductType";
	public static final String CREATE_ACCOUNT_FREE_SPACE	= "FreeSpace";
	public static final String CREATE_ACCOUNT_CODE			= "Code";
	public static final String CREATE_ACCOUNT_TOTAL_SPACE	= "TotalSpace";
	public static final String CREATE_ACCOUNT_SPACE			= "Space";
	public static final String CREATE_ACCOUNT_ACCESSKEY_ID		= "AccessKeyId";
	public static final String CREATE_ACCOUNT_SECRET_ACCESS_KEY	= "SecretAccessKey";
	public static final String CREATE_ACCOUNT_SESSION_TOKEN		= "SessionToken";
	public static final String CREATE_ACCOUNT_EXPIRE_DATE		= "Expiredate";
	public static final String CREATE_ACCOUNT_FULL_PATH			= "Fullpath";
	
	/**
	 * Only login id and password are slots, and expiretime is written into the text as 129600, so
	 * no caller argument changes it.
	 */
	public static final String GET_ACCESS_TOKEN 			= COMMAND_BASE +"?loginid=%s&loginpwd=%s&expiretime=129600";
	public static final String GET_ACCESS_TOKEN_RESULT_CODE	= "ResultCode";
	//json object
	public static final String GET_ACCESS_TOKEN_GET_ACCESS_TOKEN_RSP	= "GetAccessTokenRsp";
	public static final String GET_ACCESS_TOKEN_MEMBER_ID				= "MemberId";
	public static final String GET_ACCESS_TOKEN_ACCESS_KEY_ID			= "AccessKeyId";
	public static final String GET_ACCESS_TOKEN_SERCRET_ACCESS_KEY		= "SecretAccessKey";
	public static final String GET_ACCESS_TOKEN_SESSION_TOKEN			= "SessionToken";
	public static final String GET_ACCESS_TOKEN_EXPIRE_DATE				= "Expiredate";
	public static final String GET_ACCESS_TOKEN_BUCKET_NAME				= "BucketName";
	public static final String GET_ACCESS_TOKEN_FULL_PATH				= "Fullpath";
	public static final String GET_ACCESS_TOKEN_THUMBNAIL_PATH			= "Thumbnailpath";
	
	/**
	 * Six slots, in order: member id, path, size, take-picture time, Lat, Lng. The coordinates are
	 * formatted as strings, so their text form is whatever the caller passes.
	 */
	public static final String DSC_CRESATE_FILE				= COMMAND_BASE + "?memberid=%s&path=%s&size=%s&takepictime=%s&Lat=%s&Lng=%s";
	/**
	 * Same six slots in the same order as DSC_CRESATE_FILE, plus a seventh for AutoUpload.
	 * Formatting it with only six arguments throws.
	 */
	public static final String DSC_CREATE_FILE_AUTO_UPLOAD = COMMAND_BASE + "?memberid=%s&path=%s&size=%s&takepictime=%s&Lat=%s&Lng=%s&AutoUpload=%s";
	public static final String DSC_CRESATE_FILE_RESULT_CODE	= "ResultCode";
	public static final String DSC_CRESATE_FILE_PIC_ID		= "PicId";
	
	/**
	 * Two slots: member id, then picid.
	 */
	public static final String DSC_DELETE_FILE				= COMMAND_BASE + "?memberid=%s&picid=%s";
	public static final String DSC_DELETE_FILE_RESULT_CODE	= "ResultCode";
	public static final String DSC_DELETE_FILE_DELFILECOUNT	= "DelFileCount";
	public static final String DSC_DELETE_FILE_DELETESPACE	= "DeleteSpace";
	
	/**
	 * Only member id is a slot. The start=1 and count=9999 values are fixed in the text, unlike
	 * GET_TAG_LIST, where both are slots.
	 */
	public static final String GET_ALBUM_LIST 			= COMMAND_BASE + "?memberid=%s&start=1&count=9999";
	/**
	 * Replies in this group carry two separate keys, result and ResultCode, each with its own
	 * constant.
	 */
	public static final String GET_ALBUM_LIST_RESULT_SUCCESS	= "result";
	public static final String GET_ALBUM_LIST_RESULT_CODE	= "ResultCode";
	
	//json array
	public static final String GET_ALBUM_LIST_GET_ALBUM_LIST_RSP	= "getAlbumListRsp";
	/**
	 * The count and totalCount keys differ only in the total prefix, so a swap between them still
	 * compiles.
	 */
	public static final String GET_ALBUM_LIST_COUNT 				= "count";
	public static final String GET_ALBUM_LIST_TOTAL_COUNT			= "totalCount";
	//json object
	public static final String GET_ALBUM_LIST_ALBUM					= "Album";
	//json album
	public static final String GET_ALBUM_LIST_ALBUM_ID				= "albumid";
	/**
	 * ThumbnailPath and CreateTime start with capitals, while albumid and name are lower case.
	 * JSON keys are matched by exact string, so this mixed casing must be kept.
	 */
	public static final String GET_ALBUM_LIST_THUMBNAIL_PATH		= "ThumbnailPath";
	public static final String GET_ALBUM_LIST_CREATE_TIME			= "CreateTime";
	public static final String GET_ALBUM_LIST_NAME					= "name";
	//json object end
	public static final String GET_ALBUM_LIST_ALBUM_LIST			= "AlbumList";
	
	/**
	 * Two slots: member id, then album name. The name goes in unencoded, so a name with spaces, &
	 * or non-ASCII text reaches the query unchanged.
	 */
	public static final String CREATE_ALBUM					= COMMAND_BASE + "?memberid=%s&name=%s"; 
	public static final String CREATE_ALBUM_RESULT_CODE		= "ResultCode";
	public static final String CREATE_ALBUM_ALBUM_ID		= "albumid";
	
	/**
	 * Example: String.format(DELETE_ALBUM, "12", "7") gives COMMAND_BASE followed by
	 * ?memberid=12&albumid=7.
	 */
	public static final String DELETE_ALBUM					= COMMAND_BASE + "?memberid=%s&albumid=%s";
	public static final String DELETE_ALBUM_RESULT_CODE		= "ResultCode";
	
	/**
	 * Three slots, in order: member id, album id, new name.
	 */
	public static final String EDIT_ALBUM_NAME				= COMMAND_BASE + "?memberid=%s&albumid=%s&name=%s";
	public static final String EDIT_ALBUM_NAME_RESULT_CODE	= "ResultCode";
	
	/**
	 * Here start and count are slots. For example, arguments "5", "1", "20" give
	 * ?memberid=5&start=1&count=20 after the base.
	 */
	public static final String GET_TAG_LIST 				= COMMAND_BASE + "?memberid=%s&start=%s&count=%s";
	public static final String GET_TAG_LIST_RESULT_CODE		= "ResultCode";
	public static final String GET_TAG_LIST_RESULT_SUCCESS	= "result";
	//json array
	public static final String GET_TAG_LIST_GET_TAG_LIST_RSP = "getTagListRsp";
	public static final String GET_TAG_LIST_TOTAL_COUNT		= "totalCount";
	public static final String GET_TAG_LIST_COUNT			= "count";
	//json object
	public static final String GET_TAG_LIST_TAG				= "Tag";
	//json tag
	public static final String GET_TAG_LIST_TAG_ID			= "tagid";
	/**
	 * ThumbnailPath is capitalised, while tagid, color and name are lower case, so exact casing
	 * matters when reading tag entries.
	 */
	public static final String GET_TAG_LIST_THUMBNAIL_PATH	= "ThumbnailPath";
	public static final String GET_TAG_LIST_COLOR			= "color";
	public static final String GET_TAG_LIST_NAME			= "name";
	//json object end
	public static final String GET_TAG_LIST_TAG_LIST 		= "TagList";
	
	/**
	 * Three slots, in order: member id, name, color.
	 */
	public static final String CREATE_TAG					= COMMAND_BASE + "?memberid=%s&name=%s&color=%s";
	public static final String CREATE_TAG_RESULT_CODE		= "ResultCode";
	public static final String CREATE_TAG_TAG_ID			= "tagid";
	
	public static final String DELETE_TAG					= COMMAND_BASE + "?memberid=%s&tagid=%s";
	public static final String DELETE_TAG_RESULT_CODE		= "ResultCode";
	
	/**
	 * Four slots: member id, tag id, name, color. As in CREATE_TAG, the name comes before the
	 * color.
	 */
	public static final String EDIT_TAG						= COMMAND_BASE + "?memberid=%s&tagid=%s&name=%s&color=%s";
	public static final String EDIT_TAG_RESULT_CODE			= "ResultCode";
	
	/**
	 * This endpoint's photo parameter is fileid, not picid as in DSC_DELETE_FILE.
	 */
	public static final String CLEAR_TAG					= COMMAND_BASE + "?memberid=%s&fileid=%s";
	public static final String CLEAR_TAG_RESULT_CODE		= "ResultCode";
	
	/**
	 * Three slots, in order: member id, file id, tag id.
	 */
	public static final String SAVE_TAG_TO_PHOTO			= COMMAND_BASE + "?memberid=%s&fileid=%s&tagid=%s";
	public static final String SAVE_TAG_TO_PHOTO_RESULT_CODE	= "ResultCode";
	
	/**
	 * Only member id is a slot. The text equals GET_SPACE_INFO's, so both give the same formatted
	 * string for a given member id.
	 */
	public static final String DSC_GET_PIC_LOCA_GROUP 					= COMMAND_BASE + "?memberid=%s";
	public static final String DSC_GET_PIC_LOCA_GROUP_RESULT_CODE		= "ResultCode";
	public static final String DSC_GET_PIC_LOCA_GROUP_RESULT_SUCCESS	= "result";
	/**
	 * Keys below this one are read from each country entry. City entries sit under PicLocaCity and
	 * use the city keys further down.
	 */
	public static final String DSC_GET_PIC_LOCA_GROUP_PIC_LOCA_COUNTRY	= "PicLocaCountry";
	//jsonarray
	public static final String DSC_GET_PIC_LOCA_GROUP_COUNTRY_NAME		= "CountryName";
	public static final String DSC_GET_PIC_LOCA_GROUP_COUNTRY_THUMBNAIL	= "CountryThumbnail";
	/**
	 * The key string is CountryLatLng, whatever the constant name suggests.
	 */
	public static final String DSC_GET_PIC_LOCA_GROUP_COUNTRY_LATING	= "CountryLatLng";
	/**
	 * The country and city levels share the FilesCount string, so the key alone does not tell
	 * which level a count came from. That depends on which object it is read from.
	 */
	public static final String DSC_GET_PIC_LOCA_GROUP_FILES_COUNT		= "FilesCount";
	//jsonobject
	public static final String DSC_GET_PIC_LOCA_GROUP_PIC_LOCAPCITY		= "PicLocaCity";
	//jsonarray
	public static final String DSC_GET_PIC_LOCA_GROUP_CITY_NAME			= "CityName";
	public static final String DSC_GET_PIC_LOCA_GROUP_CITY_THUMBNAIL	= "CityThumbnail";
	public static final String DSC_GET_PIC_LOCA_GROUP_CITY_LATLNG		= "CityLatLng";
	public static final String DSC_GET_PIC_LOCA_GROUP_CITY_FILES_COUNT	= "FilesCount";
	
	/**
	 * Nineteen slots, filled in this exact order: memberid, picid, favorite, story, lat, lng,
	 * Country, CountryLatLng, City, CityLatLng, Region, RegionLatLng, locationinfo, takepictime,
	 * rotateangle, cropx, cropy, editseq, savetype. The two literals are joined at compile time,
	 * and the second begins with &, so the query stays one list of pairs. Here the coordinate
	 * names are lower-case lat and lng, unlike Lat and Lng in DSC_CRESATE_FILE.
	 */
	public static final String DSC_UPDATE_METADATA						= COMMAND_BASE + "?memberid=%s&picid=%s&favorite=%s&story=%s&lat=%s&lng=%s&Country=%s&CountryLatLng=%s&City=%s&CityLatLng=%s" +
																		"&Region=%s&RegionLatLng=%s&locationinfo=%s&takepictime=%s&rotateangle=%s&cropx=%s&cropy=%s&editseq=%s&savetype=%s";
	public static final String DSC_UPDATE_METADATA_RESULT_CODE			= "ResultCode";
		
	/**
	 * Two slots: member id, then today's date.
	 */
	public static final String GET_DRAWER_INFO							= COMMAND_BASE + "?memberid=%s&today=%s";
	public static final String GET_DRAWER_INFO_RESULT_CODE				= "ResultCode";
	/**
	 * The reply keys favorite, history, unsort and historytodaypic are all lower case.
	 */
	public static final String GET_DRAWER_INFO_FAVORITE					= "favorite";
	public static final String GET_DRAWER_INFO_HISTORY					= "history";
	public static final String GET_DRAWER_INFO_UNSORT					= "unsort";
	public static final String GET_DRAWER_INFO_HISTORY_TODAY_PIC		= "historytodaypic";
	
	/**
	 * Seven slots: memberid, type, albumid, todayDate, tagid, Lat, Lng. The start and count values
	 * are fixed. Each slot still needs an argument even when a caller has no album or tag to send,
	 * or formatting throws.
	 */
	public static final String GET_PHOTO_BY_TYPE						= COMMAND_BASE + "?memberid=%s&type=%s&albumid=%s&todayDate=%s&tagid=%s&Lat=%s&Lng=%s&start=1&count=9999";
	public static final String GET_PHOTO_BY_TYPE_RESULT_CODE			= "ResultCode";
	public static final String GET_PHOTO_BY_TYPE_RESULT_SUCCESS 		= "result";
	/**
	 * The key read is totalCount, whatever the constant name's spelling.
	 */
	public static final String GET_PHOTO_BY_TYPE_TOTLE_COUNT			= "totalCount";
	public static final String GET_PHOTO_BY_TYPE_FILE_LIST				= "FileList";
	public static final String GET_PHOTO_BY_TYPE_FILE_ID				= "FileID";
	/**
	 * The same Name string also serves as the tag-name key inside TagList entries
	 * (GET_PHOTO_BY_TYPE_TAG_TAGNAME).
	 */
	public static final String GET_PHOTO_BY_TYPE_NAME					= "Name";
	public static final String GET_PHOTO_BY_TYPE_SIZE					= "Size";
	public static final String GET_PHOTO_BY_TYPE_MIMETPYEGROUP			= "MimeTypeGroup";
	public static final String GET_PHOTO_BY_TYPE_PATH					= "Path";
	public static final String GET_PHOTO_BY_TYPE_TAKE_PIC_TIME			= "TakePicTime";
	public static final String GET_PHOTO_BY_TYPE_LAT					= "Lat";
	public static final String GET_PHOTO_BY_TYPE_LNG					= "Lng";
	public static final String GET_PHOTO_BY_TYPE_LACATION_INFO			= "LocationInfo";
	public static final String GET_PHOTO_BY_TYPE_STORY					= "Story";
	public static final String GET_PHOTO_BY_TYPE_FAVORITE				= "Favorite";
	public static final String GET_PHOTO_BY_TYPE_EDITLAG				= "EditFlag";
	public static final String GET_PHOTO_BY_TYPE_LAST_UPDATE_TIME		= "LastUpdateTime";
	public static final String GET_PHOTO_BY_TYPE_MDATE					= "MDate";
	public static final String GET_PHOTO_BY_TYPE_THUMBNAIL				= "Thumbnail";
	public static final String GET_PHOTO_BY_TYPE_ALBUM_ID				= "AlbumID";
	/**
	 * Each FileList entry has its own TagList array, whose entries are read with the TagID, Color
	 * and Name keys that follow.
	 */
	public static final String GET_PHOTO_BY_TYPE_TAG_LIST				= "TagList";
	public static final String GET_PHOTO_BY_TYPE_TAG_TAGID				= "TagID";
	public static final String GET_PHOTO_BY_TYPE_TAG_TAGCOLOR			= "Color";
	public static final String GET_PHOTO_BY_TYPE_TAG_TAGNAME			= "Name";
	/**
	 * These two constants hold the same strings as GET_PHOTO_BY_TYPE_TAG_TAGID and
	 * GET_PHOTO_BY_TYPE_TAG_TAGCOLOR, so either pair reads the same keys.
	 */
	public static final String GET_PHOTO_BY_TYPE_TAG_ID					= "TagID";
	public static final String GET_PHOTO_BY_TYPE_COLOR					= "Color";
	
	/**
	 * Three slots, in order: member id, album id, picid.
	 */
	public static final String MOVE_PHOTO_TO_ALBUM						= COMMAND_BASE + "?memberid=%s&albumid=%s&picid=%s";
	public static final String MOVE_PHOTO_TO_ALBUM_RESULT_CODE			= "ResultCode";
	
	/**
	 * Two slots: member id and year. The month-level keys come back under ImgByMonthList.
	 */
	public static final String GET_IMG_BY_MONTH							= COMMAND_BASE + "?memberid=%s&year=%s";
	public static final String GET_IMG_BY_MONTH_RESULT_CODE				= "ResultCode";
	public static final String GET_IMG_BY_MONTH_RESULT_SUCCESS			= "result";
	public static final String GET_IMG_BY_MONTH_IMG_BY_MONTH_LIST		= "ImgByMonthList";
	public static final String GET_IMG_BY_MONTH_MONTH					= "Month";
	public static final String GET_IMG_BY_MONTH_FILES_COUNT				= "FilesCount";
	public static final String GET_IMG_BY_MONTH_THUMBNAIL_PATH			= "ThumbnailPath";
	
	/**
	 * Three slots: member id, year, month.
	 */
	public static final String DSC_GET_IMG_BY_DAY						= COMMAND_BASE + "?memberid=%s&year=%s&month=%s";
	public static final String DSC_GET_IMG_BY_DAY_RESULT_CODE			= "ResultCode";
	/**
	 * ImgByDayList and ImgByDayArrayList are two distinct keys with separate constants.
	 */
	public static final String DSC_GET_IMG_BY_DAY_IMG_BY_DAY_LIST		= "ImgByDayList";
	public static final String DSC_GET_IMG_BY_DAY_IMG_BY_DAY_ARRAY_LIST	= "ImgByDayArrayList";
	public static final String DSC_GET_IMG_BY_DAY_DATE					= "Date";
	public static final String DSC_GET_IMG_BY_DAY_FILES_COUNT			= "FilesCount";
	public static final String DSC_GET_IMG_BY_DAY_THUMBNAIL_PATH		= "ThumbnailPath";
	
	/**
	 * Only member id is a slot. The reply nests its space fields under SpaceInfo, using the same
	 * key strings as the login and account groups.
	 */
	public static final String GET_SPACE_INFO							= COMMAND_BASE + "?memberid=%s";
	public static final String GET_SPACE_INFO_RESULT_CODE				= "ResultCode";
	public static final String GET_SPACE_INFO_CODE						= "Code";
	public static final String GET_SPACE_INFO_SPACE_INFO				= "SpaceInfo";
	public static final String GET_SPACE_INFO_GOOD_DATE					= "GoodDate";
	public static final String GET_SPACE_INFO_PRODUCT_TYPE				= "ProductType";
	public static final String GET_SPACE_INFO_FREE_SPACE				= "FreeSpace";
	public static final String GET_SPACE_INFO_TOTAL_SPACE				= "TotalSpace";
	public static final String GET_SPACE_INFO_SPACE						= "Space";
	
	/**
	 * Two slots: member id, then coupon code.
	 */
	public static final String ENLARGE_CLOUND_SPACE						= COMMAND_BASE + "?memberid=%s&couponcode=%s";
	public static final String ENLARGE_CLOUND_SPACE_RESULT_CODE			= "ResultCode";
	
	/**
	 * Two slots: member id, then city name, inserted without URL encoding.
	 */
	public static final String GET_LNT_LNG_BY_CITY						= COMMAND_BASE + "?memberid=%s&city=%s";
	public static final String GET_LNT_LNG_BY_CITY_RESULT_CODE			= "ResultCode";
	public static final String GET_LNT_LNG_BY_CITY_RESULT_SUCCESS		= "result";
	public static final String GET_LNT_LNG_BY_CITY_LAT_LNG_LIST			= "LntLngList";
	public static final String GET_LNT_LNG_BY_CITY_LAT					= "Lat";
	/**
	 * The value is Lag, not Lng, so a lookup with this constant reads a key named Lag.
	 */
	public static final String GET_LNT_LNG_BY_CITY_LNG					= "Lag";
	public static final String GET_LNT_LNG_BY_CITY_FILES_COUNT			= "FilesCount";
	public static final String GET_LNT_LNG_BY_CITY_THUMBNAIL_PATH		= "ThumbnailPath";
	
	/**
	 * Four slots, in order: member id, start, count, today.
	 */
	public static final String GET_HISTORY_TODAY_ALBUM							= COMMAND_BASE + "?memberid=%s&start=%s&count=%s&today=%s";
	public static final String GET_HISTORY_TODAY_ALBUM_RESULT_CODE				= "ResultCode";
	public static final String GET_HISTORY_TODAY_ALBUM_RESULT_SUCCESS			= "result";
	public static final String GET_HISTORY_TODAY_ALBUM_GET_HISTORY_ALBUM		= "getHistoryAlbum";
	public static final String GET_HISTORY_TODAY_ALBUM_HISTORY_TODAY_AMOUNT		= "HistoryTodayAmount";
	public static final String GET_HISTORY_TODAY_ALBUM_ALBUM					= "Album";
	/**
	 * AlbumId here is capitalised, unlike albumid in the album list and create replies, so each
	 * group must use its own constant.
	 */
	public static final String GET_HISTORY_TODAY_ALBUM_ALBUM_ID					= "AlbumId";
	public static final String GET_HISTORY_TODAY_ALBUM_ALBUM_NAME				= "AlbumName";
	public static final String GET_HISTORY_TODAY_ALBUM_THUMBNAIL_PATH			= "ThumbnailPath";
	public static final String GET_HISTORY_TODAY_ALBUM_YEAR						= "Year";
}
