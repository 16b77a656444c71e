package com.brarovex.dcasst2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
