package org.telegram.messenger;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Stand-in for the messenger host's localization: "Loopy." keys come from the Lottusse
 * translation, the others from the app's string resources.
 */
public class LocaleController {

    public static boolean isRTL = false;

    private static volatile LocaleController Instance = null;

    public static LocaleController getInstance() {
        LocaleController localInstance = Instance;
        if (localInstance == null) {
            synchronized (LocaleController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new LocaleController();
                }
            }
        }
        return localInstance;
    }

    private LocaleController() {
        isRTL = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** res is the string resource to use; 0 looks the resource up by the key's name. */
    public static String getString(String key, int res) {
        if (key.startsWith("Loopy.")) {
            return Loopy.getInstance().getTranslationForKey(key);
        }
        if (res == 0) {
            res = ApplicationLoader.applicationContext.getResources().getIdentifier(key, "string",
                    ApplicationLoader.applicationContext.getPackageName());
            if (res == 0) {
                return key;
            }
        }
        return ApplicationLoader.applicationContext.getString(res);
    }
}
