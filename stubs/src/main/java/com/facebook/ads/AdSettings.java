// Stand-in for the Facebook Audience Network SDK (not available to this build): test settings kept in memory.
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdSettings {
    private static final List<String> testDevices = new ArrayList<>();
    private static TestAdType testAdType;

    public enum TestAdType {
        DEFAULT
    }

    public static void addTestDevices(List<String> devices) {
        testDevices.addAll(devices);
    }

    public static void setTestAdType(TestAdType type) {
        testAdType = type;
    }

    public static boolean isTestMode(Context context) {
        return testAdType != null || !testDevices.isEmpty();
    }

    public static String getMediationService() {
        return null;
    }
}
