package com.yy.pm.gen;

public class BuildConfig {

    public static final String DEV_LINE = "origin/joyy_domain_feature";

    public static final String BUILD_NUMBER = "6";

    public static final String IS_RELEASE = "true";

    public static boolean isReleaseBuild() {
        return "true".equals(IS_RELEASE);
    }
}
