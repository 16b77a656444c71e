package com.brarovex.dcasst2.g2f;

/**
 * Which kind of data a request returns; DATA_NONE is the value for no data.
 */
public enum DATA 
{ 	
	DATA_NONE, 
	DATA_DEVICEINFO, //Get device information
	DATA_STORAGEIDS, //Get storage Ids
	DATA_STORAGEINFO, //Get storage Info
	DATA_DEVICEPROPDESC, // Get Device Property description
	DATA_DEVICEPROPVALUE, // Get Device Property Value
	
	DATA_FOLDEROBJECTHANDLES, // Get folders
	DATA_OBJECTHANDLES, // Get image object handles
	DATA_OBJECTINFO, // Get Object Information
	
	DATA_SELECTEDOBJECTHANDLES, // Get Selected Objects
	
	DATA_THUMB, // Get Thumbnail
	DATA_PARTIAL,
	
	DATA_FOCUS_RESULT_LIST,
	
	DATA_QUICKVIEW_IMAGE_OBJECT
}
