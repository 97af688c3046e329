package com.velnenor.sonyselect.api;

/**
 * Class for getting the SDK version.
 */
public final class SdkVersion {
    private static final String VERSION = "1.0.18-SNAPSHOT";

    /**
     * Returns the SDK version, or a placeholder version if the version string
     * was never substituted.
     *
     * @return version string.
     */
    public static String getVersion() {
        if (!VERSION.contains("${")) {
            return VERSION;
        }
        return "999.999.999";
    }
}
