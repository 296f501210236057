package com.galbedex.rcsdk;

/**
 * @Description: 生成的配置数据
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.galbedex.rcsdk";
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION_NAME = "1.6.3";
}
