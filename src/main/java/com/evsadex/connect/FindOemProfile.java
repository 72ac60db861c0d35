/*
 * Maps the device manufacturer string to one of four branch constants and derives per-branch
 * settings from it: FCM use, presence poll interval, setup-hint visibility, and keep-alive alarm
 * use and interval. Each query recomputes branch() from Build.MANUFACTURER, and since that value
 * is fixed, the results stay constant on a given device.
 */
package com.evsadex.connect;

import android.os.Build;

public final class FindOemProfile {

    public static final String BRANCH_SAMSUNG = "samsung";
    public static final String BRANCH_HUAWEI = "huawei";
    public static final String BRANCH_AGGRESSIVE = "aggressive";
    public static final String BRANCH_DEFAULT = "default";

    private FindOemProfile() {
    }

    /**
     * Checks run in a fixed order and the first match wins; anything unrecognised, including an
     * empty manufacturer, falls through to BRANCH_DEFAULT.
     */
    public static String branch() {
        String m = manufacturer();
        if (isSamsung(m)) return BRANCH_SAMSUNG;
        if (isHuawei(m)) return BRANCH_HUAWEI;
        if (isAggressive(m)) return BRANCH_AGGRESSIVE;
        return BRANCH_DEFAULT;
    }

    /** FCM is used on every branch except Huawei/Honor. */
    public static boolean useFcm() {
        return !BRANCH_HUAWEI.equals(branch());
    }

    /** Presence poll interval per branch. */
    public static long presencePollIntervalMs() {
        // BRANCH_SAMSUNG and BRANCH_DEFAULT both get 3000 ms; the shorter intervals go to the two
        // branches that also get keep-alive alarms.
        String b = branch();
        if (BRANCH_HUAWEI.equals(b)) return 1500L;
        if (BRANCH_AGGRESSIVE.equals(b)) return 2000L;
        if (BRANCH_SAMSUNG.equals(b)) return 3000L;
        return 3000L;
    }

    public static boolean showOwnerSetupHints() {
        return !BRANCH_SAMSUNG.equals(branch());
    }

    /**
     * Gives the same result as showOwnerSetupHints: true on every branch except BRANCH_SAMSUNG.
     */
    public static boolean showHuaweiHints() {
        return showOwnerSetupHints();
    }

    public static boolean useKeepAliveAlarm() {
        String b = branch();
        return BRANCH_HUAWEI.equals(b) || BRANCH_AGGRESSIVE.equals(b);
    }

    public static long keepAliveIntervalMs() {
        // Returns 45000 ms on BRANCH_HUAWEI and 8 × 60 × 1000 = 480000 ms everywhere else.
        return BRANCH_HUAWEI.equals(branch()) ? 45_000L : 8 * 60 * 1000L;
    }

    /**
     * Returns the raw value for display, untrimmed and in its original case.
     */
    public static String manufacturerLabel() {
        return Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
    }

    private static String manufacturer() {
        String m = Build.MANUFACTURER;
        // Trimming and lower-casing make matching case-insensitive, using the default locale; a
        // null value becomes empty and matches no branch.
        return m != null ? m.trim().toLowerCase() : "";
    }

    private static boolean isSamsung(String m) {
        return "samsung".equals(m);
    }

    private static boolean isHuawei(String m) {
        return "huawei".equals(m) || "honor".equals(m);
    }

    private static boolean isAggressive(String m) {
        return "xiaomi".equals(m) || "redmi".equals(m) || "poco".equals(m)
                || "oppo".equals(m) || "realme".equals(m) || "oneplus".equals(m)
                || "vivo".equals(m) || "iqoo".equals(m)
                || "motorola".equals(m) || "meizu".equals(m)
                || "lenovo".equals(m) || "tecno".equals(m) || "infinix".equals(m)
                || "itel".equals(m);
    }
}
