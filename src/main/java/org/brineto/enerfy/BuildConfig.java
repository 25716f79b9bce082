package org.brineto.enerfy;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.brineto.smartflex";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "app3";
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "1.0.16";
}
