/*
 * Loads a typeface from the app's assets by asset path. The title font is kept in a static field
 * so later calls reuse the same Typeface instead of reading the asset again.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {
    protected static Typeface cachedTypeface;

    public static Typeface loadFont(Context context, FontType fontType) {
        return loadFontByName(context, fontType.toString());
    }

    /**
     * Only the TITLE_FONT path yields a font; any other name returns null. If loading throws, or
     * fontName is null, the catch returns Typeface.DEFAULT and leaves the cache empty, so the next
     * call tries the asset again.
     */
    public static Typeface loadFontByName(Context context, String fontName) {
        Typeface typeface = null;

        try {
            if (fontName.equals(FontType.TITLE_FONT.toString())) {
                if (cachedTypeface == null) {
                    cachedTypeface = Typeface.createFromAsset(context.getAssets(), fontName);
                }
                typeface = cachedTypeface;
            }
        } catch (Exception e) {
            e.printStackTrace();
            typeface = Typeface.DEFAULT;
        }

        return typeface;
    }

    /**
     * The constant's toString is the asset path, and that string serves both as the font name and
     * as the file opened.
     */
    public enum FontType {
        TITLE_FONT {
            @Override
            public String toString() {
                return "fonts/fontawesome-webfont.ttf";
            }
        }
    }

}
