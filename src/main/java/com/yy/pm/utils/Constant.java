package com.yy.pm.utils;

/**
 * The business office category constant
 */
public class Constant {
    public static final String MAINLAND = "mainland";
    public static final String OTHER = "other";

    /**
     * Get the business office category
     *
     * @param isMainland whether the office is in the Chinese mainland
     * @return The business office category
     */
    public static String getOffice(boolean isMainland) {
        // Maps the flag to MAINLAND or OTHER.
        return isMainland ? MAINLAND : OTHER;
    }
}
