/*
 * Turns a URI into an Intent and can start it. Links on store.example, or on dev.store.example
 * with a path, that name a book or a bookstore vitrine open BookActivity or BookListActivity.
 * Every other link goes to a chooser of external viewers. openUri calls resolveUriIntent, which
 * falls back to createBrowserChooser. Either step can yield null, and then nothing is started.
 */
package com.qualaro.android.booket.utilities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.BookActivity;
import com.qualaro.android.booket.BookListActivity;
import com.qualaro.android.booket.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class UriIntentHelper {

    /**
     * Does nothing when no intent can be resolved, for example for an empty URI or when no other
     * app can view the link.
     */
    public static void openUri(Activity activity, Uri uri) {
        Intent intent = resolveUriIntent(activity, uri);
        if (intent != null) activity.startActivity(intent);
    }

    // Maps links of the app's own site to in-app screens; anything else goes to an external viewer chooser.
    static public Intent resolveUriIntent(Activity activity, Uri uri) {
        Intent intent = null;
        // Any exception below is reported to Crashlytics and makes the result null, for example
        // the NullPointerException from a URI that has no host.
        try {
            if (uri == null || uri.toString() == null || uri.toString().equals(""))
                return null;
            List<String> uriPaths = uri.getPathSegments();

            // On store.example any path qualifies, while dev.store.example needs at least one path
            // segment and otherwise goes to the chooser. The host comparison is case-sensitive.
            if (uri.getHost().equals("store.example") || (uri.getHost().equals("dev.store.example") && uriPaths.size() > 0)) {
                if (uriPaths.size() > 1 && uriPaths.get(0).toLowerCase().equals("books")) {
                    intent = new Intent(activity, BookActivity.class);
                    intent.putExtra("bookToken", uriPaths.get(1));
                } else if (uriPaths.size() > 2 && uriPaths.get(0).toLowerCase().equals("bookstore") && uriPaths.get(1).toLowerCase().equals("vitrines")) {
                    intent = new Intent(activity, BookListActivity.class);
                    String urlPath = "/api";
                    // Rebuilds the whole path under /api with its original casing, so
                    // /Bookstore/vitrines/12 yields vitrineUrl /api/Bookstore/vitrines/12. Query
                    // parameters are dropped.
                    for (int i = 0; i < uriPaths.size(); i++) {
                        urlPath = urlPath + "/" + uriPaths.get(i);
                    }
                    intent.putExtra("vitrineUrl", urlPath);
                    intent.putExtra("title", "کتاب ها");
                } else {
                    intent = createBrowserChooser(uri);
                }
            } else {
                intent = createBrowserChooser(uri);
            }
        } catch (Exception e){
            Crashlytics.logException(e);
            return null;
        }
        return intent;
    }

    // Builds a chooser of every other app that can view the link, excluding this app.
    static public Intent createBrowserChooser(Uri uri) {
        String uriStr = uri.toString();
        if (!uriStr.startsWith("http://") && !uriStr.startsWith("https://"))
            uriStr = "http://" + uriStr;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uriStr));
        final List<ResolveInfo> otherActivities = MainApplication.appContext.getPackageManager().queryIntentActivities(intent, 0);
        final List<Intent> targetedShareIntents = new ArrayList<Intent>();
        for (int i = 0; i < otherActivities.size(); i++) {
            ResolveInfo ri = otherActivities.get(i);
            String packageName = ri.activityInfo.packageName;
            // Activities in this app's own package are skipped, so the chooser never offers the
            // app itself.
            if (!packageName.equals(MainApplication.appContext.getPackageName())) {
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_VIEW)
                        .setData(Uri.parse(uriStr))
                        .setPackage(packageName)
                        .setComponent(new ComponentName(packageName, ri.activityInfo.name));
                LabeledIntent target = new LabeledIntent(targetedShareIntent, packageName, ri.loadLabel(MainApplication.appContext.getPackageManager()), ri.icon);
                targetedShareIntents.add(target);
            }
        }
        if (targetedShareIntents.size() > 0) {
            // The chooser needs one base intent; the last target is used as that base and removed
            // from the list. The rest of the list is attached as the chooser's initial intents.
            return Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "Complete action using")
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
        }
        // Reached when no other installed app can view the link.
        return null;
    }

}
