/*
 * Immutable holder that CoreSDKProvider.buildNotification reads through package-private fields.
 * The two-argument constructor falls back to the platform's my-location menu icon, and toString
 * prints all three fields.
 */
package com.dranetec.sdk;

/**
 * Title, text and small icon of the tracking notification.
 */
public class ServiceNotificationConfig {
    final String mTitle;
    final String mText;
    final int mSmallIcon;

    public ServiceNotificationConfig(String title, String text) {
        this(title, text, android.R.drawable.ic_menu_mylocation);
    }

    public ServiceNotificationConfig(String title, String text, int smallIcon) {
        mTitle = title;
        mText = text;
        mSmallIcon = smallIcon;
    }

    @Override
    public String toString() {
        return "ServiceNotificationConfig{title='" + mTitle + "', text='" + mText + "', smallIcon=" + mSmallIcon + '}';
    }
}
