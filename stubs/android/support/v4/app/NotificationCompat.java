// Stand-in for the Android support library (not served by Maven Central): NotificationCompat.Builder over the platform Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context, String channelId) {
            // This calls the platform Notification.Builder(Context, String) directly, which exists
            // only from API 26, whereas NotificationCompat accepts a channel id on any version and
            // ignores it on older ones.
            this.mBuilder = new Notification.Builder(context, channelId);
        }

        @Deprecated
        public Builder(Context context) {
            this.mBuilder = new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) {
            this.mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.mBuilder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            this.mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            this.mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            this.mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setDefaults(int defaults) {
            this.mBuilder.setDefaults(defaults);
            return this;
        }

        public Builder setWhen(long when) {
            this.mBuilder.setWhen(when);
            return this;
        }

        public Builder setChannelId(String channelId) {
            this.mBuilder.setChannelId(channelId);
            return this;
        }

        public Notification build() {
            return this.mBuilder.build();
        }
    }
}
