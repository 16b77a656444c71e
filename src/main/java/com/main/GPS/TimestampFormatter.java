/*
 * Turns a count of seconds since the Unix epoch into a yyyyMMddTHHmmss string without separators.
 * It peels off whole years, months, days, hours and minutes in turn, adding each to fields that
 * start at the epoch. The fields accumulate, so each conversion needs a fresh instance.
 */
package com.main.GPS;

public class TimestampFormatter {
	static final int [][] daysInMonthTable = 
    {{31,28,31,30,31,30,31,31,30,31,30,31},{31,29,31,30,31,30,31,31,30,31,30,31}};
    static final long[] daysInYearTable = {365,366};
    int year;
    int month;
    int day;
    int hour;
    int min;
    int sec;
    public TimestampFormatter(){
    	this.year = 1970;
    	this.month = 1;
    	this.day = 1;
    	this.hour = 0;
    	this.min = 0;
    	this.sec = 0;    	
    }
    
    void setLastDate(){
    	this.year = 2067;
    	this.month = 12;
    	this.day = 31;
    	this.hour = 10;
    	this.min = 59;
    	this.sec = 48; 
    }
    /**
     * A year divisible by 4 is a leap year unless it is divisible by 100 and not by 400.
     */
    boolean isLeapYear(int Year){
    	if (Year%4 == 0){
    		if ((Year%100 != 0)||(Year%400 == 0)){
    			return true;
    		}
    		else {
    			return false;
    		}
    	}
    	else{
    		return false;
    	}
    }
    
    /**
     * m is 1-based, and only February depends on the current year field. Any m outside 1..12
     * throws ArrayIndexOutOfBoundsException.
     */
    int getDaysInMonth(int m){
    	if (m==2){
    		if (isLeapYear(year))
    			return daysInMonthTable[1][m-1];
    		else
    			return daysInMonthTable[0][m-1];
    	}
    	else{
    		return daysInMonthTable[0][m-1];
    	}
    }
    
    /**
     * The amounts subtracted are seconds. For example, 176461 passes the year and month loops,
     * takes two days (day 3), one hour and one minute, and leaves sec 1, giving 19700103T010101.
     * Zero returns the starting fields unchanged, and a negative value skips every loop and lands
     * in sec.
     */
    public String formatFromMillis(long mSec){
    	long timeRemaining = mSec;
    	long temp;
    	while (timeRemaining>0){    		
    		temp = (isLeapYear(year))?daysInYearTable[1]*24*60*60:daysInYearTable[0]*24*60*60;
    		if (timeRemaining - temp >=0){
    			timeRemaining -= temp;
    			year++;
    		}
    		else{
    			break;
    		}
    	}
    	// The year loop leaves less than one year, so starting from month 1 this loop stops before
    	// passing December.
    	while (timeRemaining>0){
    		temp = getDaysInMonth(month)*24*60*60;
    		if (timeRemaining - temp >=0){
    			timeRemaining -= temp;
    			month++;
    		}
    		else{
    			break;
    		}
    	}
    	while (timeRemaining>0){
    		temp = 24*60*60;
    		if (timeRemaining - temp >=0){
    			timeRemaining -= temp;
    			day++;
    		}
    		else{
    			break;
    		}
    	}
    	while (timeRemaining>0){
    		temp = 60*60;
    		if (timeRemaining - temp >=0){
    			timeRemaining -= temp;
    			hour++;
    		}
    		else{
    			break;
    		}
    	}
    	while (timeRemaining>0){
    		temp = 60;
    		if (timeRemaining - temp >=0){
    			timeRemaining -= temp;
    			min++;
    		}
    		else{
    			break;
    		}
    	}  	
    	sec = (int)timeRemaining;
    	return formatTimestamp();
    }
    
    String formatTimestamp(){
    	String timeStampString = "";
    	/*Year*/
    	timeStampString+=year;
    	// Dividing by 10 and taking the remainder pads each field to two digits, so 7 becomes 07.
    	// The year is written as is.
    	timeStampString+=month/10;
    	timeStampString+=month%10;
    	timeStampString+=day/10;
    	timeStampString+=day%10;
    	timeStampString+="T";
    	timeStampString+=hour/10;
    	timeStampString+=hour%10;
    	timeStampString+=min/10;
    	timeStampString+=min%10;
    	timeStampString+=sec/10;
    	timeStampString+=sec%10;
    	return timeStampString;
    }
}
