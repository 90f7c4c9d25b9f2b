// Stand-in for Samsung Knox's EnterpriseDeviceManager (Knox SDK), which only exists on Samsung
// Knox devices. getAPILevel() answers as a device without Knox: it throws, so
// Utils.isKnoxDevice() is false. The Java system property "knox.api_level" gives the device a
// Knox API level instead (e.g. -Dknox.api_level=33). Only the member the app calls.
package com.samsung.android.knox;

public class EnterpriseDeviceManager {

    public static int getAPILevel() {
        String level = System.getProperty("knox.api_level");
        if (level == null) {
            throw new UnsupportedOperationException("Samsung Knox is not available on this device");
        }
        return Integer.parseInt(level.trim());
    }
}
