// Replacement for NotificationCompat of the Android support library (support-v4), not served with this API: hands on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

    @SuppressWarnings("deprecation")
    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setStyle(InboxStyle style) {
            mBuilder.setStyle(style.mStyle);
            return this;
        }

        public Builder setSound(Uri sound) {
            mBuilder.setSound(sound);
            return this;
        }

        /**
         * Calls the platform builder directly, so it fails below API 20, where
         * Notification.Builder lacks setGroupSummary; the support library instead skips the flag
         * there.
         */
        public Builder setGroupSummary(boolean isGroupSummary) {
            mBuilder.setGroupSummary(isGroupSummary);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }

    public static class InboxStyle {
        final Notification.InboxStyle mStyle = new Notification.InboxStyle();

        public InboxStyle setBigContentTitle(CharSequence title) {
            mStyle.setBigContentTitle(title);
            return this;
        }

        public InboxStyle addLine(CharSequence line) {
            mStyle.addLine(line);
            return this;
        }
    }
}
