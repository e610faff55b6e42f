package com.gallavia.platform.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.gallavia.platform.prefs.Prefs;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.Iterator;
import java.util.Vector;

/**
 * The colors of the application<br/>
 * Loaded from prefs or the embedded defaults, then updated from the server colors route.
 */
public class Colors implements WebServices.WebServicesCallbacks {

    public interface ColorsListener {

        void onColorsLoaded();

    }

    private static Colors sInstance;
    private EZJson mColors;
    private boolean mRequestInProgress;
    private Vector<ColorsListener> mListeners = new Vector<>();

    /**
     * Static accessor
     *
     * @param context should be an Activity
     */
    public static final Colors getInstance(Context context) {
        // Only the first call's context is used, and that call also starts the server request;
        // later calls ignore their context.
        if (sInstance == null) {

            synchronized (Colors.class) {

                if (sInstance == null) {
                    sInstance = new Colors(context);
                }
            }
        }

        return sInstance;
    }

    private Colors() {
    }

    private Colors(Context context) {
        this();
        init(context);
    }

    private final void init(Context context) {
        // Try to load last prefs
        mColors = initWithPrefs(context);

        // Make a call to get the updated colors from the server
        requestWebServicesColors(context);
    }


    /**
     * get a color loaded from webservices by its color key name<br/>
     * Note: the color has already an alpha channel so if you want to change the alpha value, use {@link #forceAlphaToColor(int, int)}
     * or another according function that will allow you to get a transparent color for example :
     * <pre>
     *     Integer bc = Colors.getColor(context, listener, "link-color");
     *     if (bc != null) {
     *         bc = Colors.forceAlphaToColor(bc, 140); // Forces lower alpha value for the link color
     *     }
     * </pre>
     *
     * @param context   a Context that should be an Activity if possible
     * @param listener  a listener to be fired when data need to be loaded
     * @param colorName a valid color name defined in the backoffice
     * @return the color or null if this one is unknown yet (and in this case, then the listener will be fired when data available)
     */
    public static final Integer getColor(Context context, ColorsListener listener, String colorName) {
        Integer ret = null;

        if (colorName != null) {
            // Views in the layout editor get fixed colors, so neither prefs nor web services are
            // touched while previews render.
            if (listener instanceof View) {
                if (((View) listener).isInEditMode()) {
                    ret = getColorForEditor(colorName);
                    return ret;
                }
            }
            Colors colors = Colors.getInstance(context);
            ret = colors.getColorInternal(listener, colorName);
        }

        return ret;
    }

    /**
     * Returns the given color parameter name from the loaded web service colors data structure
     *
     * @param listener
     * @param colorName
     */
    private final Integer getColorInternal(ColorsListener listener, String colorName) {
        // If a request was already done and is in progress, adding the given listener to the list of listeners to be fired if loaded again
        if (mRequestInProgress && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }

        // Color values are stored under '@' prefixed keys
        Object color = mColors.get("@" + colorName);
        // Returns null when the key is missing or its value is not a string.
        return (color instanceof String) ? toColor((String) color) : null;
    }

    /**
     * Converts the given CSS color in String to int in the HTML CSS3 and Android AARRGGBB structure
     *
     * @param colorString the color string
     * @return the color as integer
     */
    public static Integer toColor(String colorString) {
        // Strings not starting with '#' yield null; non-hex text after '#' makes Long.parseLong
        // throw NumberFormatException.
        Integer ret = null;
        // CSS3
        if (colorString.startsWith("#")) {
            // Removes the # (parsed as long so that an alpha channel above 0x7F does not overflow)
            ret = (int) Long.parseLong(colorString.substring(1), 16);

            // if no alpha then force the alpha channel to the highest possible
            if ((ret & 0xFF000000) == 0) {
                // Example: "#336699" parses to 0x00336699 and becomes 0xFF336699, while
                // "#80336699" keeps alpha 0x80. An explicit alpha of 00 is made opaque too.
                ret = ret | 0xFF000000; // Fixes the colors options standard when no alpha defined
            }
        }
        return ret;
    }

    /**
     * Initializes the colors data structure from prefs, or from the default colors embedded in the app
     *
     * @param context
     * @return the colors initialized with data stored from prefs / internal app default values
     */
    private EZJson initWithPrefs(Context context) {
        EZJson json;
        String colorsString = Prefs.getRouteResultColors(context);
        // Saved server colors take precedence over the embedded defaults; if neither exists, an
        // empty EZJson is used until the server answers.
        if (colorsString != null) {
            json = EZJson.createFromString(colorsString);
        } else {
            // No colors saved yet: fall back to the embedded ones
            String defaultColors = Prefs.readEmbeddedColors(context);
            if (defaultColors != null) {
                json = EZJson.createFromString(defaultColors);
            } else {
                json = new EZJson();
            }
        }
        return json;
    }

    /**
     * Request from the webservices, the last defined colors
     *
     * @param context
     */
    private void requestWebServicesColors(Context context) {
        // Set before the call so that getColor calls made in the meantime register their listener
        // for notification.
        mRequestInProgress = true;

        WebServices ws = WebServices.getInstance();
        Route route = new Route(Route.RouteEnum.Colors);
        ws.callService(context, route, null, this);
    }

    @Override
    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerProperties, EZJson resultJSon) {
        // Cleared for every result, failures and other routes included; listeners are notified
        // only after a successful colors result.
        mRequestInProgress = false;
        if (route == Route.RouteEnum.Colors) {
            if (resultCode.isSuccess()) {
                if (context != null) {
                    if (resultJSon.isValid() && resultJSon.serverSuccess()) {
                        mColors = resultJSon;

                        // Update prefs results for the next use of the app and activity again
                        String oldColors = Prefs.getRouteResultColors(context);
                        String newColors = resultJSon.toString();
                        // Prefs are written only when the JSON text has changed.
                        if (oldColors == null || !oldColors.equals(newColors)) {
                            Prefs.setRouteResultColors(context, newColors);
                        }
                        // Each listener fires once and is then dropped; a view has to call
                        // getColor again to register for a later load.
                        notifyListeners(context);
                    }
                }
            }
            mListeners.clear();
        }
    }

    /**
     * Utility to replace the alpha channel of a color with the given value
     *
     * @param color the color integer
     * @param alpha the new alpha value
     * @return the updated color integer
     */

    public static int forceAlphaToColor(int color, int alpha) {
        color = color & 0x00FFFFFF; // Just to remove the existing alpha channel
        // Example: forceAlphaToColor(0xFF4DA5B6, 140) gives 0x8C4DA5B6. Alpha should be in 0..255,
        // because higher bits are shifted out of the int.
        return color | (alpha << 24);
    }

    public static int lighten(int color, float percents) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = percents;
        return Color.HSVToColor(hsv);
    }

    /**
     * Calls all {@link ColorsListener#onColorsLoaded()} registered listeners
     *
     * @param context
     */
    private void notifyListeners(Context context) {
        Iterator<ColorsListener> it = mListeners.iterator();
        while (it.hasNext()) {
            ColorsListener listener = it.next();
            if (listener != null) {
                listener.onColorsLoaded();
            }
        }
        mListeners.clear();
    }

    /**
     * Used when in UI Editor mode, to prevent the use of webservices that might block the UI rendering, and also because it should not be necessary
     *
     * @param colorName
     * @return a fixed color for the given color name
     */
    private static int getColorForEditor(String colorName) {
        int ret;
        switch (colorName) {
            case "text-color":
            case "control-bar-title-color":
            case "button-form-background-color":
                ret = 0xFF464C55;
                break;
            case "background-color":
            case "button-good-color":
            case "button-form-color":
            case "default-box-background-color":
            case "default-box-focus-header-color":
            case "counter-new-color":
            case "item-home-color":
                ret = 0xFFFFFFFF;
                break;
            case "default-box-border-color":
                ret = 0xFFE4E4E4;
                break;
            case "default-color":
            case "default-box-title-color":
            case "item-home-background-color":
                ret = 0xFFFF6AAA;
                break;
            case "block-border-color":
                ret = 0xFFE3E3E3;
                break;
            case "error-color-background-color":
            case "error-background-color":
                ret = 0xFFFBE3E0;
                break;
            case "button-good-background-color":
            case "valid-color":
            case "item-message-background-color":
                ret = 0xFF4DC813;
                break;
            case "error-color":
                ret = 0xFFE5412D;
                break;
            case "pending-color":
                ret = 0xFFFF785D;
                break;
            case "pending-background-color":
                ret = 0xFFFFEBE7;
                break;
            case "valid-background-color":
                ret = 0xFFE4F7DC;
                break;
            case "small-color":
                ret = 0xFFB6B7BA;
                break;
            case "block-small-color":
                ret = 0xFF656B70;
                break;
            case "control-bar-background-color":
                ret = 0xFFECECED;
                break;
            case "default-box-header-background-color":
                ret = 0xFFEDEDED;
                break;
            case "counter-new-background-color":
                ret = 0xFFE85855;
                break;
            case "link-color":
                ret = 0xFF4DA5B6;
                break;
            case "valid-color-background":
                ret = 0xFFE4F7DC;
                break;
            case "counter-default-background-color":
                ret = 0xFFECECEC;
                break;
            default:
                ret = 0xFF000088;
                break;
        }

        // The OR keeps every result opaque; names not listed all share the default-case value.
        return ret | 0xFF000000;
    }

}
