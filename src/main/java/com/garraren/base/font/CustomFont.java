/*
 * Loads four Roboto typefaces from the app's assets in the constructor of a single static instance
 * and hands them out by style. The instance is created when the class is initialized.
 * SpoolApp.getInstance() must therefore already return the application before getInstance or get
 * is first called. All four font files are read at that moment, not on first request.
 */
package com.garraren.base.font;

import android.graphics.Typeface;

import com.garraren.base.SpoolApp;

public class CustomFont {

    /**
     * Asset paths are this prefix plus a style suffix, e.g. "fonts/Roboto-" + "Bold.ttf" gives
     * "fonts/Roboto-Bold.ttf".
     */
    private static final String TYPEFACE_ASSET_PREFIX = "fonts/Roboto-";

    private static CustomFont sFontManager = new CustomFont();

    protected Typeface mRegular;
    protected Typeface mBold;
    protected Typeface mItalic;
    protected Typeface mBoldItalic;

    public enum TextStyle {
        NORMAL,
        BOLD,
        ITALIC,
        BOLD_ITALIC,
    }

    private CustomFont() {
        mRegular = Typeface.createFromAsset(SpoolApp.getInstance().getAssets(),
                TYPEFACE_ASSET_PREFIX + "Regular.ttf");
        mBold = Typeface.createFromAsset(SpoolApp.getInstance().getAssets(),
                TYPEFACE_ASSET_PREFIX + "Bold.ttf");
        mItalic = Typeface.createFromAsset(SpoolApp.getInstance().getAssets(),
                TYPEFACE_ASSET_PREFIX + "Italic.ttf");
        mBoldItalic = Typeface.createFromAsset(SpoolApp.getInstance().getAssets(),
                TYPEFACE_ASSET_PREFIX + "BoldItalic.ttf");
    }

    public static CustomFont getInstance() {
        return sFontManager;
    }

    /**
     * Each of the four enum constants maps to its own preloaded field. A null style throws
     * NullPointerException from the switch rather than returning null.
     */
    public static Typeface get(TextStyle style) {
        Typeface returnValue = null;

        switch (style) {
            case NORMAL:
                returnValue = sFontManager.mRegular;
                break;
            case BOLD:
                returnValue = sFontManager.mBold;
                break;
            case ITALIC:
                returnValue = sFontManager.mItalic;
                break;
            case BOLD_ITALIC:
                returnValue = sFontManager.mBoldItalic;
                break;
        }

        return returnValue;
    }

}
