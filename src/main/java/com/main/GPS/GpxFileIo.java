/*
 * Reads GPS points from a GPX text file and writes a list of points back out as one GPX track.
 * readTrackPoints finds values with plain substring searches, line by line, and does not use an
 * XML parser. It carries lat, lon, ele and time values forward until a trkpt, wpt or rtept end tag
 * adds a GpxPoint. writeGpxFile writes each point as a trkpt and opens a new trkseg whenever a
 * point's trackIndex rises. On an I/O error both print the stack trace and return null or false,
 * and the static Log helper sends debug text to logcat at error level while debugEnabled is true.
 */
package com.main.GPS;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GpxFileIo {
    private static boolean debugEnabled = true;
    private static final String TAG = "B_N_I";
    /**
     * Closes c and prints any IOException instead of rethrowing it, so an error path can release
     * the stream and still return its own failure value.
     */
    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Log.e inside resolves to android.util.Log, not to this method, because Java keeps method
     * names and type names apart.
     */
    private static void Log (String msg)  {
        if (debugEnabled)    {
            Log.e(TAG, msg);
        }
    }    
	/**
	 * Returns null when the file does not exist or an IOException occurs while opening or reading
	 * it. Otherwise it returns the points in file order, and the list is empty if no end tag was
	 * found.
	 */
	public static ArrayList<GpxPoint> readTrackPoints(String Path){
		ArrayList<GpxPoint> gpxPoints = new ArrayList<GpxPoint>();
	    BufferedReader bufferReader;
	    String strLine;
	    File gpxFile;
        Log("B_N_J");
	    gpxFile = new File(Path);  
	    if (gpxFile.exists()){
	        /* open the gpx file */
	    	try {
	            bufferReader = new BufferedReader(new FileReader(gpxFile));
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            return null;
	        }		
			// The four patterns differ only in the number of fraction digits, and the length of
			// the time text picks one below. The quoted 'Z' is matched as a literal, so times are
			// read in the default time zone.
			SimpleDateFormat strDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			SimpleDateFormat strDateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
			SimpleDateFormat strDateFormat3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
			SimpleDateFormat strDateFormat4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// These values carry over between points. A point with no ele or time inherits the
			// previous point's value, and the first point gets 0 for anything missing.
			double longtitude = 0,latitude = 0,elevation = 0;
			long timestamp = 0;
			int TrkSegCount = -1;
			String strWpt = new String("<wpt ");
			String strWpt_end = new String("</wpt>");
			String strRtept = new String("<rtept ");
			String strRtept_end = new String("</rtept>");
			String strTrkpt = new String("<trkpt ");
			String strTrkpt_end = new String("</trkpt>");
			String strTrkseg = new String("<trkseg>");
			String strTrkseg_end = new String("</trkseg>");
			String strLat = new String("lat=\"");
			String strLon = new String("lon=\"");
			String strEle = new String("<ele>");
			String strTime = new String("<time>");
			int index;
			int formatFlag;

	        /* Scan each line for lat, lon, ele and time values and for the point end tags */
	    	try {
				strLine = bufferReader.readLine();
				while (strLine!=null){
					// Each value that is found trims strLine past its start, so later searches see
					// only later text. That makes the expected order on a line lat, lon, ele,
					// time. A malformed number throws NumberFormatException out of the method
					// uncaught.
					if ((index = strLine.indexOf(strLat))!=-1){
					    index+=strLat.length();
					    /*Get the latitude*/
					    latitude = Double.parseDouble(strLine.substring(index, strLine.indexOf("\"", index)));
					    strLine = strLine.substring(index);
					}						
					if ((index = strLine.indexOf(strLon))!=-1){
					    index+=strLon.length();
					    /*Get the longtitude*/
					    longtitude= Double.parseDouble(strLine.substring(index, strLine.indexOf("\"", index)));
					    strLine = strLine.substring(index);
					}
					if ((index = strLine.indexOf(strEle))!=-1){						
					    index+=strEle.length();
					    /*Get the elevation*/
					    elevation= Double.parseDouble(strLine.substring(index, strLine.indexOf("</ele>", index)));
						strLine = strLine.substring(index);
					}
					if ((index = strLine.indexOf(strTime))!=-1){							
					    index+=strTime.length();
					    try {
						    /*Get the date/time*/
						    String timeStr = strLine.substring(index, strLine.indexOf("</time>", index));
						    // The 19 characters up to the seconds plus 'Z' make 20, and a dot with
						    // 1, 2 or 3 fraction digits gives 22, 23 or 24. Any other length sets
						    // no timestamp.
						    formatFlag = timeStr.length();
						    if (formatFlag == 24)
						    	timestamp = strDateFormat.parse(timeStr).getTime();
						    else if (formatFlag == 23)
						    	timestamp = strDateFormat2.parse(timeStr).getTime();
						    else if (formatFlag == 22)
						    	timestamp = strDateFormat3.parse(timeStr).getTime();
						    else if (formatFlag == 20)
						    	timestamp = strDateFormat4.parse(timeStr).getTime();
						    // Trimming happens only after a parse, so an unmatched length or a
						    // ParseException leaves the time text on strLine and keeps the
						    // previous timestamp.
						    strLine = strLine.substring(index);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}	
	        		
					// After an end tag, the rest of the same line is scanned again before the next
					// line is read, so several points on one line each become a GpxPoint. trkpt is
					// tested before wpt and rtept.
					if ((index = strLine.indexOf(strTrkpt_end))!=-1){	
					    gpxPoints.add(new GpxPoint(longtitude,latitude,elevation,timestamp,TrkSegCount));
					    strLine = strLine.substring(index+strTrkpt_end.length());
					}
					else if ((index = strLine.indexOf(strWpt_end))!=-1){
					    gpxPoints.add(new GpxPoint(longtitude,latitude,elevation,timestamp,TrkSegCount));
						strLine=strLine.substring(index+strWpt_end.length());
					}
					else if ((index = strLine.indexOf(strRtept_end))!=-1){
					    gpxPoints.add(new GpxPoint(longtitude,latitude,elevation,timestamp,TrkSegCount));
	        			strLine=strLine.substring(index+strRtept_end.length());
	        		}
					else
						strLine = bufferReader.readLine();	        		
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				closeQuietly(bufferReader);
				return null;
			}
			// A failure to close is only printed, and the list is still returned.
			try {
				bufferReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	for (int i=0;i<gpxPoints.size();++i){
	    		GpxPoint gpxPoint = (GpxPoint) gpxPoints.get(i);
	            Log("gpxPoint[" + i + "] B_M_Q:" + gpxPoint.elevation + " B_M_P:" + gpxPoint.latitude + " B_M_O:" + gpxPoint.longitude + " B_H_E:" + gpxPoint.time);
	    	}        

	    }
	    else{
			/*The gpx file doesn't exist. */
	    	gpxPoints = null;
	    }
		return gpxPoints;	
	}

	/**
	 * Replaces the file at Ptah with every point in one trk named CameraApp. Returns false after
	 * the first failed create or write, and true once the closing tags are written and the writer
	 * is closed.
	 */
	public static boolean writeGpxFile(ArrayList<GpxPoint> gpxPoints,String Ptah)
	{

		File file = new File(Ptah)  ; 
		FileWriter fw = null;

		if (file.exists()){
			file.delete();
		}
		try {			
			file.createNewFile();
			fw = new FileWriter(file);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// Latitude, longitude and elevation are written with exactly six decimals, so 25.5 becomes
		// 25.500000.
		DecimalFormat df = new DecimalFormat("0.000000");
		String head = new String("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n");
    	try {
			fw.write(head.toCharArray());
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(fw);
			return false;
		}
		head = new String("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"GPS Hiker For Android\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\r\n");
    	try {
			fw.write(head.toCharArray());
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(fw);
			return false;
		}
		head = new String("<trk>\r\n<name>CameraApp</name>\r\n<trkseg>\r\n");
    	try {
			fw.write(head.toCharArray());
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(fw);
			return false;
		}
		
		// Uses the same millisecond pattern that readTrackPoints parses as its 24-character form,
		// again in the default time zone.
		SimpleDateFormat 
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); 
    	
    	
    	// A new trkseg starts only when trackIndex exceeds the last one seen, starting from 0.
    	// Indexes 0,0,1,1,3 give segments [0,0], [1,1] and [3], while a lower or negative index
    	// stays in the current segment.
    	int curTrackIndex = 0;
		for (int i=0;i<gpxPoints.size();++i)
		{
			GpxPoint point = gpxPoints.get(i);			

			if (point.trackIndex > curTrackIndex){
				head = new String("</trkseg>\r\n<trkseg>\r\n");
		    	try {
					fw.write(head.toCharArray());
				} catch (IOException e) {
					e.printStackTrace();
					closeQuietly(fw);
					return false;
				}
				curTrackIndex = point.trackIndex;

			}
			String tempPoint = new String("<trkpt lat=\""+df.format(point.latitude)+"\" lon=\""+df.format(point.longitude)+"\">\r\n<ele>"+df.format(point.elevation)+"</ele>\r\n<time>"+sdf.format(new Date(point.time))+"</time>\r\n</trkpt>\r\n");
			
	    	try {
				fw.write(tempPoint.toCharArray());
			} catch (IOException e) {
				e.printStackTrace();
				closeQuietly(fw);
				return false;
			}
		}
		
		// Closes the last open trkseg, the single trk and the root element.
		head = new String("</trkseg>\r\n</trk>\r\n</gpx>\r\n");

    	try {
			fw.write(head.toCharArray());
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(fw);
			return false;
		}
		return true;
	}
	
	private static enum Status {
		NOT_FIND,
		TRKPT_FINDED,
		LAT_FINDED,
		LON_FINDED,
		ELE_FINDED,
		TIME_FINDED,
		END_FINDED
	}; // private static enum Status
	
}
