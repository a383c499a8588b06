package com.dalvetra.solterio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dalvetra.solterio";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 610;
    public static final String VERSION_NAME = "6.10.393";
    // Fields from build type: release
    public static final boolean IS_TEST_EXEC_MODE = false;
    // Fields from default config.
    // Betting
    public static final int FILE_VER_BET = 393;
    // Auto go server
    public static final boolean IS_TEST_GO_SERVER = false;
}
