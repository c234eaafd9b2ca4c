/*
 * Singleton that connects the app to the Lottusse content library. It starts the library with
 * settings read from app resources and registers itself as the listener, so update results decide
 * which content gets refreshed. It also decodes the API id and hash stored in the library's
 * "config" global content, and serves translations through LottusseHelper. Separate entry points
 * load the BASS audio libraries on a background thread pool and set up analytics.
 */
package org.telegram.messenger;

import com.draderen.library.lottusse.Lottusse;
import com.draderen.library.lottusse.LottusseListener;
import com.draderen.library.lottusse.LottusseUpdateResult;
import com.draderen.library.lottusse.LottusseUpdateStatus;
import com.draderen.loopy.Analytics;
import com.draderen.loopy.Common;
import com.draderen.loopy.lottusse.LottusseHelper;
import com.draderen.loopy.media.BASSAudioPlayer;
import com.draderen.telegrampro.R;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Loopy implements LottusseListener {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile Loopy Instance = null;

    public static Loopy getInstance() {
        Loopy localInstance = Instance;
        if (localInstance == null) {
            synchronized (Loopy.class) {
                // Read again inside the lock, so two threads that both passed the first null check
                // still create only one instance.
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new Loopy();
                }
            }
        }
        return localInstance;
    }

    public String getTranslationForKey(String key) {
        return LottusseHelper.translate(key);
    }

    // The stored id is offset by 12345.
    public int getAppId() {
        // Read from the APP section, ID key, of the global "config" content.
        int value = Lottusse.getInstance().getGlobalStructuredContent(
                "config").getInt("APP", "ID");
        // A zero read becomes 12346 here, so the method returns 1. Any other stored value N
        // returns N minus 12345.
        if (value == 0)
            value = 12346; // placeholder API id (offset included)
        return value - 12345;
    }

    // The stored hash keeps the characters split into two halves; interleave them back.
    public String getAppHash() {
        String value = Lottusse.getInstance().getGlobalStructuredContent(
                "config").getString("APP", "HASH");
        if (value == null)
            value = "APP_HASH_PLACEHOLDER";
        StringBuilder sb = new StringBuilder();
        // With an odd length the right half is one character longer, and its last character is
        // never appended because the loop runs only over the left half. For example, "abcdef"
        // splits into "abc" and "def" and gives "adbecf".
        int center = value.length() / 2;
        String left = value.substring(0, center);
        String right = value.substring(center);
        for (int i = 0; i < left.length(); i++) {
            sb.append(left.charAt(i));
            sb.append(right.charAt(i));
        }
        return sb.toString();
    }

    public void initBASSPlayer() {
        // Runs on the shared cached pool, so the calling thread does not wait for the libraries to
        // load.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BASSAudioPlayer.initLibraries(ApplicationLoader.applicationContext);
            }
        });
    }

    public void initGoogleAnalytics() {
        Analytics.getInstance()
                .init(ApplicationLoader.applicationContext)
                .setTracker(1, ApplicationLoader.applicationContext.getString(R.string.ga_id))
                .setLocalDispatchPeriod(20)
                .setLogLevel(3);
    }

    public void updateLottusse() {
        Lottusse.getInstance().updateLottusseContents();
    }

    public void initLottusse() {
        Lottusse.getInstance().init(ApplicationLoader.applicationContext,
                ApplicationLoader.applicationContext.getString(R.string.lottusse_client_name),
                ApplicationLoader.applicationContext.getString(R.string.lottusse_app_name),
                ApplicationLoader.applicationContext.getString(R.string.lottusse_content_version),
                Common.LOTTUSSE_ENVIRONMENT,
                ApplicationLoader.applicationContext.getResources().getInteger(R.integer.lottusse_bundle_content_timestamp),
                ApplicationLoader.applicationContext.getResources().getBoolean(R.bool.lottusse_always_load_from_bundle),
                Common.LOTTUSSE_ASSERT_MODE,
                Common.LOTTUSSE_AUTOSELECT_SITE);
        // Registered after init, so later update results reach lottusseUpdateFinished and the
        // logging callbacks below.
        Lottusse.getInstance().addLottusseListener(this);
        // Called only for its side effect: the LocaleController instance is created after Lottusse
        // has been set up.
        LocaleController.getInstance();

    }

    @Override
    public void lottusseUpdateFinished(LottusseUpdateResult lottusseUpdateResult) {
        FileLog.d("lottusseUpdateFinished: Global update status " + lottusseUpdateResult.globalUpdateResult().getName());
        // When both the global status and the "config" status are nonzero, only the selected
        // site's content is refreshed, and only if the "translation" status is zero. If either
        // status is zero, all content is refreshed instead.
        if(lottusseUpdateResult.globalUpdateResult().getUpdateStatus() != 0 &&
                lottusseUpdateResult.globalContentUpdateResult("config").getUpdateStatus() != 0){
            if(lottusseUpdateResult.siteContentUpdateResult("translation").getUpdateStatus() == 0){
                Lottusse.getInstance().refreshSelectedSiteContent();
            }
        } else {
            Lottusse.getInstance().refreshAllContent();
        }
    }

    @Override
    public void lottusseGlobalUpdateResult(LottusseUpdateStatus lottusseUpdateStatus) {
        FileLog.d("lottusseGlobalUpdateResult: Update status " + lottusseUpdateStatus.getName());
    }

    @Override
    public void lottusseGlobalContentUpdateResult(LottusseUpdateStatus lottusseUpdateStatus, String contentName) {
        FileLog.d("lottusseGlobalContentUpdateResult: Update status " + lottusseUpdateStatus.getName() + " ContentName: " + contentName);
    }

    @Override
    public void lottusseSiteContentUpdateResult(LottusseUpdateStatus lottusseUpdateStatus, String contentName) {
        FileLog.d("lottusseSiteContentUpdateResult: Update status " + lottusseUpdateStatus.getName() + " ContentName: " + contentName);
    }

    /**
     * A cached pool reuses idle threads and starts a new one when none is free, so submitted tasks
     * do not wait behind each other.
     */
    static class BackgroundExecutor {
        private static Executor executor = Executors.newCachedThreadPool();

        public static void execute(Runnable runnable) {
            executor.execute(runnable);
        }
    }
}
