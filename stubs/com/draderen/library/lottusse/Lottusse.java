// Stands in for the maker's Lottusse content library and service, which are not available.
package com.draderen.library.lottusse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The content library: global contents (structured settings such as "config") and per-site
 * contents (such as "translation"), read from a bundle. The bundle is a JSON file
 * {"timestamp", "contentVersion", "global": {name: content}, "sites": {site: {name: content}}}
 * shipped in assets at lottusse/ENVIRONMENT/bundle.json. The service delivers newer bundles to
 * the app's files dir at the same relative path. An update compares the newest bundle (the
 * delivered one, else the shipped one) with what is loaded, keeps it as pending and reports each
 * content to the listeners on the main thread; the refresh calls apply the pending content.
 */
public class Lottusse {
    private static final String TAG = "Lottusse";
    private static volatile Lottusse Instance = null;

    private final CopyOnWriteArrayList<LottusseListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private String contentVersion;
    private String environment;
    private int bundleContentTimestamp;
    private boolean alwaysLoadFromBundle;
    private boolean assertMode;
    private boolean autoselectSite;

    private JSONObject pending;
    private JSONObject global = new JSONObject();
    private Set<String> siteNames = new LinkedHashSet<>();
    private String selectedSite;
    private JSONObject siteContents = new JSONObject();

    public static Lottusse getInstance() {
        Lottusse localInstance = Instance;
        if (localInstance == null) {
            synchronized (Lottusse.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new Lottusse();
                }
            }
        }
        return localInstance;
    }

    /**
     * Starts the library and loads content: the delivered bundle when it is newer than the
     * shipped one (timestamp) and alwaysLoadFromBundle is false, else the shipped bundle. With
     * assertMode a bundle that can't be read throws; otherwise it is logged and nothing is loaded.
     */
    public synchronized void init(Context context, String clientName, String appName, String contentVersion,
                                  String environment, int bundleContentTimestamp, boolean alwaysLoadFromBundle,
                                  boolean assertMode, boolean autoselectSite) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.contentVersion = contentVersion;
        this.environment = environment;
        this.bundleContentTimestamp = bundleContentTimestamp;
        this.alwaysLoadFromBundle = alwaysLoadFromBundle;
        this.assertMode = assertMode;
        this.autoselectSite = autoselectSite;
        listeners.clear();
        global = new JSONObject();
        siteNames = new LinkedHashSet<>();
        selectedSite = null;
        siteContents = new JSONObject();
        Log.d(TAG, "init " + clientName + "/" + appName + " content " + contentVersion + " (" + environment + ")");

        JSONObject bundle = alwaysLoadFromBundle ? null : readDelivered();
        if (bundle == null || bundle.optLong("timestamp") <= bundleContentTimestamp) {
            bundle = readShipped();
        }
        pending = bundle;
        if (bundle == null) {
            fail("no readable content bundle for " + environment);
            return;
        }
        refreshAllContent();
    }

    public void addLottusseListener(LottusseListener listener) {
        listeners.addIfAbsent(listener);
    }

    public synchronized LottusseContent getGlobalStructuredContent(String name) {
        return new LottusseContent(global.optJSONObject(name));
    }

    public synchronized LottusseContent getSelectedSiteTranslation() {
        return new LottusseContent(siteContents.optJSONObject("translation"));
    }

    /**
     * Compares the newest bundle with the loaded content, keeps it as pending, and reports per
     * content. Nothing loaded changes until a refresh.
     */
    public void updateLottusseContents() {
        final LottusseUpdateResult result;
        final Map<String, LottusseUpdateStatus> globalStatuses = new LinkedHashMap<>();
        final Map<String, LottusseUpdateStatus> siteStatuses = new LinkedHashMap<>();
        synchronized (this) {
            JSONObject bundle = readDelivered();
            if (bundle == null) {
                bundle = readShipped();
            }
            LottusseUpdateStatus globalStatus;
            if (bundle == null) {
                fail("update: no readable content bundle");
                globalStatus = LottusseUpdateStatus.ERROR;
                compare(global, null, globalStatuses, LottusseUpdateStatus.ERROR);
                compare(siteContents, null, siteStatuses, LottusseUpdateStatus.ERROR);
            } else {
                pending = bundle;
                JSONObject newGlobal = bundle.optJSONObject("global");
                JSONObject newSites = bundle.optJSONObject("sites");
                boolean changed = compare(global, newGlobal, globalStatuses, null);
                changed |= !siteNames.equals(names(newSites));
                globalStatus = changed ? LottusseUpdateStatus.NEW_CONTENT : LottusseUpdateStatus.NO_CHANGES;
                JSONObject newSite = newSites != null && selectedSite != null ? newSites.optJSONObject(selectedSite) : null;
                compare(siteContents, newSite, siteStatuses, null);
            }
            result = new LottusseUpdateResult(globalStatus, globalStatuses, siteStatuses);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (LottusseListener listener : listeners) {
                    listener.lottusseGlobalUpdateResult(result.globalUpdateResult());
                    for (Map.Entry<String, LottusseUpdateStatus> e : globalStatuses.entrySet()) {
                        listener.lottusseGlobalContentUpdateResult(e.getValue(), e.getKey());
                    }
                    for (Map.Entry<String, LottusseUpdateStatus> e : siteStatuses.entrySet()) {
                        listener.lottusseSiteContentUpdateResult(e.getValue(), e.getKey());
                    }
                    listener.lottusseUpdateFinished(result);
                }
            }
        });
    }

    /** Applies the pending contents of the selected site. */
    public synchronized void refreshSelectedSiteContent() {
        JSONObject sites = pending != null ? pending.optJSONObject("sites") : null;
        JSONObject site = sites != null && selectedSite != null ? sites.optJSONObject(selectedSite) : null;
        siteContents = site != null ? site : new JSONObject();
    }

    /** Applies every pending content: the global ones, the site list and the selected site's. */
    public synchronized void refreshAllContent() {
        if (pending == null) {
            return;
        }
        JSONObject g = pending.optJSONObject("global");
        global = g != null ? g : new JSONObject();
        JSONObject sites = pending.optJSONObject("sites");
        siteNames = names(sites);
        String language = Locale.getDefault().getLanguage();
        if (autoselectSite && siteNames.contains(language)) {
            selectedSite = language;
        } else if (selectedSite == null || !siteNames.contains(selectedSite)) {
            selectedSite = siteNames.isEmpty() ? null : siteNames.iterator().next();
        }
        refreshSelectedSiteContent();
    }

    /** Fills statuses for every content in either tree; returns whether any is new. */
    private static boolean compare(JSONObject loaded, JSONObject fresh, Map<String, LottusseUpdateStatus> out,
                                   LottusseUpdateStatus forced) {
        Set<String> all = names(loaded);
        all.addAll(names(fresh));
        boolean changed = false;
        for (String name : all) {
            LottusseUpdateStatus status = forced;
            if (status == null) {
                Object a = loaded != null ? loaded.opt(name) : null;
                Object b = fresh != null ? fresh.opt(name) : null;
                boolean same = a == null ? b == null : b != null && a.toString().equals(b.toString());
                status = same ? LottusseUpdateStatus.NO_CHANGES : LottusseUpdateStatus.NEW_CONTENT;
            }
            changed |= status == LottusseUpdateStatus.NEW_CONTENT;
            out.put(name, status);
        }
        return changed;
    }

    private static Set<String> names(JSONObject o) {
        Set<String> names = new LinkedHashSet<>();
        if (o != null) {
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                names.add(it.next());
            }
        }
        return names;
    }

    private String bundlePath() {
        return "lottusse/" + environment + "/bundle.json";
    }

    private JSONObject readShipped() {
        try {
            InputStream in = context.getAssets().open(bundlePath());
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "shipped bundle " + bundlePath() + " unreadable", e);
            return null;
        }
    }

    /** The bundle the service delivered, or null when none (or one of another content version). */
    private JSONObject readDelivered() {
        File file = new File(context.getFilesDir(), bundlePath());
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                JSONObject bundle = parse(in);
                if (!contentVersion.equals(bundle.optString("contentVersion"))) {
                    Log.e(TAG, "delivered bundle has content version " + bundle.optString("contentVersion") + ", ignored");
                    return null;
                }
                return bundle;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "delivered bundle " + file + " unreadable", e);
            return null;
        }
    }

    private static JSONObject parse(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new JSONObject(out.toString("UTF-8"));
    }

    private void fail(String message) {
        if (assertMode) {
            throw new IllegalStateException(message);
        }
        Log.e(TAG, message);
    }
}
