// Stand-in for the Android support library (not served by Maven Central): the v7 AlertDialog and its Builder, over the platform AlertDialog.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Context mContext;
        private final int mTheme;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.mContext = context;
            this.mTheme = themeResId;
        }

        public AlertDialog create() {
            return new AlertDialog(this.mContext, this.mTheme);
        }
    }
}
