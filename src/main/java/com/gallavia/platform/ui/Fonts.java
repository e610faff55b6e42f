/*
 * Process-wide cache that maps short font names to Typefaces loaded from the app's fonts asset
 * folder. getFont goes through the lazily created singleton, which finds the asset file for a
 * name, loads it and caches it. It falls back to Typeface.DEFAULT when the name is unknown or the
 * file is missing, and shows a Toast in the missing-file case.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

public class Fonts {
    public static final String FONTNAME_ICONS = "icons";
    public static final String FONTNAME_LIGHT = "light";
    public static final String FONTNAME_REGULAR = "regular";
    public static final String FONTNAME_SEMIBOLD = "semibold";

    private static Fonts sInstance;

    /**
     * Double-checked lazy creation under the class lock.
     */
    public static final Fonts getInstance() {
        if (sInstance == null) {
            synchronized (Fonts.class) {
                if (sInstance == null) {
                    sInstance = new Fonts();
                }
            }
        }
        return sInstance;
    }

    public static final Typeface getFont(final Context context, final String fontName) {
        final Fonts ezFont = Fonts.getInstance();
        return ezFont.getFontInternal(context, fontName);
    }

    private HashMap<String, Typeface> mFonts = new HashMap<String, Typeface>();

    private HashMap<String, String> mFontNames = new HashMap<String, String>();

    private Fonts() {
        mFontNames.put(FONTNAME_LIGHT, "OpenSans-Light.ttf");
        mFontNames.put(FONTNAME_REGULAR, "OpenSans-Regular.ttf");
        mFontNames.put(FONTNAME_SEMIBOLD, "OpenSans-Semibold.ttf");
        mFontNames.put(FONTNAME_ICONS, "ss-junior.ttf");
    }

    private final Typeface getFontInternal(final Context context, final String shortName) {
        // Unknown names return DEFAULT and are not cached. A missing asset caches DEFAULT, so its
        // Toast is shown only once per name in the process.
        Typeface typeface = mFonts.get(shortName);
        if (typeface == null) {
            final String assetName = mFontNames.get(shortName);
            if (assetName != null) {
                final String pathName = "fonts/" + assetName;
                final AssetManager manager = context.getAssets();
                // assetExists compares the bare file name against the listing of fonts, while
                // createFromAsset needs the path with the fonts/ prefix.
                if (assetExists(manager, assetName)) {
                    typeface = Typeface.createFromAsset(manager, pathName);
                } else {
                    Toast.makeText(
                        context,
                        "copy " + pathName + " from EasyPlatform assets to your project",
                        Toast.LENGTH_LONG
                    ).show();
                    typeface = Typeface.DEFAULT;
                }
                mFonts.put(shortName, typeface);
            } else {
                typeface = Typeface.DEFAULT;
            }
        }
        return typeface;
    }

    /**
     * Returns false when listing throws IOException or returns null, which sends getFontInternal
     * to the DEFAULT fallback.
     */
    private boolean assetExists(final AssetManager manager, final String name) {
        try {
            final String[] mapList = manager.list("fonts");
            if (mapList != null) {
                for (final String res : mapList) {
                    if (res.equals(name)) {
                        return true;
                    }
                }
            }
        } catch (final IOException e) {
        }
        return false;
    }

}
