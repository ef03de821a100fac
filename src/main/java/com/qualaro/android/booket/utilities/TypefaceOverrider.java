/*
 * Replaces the platform's default typefaces with fonts loaded from the app's assets, so that views
 * which use the default typeface draw with them. Paths are resolved under fontDirectory. Missing
 * style paths fall back to the normal one. The loaded faces are then written into Typeface's
 * static fields through reflection.
 */
package com.qualaro.android.booket.utilities;

import android.content.Context;
import android.graphics.Typeface;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;

/**
 * In onCreate of your application:
 * <code>
 * TypefaceOverrider.overrideFonts(this, "roboto/Roboto-Light.ttf", "roboto/Roboto-Bold.ttf",
 * "roboto/Roboto-Italic.ttf", "roboto/Roboto-BoldItalic.ttf");
 * </code>
 */
final public class TypefaceOverrider {
    /**
     * This prefix is put before every path, so it must be set before overrideFonts is called.
     */
    public static String fontDirectory="fonts/";

    public static void overrideFonts(Context context, String normalPath, String boldPath, String italicPath, String boldItalicPath) {
        // A null normal path leaves every typeface unchanged. If only the normal path is given,
        // all four styles use that one face.
        if (normalPath==null) {return;}
        if (boldPath==null) { boldPath=normalPath; }
        if (italicPath==null) { italicPath=normalPath; }
        if (boldItalicPath==null) { boldItalicPath=normalPath; }

        // createFromAsset throws for a missing asset, and that happens here, outside the try in
        // replaceTypefaces.
        replaceTypefaces(Typeface.createFromAsset(context.getAssets(), fontDirectory + normalPath),
            Typeface.createFromAsset(context.getAssets(), fontDirectory + boldPath),
            Typeface.createFromAsset(context.getAssets(), fontDirectory + italicPath),
            Typeface.createFromAsset(context.getAssets(), fontDirectory + boldItalicPath));
    }

    protected static void replaceTypefaces(Typeface font, Typeface boldFont, Typeface italicFont, Typeface boldItalicFont) {
        try {
            Field field = Typeface.class.getDeclaredField("DEFAULT");
            field.setAccessible(true);
            field.set(null, font);

            field = Typeface.class.getDeclaredField("DEFAULT_BOLD");
            field.setAccessible(true);
            field.set(null, boldFont);

            final Field defaultFields = Typeface.class.getDeclaredField("sDefaults");
            defaultFields.setAccessible(true);
            // The array order of normal, bold, italic and bold-italic matches the style constants
            // 0 to 3, so Typeface.defaultFromStyle picks the matching face.
            defaultFields.set(null, new Typeface[]{
                font, boldFont, italicFont, boldItalicFont
            });
        } catch (NoSuchFieldException e) {
            // Any failure is logged to Crashlytics and printed. Fields set before the failure stay
            // replaced, so a missing sDefaults still leaves DEFAULT and DEFAULT_BOLD changed.
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (Throwable e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
