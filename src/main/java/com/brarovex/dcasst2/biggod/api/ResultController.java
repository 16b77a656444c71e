/*
 * Wraps one HTTP query endpoint of a cloud storage service that holds accounts, files, albums and
 * tags. Each public method passes the stored timeout to a private overload, which builds a GET URL
 * with UTF-8 URL-encoded parameters, runs it through a Command object and parses the JSON body.
 * Results go to an ExecuteListener as an event code plus a HashMap: 1 when ResultCode is 1 (with
 * the parsed fields), 2 for any other ResultCode (with only that code), 4 on a JSONException, 5
 * when the command gives no usable body, and 6 on an UnsupportedEncodingException. The listener is
 * called on the caller's thread before the method returns. checkAccessToken and updateToken work
 * with the credentials that the signed delete requests read from static user getters.
 */
package com.brarovex.dcasst2.biggod.api;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request path in this class uses the same shape: URL, command, a marker check, JSON parse,
 * then one listener call. A change to the listener contract has to be made in each method, because
 * there is no shared parsing helper.
 */
public class ResultController {
	
	/**
	 * The server's ResultCode is compared with this value to choose between event 1 and event 2.
	 * createAccount compares with the literal 1, which is the same value.
	 */
	public static final int RESULT_CODE_OK = 1;
	public static final int RESULT_CODE_NOUSE_ACCOUNT = 1009;
	public static final int RESULT_CODE_NOUSE_PASSWORD = 1006;
	

	/**
	 * Written by updateToken and by the listener callback inside it. It only holds a meaningful
	 * value right after updateToken returns.
	 */
	private boolean isUpdate;
	/**
	 * Handed to every Command this class creates. It stays null when the constructor receives a
	 * null context.
	 */
	private Context context;
	private String hostURL = "";
	private boolean isShowError = true;
	private boolean isNeedIntent = true;
	/**
	 * The log tag for the Log calls that name it. Several other Log calls in this class use their
	 * own literal tags instead.
	 */
	private String TAG = "CloudAPI";
	/**
	 * Only the calls written as "if (DEBUG)" check this flag. Many Log calls run unconditionally,
	 * so setting it to false does not silence all logging.
	 */
	private boolean DEBUG = true;
	/**
	 * Stays 0 when the two-argument constructor is used. Each public wrapper passes this field as
	 * the timeout argument of its private overload.
	 */
	private int timeout;
	
	/**
	 * Both assignments depend on context being non-null. With a null context, context stays null
	 * and hostURL keeps its "" initial value even if a URL was given.
	 */
	public ResultController(Context context, String hostURL){

		if(context!=null){
			this.context = context;
		}
		if(context!=null){
			this.hostURL = hostURL;
			
		}
		
	
	}
	
	/**
	 * Runs the two-argument constructor first and then sets the timeout. A non-positive value
	 * falls back to 60000: for example -5 or 0 becomes 60000, while 30000 is kept as is.
	 */
	public ResultController(Context context, String hostURL, int timeout){
		this(context, hostURL);
		if (timeout > 0)
			this.timeout = timeout;
		else
			this.timeout = 60000;
	}
	
	public void setIsShowError(boolean isShow){
		this.isShowError = isShow;
	}
	
	public void setIsNeedIntent(boolean isNeed){
		this.isNeedIntent = isNeed;
	}
	
	/**
	 * Every public request method in this class follows this pattern: it forwards its arguments
	 * and the timeout field to a private overload of the same name.
	 */
	public void createAccount(String loginid,String loginpwd,String couponcode,String backupemail,ExecuteListener mExecuteListener){
		createAccount(loginid, loginpwd, couponcode, backupemail, mExecuteListener, timeout);
	}
	
	private void createAccount(String loginid,String loginpwd,String couponcode,String backupemail,ExecuteListener mExecuteListener,int timeout){
		
		// Each argument goes through URLEncoder.encode, so a null argument throws
		// NullPointerException before any request is made. UnsupportedEncodingException is the
		// only exception caught here, and it becomes event 6 with a null map.
		try {
			
			// Encoding keeps reserved characters inside the values from splitting the query. For
			// example, a password "a&b" is sent as "a%26b", so it does not start a new parameter.
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?loginid=%s&loginpwd=%s&couponcode=%s&backupmail=%s"
					, URLEncoder.encode(loginid, "utf-8"),URLEncoder.encode(loginpwd, "utf-8"),URLEncoder.encode(couponcode, "utf-8"),URLEncoder.encode(backupemail, "utf-8"));
			
			// The Command result is either null or an array whose first element is compared with
			// the marker "0x0001" and whose second element holds the JSON body. The checks below
			// need the array to have at least two elements.
			String[] result = commandExecute(commandURL , "DSCcreateAccount");
		
			JSONObject json;
			// The map is filled only on the ResultCode paths. The failure paths for the marker,
			// the body, JSON and encoding pass null to the listener instead.
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
				if(result != null){
					
					if (result[0].equals("0x0001") ) {

						
						
							if (result[1] != null) {
							    try {
							    	json = new JSONObject(result[1]);
							    	// getInt throws JSONException when ResultCode is missing or
							    	// not numeric. That exception sends the call to event 4.
							    	int ResultCode = json.getInt("ResultCode");
							    	if (ResultCode == 1) {
							    		mHashMap.put("ResultCode",ResultCode);
							    		// The types are fixed by the getters used: MemberId is an
							    		// int, TotalSpace and FreeSpace are doubles, and
							    		// Expiredate is a long. The login method stores these same
							    		// keys as strings, so callers must cast according to which
							    		// method produced the map.
							    		mHashMap.put("MemberId", json.getInt("MemberId"));
							    		mHashMap.put("TotalSpace",json.getDouble("TotalSpace") );
							    		mHashMap.put("FreeSpace", json.getDouble("FreeSpace"));
							    		mHashMap.put("SessionToken", json.getString("SessionToken"));
							 	    
							    		mHashMap.put("AccessKeyId", json.getString("AccessKeyId"));
							    		mHashMap.put("SecretAccessKey", json.getString("SecretAccessKey"));
							    		mHashMap.put("Expiredate",json.getLong("Expiredate") );

										// These four values stay null unless SpaceInfo holds a
										// non-null value. They are put into the map either way, so
										// the keys always exist on event 1, possibly with null
										// values.
										String ProductType = null, Code = null, Space = null, GoodDate = null;

								    	// json.get throws JSONException if SpaceInfo is absent,
								    	// which leads to event 4. In org.json,
								    	// JSONObject.NULL.equals(null) is true, so a JSON null
								    	// SpaceInfo skips the parsing block.
								    	if(json.get("SpaceInfo")!=null&&json.get("SpaceInfo").equals(null)!=true)
								    	{	
								    	// SpaceInfo is read as a single object here. The loop runs
								    	// once per key, and each pass reads the same four keys
								    	// from that object, so the final values equal a single
								    	// read. For example, an object with four keys gives four
								    	// identical passes.
								    	JSONObject jArr = json.getJSONObject("SpaceInfo");
								    	int len = jArr.length();
								    	for (int i = 0; i < len; i++) {
								    		ProductType = jArr.getString("ProductType");
								    		Code = jArr.getString("Code");
								    		Space = jArr.getString("Space");
								    		GoodDate = jArr.getString("GoodDate");
								    	}
								    	}
								    	
										mHashMap.put("ProductType", ProductType);
										mHashMap.put("Code", Code);
										mHashMap.put("Space", Space);
										mHashMap.put("GoodDate", GoodDate);

							    		// Event 1 carries the credentials and space figures.
							    		mExecuteListener.executeFinished(1, mHashMap);
							    	}else{
							    		mHashMap.put("ResultCode",ResultCode);
							    		// Any ResultCode other than 1 gives event 2, and the map
							    		// holds only that code.
							    		mExecuteListener.executeFinished(2, mHashMap);
							    	}
							    } catch (JSONException e) {
							    	// Any missing key or wrongly typed value in the body gives
							    	// event 4. Fields that were already put into the map are
							    	// discarded.
							    	mExecuteListener.executeFinished(4, null);
							    	e.printStackTrace();
							    }
							} else{
								// A null body, a mismatched marker and a null command result all
								// give the same event 5, so the listener cannot tell them apart.
								mExecuteListener.executeFinished(5, null);
							} 
					
				

					
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				// Encoding failure gives event 6 with a null map.
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	
	}
	
	
	public void DSCcloudServiceLogin(String loginid,String loginpwd,ExecuteListener executeListener){
		DSCcloudServiceLogin(loginid, loginpwd, executeListener, timeout);
	}
	
	/**
	 * Sends only the login id and password. On success, the member and space fields are returned
	 * as strings, together with one flattened set of SpaceInfo values.
	 */
	private void DSCcloudServiceLogin(String loginid,String loginpwd,ExecuteListener executeListener,int timeout){
		
		try {
			

			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?loginid=%s&loginpwd=%s"
					, URLEncoder.encode(loginid, "utf-8"),URLEncoder.encode(loginpwd, "utf-8"));
			
			
			// Logs the URL length unconditionally, before the request runs.
			Log.v("commandURL.length()","===="+commandURL.length());
			String[] result = commandExecute(commandURL , "DSCcloudServiceLogin");
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			// String concatenation with an array logs its object reference, not its contents.
			Log.v("result","===="+result);
				if(result != null){
					
					// This log runs before the marker check, so the body is logged even when the
					// marker does not match.
					Log.v(result[1],"===="+result[1]);
					
					if (result[0].equals("0x0001") ) {

					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	Log.v("(ResultCode == ResultController.RESULT_CODE_OK)","===="+(ResultCode == ResultController.RESULT_CODE_OK));
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		// getString turns numeric JSON values into text, so MemberId,
						    		// TotalSpace and FreeSpace reach the listener as strings here.
						    		// createAccount stores the same keys as numbers.
						    		mHashMap.put("MemberId", json.getString("MemberId"));
						    		mHashMap.put("TotalSpace",json.getString("TotalSpace") );
						    		mHashMap.put("FreeSpace", json.getString("FreeSpace"));
						    		String ProductType = null, Code = null, Space = null, GoodDate = null;
						    		

							    	// This check skips both an absent key and a JSON null value,
							    	// in the same way as in createAccount.
							    	if(json.get("SpaceInfo")!=null&&json.get("SpaceInfo").equals(null)!=true)
							    	{	
							    		// SpaceInfo is an array here. Each pass overwrites the
							    		// four locals, so the last element wins. With two entries
							    		// whose ProductType values are "A" then "B", the map gets
							    		// "B".
							    		JSONArray jArr = json.getJSONArray("SpaceInfo");
							    	int len = jArr.length();
							    	for (int i = 0; i < len; i++) {
							    		JSONObject jp = (JSONObject) jArr.get(i);
							    		ProductType = jp.getString("ProductType");
							    		Code = jp.getString("Code");
							    		Space = jp.getString("Space");
							    		GoodDate = jp.getString("GoodDate");
							    	}
							    	}
							    	
									// These puts happen even when SpaceInfo was JSON null, so the
									// four keys always exist on event 1, possibly with null
									// values.
									mHashMap.put("ProductType", ProductType);
									mHashMap.put("Code", Code);
									mHashMap.put("Space", Space);
									mHashMap.put("GoodDate", GoodDate);

						    		executeListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		executeListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	executeListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							executeListener.executeFinished(5, null);
						} 
				

					
					
					
					}else{
						executeListener.executeFinished(5, null);
					}
				}else{
					executeListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				executeListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	
	}
	
	public void getSpaceInfo(String memberid,ExecuteListener mExecuteListener){
		getSpaceInfo(memberid, mExecuteListener, timeout);
	}
	
	/**
	 * Unlike the login method, this one keeps every SpaceInfo entry as its own map in a list
	 * stored under "SpaceInfo". TotalSpace and FreeSpace are stored as doubles.
	 */
	private void getSpaceInfo(String memberid,ExecuteListener mExecuteListener,int timeout){
		
		try {
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s"
					, URLEncoder.encode(memberid, "utf-8"));
			// The full URL, including the member id, is logged when DEBUG is set.
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "getSpaceInfo");
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		mHashMap.put("TotalSpace",json.getDouble("TotalSpace") );                      
						    		mHashMap.put("FreeSpace", json.getDouble("FreeSpace"));
						    		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>(); 
						    		// getJSONArray throws JSONException when SpaceInfo is missing
						    		// or is not an array, which leads to event 4. An empty array
						    		// gives an empty list, and the call still reports event 1.
						    		JSONArray jArray = json.getJSONArray("SpaceInfo");
							    	int len = jArray.length();
							    	for (int i = 0; i < len; i++) {
							    		JSONObject jObject = jArray.getJSONObject(i);
							    		HashMap<String, Object> hMap = new HashMap<String, Object>();
							    		hMap.put("ProductType", jObject.getString("ProductType"));
							    		hMap.put("Code", jObject.getString("Code"));
							    		hMap.put("Space", jObject.getString("Space"));
							    		hMap.put("GoodDate", jObject.getString("GoodDate"));
						    			// Each entry needs all four string keys. A missing one
						    			// aborts the whole result with event 4, not just that
						    			// entry.
						    			arrayList.add(hMap);
							    	}
							    	mHashMap.put("SpaceInfo", arrayList);
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    	} catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    	}
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	}

	
	
	
		
	
	//get AccessToken
	public void DSCgetAccessToken(String loginid,String loginpwd,String expiretime,ExecuteListener mExecuteListener){
		// Forwards with the field timeout. updateToken calls the private overload directly with
		// the literal "129600".
		DSCgetAccessToken(loginid, loginpwd, expiretime, mExecuteListener, timeout);
	}
	
	/**
	 * Reads the credential set nested under GetAccessTokenRsp and flattens it into one map.
	 * updateToken is the consumer in this class and copies these entries into the static user
	 * store.
	 */
	private void DSCgetAccessToken(String loginid,String loginpwd,String expiretime,ExecuteListener mExecuteListener,int timeout){

		try {
			
			// The query text fixes expiretime at 129600. The format string has placeholders only
			// for loginid and loginpwd, so String.format ignores the third encoded argument.
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?loginid=%s&loginpwd=%s&expiretime=129600"
					, URLEncoder.encode(loginid, "utf-8"),URLEncoder.encode(loginpwd, "utf-8"),URLEncoder.encode(expiretime, "utf-8"));
			
			String[] result = commandExecute(commandURL , "DSCgetAccessToken");
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
			
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		String MemberId = null, SessionToken = null, AccessKeyId = null, SecretAccessKey = null, Expiredate =null, BucketName = null, Fullpath = null, Thumbnailpath = null;

							    	// If GetAccessTokenRsp is JSON null, all eight locals stay
							    	// null and are still put into the map. An absent key instead
							    	// throws and leads to event 4.
							    	if(json.get("GetAccessTokenRsp")!=null&&json.get("GetAccessTokenRsp").equals(null)!=true)
							    	{	
							    		JSONObject jArr = json.getJSONObject("GetAccessTokenRsp");
									    		MemberId = jArr.getString("MemberId");
									    		SessionToken = jArr.getString("SessionToken");
									    		AccessKeyId = jArr.getString("AccessKeyId");
									    		SecretAccessKey = jArr.getString("SecretAccessKey");
									    		// Expiredate is read as text here, while
									    		// createAccount reads a long. checkAccessToken later
									    		// parses this text with Long.parseLong.
									    		Expiredate=jArr.getString("Expiredate");
									    		BucketName = jArr.getString("BucketName");
									    		Fullpath = jArr.getString("Fullpath");
									    		Thumbnailpath =jArr.getString("Thumbnailpath");

							    	}
							    	
									mHashMap.put("MemberId", MemberId);
									mHashMap.put("SessionToken", SessionToken);
									mHashMap.put("AccessKeyId", AccessKeyId);
									mHashMap.put("SecretAccessKey", SecretAccessKey);
									mHashMap.put("Expiredate", Expiredate);
									mHashMap.put("BucketName", BucketName);
									mHashMap.put("Fullpath", Fullpath);
									mHashMap.put("Thumbnailpath", Thumbnailpath);

						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
				

					
					
					
					
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	
	
	
	}
	
	
	
	//CreateFile
		public void DSCcreateFile(String memberid,String path,String size, String takepictime, String Lat, String Lng,ExecuteListener mExecuteListener){
			DSCcreateFile(memberid, path,size, takepictime, Lat, Lng, mExecuteListener, timeout);
		}
		
		/**
		 * Registers one file's metadata: path, size, capture time and coordinates. It returns the
		 * new PicId.
		 */
		private void DSCcreateFile(String memberid,String path,String size, String takepictime, String Lat, String Lng, ExecuteListener mExecuteListener,int timeout){
			
			try {
				
				
				// All six values are sent as text. Lat and Lng are encoded like the others, so a
				// value such as "-12.5" keeps its sign and decimal point.
				String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&path=%s&size=%s&takepictime=%s&Lat=%s&Lng=%s"
						, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(path, "utf-8"),URLEncoder.encode(size, "utf-8"),URLEncoder.encode(takepictime, "utf-8"),URLEncoder.encode(Lat, "utf-8"),URLEncoder.encode(Lng, "utf-8"));					
				
				if (DEBUG) Log.d(TAG, commandURL);
				String[] result = commandExecute(commandURL , "DSCcreateFile");
			
				JSONObject json;
				HashMap<String, Object> mHashMap = new HashMap<String, Object>();
				
					if(result != null){
						
						if (result[0].equals("0x0001") ) {
						    if (result[1] != null) {
							    try {
							    	json = new JSONObject(result[1]);
							    	int ResultCode = json.getInt("ResultCode");
							    	if (ResultCode == ResultController.RESULT_CODE_OK) {
							    		mHashMap.put("ResultCode",ResultCode);
							    		// PicId is read as a double. A server value of 42 reaches
							    		// the listener as 42.0, and converting it to a string
							    		// gives "42.0", not "42".
							    		mHashMap.put("PicId",json.getDouble("PicId"));

							    		mExecuteListener.executeFinished(1, mHashMap);
							    	}else{
							    		mHashMap.put("ResultCode",ResultCode);
							    		mExecuteListener.executeFinished(2, mHashMap);
							    	}
							    } catch (JSONException e) {
							    	mExecuteListener.executeFinished(4, null);
							    	e.printStackTrace();
							    }
							} else{
								mExecuteListener.executeFinished(5, null);
							} 
					

						
						
						
						
						}else{
							mExecuteListener.executeFinished(5, null);
						}
					}else{
						mExecuteListener.executeFinished(5, null);
					}

				} catch (UnsupportedEncodingException e1) {
					
					mExecuteListener.executeFinished(6, null);
					e1.printStackTrace();
				}
		
		
		
		}
		
		
		//DSCcreateFileForAutoUpload
			public void DSCcreateFileForAutoUpload(String memberid,String path,String size, String takepictime, String Lat, String Lng,String AutoUpload,ExecuteListener mExecuteListener){
				DSCcreateFileForAutoUpload(memberid, path,size, takepictime, Lat, Lng, AutoUpload, mExecuteListener, timeout);
			}
			
			/**
			 * Behaves like DSCcreateFile with one more query parameter, AutoUpload. The response
			 * parsing and the PicId type are the same.
			 */
			private void DSCcreateFileForAutoUpload(String memberid,String path,String size, String takepictime, String Lat, String Lng,String AutoUpload, ExecuteListener mExecuteListener,int timeout){
				
				try {
					
					String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&path=%s&size=%s&takepictime=%s&Lat=%s&Lng=%s&AutoUpload=%s"
							, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(path, "utf-8"),URLEncoder.encode(size, "utf-8"),URLEncoder.encode(takepictime, "utf-8"),URLEncoder.encode(Lat, "utf-8"),URLEncoder.encode(Lng, "utf-8"),URLEncoder.encode(AutoUpload, "utf-8"));					
					
					if (DEBUG) Log.d(TAG, commandURL);
					// The action label given to the command is the same one DSCcreateFile uses.
					String[] result = commandExecute(commandURL , "DSCcreateFile");
				
					JSONObject json;
					HashMap<String, Object> mHashMap = new HashMap<String, Object>();
					
						if(result != null){
							
							if (result[0].equals("0x0001") ) {
							    if (result[1] != null) {
								    try {
								    	json = new JSONObject(result[1]);
								    	int ResultCode = json.getInt("ResultCode");
								    	if (ResultCode == ResultController.RESULT_CODE_OK) {
								    		mHashMap.put("ResultCode",ResultCode);
								    		mHashMap.put("PicId",json.getDouble("PicId"));

								    		mExecuteListener.executeFinished(1, mHashMap);
								    	}else{
								    		mHashMap.put("ResultCode",ResultCode);
								    		mExecuteListener.executeFinished(2, mHashMap);
								    	}
								    } catch (JSONException e) {
								    	mExecuteListener.executeFinished(4, null);
								    	e.printStackTrace();
								    }
								} else{
									mExecuteListener.executeFinished(5, null);
								} 
						

							
							
							
							
							}else{
								mExecuteListener.executeFinished(5, null);
							}
						}else{
							mExecuteListener.executeFinished(5, null);
						}

					} catch (UnsupportedEncodingException e1) {
						
						mExecuteListener.executeFinished(6, null);
						e1.printStackTrace();
					}
			
			
			
			}
			
			
			
			
			
	
	
	//delete file
		public void DSCdeleteFile(String memberid,String picid,ExecuteListener mExecuteListener){
			DSCdeleteFile(memberid, picid, mExecuteListener, timeout);
		}
		
		/**
		 * One of two requests in this class that use the signed command variant. It passes
		 * credentials from static getters and an empty language string.
		 */
		private void DSCdeleteFile(String memberid,String picid,ExecuteListener mExecuteListener,int timeout){
			
			try {
				
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&picid=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(picid, "utf-8"));
			
			if (DEBUG) Log.d(TAG, commandURL);
			
			// The key id, secret and session token are read from static getters at the moment of
			// the call. The signed commandExecute overload forwards them to Command.execute.
			String[] result = commandExecute(commandURL , "DSCdeleteFile",BenQUser.getAccessKeyId(), BenQUser.getSecretAccessKey(), BenQUser.getSessionToken(), "", true);
			
			

				
					
					JSONObject json;
					HashMap<String, Object> mHashMap = new HashMap<String, Object>();
					
						if(result != null){
							
							if (result[0].equals("0x0001") ) {
							    if (result[1] != null) {
								    try {
								    	json = new JSONObject(result[1]);
								    	int ResultCode = json.getInt("ResultCode");
								    	if (ResultCode == ResultController.RESULT_CODE_OK) {
								    		mHashMap.put("ResultCode",ResultCode);
								    		// Both counts are read as doubles. A deleted file
								    		// count of 3 arrives as 3.0.
								    		mHashMap.put("DelFileCount",json.getDouble("DelFileCount"));
								    		mHashMap.put("DeleteSpace",json.getDouble("DeleteSpace"));

								    		mExecuteListener.executeFinished(1, mHashMap);
								    	}else{
								    		mHashMap.put("ResultCode",ResultCode);
								    		mExecuteListener.executeFinished(2, mHashMap);
								    	}
								    } catch (JSONException e) {
								    	mExecuteListener.executeFinished(4, null);
								    	e.printStackTrace();
								    }
								} else{
									mExecuteListener.executeFinished(5, null);
								} 
						

							
							
							
							
							}else{
								mExecuteListener.executeFinished(5, null);
							}
						}else{
							mExecuteListener.executeFinished(5, null);
						}

					} catch (UnsupportedEncodingException e1) {
						
						mExecuteListener.executeFinished(6, null);
						e1.printStackTrace();
					}
			
					
			
			}
	
	
	//photolist
	public void getPhotoListByType(String memberid,String type,String albumid,String todayDate,String TagID,String Lat, String Lng,String start,String count,ExecuteListener mExecuteListener){
		getPhotoListByType(memberid, type, albumid, todayDate, TagID, Lat, Lng, start, count, mExecuteListener, timeout);
	}
	
	/**
	 * Fetches a file list filtered by type, album, date, tag and location. Each file becomes a map
	 * of string fields plus a parsed TagList.
	 */
	private void getPhotoListByType(String memberid,String type,String albumid,String todayDate,String TagID,String Lat, String Lng,String start,String count,ExecuteListener mExecuteListener,int timeout){
		
		try {
			

			
			
			// The paging in the query is literal text, start=1 and count=9999. Only the seven
			// encoded values before them fill placeholders.
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&type=%s&albumid=%s&todayDate=%s&tagid=%s&Lat=%s&Lng=%s&start=1&count=9999"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(type, "utf-8"),URLEncoder.encode(albumid, "utf-8"),URLEncoder.encode(todayDate, "utf-8"),URLEncoder.encode(TagID, "utf-8"),URLEncoder.encode(Lat, "utf-8"),URLEncoder.encode(Lng, "utf-8"));
			if (DEBUG) Log.d(TAG, "commandURL = "+commandURL);
			String[] result = commandExecute(commandURL , "getPhotoListByType");
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
		
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
					    	// The raw response body is logged at error level unconditionally.
					    	Log.e("result[1]", "="+result[1]);
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		// The loop below is bounded by totalCount, not by the array
						    		// length. If totalCount is 3 but FileList has only 2 entries,
						    		// get(2) throws JSONException and the whole call reports event
						    		// 4.
						    		int totalCount  = json.getInt("totalCount");
						    		ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
						    		// When totalCount is 0 or negative, FileList is not walked and
						    		// the parsed list stays empty. FileList is still read as a
						    		// string further down.
						    		if( totalCount > 0){
							    		
							    		
							    		JSONArray FileArray = json.getJSONArray("FileList");
							    		
							    		for (int i = 0; i < totalCount; i++) {
							    		
							    		JSONObject File = (JSONObject) FileArray.get(i);
							    		HashMap<String, Object> hash = new HashMap<String, Object>();
							    		hash.put("Favorite", File.getString("Favorite"));
							    		hash.put("FileID",File.getString("FileID"));
							    		hash.put("Lat", File.getString("Lat"));
							    		hash.put("MDate", File.getString("MDate"));
							    		hash.put("Thumbnail", File.getString("Thumbnail"));
							    		hash.put("LastUpdateTime", File.getString("LastUpdateTime"));
							    		hash.put("TakePicTime", File.getString("TakePicTime"));
							    		hash.put("EditFlag", File.getString("EditFlag"));
							    		hash.put("Path", File.getString("Path"));
							    		hash.put("Lng", File.getString("Lng"));
							    		hash.put("Story", File.getString("Story"));
							    		// Every file must carry a TagList array. An empty one
							    		// gives an empty tag list, not a missing key.
							    		JSONArray jArray = File.getJSONArray("TagList");
							    		ArrayList<HashMap<String, String>> taglist = new ArrayList<HashMap<String, String>>();
							    		if(jArray.length()>0){
							    			int len = jArray.length();
									    	for (int j = 0; j < len; j++) {
									    		JSONObject jObject = jArray.getJSONObject(j);
									    		HashMap<String, String> tagMap = new HashMap<String, String>();
									    		tagMap.put("TagID", jObject.getString("TagID"));
									    		tagMap.put("Name", jObject.getString("Name"));
									    		tagMap.put("Color", jObject.getString("Color"));
									    		taglist.add(tagMap);
									    	}
							    		}
						    			// The parsed tag list replaces nothing; it is stored next
						    			// to the scalar fields. Tag entries are String-to-String
						    			// maps, while the file map itself is String-to-Object.
						    			hash.put("TagList", taglist);
						    			hash.put("AlbumID", File.getString("AlbumID"));
							    		hash.put("MimeTypeGroup", File.getString("MimeTypeGroup"));
							    		hash.put("LocationInfo", File.getString("LocationInfo"));
							    		hash.put("Size", File.getString("Size"));
						    			fileList.add(hash);
						    		
						    		}
					    		}
					    		
					    		mHashMap.put("ResultCode",ResultCode);
					    		mHashMap.put("totalCount",totalCount );
					    		// The raw FileList JSON text is returned under "FileList"
					    		// alongside the parsed list under "result". A missing FileList
					    		// throws here even when totalCount is 0.
					    		mHashMap.put("FileList",json.getString("FileList"));
					    		mHashMap.put("result",fileList);
					    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
				

					
					
					
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	
	
	
	}
	
	
	//update
	public void DSCupdateMetadata(String memberid,String picid,String favorite, String story, String lat, String lng, String Country, String CountryLatLng, String City, String CityLatLng, String Region, String RegionLatLng, String locationinfo, String takepictime , String rotateangle, String cropx, String cropy, String editseq, String savetype,ExecuteListener mExecuteListener){
		DSCupdateMetadata(memberid, picid, favorite, story, lat, lng,Country, CountryLatLng,City, CityLatLng,Region, RegionLatLng, locationinfo, takepictime, rotateangle, cropx, cropy, editseq, savetype,mExecuteListener, timeout);
	}
	
	/**
	 * Sends all nineteen metadata values in one query; on success the listener receives only
	 * ResultCode. Every argument must be non-null, because each one is URL-encoded, and an empty
	 * string is sent as an empty parameter.
	 */
	private void DSCupdateMetadata(String memberid,String picid,String favorite, String story, String lat, String lng, String Country, String CountryLatLng, String City, String CityLatLng, String Region, String RegionLatLng, String locationinfo, String takepictime , String rotateangle, String cropx, String cropy, String editseq, String savetype,ExecuteListener mExecuteListener,int timeout){
		
		try {
			
			// This marker log and the two below it run whatever DEBUG is set to.
			Log.d(TAG, "11111111111111111");
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&picid=%s&favorite=%s&story=%s&lat=%s&lng=%s&Country=%s&CountryLatLng=%s&City=%s&CityLatLng=%s&Region=%s&RegionLatLng=%s&locationinfo=%s&takepictime=%s&rotateangle=%s&cropx=%s&cropy=%s&editseq=%s&savetype=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(picid, "utf-8"),URLEncoder.encode(favorite, "utf-8"),URLEncoder.encode(story, "utf-8"),URLEncoder.encode(lat, "utf-8"),URLEncoder.encode(lng, "utf-8"),URLEncoder.encode(Country, "utf-8"),URLEncoder.encode(CountryLatLng, "utf-8"),URLEncoder.encode(City, "utf-8"),URLEncoder.encode(CityLatLng, "utf-8"),URLEncoder.encode(Region, "utf-8"),URLEncoder.encode(RegionLatLng, "utf-8"),URLEncoder.encode(locationinfo, "utf-8"),URLEncoder.encode(takepictime, "utf-8"),URLEncoder.encode(rotateangle, "utf-8"),URLEncoder.encode(cropx, "utf-8"),URLEncoder.encode(cropy, "utf-8"),URLEncoder.encode(editseq, "utf-8"),URLEncoder.encode(savetype, "utf-8"));
			
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "DSCupdateMetadata");
			Log.d(TAG, "222222222222222222");

		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
	
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
					    	Log.d(TAG, "33333333333333333");
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}


						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
					
					
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	
	
	}
	
	//photo location groups
	public void DSCgetPicLocaGroup(String memberid,ExecuteListener mExecuteListener){
		DSCgetPicLocaGroup(memberid, mExecuteListener, timeout);
	}
	
	/**
	 * Builds a two-level result: a list of country maps, each holding a list of city maps under
	 * "PicLocaCity".
	 */
	private void DSCgetPicLocaGroup(String memberid,ExecuteListener mExecuteListener,int timeout){
		

		
		// The list is created before the request but is attached to the map only on the success
		// path.
		ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
		try {
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s"
					, URLEncoder.encode(memberid, "utf-8"));
			
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "DSCgetPicLocaGroup");
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
		
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		
						    		// getJSONArray throws when PicLocaCountry is missing, which
						    		// leads to event 4. An empty array skips the loop and still
						    		// gives event 1 with an empty list.
						    		JSONArray FilePicLocaCountry = json.getJSONArray("PicLocaCountry");
						    		if(FilePicLocaCountry.length()>0){
						    			
						    			int len = FilePicLocaCountry.length();
								    	for (int i = 0; i < len; i++) {
								    		HashMap<String, Object> Countryhash = new HashMap<String, Object>();
								    		JSONObject pFilePicLocaCountrylist = (JSONObject) FilePicLocaCountry.get(i);
								    		Countryhash.put("CountryName",pFilePicLocaCountrylist.getString("CountryName"));
								    		Countryhash.put("CountryLatLng",pFilePicLocaCountrylist.getString("CountryLatLng"));
								    		// FilesCount is stored as text here. getLntLngByCity
								    		// stores its own FilesCount as an int.
								    		Countryhash.put("FilesCount", pFilePicLocaCountrylist.getString("FilesCount"));
								    		Countryhash.put("CountryThumbnail", pFilePicLocaCountrylist.getString("CountryThumbnail"));
								    		// This first put stores the raw JSON text. The put
								    		// after the inner loop replaces it with the parsed
								    		// city list, so the listener always sees the list.
								    		Countryhash.put("PicLocaCity", pFilePicLocaCountrylist.getString("PicLocaCity"));
								    		// The same PicLocaCity value is read again as an
								    		// array. If it is not an array, the JSONException
								    		// leads to event 4.
								    		JSONArray FilesListArray = pFilePicLocaCountrylist.getJSONArray("PicLocaCity");
								    		ArrayList<HashMap<String, Object>> FileList = new ArrayList<HashMap<String, Object>>();
								    		int lent = FilesListArray.length();
									    	for (int j = 0; j < lent; j++) {
									    		
									    		HashMap<String, Object> FileListCity = new HashMap<String, Object>();

										    	JSONObject File = (JSONObject) FilesListArray.get(j);
										    	FileListCity.put("CityName", File.getString("CityName"));
										    	FileListCity.put("CityLatLng", File.getString("CityLatLng"));
										    	FileListCity.put("FilesCount", File.getString("FilesCount"));
										    	FileListCity.put("CityThumbnail",File.getString("CityThumbnail"));
										    	FileList.add(FileListCity);
									    	}
									    	Countryhash.put("PicLocaCity", FileList);
									    	fileList.add(Countryhash);
								    	}
						    		}
						    		mHashMap.put("ResultCode",ResultCode);
						    		mHashMap.put("result",fileList);
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
			
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
			
			
			
	
	
	}
	
	
	//Map by City
	public void getLntLngByCity(String memberid,String city,ExecuteListener mExecuteListener){
		getLntLngByCity(memberid, city, mExecuteListener, timeout);
	}
	
	/**
	 * Returns map points for one city. Each point carries its coordinates, a file count and a
	 * thumbnail path.
	 */
	private void getLntLngByCity(String memberid,String city,ExecuteListener mExecuteListener,int timeout){
		
		ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
		
		try {
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&city=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(city, "utf-8"));
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "getLntLngByCity");
		
			JSONObject json;
			
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    	
						    		// ResultCode is put before the array is parsed. If parsing
						    		// then throws, the map is dropped and the listener gets event
						    		// 4 with null.
						    		mHashMap.put("ResultCode",ResultCode);
						    		// The array is read under the key "LntLngList", and that
						    		// spelling must match the server's.
						    		JSONArray LatLngList = json.getJSONArray("LntLngList");

						    		  int len = LatLngList.length();
						    		  for (int i = 0; i < len; i++) {
						    		      JSONObject lntlng = (JSONObject) LatLngList.get(i);
						    		      HashMap<String, Object> dataHashMap = new HashMap<String, Object>();
						    		      dataHashMap.put("Lat", lntlng.getString("Lat"));
						    		      // The longitude is read and stored under the key "Lag",
						    		      // so consumers must look it up by that key, not "Lng".
						    		      dataHashMap.put("Lag",lntlng.getString("Lag"));
						    		      // FilesCount is an int here, unlike the string
						    		      // FilesCount in the location group and day lists.
						    		      dataHashMap.put("FilesCount", lntlng.getInt("FilesCount"));
						    		      dataHashMap.put("ThumbnailPath", lntlng.getString("ThumbnailPath"));
						    		      fileList.add(dataHashMap);
						    		  }
							    	
						    
						    	mHashMap.put("result",fileList);
					    		Log.d(TAG, "mHashMap:"+mHashMap);
					    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
			
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	}
	
	
	
	//getImgByDay
	public void DSCgetImgByDay(String memberid,String year,String month,ExecuteListener mExecuteListener){
		DSCgetImgByDay(memberid, year, month, mExecuteListener, timeout);
	}
	
	/**
	 * Returns per-day buckets for one year and month. Each bucket has a date string, a file count
	 * as text and a thumbnail path.
	 */
	private void DSCgetImgByDay(String memberid,String year,String month,ExecuteListener mExecuteListener,int timeout){
		try {
			
			
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&year=%s&month=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(year, "utf-8"),URLEncoder.encode(month, "utf-8"));
			
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "DSCgetImgByDay");
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
		
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	// The list is created before the ResultCode check. It reaches the
						    	// listener only on the success path, under "ImgByDayList".
						    	ArrayList<HashMap<String, Object>> arratList = new ArrayList<HashMap<String, Object>>();
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		JSONArray jArr= json.getJSONArray("ImgByDayList");
						    		// An empty array skips the loop, and the empty list is still
						    		// stored and reported with event 1.
						    		if(jArr!=null && jArr.length()>0)
						    		{
								    	int len = jArr.length();
								    	for (int i = 0; i < len; i++) {
								    		
								    		JSONObject jp = (JSONObject) jArr.get(i);
								    		HashMap<String, Object> hash = new HashMap<String, Object>();
								    		hash.put("Date", jp.getString("Date"));
											hash.put("FilesCount", jp.getString("FilesCount"));
											hash.put("ThumbnailPath", jp.getString("ThumbnailPath"));
											arratList.add(hash);
								    	}
						    		}
						    		mHashMap.put("ImgByDayList",arratList );
							    	
						    		mExecuteListener.executeFinished(1, mHashMap);
						    		
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
			
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
			
			
			
	
	}
	
	
	//Create Albums
	public void createAlbum(String memberid,String name,ExecuteListener mExecuteListener){
		createAlbum(memberid, name, mExecuteListener, timeout);
	}
	
	/**
	 * Creates an album by name. The server's new album id is returned as an int under "albumid".
	 */
	private void createAlbum(String memberid,String name,ExecuteListener mExecuteListener,int timeout){
			
	try {
		
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&name=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(name, "utf-8"));

			
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "createAlbum");
			
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
		
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		// getInt throws if albumid is missing or not numeric, and then
						    		// the whole call reports event 4 even though the server
						    		// answered ResultCode 1.
						    		mHashMap.put("albumid",json.getInt("albumid"));
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 

					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	}
	
	//Edit Albums Name
	public void editAlbumName(String memberid,String albumid,String name,ExecuteListener mExecuteListener){
		editAlbumName(memberid, albumid, name, mExecuteListener, timeout);
	}
	
	/**
	 * Renames an album. The listener receives only ResultCode.
	 */
	private void editAlbumName(String memberid,String albumid,String name,ExecuteListener mExecuteListener,int timeout){
		
		
		try {
			
			
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&albumid=%s&name=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(albumid, "utf-8"),URLEncoder.encode(name, "utf-8"));
			
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "editAlbumName");
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
		
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
					
					
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
			
			
			
			}
	
		
	
	
	//Add Photos to Albums
	public void movePhotoToAlbum(String memberid,String picid,String albumid,ExecuteListener mExecuteListener){
		movePhotoToAlbum(memberid, picid, albumid, mExecuteListener, timeout);
	}
	
	/**
	 * Moves one file into an album. The listener receives only ResultCode.
	 */
	private void movePhotoToAlbum(String memberid,String picid,String albumid,ExecuteListener mExecuteListener,int timeout){
		try {
			
		
	

			// The placeholders are filled in the order memberid, albumid, picid, which differs
			// from the order of the method parameters. The arguments here follow the placeholder
			// order.
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&albumid=%s&picid=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(albumid, "utf-8"),URLEncoder.encode(picid, "utf-8"));
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "movePhotoToAlbum");
			// Logs the array reference, not its contents, unconditionally.
			Log.d(TAG, "result:"+result);
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
			
				if(result != null){
					// result[0] is logged before its value is compared with the marker.
					Log.d(TAG, "result[0]:"+result[0]);
					if (result[0].equals("0x0001") ) {
					    Log.d(TAG, "result[1]:"+result[1]);
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
			
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
			
	}
	
	//Get Albums List
	public void getAlbumList(String memberid, String start,String count, ExecuteListener executeListener){
		getAlbumList(memberid, start,count, executeListener, timeout);
	}
	
	
	
	/**
	 * Returns the album list nested under getAlbumListRsp, with totalCount as an int and each
	 * album as a map of strings.
	 */
	private void getAlbumList(String memberid, String start,String count, ExecuteListener executeListener, int timeout){
		
		
		try {
			
		
			

			
			// The paging is literal text, start=1 and count=9999. The format string has one
			// placeholder, so String.format ignores the encoded start and count arguments.
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&start=1&count=9999"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(start, "utf-8"),URLEncoder.encode(count, "utf-8"));
			

			
			if (DEBUG) Log.d(TAG, commandURL);
			ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
			String[] result = commandExecute(commandURL , "getAlbumList");
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
			
				if(result != null){
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		
						    		JSONObject FilegetAlbumListRsp = json.getJSONObject("getAlbumListRsp");
									  // totalCount is read as text and parsed, so it must be
									  // numeric text such as "12". For "12" the value is 12, and
									  // the list is walked.
									  int int_titlecount = Integer.parseInt(FilegetAlbumListRsp.getString("totalCount").toString());
						    		if(int_titlecount>0){
										  
										  JSONArray AlbumList=FilegetAlbumListRsp.getJSONArray("AlbumList"); 
									    		
									    		
									    		// This loop is bounded by the array length, so a
									    		// totalCount larger than the array cannot cause an
									    		// out-of-range read here.
									    		for (int i = 0; i < AlbumList.length(); i++) {
										    		
										    		JSONObject albumlist = (JSONObject) AlbumList.get(i);
										    		HashMap<String, Object> hash = new HashMap<String, Object>();
										    		hash.put("albumid", albumlist.getString("albumid"));
										    		hash.put("name", albumlist.getString("name"));
										    		hash.put("count", albumlist.getString("count"));
										    		hash.put("CreateTime", albumlist.getString("CreateTime"));
										    		hash.put("ThumbnailPath", albumlist.getString("ThumbnailPath"));
										    			fileList.add(hash);
										    		
										    		}
									  }
						    		mHashMap.put("ResultCode",ResultCode);
						    		// totalCount is stored as an int here. getTagList stores its
						    		// totalCount as a string.
						    		mHashMap.put("totalCount",int_titlecount );
						    		mHashMap.put("result",fileList);
						    		executeListener.executeFinished(1, mHashMap);
						    		
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		executeListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	executeListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							executeListener.executeFinished(5, null);
						} 

					}else{
						executeListener.executeFinished(5, null);
					}
				}else{
					executeListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				executeListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	}
	
	
	//Get History / Today / Favorite / Unsort Information 
	public void getDrawerInfo(String memberid, String today, ExecuteListener mExecuteListener){
		getDrawerInfo(memberid, today,mExecuteListener, timeout);
	}
	
	
	
	/**
	 * Fetches four counters: unsort, favorite, history and historytodaypic. They are returned as
	 * strings.
	 */
	private void getDrawerInfo(String memberid, String today,ExecuteListener mExecuteListener, int timeout){
		
		
		
		
		try {
			
		
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&today=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(today, "utf-8"));
			
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "getDrawerInfo");
		
			JSONObject json;
			
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		// getString turns numbers into text, so a count of 5 arrives
						    		// as "5". A missing key leads to event 4.
						    		mHashMap.put("unsort",json.getString("unsort"));
						    		mHashMap.put("favorite",json.getString("favorite"));
						    		mHashMap.put("history",json.getString("history"));
						    		mHashMap.put("historytodaypic",json.getString("historytodaypic"));
						    		
						    		
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
			
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	}
	
	
	
	
	//Delete Albums
	public void deleteAlbum(String memberid,String albumid,ExecuteListener mExecuteListener){
		deleteAlbum(memberid, albumid, mExecuteListener, timeout);
	}
	
	/**
	 * The second signed request in this class. It passes the static credentials and the device
	 * language.
	 */
	private void deleteAlbum(String memberid,String albumid,ExecuteListener mExecuteListener,int timeout){
		
		

		try {
			
		
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&albumid=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(albumid, "utf-8"));
			if (DEBUG) Log.d(TAG, commandURL);
			
			// getLanguage gives the language code of the default locale, for example "en". It is
			// passed as the language argument of the signed command.
			Locale l = Locale.getDefault();
			String[] result = commandExecute(commandURL , "deleteAlbum",BenQUser.getAccessKeyId(), BenQUser.getSecretAccessKey(), BenQUser.getSessionToken(), l.getLanguage(), true);
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
		
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
			
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
		
	
	}
	
	
	//Add Tag
	public void createTag(String memberid, String name, String color, ExecuteListener mExecuteListener){
		createTag(memberid, name, color, mExecuteListener, timeout);
	}
	
	/**
	 * Creates a tag with a name and a colour. The new tag id is returned as an int under "tagid".
	 */
	private void createTag(String memberid, String name, String color, ExecuteListener mExecuteListener, int timeout){
		

		
		try {
			
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&name=%s&color=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(name, "utf-8"),URLEncoder.encode(color, "utf-8"));
			
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "createTag");
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
		
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		mHashMap.put("tagid",json.getInt("tagid"));
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 

					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	}
	
	
	//Delete Tag
	public void deleteTag(String memberid, String tagid, ExecuteListener mExecuteListener){
		deleteTag(memberid, tagid, mExecuteListener, timeout);
	}
	
	/**
	 * Deletes one tag by id. The listener receives only ResultCode.
	 */
	private void deleteTag(String memberid, String tagid, ExecuteListener mExecuteListener, int timeout){
	
		
		
		
		
		try {
			
			
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&tagid=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(tagid, "utf-8"));
			if (DEBUG) Log.d(TAG, commandURL);
			
			String[] result = commandExecute(commandURL , "deleteTag");
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
		
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
			
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
		
		
	}
	
	
	//Edit Tag
	public void editTag(String memberid, String tagid, String name, String color, ExecuteListener mExecuteListener){
		editTag(memberid, tagid, name, color, mExecuteListener, timeout);
	}
	
	/**
	 * Changes a tag's name and colour. The listener receives only ResultCode.
	 */
	private void editTag(String memberid, String tagid, String name, String color, ExecuteListener mExecuteListener, int timeout){

		
		try {
			
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&tagid=%s&name=%s&color=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(tagid, "utf-8"),URLEncoder.encode(name, "utf-8"),URLEncoder.encode(color, "utf-8"));
			if (DEBUG) Log.d(TAG, commandURL);
			
			
			String[] result = commandExecute(commandURL , "editTag");
		
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
		
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
			
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
		
		
	}
	
	
	//Get Tags List
	public void getTagList(String memberid, String start,String count, ExecuteListener mExecuteListener){
		getTagList(memberid, start,count,mExecuteListener, timeout);
	}
	
	/**
	 * Unlike getAlbumList, this method formats the start and count arguments into the query. It
	 * returns each tag as a map with an int id and an int count.
	 */
	private void getTagList(String memberid, String start,String count, ExecuteListener mExecuteListener, int timeout){
	
		// The list is created outside the try block and reaches the listener only on the success
		// path.
		ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
		try {
			
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&start=%s&count=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(start, "utf-8"),URLEncoder.encode(count, "utf-8"));
			if (DEBUG) Log.d(TAG, commandURL);
			
			
			String[] result = commandExecute(commandURL , "getTagList");

			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
				if(result != null){

					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {

						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");

						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		
							    		String titlecount,taglist;
							    		JSONObject FilegetTagListRsp = json.getJSONObject("getTagListRsp");
							    		// totalCount and TagList are both kept as raw strings for
							    		// the result map. TagList is then read a second time as an
							    		// array when there is something to walk.
							    		titlecount = FilegetTagListRsp.getString("totalCount").toString();
							    		taglist=FilegetTagListRsp.getString("TagList").toString();

							    		
							    		// parseInt needs numeric text. For "0" the array is not
							    		// read, and the listener still gets event 1 with an empty
							    		// "result" list.
							    		if(Integer.parseInt(titlecount)>0){
								    		
							    			JSONArray TagList = FilegetTagListRsp.getJSONArray("TagList");
								    		
								    		
								    		
								    		
								    		int len = TagList.length();
								    		
								    		
								    		
								    		for (int i = 0; i < len; i++) {
								    		JSONObject tagob = (JSONObject) TagList.get(i);
								    		HashMap<String, Object> hash = new HashMap<String, Object>();

								    		// tagid and count are read with getInt, so they are
								    		// numbers, while name, color and ThumbnailPath are
								    		// strings.
								    		hash.put("tagid", tagob.getInt("tagid"));
								    		hash.put("name", tagob.getString("name"));
								    		hash.put("color", tagob.getString("color"));
								    		hash.put("ThumbnailPath", tagob.getString("ThumbnailPath"));
								    		hash.put("count", tagob.getInt("count"));
								    		fileList.add(hash);
								    		
								    		}
							    		}
							    		
						    		mHashMap.put("ResultCode",ResultCode);
						    		// totalCount goes to the listener as the original string, for
						    		// example "7", not as an int.
						    		mHashMap.put("totalCount",titlecount );
						    		mHashMap.put("TagList",taglist );
						    		mHashMap.put("result",fileList);
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
				mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
			
		
	}
	
	
	//Get History Today Albums
		public void getHistoryTodayAlbum(String memberid, String start,String count, String today, ExecuteListener mExecuteListener){
			getHistoryTodayAlbum(memberid, start,count, today, mExecuteListener, timeout);
		}
		
		
		/**
		 * Returns the albums that have history-today items, grouped by year. The result is a list
		 * of year maps, each holding "Year" and a list of album maps under "fileAlbum".
		 */
		private void getHistoryTodayAlbum(String memberid, String start,String count, String today, ExecuteListener mExecuteListener, int timeout){


			try {


				String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&start=%s&count=%s&today=%s"
						, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(start, "utf-8"),URLEncoder.encode(count, "utf-8"),URLEncoder.encode(today, "utf-8"));

				if (DEBUG) Log.d(TAG, commandURL);
				String[] result = commandExecute(commandURL , "getHistoryTodayAlbum");
				// The outer list collects one map per year entry of getHistoryAlbum.
				ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();

				JSONObject json;
				HashMap<String, Object> mHashMap = new HashMap<String, Object>();

				if(result != null){

						if (result[0].equals("0x0001") ) {
							if (result[1] != null) {

								try {
									json = new JSONObject(result[1]);
									int ResultCode = json.getInt("ResultCode");
									if (ResultCode == ResultController.RESULT_CODE_OK) {
										// ResultCode is put before parsing. If the nested parsing
										// throws, the map is dropped, and the listener gets event
										// 4 with null.
										mHashMap.put("ResultCode",ResultCode);
										Log.d("DDD", "2:"+ResultCode);

										// getString on the array value logs its JSON text, and it
										// throws here if getHistoryAlbum is missing.
										Log.d(TAG, "3:"+json.getString("getHistoryAlbum"));
										JSONArray historyAlbum = json.getJSONArray("getHistoryAlbum");
										Log.d(TAG, "historyAlbum.length():"+historyAlbum.length());
										
										int len = historyAlbum.length();
										for (int i = 0; i < len; i++) {
									    HashMap<String, Object> mHashMap2 = new HashMap<String, Object>();											

											JSONObject jObject = historyAlbum.getJSONObject(i);
											// The cast needs Year to be a JSON string. A numeric
											// Year would throw ClassCastException, which the
											// JSONException handler does not catch.
											String year = (String) jObject.get("Year");
											mHashMap2.put("Year", year);
						    			ArrayList<HashMap<String, Object>> fileAlbum = new ArrayList<HashMap<String, Object>>();
										
										// The cast needs Album to be a JSON array.
										JSONArray Album = (JSONArray) jObject.get("Album");
										int lent = Album.length();
							    	for (int j = 0; j < lent; j++) {
								    		HashMap<String, Object> mHashMap3 = new HashMap<String, Object>();											
								    		JSONObject jObject2 = Album.getJSONObject(j);
								    		Log.d(TAG, "AlbumId:"+jObject2.get("AlbumId"));
								    		
								    		
								    		// a missing album id is reported as "0"
								    		String AlbumId;
								    		// This test covers three cases: the key is absent, the
								    		// value is JSON null, or the value is the text "null".
								    		if(!jObject2.isNull("AlbumId")&&!jObject2.get("AlbumId").equals("null"))
								    		{
								    			// toString turns a numeric id into text, so the
								    			// AlbumId entry is always a String.
								    			AlbumId = jObject2.get("AlbumId").toString();
								    		} else {
												Log.d(TAG, "AlbumIdxx");
								    			AlbumId = "0";
								    		}
								    		mHashMap3.put("AlbumId", AlbumId);
								    		
								    		
								    		// These three casts need AlbumName, HistoryTodayAmount
								    		// and ThumbnailPath to be JSON strings. A number in
								    		// any of them would throw ClassCastException.
								    		String AlbumName = (String) jObject2.get("AlbumName");
								    		mHashMap3.put("AlbumName", AlbumName);
								    		String HistoryTodayAmount = (String) jObject2.get("HistoryTodayAmount");
								    		mHashMap3.put("HistoryTodayAmount", HistoryTodayAmount);
								    		String ThumbnailPath = (String) jObject2.get("ThumbnailPath");
								    		mHashMap3.put("ThumbnailPath", ThumbnailPath);

											Log.d(TAG, "AlbumName:"+AlbumName);
											Log.d(TAG, "HistoryTodayAmount:"+HistoryTodayAmount);
											Log.d(TAG, "ThumbnailPath:"+ThumbnailPath);

											fileAlbum.add(mHashMap3);
											
											

							    		}
									    // Each year map is finished only after its inner album
									    // loop. An empty Album array gives a year entry with an
									    // empty list.
									    mHashMap2.put("fileAlbum", fileAlbum);
									    fileList.add(mHashMap2);
								  
										
								    		

											
											
										}
										
										Log.d(TAG, "fileList:"+fileList);
										mHashMap.put("result",fileList);
										mExecuteListener.executeFinished(1, mHashMap);
									}else{
										mHashMap.put("ResultCode",ResultCode);
										mExecuteListener.executeFinished(2, mHashMap);
									}
								} catch (JSONException e) {
									mExecuteListener.executeFinished(4, null);
									e.printStackTrace();
								}
							} else{
								mExecuteListener.executeFinished(5, null);
							} 

						}else{
							mExecuteListener.executeFinished(5, null);
						}
					}else{
						mExecuteListener.executeFinished(5, null);
					}

				} catch (UnsupportedEncodingException e1) {
					mExecuteListener.executeFinished(6, null);
					e1.printStackTrace();
				}


		}
	
	
	
	//Add Tags to Photo
	public void saveTagToPhoto(String memberid, String fileid, String tagid, ExecuteListener mExecuteListener){
		saveTagToPhoto(memberid, fileid, tagid, mExecuteListener, timeout);
	}
	
	/**
	 * Attaches one tag to one file. The listener receives only ResultCode.
	 */
	private void saveTagToPhoto(String memberid, String fileid, String tagid, ExecuteListener mExecuteListener, int timeout){
	
		

		
		try {
			
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&fileid=%s&tagid=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(fileid, "utf-8"),URLEncoder.encode(tagid, "utf-8"));
			// The URL is logged here unconditionally, and again on the next line when DEBUG is
			// set.
			Log.d(TAG, commandURL);
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "saveTagToPhoto");

			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
		
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	
						    	
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	
						    	
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		
						    		
						    		mHashMap.put("ResultCode",ResultCode);
						    		Log.d(TAG, "ResultCodeResultCode:"+ResultCode);
						    		mExecuteListener.executeFinished(1, mHashMap);
						    		
						    		
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 

					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	}
	
	
	//enlarge cloud space
	public void enlargeCloudSpace(String memberid, String couponcode, ExecuteListener mExecuteListener){
		enlargeCloudSpace(memberid, couponcode, mExecuteListener, timeout);
	}
	
	/**
	 * Sends a coupon code for the member. The listener receives only ResultCode.
	 */
	private void enlargeCloudSpace(String memberid, String couponcode, ExecuteListener mExecuteListener, int timeout){
	
		
		try {
			
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&couponcode=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(couponcode, "utf-8"));
			
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "enlargeCloudSpace");
			

			
			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
		
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							
							mExecuteListener.executeFinished(5, null);
						} 
					
			
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
		
		
	}
	
	
	//clear tags of photo
	public void clearTag(String memberid, String fileid, ExecuteListener mExecuteListener){
		clearTag(memberid, fileid, mExecuteListener, timeout);
	}
	
	/**
	 * Sends the member id and file id. The listener receives only ResultCode.
	 */
	private void clearTag(String memberid, String fileid, ExecuteListener mExecuteListener, int timeout){
	
		

		try {
			
			
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&fileid=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(fileid, "utf-8"));
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "getImgByMonth");

			JSONObject json;
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			
		
				if(result != null){
					
					if (result[0].equals("0x0001") ) {
					    if (result[1] != null) {
						    try {
						    	json = new JSONObject(result[1]);
						    	int ResultCode = json.getInt("ResultCode");
						    	if (ResultCode == ResultController.RESULT_CODE_OK) {

						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(1, mHashMap);
						    	}else{
						    		mHashMap.put("ResultCode",ResultCode);
						    		mExecuteListener.executeFinished(2, mHashMap);
						    	}
						    } catch (JSONException e) {
						    	mExecuteListener.executeFinished(4, null);
						    	e.printStackTrace();
						    }
						} else{
							mExecuteListener.executeFinished(5, null);
						} 
					
					}else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}

		
		
	}
	
	
	//get Img By Month
	public void getImgByMonth(String memberid, String year, ExecuteListener mExecuteListener){
		getImgByMonth(memberid, year, mExecuteListener, timeout);
	}
	
	/**
	 * Returns per-month buckets for one year under "result". Each bucket keeps the raw JSON values
	 * for Month, FilesCount and ThumbnailPath.
	 */
	private void getImgByMonth(String memberid, String year, ExecuteListener mExecuteListener, int timeout){
		try {
			
			String commandURL=String.format("http://cloud.example/dscservice_api/api/response.php?memberid=%s&year=%s"
					, URLEncoder.encode(memberid, "utf-8"),URLEncoder.encode(year, "utf-8"));
			if (DEBUG) Log.d(TAG, commandURL);
			String[] result = commandExecute(commandURL , "getImgByMonth");

			 JSONObject json;
			ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> mHashMap = new HashMap<String, Object>();
			// These logs run outside the DEBUG check. The second block logs result[1] before it is
			// tested for null.
			Log.d(TAG, "result0:"+result);
			if (result != null) {
				Log.d(TAG, "result:"+result.toString());
				Log.d(TAG, "result[0]"+result[0]);
				Log.d(TAG, "result[1]"+result[1]);
			}
			if (result != null) {
				if (result[0].equals("0x0001")) {
					if (result[1] != null) {
						try {
							
							json = new JSONObject(result[1]);
				    		 int ResultCode = json.getInt("ResultCode");
								if (ResultCode == ResultController.RESULT_CODE_OK) {
									mHashMap.put("ResultCode",ResultCode);
									// getJSONArray throws rather than returning null when
									// ImgByMonthList is missing or is not an array. That case
									// leads to event 4.
									JSONArray fileArray = json.getJSONArray("ImgByMonthList");
								
									if(fileArray!=null){
										int len = fileArray.length();
										for (int i = 0; i < len; i++) {
											JSONObject file = (JSONObject) fileArray.get(i);
											HashMap<String, Object> hash = new HashMap<String, Object>();
											// get returns the JSON value with its own type, so
											// Month and FilesCount may be Integer or String
											// depending on the body. Consumers must handle both
											// types.
											hash.put("Month", file.get("Month"));
											hash.put("FilesCount", file.get("FilesCount"));
											hash.put("ThumbnailPath", file.get("ThumbnailPath"));
											fileList.add(hash);

										}
									}
									
									mHashMap.put("result",fileList);
									
									mExecuteListener.executeFinished(1, mHashMap);
									}
								
								else{
									mHashMap.put("ResultCode",ResultCode);
									mExecuteListener.executeFinished(2, mHashMap);
								}

						} catch (JSONException e) {
							mExecuteListener.executeFinished(4, null);
							e.printStackTrace();
						}
						
					} else{
						mExecuteListener.executeFinished(5, null);
					}
				}else{
					mExecuteListener.executeFinished(5, null);
				}
				
			}else{
					mExecuteListener.executeFinished(5, null);
				}

			} catch (UnsupportedEncodingException e1) {
				mExecuteListener.executeFinished(6, null);
				e1.printStackTrace();
			}
	}
	
	
	// true when the token is missing or expires within the next 15 minutes
	public static  boolean checkAccessToken(){
		
		// Divides the current time in milliseconds by 1000 to get whole seconds. The expiry value
		// is then compared in seconds.
		long  now_time=Calendar.getInstance().getTimeInMillis()/1000;
		boolean myVar = false;
		
		// Moves the comparison point 900 seconds ahead. With now at 1000 the value becomes 1900:
		// an expiry of 2000 gives false, while an expiry of 1900 or 1500 gives true.
		now_time=now_time+900;
		
		
		// An empty expiry string counts as needing a refresh. A non-empty one must be numeric
		// text, or Long.parseLong throws NumberFormatException.
		if(BenQUser.getExpiredate().equals("")==false){
			
			long Expiredate =Long.parseLong(BenQUser.getExpiredate());
			
			// The comparison is strict, so equality counts as expired. An expiry exactly 900
			// seconds ahead returns true.
			if(now_time < Expiredate){
				myVar = false;
			}else{
				myVar = true;
			}
		}else{
			myVar = true;
		}
		
		return myVar;
	}
	
	/**
	 * Requests a new access token with the stored username and password, and copies the result
	 * into the static user store. The listener runs inside DSCgetAccessToken before that call
	 * returns, so isUpdate already holds the outcome at the return statement.
	 */
	public boolean updateToken(final Context context,String hostURL){
		// Resetting first means that any event other than 1, or an exception thrown before the
		// callback, leaves the return value false.
		isUpdate = false;
		// Calls the private overload directly with the timeout field and the literal expiretime
		// "129600".
		DSCgetAccessToken(BenQUser.getUsername(),BenQUser.getPassword(),"129600",new ExecuteListener() {
		
			@Override
			public void executeFinished(int evcetCode, HashMap<String, Object> result) {
				
				if (evcetCode == 1) {
				
					// These keys come from the map built in DSCgetAccessToken. Each value must be
					// non-null here, because toString is called on it.
					String MemberId = result.get("MemberId").toString();
					String SessionToken = result.get("SessionToken").toString();
					String AccessKeyId = result.get("AccessKeyId").toString();
					String SecretAccessKey= result.get("SecretAccessKey").toString();
					String Expiredate= result.get("Expiredate").toString();
					String Fullpath= result.get("Fullpath").toString();
					String Thumbnailpath= result.get("Thumbnailpath").toString();
					
					// The eight values are stored as text. Expiredate is later parsed back into a
					// long by checkAccessToken.
					BenQUser.setAccessToken(MemberId, SessionToken, AccessKeyId, SecretAccessKey, Expiredate,Fullpath,Thumbnailpath);
					BenQUser.setBucket(result.get("BucketName").toString());
					// Set only after both setter calls return. If either setter throws, isUpdate
					// stays false.
					isUpdate = true;
				}else{
					isUpdate = false;
				}
			}
		});
		
		
		return isUpdate;
	}
	
	/**
	 * Joins name=value pairs onto the base string, skipping pairs with an empty value. The first
	 * kept pair is appended directly after the base with no separator, and later pairs get "&".
	 * For columns {a,b,c} and values {"1","","3"}, the result is the base followed by "a=1&c=3".
	 */
	private String getCommandURL(String[] column, String[] value){
		
		String url = "http://cloud.example/dscservice_api/api/response.php";
		
		// The loop runs over column.length, so value must have at least that many entries. Every
		// value must be non-null, because equals is called on it.
		int len = column.length;
		for (int i = 0; i < len; i++) {
			if(!value[i].equals("")){
				// A URL still equal to the base means no pair has been added yet, so the first
				// kept pair gets no "&" before it.
				if(!url.equals("http://cloud.example/dscservice_api/api/response.php")){
					url += "&";
				}
				// Values are added as given, without URL encoding.
				url += column[i]+"="+value[i];
			}
			
		}
		
	
		
		return url;
	}
	
	/**
	 * The unsigned path. It builds a Command from the stored context, the URL and the action
	 * label, and returns the array from execute() unchanged, which may be null.
	 */
	private String[] commandExecute(String commandURL,String action){
		Command auth = new Command(context, commandURL, action);
		if (DEBUG)
		Log.i("command", "action:"+action);
		return auth.execute();
	}
	
	// executes the command signed with the given access token credentials
	private String[] commandExecute(String commandURL,String action,String AccessKeyId,String SecretAccessKey,String SessionToken,String language,Boolean isNeedAccessToken){
		// Builds the Command the same way as the unsigned overload. The only difference is the
		// execute overload, which receives the credentials and the language.
		Command auth = new Command(context, commandURL, action);
		if (DEBUG)
		Log.i("command", "result:"+auth.getCommand()+"\naction:"+action);
		Log.i("AccessKeyId:"+AccessKeyId, "language:"+language);
		return auth.execute(AccessKeyId, SecretAccessKey, SessionToken, language, true);
	}
}
