package com.valbelia;

/**
 * Build switch for the device type. A build that must show the phone or the tablet pages returns
 * MyETView.DEVICE_TYPE_PHONE or MyETView.DEVICE_TYPE_TABLET; null lets MyETView pick it from the
 * screen size.
 */
public class DisplayTypeSelector {
    public static String getDisplayType() {
        return null;
    }
}
