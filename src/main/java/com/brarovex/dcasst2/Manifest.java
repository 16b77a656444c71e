/*
 * Holds two permission-name string constants in a nested class for code that checks or requests
 * them.
 */
package com.brarovex.dcasst2;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final String MAPS_RECEIVE="com.eadesign.skygiraffefinalv2.permission.MAPS_RECEIVE";
    }
}
