/*
 * Holds one device property: its code, an enabled flag, current and default values of type T, an
 * optional range, and a list of supported values; PTPIPFunction looks properties up by code in the
 * client's property map.
 */
package com.brarovex.dcasst2.g2f;

// This class is used to handle individual property, such as code, value, list ...
class Property<T> {

	// data members
	private int code = 0;
	private boolean enable = false;
	private T value;
	private T defaultValue;
	private int[] supportedValue = null;
	private T minValue;
	private T maxValue;
	private T step;

	// public member functions
	Property() {
	}

	void setCode(int aCode) {
		code = aCode;
	}

	int getCode() {
		return code;
	}

	void setEnable(boolean en) {
		enable = en;
	}

	boolean getEnable() {
		return enable;
	}

	void setValue(T value) {
		this.value = value;
	}

	T getValue() {
		return value;
	}

	void setDefault(T aDefault) {
		defaultValue = aDefault;
	}

	T getDefault() {
		return defaultValue;
	}

	/**
	 * The array is cloned, so later edits to the caller's array do not reach this property; a null
	 * argument throws NullPointerException.
	 */
	void setSupportedValue(int[] aSupportedValue) {
		supportedValue = aSupportedValue.clone();
	}

    /**
     * Returns the stored array itself, or null if no list was ever set.
     */
    int[] getSupportedValue() {
		return supportedValue;
	}
	
	void setValueRange(T min, T max, T s) {
		minValue = min;
		maxValue = max;
		step = s;
	}

}
