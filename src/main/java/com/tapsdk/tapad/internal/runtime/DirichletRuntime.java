/*
 * Connects the Android host to a native runtime that loads WASM modules out of installed bundles
 * and receives host events. A caller first gets the singleton and calls init or initRuntimeOnly;
 * these create the native handle, start the asset runtime and security host, and can install the
 * eager "core" bundle. Installing core can in turn start the pricing policy module load and the
 * style bundle activation. Module loads run on a dedicated HandlerThread, are cached by name in a
 * ModuleStore, and report results on the main thread. Event methods pack ints and a string into
 * dispatchEvent, which does nothing once the native pointer is zero; destroy tears everything down
 * and resets every flag so init can run again.
 */
package com.tapsdk.tapad.internal.runtime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import com.tapsdk.tapad.MediaPreConversionHook;
import com.tapsdk.tapad.MessageFormatter;
import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.runtime.bundle.BundleManifest;
import com.tapsdk.tapad.internal.runtime.bundle.BundleRegistry;
import com.tapsdk.tapad.internal.runtime.bundle.BundleUpdater;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Separate monitors guard separate state: the instance monitor covers init, destroy, bundle
 * activation and the bundle-id setters, mRuntimeQueueLock covers the queue thread, and the
 * instance and callback maps each lock on themselves.
 */
public class DirichletRuntime {
    /**
     * Asset read for the security dex whenever init or reinitializeSecurityHost gets no bytes or
     * an empty array.
     */
    private static final String IONIA_DEX_ASSET =
            "dirichlet/security/ionia_dex_v1.dat";
    /**
     * Sent as the abi argument of nativeLoadBundle by every loader that loaderFor builds.
     */
    private static final int CORE_LOADER_ABI = 1;

    private static final int BUNDLE_SOURCE_PREVIEW = 6;

    private static final String TAG = "DirichletRuntime";
    /**
     * Bundles that installEagerBundles installs, in list order; here only "core".
     */
    private static final List<String> EAGER_BUNDLES = Collections.singletonList("core");

    @SuppressLint("StaticFieldLeak")
    private static volatile DirichletRuntime sInstance;

    /**
     * Zero means there is no native runtime. Nearly every entry point checks it, and destroy sets
     * it back to zero only after nativeDestroy.
     */
    private long mNativePtr = 0;
    private volatile boolean mInitialized = false;
    /**
     * True only when every eager bundle installed; while false, each installEagerBundles call
     * retries the installs.
     */
    private boolean mEagerBundlesInstalled = false;
    /**
     * These four flags hold the results of the matching native init calls and are all cleared by
     * destroy.
     */
    private volatile boolean mPricingPolicyStoreInitialized = false;
    private volatile boolean mSchedulerPolicyStoreInitialized = false;
    private volatile boolean mAssetRuntimeInitialized = false;
    private volatile boolean mSecurityHostInitialized = false;
    /**
     * Set before a pricing module load is queued and cleared by that load's callback on success or
     * error, so preparePricingPolicyModule never starts a second load while one is pending.
     */
    private volatile boolean mPricingPolicyModulePreparing = false;
    /**
     * Loaded modules keyed by module name; every loader checks it first and only stores into it
     * after a non-zero native handle.
     */
    private final ModuleStore mModules = new ModuleStore();
    /**
     * Every asynchronous ModuleLoadCallback result and every cache hit is posted here, so callers
     * see them on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by ensureRuntimeQueueHandler and nulled by stopRuntimeQueue; read or written
     * only under mRuntimeQueueLock.
     */
    private Handler mRuntimeQueueHandler;
    private HandlerThread mRuntimeQueueThread;
    private final Object mRuntimeQueueLock = new Object();

    /**
     * Application context saved by the first successful init path; it stays null before init and
     * readAsset depends on it.
     */
    private Context mContext;
    private HostAPIImpl mHostAPI;

    /**
     * One BundleManager per bundle id, created on first use and kept even when an install fails;
     * destroy empties it.
     */
    private final Map<String, BundleManager> mBundles = new HashMap<>();
    /**
     * Ids whose bundle is live in the native runtime. Whether "core" is present gates isReady, the
     * pricing module and style activation.
     */
    private final Set<String> mInstalled =
            Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Both sets are swapped whole by their setters and only read in installBundle and
     * activatePendingStyleBundle.
     */
    private Set<String> mForceEmbeddedBundleIds = Collections.emptySet();
    private Set<String> mRecoveryBaselineBundleIds = Collections.emptySet();
    private volatile Map<String, byte[]> mPreviewAssets = Collections.emptyMap();

    /**
     * Callback per instance id, written by registerCallback and retainInstance; every access
     * synchronizes on the array itself.
     */
    private final SparseArray<NativeCallback> mCallbackMap =
            new SparseArray<>();
    /**
     * Callbacks keyed by control id, guarded by their own monitor.
     */
    private final Map<String, NativeCallback> mControlCallbackMap =
            new HashMap<>();
    private final SurfaceSessionRegistry mSurfaceSessions =
            new SurfaceSessionRegistry();
    /**
     * Instances kept alive by retainInstance until releaseInstance or destroy; guarded by
     * synchronizing on the array.
     */
    private final SparseArray<WasmAdInstance> mInstances = new SparseArray<>();
    private volatile MediaPreConversionHook mMediaPreConversionHook;

    static {
        // Loads the native library when the class initializes, before any native method here can
        // be called.
        NativeLibraryLoader.load();
    }

    private DirichletRuntime() {
        // Private constructor for singleton
    }

    /**
     * Runs under the instance monitor, the same one held by init and destroy. It returns DEFERRED
     * when the runtime is not up or when neither a cache nor a current file exists. When style is
     * already installed, nothing is reloaded: a waiting cache file gives DEFERRED and its absence
     * gives ACTIVATED.
     */
    private BundleUpdater.ActivationResult activateStyleBundle() {
        synchronized (this) {
            if (!mInitialized || mNativePtr == 0) {
                return BundleUpdater.ActivationResult.DEFERRED;
            }
            BundleManager sm = mBundles.get("style");
            if (sm == null) {
                sm = new BundleManager(mContext, "style");
                mBundles.put("style", sm);
            }
            if (mInstalled.contains("style")) {
                return sm.cacheFile().isFile()
                        ? BundleUpdater.ActivationResult.DEFERRED
                        : BundleUpdater.ActivationResult.ACTIVATED;
            }
            final boolean ok;
            // A downloaded candidate in the cache file wins over the current file when both exist.
            if (sm.cacheFile().isFile()) {
                ok = sm.activateCandidate(loaderFor("style"));
            } else if (sm.currentFile().isFile()) {
                ok = sm.activateCurrent(loaderFor("style"));
            } else {
                return BundleUpdater.ActivationResult.DEFERRED;
            }
            if (!ok) return BundleUpdater.ActivationResult.FAILED;
            // Only a successful activation marks style installed, so a FAILED result can be
            // retried by a later call.
            mInstalled.add("style");
            return BundleUpdater.ActivationResult.ACTIVATED;
        }
    }

    private void activatePendingStyleBundle() {
        // When style is forced to the embedded copy, the downloaded bundle is never activated
        // here.
        if (mForceEmbeddedBundleIds.contains("style")) return;
        activateStyleBundle();
    }

    /**
     * Deletes only plain files directly under the folder. File.delete refuses non-empty
     * directories, so a subfolder keeps the folder in place, and other content keeps the parent in
     * place.
     */
    private static void deleteLegacyLottieCache(Context context) {
        File root = new File(context.getCacheDir(), "tapad_resources/lottie");
        File[] entries = root.listFiles();
        if (entries != null) {
            for (File e : entries) if (e.isFile()) e.delete();
        }
        root.delete();
        File parent = root.getParentFile();
        if (parent != null) parent.delete();
    }

    /**
     * Reads the pointer once so the check and the native call use the same value; with a zero
     * pointer the event is dropped without notice.
     */
    private void dispatchEvent(int type, int[] args, String payload) {
        long ptr = mNativePtr;
        if (ptr != 0) {
            nativeDispatchEvent(ptr, type, args, payload);
        }
    }

    /**
     * Starts a new thread when none exists or the old one has died, for example after
     * stopRuntimeQueue. Later posts then reach a live looper.
     */
    private Handler ensureRuntimeQueueHandler() {
        synchronized (mRuntimeQueueLock) {
            if (mRuntimeQueueThread == null || !mRuntimeQueueThread.isAlive()) {
                mRuntimeQueueThread =
                        new HandlerThread("dirichlet-wasm-runtime");
                mRuntimeQueueThread.start();
                mRuntimeQueueHandler = new Handler(mRuntimeQueueThread.getLooper());
            }
            return mRuntimeQueueHandler;
        }
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists.
     */
    public static DirichletRuntime getInstance() {
        if (sInstance == null) {
            synchronized (DirichletRuntime.class) {
                if (sInstance == null) {
                    sInstance = new DirichletRuntime();
                }
            }
        }
        return sInstance;
    }

    /**
     * Callers hold the instance monitor. The native handle is created first because every later
     * native call needs it. If nativeInit returns zero, the method returns with mInitialized still
     * false, so the next init tries again; by that point mContext and mHostAPI have already been
     * replaced.
     */
    private void initInternal(Context context, boolean warmStyleBundle,
                               byte[] ioniaDexBytes) {
        if (!mInitialized) {
            mContext = context.getApplicationContext();
            mHostAPI = new HostAPIImpl(mContext, mSurfaceSessions);

            // Requests an output capacity of 64 * 1024 = 65536.
            mNativePtr = nativeInit(64 * 1024);
            if (mNativePtr == 0) return;

            deleteLegacyLottieCache(mContext);

            File assetCacheDir =
                    new File(mContext.getCacheDir(), "dirichlet/assets-v1");
            // Stored so that clearAssetCache, submitAssetFact and triggerMemoryPressure skip the
            // asset runtime when it failed to start.
            mAssetRuntimeInitialized =
                    nativeInitAssetRuntime(mNativePtr, assetCacheDir.getAbsolutePath());
            nativeSetHostAPI(mNativePtr, mHostAPI);
            byte[] securityDex = ioniaDexBytes;
            if (securityDex == null || securityDex.length == 0) {
                try {
                    securityDex = readAsset(IONIA_DEX_ASSET);
                } catch (IOException ignored) {
                    securityDex = null;
                }
            }
            // Short-circuit evaluation means nativeInitSecurityHost runs only with non-empty
            // bytes. A missing asset leaves the flag false but does not block mInitialized.
            mSecurityHostInitialized = securityDex != null
                    && securityDex.length > 0
                    && nativeInitSecurityHost(mNativePtr, mContext, securityDex);
            mInitialized = true;
        }

        // Also runs when the runtime was already initialized, so init after initRuntimeOnly still
        // installs the eager bundles; it is skipped only by the early return on a zero handle.
        if (warmStyleBundle) {
            installEagerBundles();
        }
    }

    /**
     * Each store is initialized at most once successfully. A false native result leaves its flag
     * false, so the next call retries only that store; both live under the no-backup files
     * directory.
     */
    private void initializePricingPolicyStore() {
        if (mNativePtr == 0 || mContext == null) return;
        if (!mPricingPolicyStoreInitialized) {
            File root = new File(mContext.getNoBackupFilesDir(), "dirichlet/pricing-policy");
            mPricingPolicyStoreInitialized =
                    nativeInitPricingPolicyStore(mNativePtr, root.getAbsolutePath());
        }
        if (!mSchedulerPolicyStoreInitialized) {
            File root = new File(mContext.getNoBackupFilesDir(), "dirichlet/scheduler-policy");
            mSchedulerPolicyStoreInitialized =
                    nativeInitSchedulerPolicyStore(mNativePtr, root.getAbsolutePath());
        }
    }

    /**
     * Idempotent: an installed id returns true at once without touching its manager.
     */
    private boolean installBundle(String id) {
        if (mNativePtr == 0) return false;
        if (mInstalled.contains(id)) return true;

        BundleManager sm = mBundles.get(id);
        if (sm == null) {
            sm = new BundleManager(mContext, id);
            mBundles.put(id, sm);
        }

        // Passes the bundle's loader together with whether the id is forced to embedded and
        // whether it is in the recovery baseline.
        boolean ok = sm.install(loaderFor(id),
                mForceEmbeddedBundleIds.contains(id),
                mRecoveryBaselineBundleIds.contains(id));
        if (ok) mInstalled.add(id);
        return ok;
    }

    /**
     * After a full success, later calls only retry pricing module preparation; style activation is
     * attempted only on the calls that install.
     */
    private void installEagerBundles() {
        if (mEagerBundlesInstalled) {
            if (mInstalled.contains("core") && shouldPrepareAuctionCore()) {
                preparePricingPolicyModule();
            }
            return;
        }
        boolean all = true;
        // The non-short-circuit &= calls installBundle for every id even after one fails, and all
        // ends false if any failed.
        for (String id : EAGER_BUNDLES) all &= installBundle(id);
        mEagerBundlesInstalled = all;
        if (mInstalled.contains("core") && shouldPrepareAuctionCore()) {
            preparePricingPolicyModule();
        }
        if (mInstalled.contains("core")) {
            activatePendingStyleBundle();
        }
    }

    private void loadPreviewModuleInternal(String moduleName,
                                            ModuleLoadCallback callback, byte[] bytes) {
        try {
            WasmModule cached = mModules.get(moduleName);
            if (cached != null) {
                if (callback != null) mMainHandler.post(() -> callback.onSuccess(cached));
                return;
            }

            int domain = CoreModuleSelector.domainForModuleName(moduleName);
            long handle = nativeLoadPreviewModule(mNativePtr, bytes, moduleName, domain);
            if (handle == 0) {
                if (callback != null) {
                    mMainHandler.post(() -> callback.onError(new RuntimeException("Preview WASM load failed")));
                }
                return;
            }
            WasmModule mod = new WasmModule(moduleName, handle);
            mModules.put(moduleName, mod);
            mInstalled.add("core");
            if (callback != null) mMainHandler.post(() -> callback.onSuccess(mod));
        } catch (Throwable t) {
            if (callback != null) {
                mMainHandler.post(() -> callback.onError(new RuntimeException("Preview WASM load failed", t)));
            }
        }
    }

    /**
     * The callback only clears the preparing flag; the store setup runs inside
     * loadModuleFromBundle through isPricingPolicyModule. If the load fails synchronously, for
     * instance before init, onError runs at once on this thread.
     */
    private void loadPricingPolicyModule(String entry) {
        loadModuleFromBundle("core", entry, pricingPolicyModuleName(),
                new ModuleLoadCallback() {
                    @Override
                    public void onSuccess(WasmModule module) {
                        mPricingPolicyModulePreparing = false;
                    }

                    @Override
                    public void onError(Exception e) {
                        mPricingPolicyModulePreparing = false;
                    }
                });
    }

    /**
     * When the module is cached, only the stores are ensured. Otherwise a single load of the core
     * bundle's module.wasm entry is started, and only while core is installed.
     */
    private void preparePricingPolicyModule() {
        String moduleName = pricingPolicyModuleName();
        if (mModules.get(moduleName) != null) {
            initializePricingPolicyStore();
            return;
        }
        if (mPricingPolicyModulePreparing || !mInstalled.contains("core")) return;
        mPricingPolicyModulePreparing = true;
        loadPricingPolicyModule("core/module.wasm");
    }

    /**
     * Reads the whole asset through a 16 KiB buffer; try-with-resources closes the stream even
     * when read throws.
     */
    private byte[] readAsset(String path) throws IOException {
        try (InputStream in = mContext.getAssets().open(path)) {
            byte[] buf = new byte[16 * 1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Detaches the thread under the lock and quits it outside. quitSafely lets messages that are
     * already due run before the looper stops; any later post needs ensureRuntimeQueueHandler to
     * start a fresh thread.
     */
    private void stopRuntimeQueue() {
        HandlerThread thread;
        synchronized (mRuntimeQueueLock) {
            thread = mRuntimeQueueThread;
            mRuntimeQueueThread = null;
            mRuntimeQueueHandler = null;
        }
        if (thread != null) {
            thread.quitSafely();
        }
    }

    /**
     * Swallows any failure of the telemetry call so reporting can never throw out of the queue
     * wrapper and end the looper thread.
     */
    private void trackRuntimeQueueThrowable(Throwable throwable) {
        try {
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("error_source", "wasm_runtime_queue");
            attrs.put("error_type", "java_throwable");
            AdnTelemetryHost.reportThrowable(
                    "wasm_runtime_queue_task_failed", throwable, attrs);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only "style" manifests are activated. Anything else fails without touching the runtime.
     * Once activated, the manifest's version is recorded as the bundle's.
     */
    public BundleUpdater.ActivationResult activateDownloadedBundle(BundleManifest manifest) {
        if (manifest == null || !"style".equals(manifest.id)) {
            return BundleUpdater.ActivationResult.FAILED;
        }
        BundleUpdater.ActivationResult result = activateStyleBundle();
        if (result == BundleUpdater.ActivationResult.ACTIVATED) {
            // A DEFERRED or FAILED result leaves the registry's version untouched.
            BundleRegistry.get(mContext).setActiveBundleVersionCode(manifest.id, manifest.versionCode);
        }
        return result;
    }

    /**
     * False unless both a native handle and a started asset runtime exist; otherwise it returns
     * the native result.
     */
    public boolean clearAssetCache() {
        long ptr = mNativePtr;
        return ptr != 0
                && mAssetRuntimeInitialized
                && nativeClearAssetCache(ptr);
    }

    /**
     * Modules are invalidated before nativeDestroy frees the runtime behind their handles. The
     * host's asset runtime is shut down while the pointer is still valid and released afterwards.
     * Flags are reset last so a later init rebuilds everything; the singleton itself stays.
     */
    public synchronized void destroy() {
        mModules.invalidateAllAndClear();
        if (mHostAPI != null) {
            mHostAPI.assetRuntimeShutdown();
        }
        if (mNativePtr != 0) {
            nativeDestroy(mNativePtr);
            mNativePtr = 0;
        }
        if (mHostAPI != null) {
            mHostAPI.release();
            mHostAPI = null;
        }
        mSurfaceSessions.clear();
        mInstalled.clear();
        mBundles.clear();
        mPreviewAssets = Collections.emptyMap();
        synchronized (mInstances) {
            mInstances.clear();
        }
        synchronized (mCallbackMap) {
            mCallbackMap.clear();
        }
        stopRuntimeQueue();
        mInitialized = false;
        mEagerBundlesInstalled = false;
        mPricingPolicyStoreInitialized = false;
        mSchedulerPolicyStoreInitialized = false;
        mAssetRuntimeInitialized = false;
        mSecurityHostInitialized = false;
        mPricingPolicyModulePreparing = false;
    }

    /**
     * With a host, teardown goes through it; without one, the registry destroys the session itself
     * and receives true as its second argument.
     */
    public void destroySurfaceSession(int sid) {
        HostAPIImpl host = mHostAPI;
        if (host != null) {
            host.surfaceDestroy(sid);
        } else {
            mSurfaceSessions.destroySurface(sid, true);
        }
    }

    /**
     * The renderer is captured before the session is destroyed because the lookup fails
     * afterwards. Overlays and videos are released only when a session was actually removed and a
     * host exists.
     */
    public void destroySurfaceSessionFromActivity(int sid) {
        SurfaceSession session = mSurfaceSessions.get(sid);
        ViewRenderer renderer = session != null
                ? session.renderer()
                : null;
        SurfaceSession released = mSurfaceSessions.destroySurface(sid, false);
        if (released != null && mHostAPI != null) {
            mHostAPI.releaseOverlaysForSurface(sid, renderer);
            mHostAPI.releaseVideosForSurface(sid, renderer);
        }
    }

    public boolean attachSurfaceRenderer(int sid, ViewRenderer renderer) {
        return mSurfaceSessions.attachRenderer(sid, renderer);
    }

    /**
     * After detaching, overlays and videos bound to this surface and renderer are released through
     * the host, if there is one.
     */
    public void detachSurfaceRenderer(int sid, ViewRenderer renderer) {
        mSurfaceSessions.detachRenderer(sid, renderer);
        HostAPIImpl host = mHostAPI;
        if (host != null) {
            host.releaseOverlaysForSurface(sid, renderer);
            host.releaseVideosForSurface(sid, renderer);
        }
    }

    /**
     * Rejects a zero pointer, a negative mode or state, a non-positive window and empty data. A
     * true result means the event was dispatched inline on the queue thread or posted there, not
     * that the runtime handled it.
     */
    public boolean dispatchAndroidWebViewFact(int mode, int state, int win, String data) {
        long ptr = mNativePtr;
        if (ptr == 0 || mode < 0 || state < 0 || win <= 0 || data == null || data.length() == 0) {
            return false;
        }
        // Event type 23 carries mode, state and window in that order, with data as the string.
        Runnable dispatch = () -> dispatchEvent(
                23,
                new int[]{mode, state, win},
                data);
        if (isOnRuntimeQueue()) {
            dispatch.run();
            return true;
        }
        return runOnRuntimeQueue(dispatch);
    }

    /**
     * Same pattern as dispatchAndroidWebViewFact: event type 19 with surface id and event,
     * validated first, then run inline on the queue thread or posted to it.
     */
    public boolean dispatchCreativeWebEvent(int sid, int event, String data) {
        long ptr = mNativePtr;
        if (ptr == 0 || sid < 0 || event < 0 || data == null || data.length() == 0) {
            return false;
        }
        Runnable dispatch = () -> dispatchEvent(
                19,
                new int[]{sid, event},
                data);
        if (isOnRuntimeQueue()) {
            dispatch.run();
            return true;
        }
        return runOnRuntimeQueue(dispatch);
    }

    /**
     * Null status text becomes "" and a null body an empty array, so the native side always
     * receives non-null values.
     */
    public void dispatchHttpResponse(int reqId, int code, int flags, String statusText, byte[] body) {
        long ptr = mNativePtr;
        if (ptr != 0) {
            nativeDispatchHttpResponse(ptr, reqId, code, flags,
                    statusText != null ? statusText : "",
                    body != null ? body : new byte[0]);
        }
    }

    public NativeCallback getCallbackForInstance(int instanceId) {
        synchronized (mCallbackMap) {
            return mCallbackMap.get(instanceId);
        }
    }

    public NativeCallback getControlCallback(String name) {
        synchronized (mControlCallbackMap) {
            return mControlCallbackMap.get(name);
        }
    }

    /**
     * Returns 0 before init because the registry cannot be reached without a context.
     */
    public long getInstalledBundleVersionCode(String bundleId) {
        Context c = mContext;
        return c != null
                ? BundleRegistry.get(c).getActiveBundleVersionCode(bundleId)
                : 0;
    }

    /**
     * Full start-up, including the eager bundles and their follow-up pricing and style steps.
     */
    public synchronized void init(Context context) {
        initInternal(context, true, null);
    }

    /**
     * Starts the runtime without installing bundles; a later init can still install them.
     */
    public synchronized void initRuntimeOnly(Context context) {
        initInternal(context, false, null);
    }

    /**
     * On a running runtime, it only reruns the security host when non-empty bytes are given, and
     * returns the current flag. On a fresh start, it returns true only when both the runtime and
     * the security host came up.
     */
    public synchronized boolean initRuntimeOnly(Context context, byte[] ioniaDexBytes) {
        if (mInitialized) {
            if (ioniaDexBytes != null && ioniaDexBytes.length > 0) {
                mSecurityHostInitialized = nativeInitSecurityHost(
                        mNativePtr, mContext, ioniaDexBytes);
            }
            return mSecurityHostInitialized;
        }
        initInternal(context, false, ioniaDexBytes);
        return mInitialized && mSecurityHostInitialized;
    }

    /**
     * Returns false without a hook or before init. The hook receives intermediate_page_required
     * set to 1, src ("" when null), and link only when it is non-empty.
     */
    public boolean invokeMediaPreConversionHook(String src, String link) {
        MediaPreConversionHook hook = mMediaPreConversionHook;
        Context context = mContext;
        if (hook == null || context == null) {
            return false;
        }
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("intermediate_page_required", 1);
        attrs.put("src", src != null ? src : "");
        if (link != null && !link.isEmpty()) {
            attrs.put("link", link);
        }
        return hook.handleNavigationIfEligible(context, attrs);
    }

    public boolean isBundleInstalled(String id) {
        return mInstalled.contains(id);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Ready requires the core bundle as well, not only an initialized runtime.
     */
    public boolean isReady() {
        return mInitialized && mNativePtr != 0
                && mInstalled.contains("core");
    }

    public boolean isSecurityHostInitialized() {
        return mSecurityHostInitialized;
    }

    public boolean isInstanceLive(int id) {
        synchronized (mInstances) {
            return mInstances.get(id) != null;
        }
    }

    /**
     * True only when called from the queue thread's own looper; callers use it to run work inline
     * instead of posting it to themselves.
     */
    public boolean isOnRuntimeQueue() {
        synchronized (mRuntimeQueueLock) {
            return mRuntimeQueueThread != null
                    && Looper.myLooper() == mRuntimeQueueThread.getLooper();
        }
    }

    public int liveInstanceCount() {
        synchronized (mInstances) {
            return mInstances.size();
        }
    }

    /**
     * Errors found before queuing (not initialized, bundle not installed, queue unavailable) reach
     * the callback at once on the caller's thread. Cache hits and queued results are posted to the
     * main thread.
     */
    public void loadModuleFromBundle(String bundleId, String entryAssetPath,
                                      String moduleName, ModuleLoadCallback callback) {
        if (!mInitialized) {
            if (callback != null) {
                callback.onError(new IllegalStateException("Runtime not initialized"));
            }
            return;
        }
        if (!mInstalled.contains(bundleId)) {
            if (callback != null) {
                callback.onError(new IllegalStateException(
                        MessageFormatter.concat("Bundle not installed: ", bundleId)));
            }
            return;
        }

        WasmModule cached = mModules.get(moduleName);
        if (cached != null) {
            // A cached pricing module still triggers store setup, so stores that failed earlier
            // get another attempt.
            if (isPricingPolicyModule(moduleName)) {
                initializePricingPolicyStore();
            }
            if (callback != null) mMainHandler.post(() -> callback.onSuccess(cached));
            return;
        }

        boolean queued = runOnRuntimeQueue(() -> {
            try {
                // Checks the cache again because two loads of the same name can both be queued
                // before either finishes; the second then returns the first's module instead of
                // loading twice.
                WasmModule innerCached = mModules.get(moduleName);
                if (innerCached != null) {
                    if (callback != null) mMainHandler.post(() -> callback.onSuccess(innerCached));
                    return;
                }

                // The native loader receives the domain that CoreModuleSelector derives from the
                // module name.
                int domain = CoreModuleSelector.domainForModuleName(moduleName);
                long handle = nativeLoadModuleFromBundle(mNativePtr, bundleId,
                        entryAssetPath, moduleName, domain);
                if (handle == 0) {
                    if (callback != null) {
                        mMainHandler.post(() -> callback.onError(
                                new RuntimeException("nativeLoadModuleFromBundle failed: " + bundleId + ":" + entryAssetPath)));
                    }
                    return;
                }

                WasmModule mod = new WasmModule(moduleName, handle);
                mModules.put(moduleName, mod);
                if (isPricingPolicyModule(moduleName)) {
                    initializePricingPolicyStore();
                }
                if (callback != null) mMainHandler.post(() -> callback.onSuccess(mod));
            } catch (Throwable t) {
                if (callback != null) {
                    mMainHandler.post(() -> callback.onError(
                            new RuntimeException("nativeLoadModuleFromBundle failed: " + bundleId + ":" + entryAssetPath, t)));
                }
            }
        });
        // runOnRuntimeQueue returns false when the runtime is not initialized or the post fails,
        // and then nothing will ever call back.
        if (!queued && callback != null) {
            callback.onError(new IllegalStateException("Runtime queue unavailable"));
        }
    }

    /**
     * Follows the same check, cache and queue sequence as loadModuleFromBundle. sourceName appears
     * only in error messages and defaults to "memory".
     */
    public void loadSecurityModule(byte[] bytes, String moduleName,
                                   String sourceName, ModuleLoadCallback callback) {
        if (!mInitialized) {
            if (callback != null) {
                callback.onError(new IllegalStateException("Runtime not initialized"));
            }
            return;
        }
        if (bytes == null || bytes.length == 0 || moduleName == null || moduleName.length() == 0) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("bytes/moduleName is empty"));
            }
            return;
        }

        WasmModule cached = mModules.get(moduleName);
        if (cached != null) {
            if (callback != null) mMainHandler.post(() -> callback.onSuccess(cached));
            return;
        }

        String safeSource = sourceName != null ? sourceName : "memory";
        boolean queued = runOnRuntimeQueue(() -> {
            try {
                WasmModule loaded = mModules.get(moduleName);
                if (loaded != null) {
                    if (callback != null) mMainHandler.post(() -> callback.onSuccess(loaded));
                    return;
                }
                long handle = nativeLoadSecurityModule(mNativePtr, bytes, moduleName);
                if (handle == 0) {
                    if (callback != null) {
                        mMainHandler.post(() -> callback.onError(
                                new RuntimeException(MessageFormatter.concat(
                                        "nativeLoadSecurityModule failed: ", safeSource))));
                    }
                    return;
                }

                WasmModule mod = new WasmModule(moduleName, handle);
                mModules.put(moduleName, mod);
                if (callback != null) mMainHandler.post(() -> callback.onSuccess(mod));
            } catch (Throwable t) {
                if (callback != null) {
                    mMainHandler.post(() -> callback.onError(
                            new RuntimeException(MessageFormatter.concat(
                                    "nativeLoadSecurityModule failed: ", safeSource), t)));
                }
            }
        });
        if (!queued && callback != null) {
            callback.onError(new IllegalStateException("Runtime queue unavailable"));
        }
    }

    /**
     * Reads the asset synchronously on the caller's thread and passes any IOException to the
     * callback unchanged. Errors from the loaded module name the source as "assets/" plus the
     * asset name.
     */
    public void loadSecurityModuleFromAsset(String assetName, String moduleName,
                                            ModuleLoadCallback callback) {
        if (assetName == null || assetName.length() == 0
                || moduleName == null || moduleName.length() == 0) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("assetPath/moduleName is empty"));
            }
            return;
        }

        byte[] bytes;
        try {
            bytes = readAsset(assetName);
        } catch (IOException e) {
            if (callback != null) callback.onError(e);
            return;
        }

        loadSecurityModule(bytes, moduleName, "assets/" + assetName, callback);
    }

    public void pauseAllVideos() {
        HostAPIImpl host = mHostAPI;
        if (host != null) host.pauseAllVideos();
    }

    public synchronized boolean configurePreviewHttpAllowedHosts(List<String> hosts) {
        return false;
    }

    public int createSurfaceSession(int sid, WasmModule module, Object activity,
                                     String name,
                                     BaseAdActivity.AdActivityConfig config,
                                     AdCallbackListener listener) {
        return mSurfaceSessions.createSurface(sid, module, activity, name, config, listener);
    }

    public boolean dispatchSurfaceCallback(int sid, String event,
                                            String msg) {
        return mSurfaceSessions.dispatchSurfaceCallback(sid, event, msg);
    }

    /**
     * Version plus the wasm and dex payloads split out of one extracted blob by
     * extractIoniaSecurityPackage.
     */
    public static final class IoniaSecurityPackage {
        public final long version;
        public final byte[] wasm;
        public final byte[] dex;

        private IoniaSecurityPackage(long version, byte[] wasm, byte[] dex) {
            this.version = version;
            this.wasm = wasm;
            this.dex = dex;
        }
    }

    /**
     * The native extractor returns a blob that starts with the four bytes 'I','S','B','1'. A
     * little-endian 64-bit version sits at offset 4, the wasm length at 12, the dex length at 16,
     * and the payloads start at 20. Any mismatch or throw yields null.
     */
    public IoniaSecurityPackage extractIoniaSecurityPackage(byte[] packageBytes, long expectedVersion) {
        if (packageBytes == null || packageBytes.length == 0) {
            return null;
        }
        try {
            byte[] extracted = nativeExtractIoniaSecurityPackage(packageBytes, expectedVersion);
            if (extracted == null || extracted.length < 20
                    || extracted[0] != 'I'
                    || extracted[1] != 'S'
                    || extracted[2] != 'B'
                    || extracted[3] != '1') {
                return null;
            }
            long version = readLe64(extracted, 4);
            long wasmLen = readLe32(extracted, 12);
            long dexLen = readLe32(extracted, 16);
            // The lengths must fill the blob exactly. With wasmLen 100 and dexLen 50, the blob
            // must be 170 bytes: wasm takes bytes 20 to 119 and dex 120 to 169. A version with its
            // top bit set reads as negative and is rejected by version <= 0.
            if (version <= 0
                    || wasmLen <= 0
                    || dexLen <= 0
                    || 20 + wasmLen + dexLen != extracted.length
                    || wasmLen > Integer.MAX_VALUE
                    || dexLen > Integer.MAX_VALUE) {
                return null;
            }
            // The int casts are exact here because both lengths were checked against
            // Integer.MAX_VALUE above.
            byte[] wasm = new byte[(int) wasmLen];
            byte[] dex = new byte[(int) dexLen];
            System.arraycopy(extracted, 20, wasm, 0, wasm.length);
            System.arraycopy(extracted, 20 + wasm.length, dex, 0, dex.length);
            return new IoniaSecurityPackage(version, wasm, dex);
        } catch (Throwable t) {
            return null;
        }
    }

    public WasmModule getModule(String name) {
        return mModules.get(name);
    }

    public synchronized boolean installPreviewAssets(Map<String, byte[]> assets) {
        return false;
    }

    public synchronized boolean installPreviewBundle(byte[] bundleBytes) {
        return false;
    }

    public void loadPreviewModule(byte[] bytes, String moduleName,
                                   ModuleLoadCallback callback) {
        if (callback != null) {
            callback.onError(new IllegalStateException("Preview-only WASM loader is unavailable"));
        }
    }

    /**
     * Returns null with a zero pointer, a null path or a bundle that is not installed; otherwise
     * it returns the native read result.
     */
    public byte[] readBundleAsset(String bundleId, String assetPath) {
        long ptr = mNativePtr;
        if (ptr == 0 || assetPath == null) {
            return null;
        }
        boolean installed = mInstalled.contains(bundleId);
        return installed
                ? nativeBundleReadAsset(ptr, bundleId, assetPath)
                : null;
    }

    public void registerAdSurface(int sid, WasmModule module, Object activity,
                                   AdCallbackListener listener) {
        registerAdSurface(sid, module, activity, listener, null);
    }

    /**
     * Without a host, the registration is dropped silently.
     */
    public void registerAdSurface(int sid, WasmModule module, Object activity,
                                   AdCallbackListener listener, Activity hostActivity) {
        HostAPIImpl host = mHostAPI;
        if (host != null) {
            host.registerAdSurface(sid, module, activity, listener, hostActivity);
        }
    }

    /**
     * Replaces any callback already stored for the id.
     */
    public void registerCallback(int instanceId, NativeCallback callback) {
        synchronized (mCallbackMap) {
            mCallbackMap.put(instanceId, callback);
        }
    }

    /**
     * A null or empty id or a null callback is ignored; an existing id is overwritten.
     */
    public void registerControlCallback(String controlId, NativeCallback callback) {
        if (controlId == null || controlId.isEmpty() || callback == null) return;
        synchronized (mControlCallbackMap) {
            mControlCallbackMap.put(controlId, callback);
        }
    }

    /**
     * Falls back to the bundled dex asset when no bytes are given. An asset read failure returns
     * false and leaves the previous flag as it was.
     */
    public synchronized boolean reinitializeSecurityHost(byte[] ioniaDexBytes) {
        if (!mInitialized || mNativePtr == 0 || mContext == null) {
            return false;
        }
        byte[] dex = ioniaDexBytes;
        if (dex == null || dex.length == 0) {
            try {
                dex = readAsset(IONIA_DEX_ASSET);
            } catch (IOException e) {
                return false;
            }
        }
        mSecurityHostInitialized = nativeInitSecurityHost(mNativePtr, mContext, dex);
        return mSecurityHostInitialized;
    }

    /**
     * Reverses retainInstance and then asks the host to destroy the surfaces of this instance and
     * unregister the ad surface under the same id.
     */
    public void releaseInstance(int instanceId) {
        synchronized (mInstances) {
            mInstances.remove(instanceId);
        }
        synchronized (mCallbackMap) {
            mCallbackMap.remove(instanceId);
        }
        HostAPIImpl host = mHostAPI;
        if (host != null) {
            host.destroySurfacesForInstance(instanceId);
            host.unregisterAdSurface(instanceId);
        }
    }

    public void resumeAllVideos() {
        HostAPIImpl host = mHostAPI;
        if (host != null) host.resumeAllVideos();
    }

    /**
     * Stores the instance and its callback under the same id, so getCallbackForInstance finds it
     * until releaseInstance removes both.
     */
    public void retainInstance(WasmAdInstance instance) {
        int id = instance.instanceId();
        synchronized (mInstances) {
            mInstances.put(id, instance);
        }
        synchronized (mCallbackMap) {
            mCallbackMap.put(id, instance.callback());
        }
    }

    /**
     * Returns false for a null runnable or before init; otherwise it returns Handler.post's
     * result. The wrapper catches every throwable so a failing task is reported instead of
     * escaping Looper.loop and ending the queue thread.
     */
    public boolean runOnRuntimeQueue(Runnable runnable) {
        if (runnable == null || !mInitialized) return false;
        return ensureRuntimeQueueHandler().post(() -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                trackRuntimeQueueThrowable(t);
            }
        });
    }

    /**
     * Sends -1 as the surface id when no surface is named.
     */
    public void setDownloadFilePath(String path) {
        setDownloadFilePath(-1, path);
    }

    public void setDownloadFilePath(int sid, String path) {
        dispatchEvent(4, new int[]{sid}, path);
    }

    /**
     * A null or empty input becomes the shared empty set. Otherwise the ids are copied in the
     * caller's order and wrapped unmodifiable, so later changes to the caller's set have no
     * effect.
     */
    public synchronized void setForceEmbeddedBundleIds(Set<String> ids) {
        mForceEmbeddedBundleIds =
                (ids == null || ids.isEmpty())
                        ? Collections.emptySet()
                        : Collections.unmodifiableSet(new LinkedHashSet<>(ids));
    }

    public synchronized void setRecoveryBaselineBundleIds(Set<String> ids) {
        mRecoveryBaselineBundleIds =
                (ids == null || ids.isEmpty())
                        ? Collections.emptySet()
                        : Collections.unmodifiableSet(new LinkedHashSet<>(ids));
    }

    public void setMediaPreConversionHook(MediaPreConversionHook hook) {
        mMediaPreConversionHook = hook;
    }

    /**
     * Needs a native handle and a started asset runtime; null bytes are dropped.
     */
    public void submitAssetFact(byte[] bytes) {
        long ptr = mNativePtr;
        if (ptr != 0
                && mAssetRuntimeInitialized
                && bytes != null) {
            nativeSubmitAssetFact(ptr, bytes);
        }
    }

    public void triggerActivityResult(int code, int resultCode, String data) {
        dispatchEvent(9,
                new int[]{code, resultCode}, data);
    }

    /**
     * Splits the 64-bit timestamp into low and high 32-bit ints. For example, 0x1_0000_0005 is
     * sent as 5 and then 1.
     */
    public void triggerAnimationFrameCallback(int sid, long timestamp) {
        dispatchEvent(2,
                new int[]{sid, (int) (timestamp & 0xFFFFFFFFL),
                        (int) ((timestamp >> 32) & 0xFFFFFFFFL)}, null);
    }

    /**
     * Sends -1 for both coordinates; only the surface id varies.
     */
    public void triggerCallback(int sid, String msg) {
        dispatchEvent(1,
                new int[]{sid, -1, -1}, null);
    }

    public void triggerCallbackWithCoords(int sid, int x, int y) {
        dispatchEvent(1,
                new int[]{sid, x, y}, null);
    }

    public void triggerConfigurationChanged(int sid, int type,
                                             int rot) {
        dispatchEvent(13,
                new int[]{sid, type, rot}, null);
    }

    /**
     * The event 8, 6 and 7 overloads differ only in their arguments: none, a surface, or a surface
     * and a view id.
     */
    public void triggerDestroy() {
        dispatchEvent(8, null, null);
    }

    public void triggerDestroy(int sid) {
        dispatchEvent(8,
                new int[]{sid}, null);
    }

    public void triggerDestroy(int sid, int vid) {
        dispatchEvent(8, new int[]{sid, vid}, null);
    }

    /**
     * Sends -1 as the state when the caller gives none.
     */
    public void triggerDownloadEvent(int sid, int event, int prog,
                                      int total) {
        triggerDownloadEvent(sid, event, -1, prog, total);
    }

    public void triggerDownloadEvent(int sid, int event, int state,
                                      int prog, int total) {
        dispatchEvent(3,
                new int[]{sid, event, state, prog, total}, null);
    }

    public void triggerInstallEvent(int sid, int state, int prog,
                                     int total, int code,
                                     String error) {
        dispatchEvent(22,
                new int[]{sid, state, prog, total, code}, error);
    }

    public void triggerInteractionEvent(int sid, int event, int vid) {
        triggerInteractionEvent(sid, event, vid, null);
    }

    public void triggerInteractionEvent(int sid, int event, int vid,
                                         String json) {
        dispatchEvent(16,
                new int[]{sid, event, vid}, json);
    }

    public void triggerInteractionEvent(int sid, int event, int vid,
                                         int subId, int pid) {
        triggerInteractionEvent(sid, event, vid, subId, pid, null);
    }

    /**
     * This overload puts vid first and sid fourth, unlike the three-int form, which starts with
     * sid.
     */
    public void triggerInteractionEvent(int sid, int event, int vid,
                                         int subId, int pid, String json) {
        dispatchEvent(16,
                new int[]{vid, subId, pid, sid, event}, json);
    }

    /**
     * Trims the image loader cache first, then the native asset cache when the asset runtime is
     * up. Event 14 is dispatched either way, and it is dropped when the pointer is zero.
     */
    public void triggerMemoryPressure(int severity) {
        MechanicalImageLoader.onTrimMemory(severity);
        if (mNativePtr != 0 && mAssetRuntimeInitialized) {
            nativeAssetMemoryPressure(mNativePtr);
        }
        dispatchEvent(14,
                new int[]{severity}, null);
    }

    public void triggerNewIntent(String uri) {
        dispatchEvent(10, null, uri);
    }

    public void triggerOverlayDismiss(int sid, int vid, int ox) {
        dispatchEvent(17,
                new int[]{sid, vid, ox}, null);
    }

    public void triggerPause() {
        dispatchEvent(6, null, null);
    }

    public void triggerPause(int sid) {
        dispatchEvent(6, new int[]{sid}, null);
    }

    public void triggerPause(int sid, int vid) {
        dispatchEvent(6, new int[]{sid, vid}, null);
    }

    public void triggerPermissionResult(int code, String result) {
        dispatchEvent(11,
                new int[]{code}, result);
    }

    public void triggerResume() {
        dispatchEvent(7, null, null);
    }

    public void triggerResume(int sid) {
        dispatchEvent(7, new int[]{sid}, null);
    }

    public void triggerResume(int sid, int vid) {
        dispatchEvent(7, new int[]{sid, vid}, null);
    }

    /**
     * Shares event 12 with triggerWindowFocusChanged but sends 3 or 2 in the third slot where that
     * method sends 1 or 0.
     */
    public void triggerSurfaceWindowFocusChanged(int sid, int wid,
                                                  boolean gained) {
        dispatchEvent(12,
                new int[]{sid, wid, gained ? 3 : 2}, null);
    }

    public void triggerTimer(int sid) {
        dispatchEvent(5,
                new int[]{sid}, null);
    }

    /**
     * Eleven ints; the timestamp is split into low and high words as in
     * triggerAnimationFrameCallback.
     */
    public void triggerTouch(int sid, int action, int pointerId, int x,
                              int y, int keys, int screenX,
                              int screenY, int dx, long timestamp) {
        dispatchEvent(15,
                new int[]{sid, action, pointerId, x, y, keys, screenX,
                        screenY, dx, (int) (timestamp & 0xFFFFFFFFL),
                        (int) ((timestamp >> 32) & 0xFFFFFFFFL)}, null);
    }

    public void triggerWindowFocusChanged(int sid, int wid,
                                           boolean hasFocus) {
        dispatchEvent(12,
                new int[]{sid, wid, hasFocus ? 1 : 0}, null);
    }

    /**
     * Unknown names are ignored. The module is removed from the cache and marked unloaded before
     * the native unload, so the cache never returns it again.
     */
    public void unloadModule(String moduleName) {
        WasmModule mod = mModules.remove(moduleName);
        if (mod == null) return;
        mod.markUnloaded();
        long ptr = mNativePtr;
        if (ptr != 0) nativeUnloadModule(ptr, moduleName);
    }

    public void unregisterAdSurface(int sid) {
        HostAPIImpl host = mHostAPI;
        if (host != null) host.unregisterAdSurface(sid);
    }

    public void unregisterCallback(int instanceId) {
        synchronized (mCallbackMap) {
            mCallbackMap.remove(instanceId);
        }
    }

    /**
     * Removes the entry only when the stored callback is this same object. An older callback's
     * unregister therefore cannot drop a newer registration under the same id.
     */
    public void unregisterControlCallback(String controlId, NativeCallback callback) {
        if (controlId == null || controlId.isEmpty()) return;
        synchronized (mControlCallbackMap) {
            NativeCallback current = mControlCallbackMap.get(controlId);
            if (current == callback) {
                mControlCallbackMap.remove(controlId);
            }
        }
    }

    public SurfaceSessionRegistry surfaceSessions() {
        return mSurfaceSessions;
    }

    /**
     * True only while the auction core policy is on and the name is "core", which is also the core
     * bundle's id.
     */
    private static boolean isPricingPolicyModule(String moduleName) {
        return shouldPrepareAuctionCore()
                && pricingPolicyModuleName().equals(moduleName);
    }

    private static boolean shouldPrepareAuctionCore() {
        return CoreProductPolicy.auctionCoreEnabled(2);
    }

    private static String pricingPolicyModuleName() {
        return "core";
    }

    /**
     * The lambda reads mNativePtr when it runs, not when it is created. Its three arguments are
     * passed on in order, followed by CORE_LOADER_ABI and flags 2.
     */
    private BundleManager.Loader loaderFor(String bundleId) {
        return (stagingDir, activation, policy) -> nativeLoadBundle(
                mNativePtr,
                bundleId,
                stagingDir,
                activation,
                policy,
                CORE_LOADER_ABI,
                2);
    }

    /**
     * Returns zero on failure, which initInternal treats as "no runtime".
     */
    private native long nativeInit(int outputCapacity);

    private native boolean nativeInitSecurityHost(long ptr, Context ctx,
                                                   byte[] ioniaDexBytes);

    /**
     * Static and takes no runtime pointer, so extraction works before init.
     */
    private static native byte[] nativeExtractIoniaSecurityPackage(byte[] packageBytes,
                                                                    long expectedVersion);

    /**
     * Static like the extractor, so the publisher settings methods below need no initialized
     * runtime.
     */
    private static native String nativePublisherSettingsSnapshot();

    private static native boolean nativePutPublisherSetting(String key, String value);

    private native boolean nativeInitPricingPolicyStore(long ptr, String cacheDir);

    private native boolean nativeInitSchedulerPolicyStore(long ptr, String root);

    private native boolean nativeLoadBundle(long ptr, String bundleId,
                                             byte[] manifest, long pathCrc,
                                             int secVersion,
                                             int abi, int flags);

    private native void nativeSetHostAPI(long ptr,
                                          HostAPIImpl hostApi);

    private native void nativeDispatchEvent(long ptr, int eventType,
                                             int[] args, String json);

    private native boolean nativeInitAssetRuntime(long ptr, String cacheDir);

    private native boolean nativeSubmitAssetFact(long ptr, byte[] bytes);

    private native boolean nativeClearAssetCache(long ptr);

    private native boolean nativeAssetMemoryPressure(long ptr);

    private native byte[] nativeBundleReadAsset(long ptr, String bundleId,
                                                 String entryPath);

    private native long nativeLoadPreviewModule(long ptr, byte[] bytes,
                                                 String moduleName, int domain);

    private native long nativeLoadModuleFromBundle(long ptr, String bundleId,
                                                    String entryAssetPath,
                                                    String moduleName,
                                                    int domain);

    private native long nativeLoadSecurityModule(long ptr, byte[] bytes,
                                                 String moduleName);

    private native boolean nativeDispatchHttpResponse(long ptr, int reqId,
                                                       int code, int flags,
                                                       String statusText,
                                                       byte[] body);

    private native void nativeUnloadModule(long ptr, String moduleName);

    private native void nativeDestroy(long ptr);

    public static String publisherSettingsSnapshot() {
        return nativePublisherSettingsSnapshot();
    }

    public static boolean putPublisherSetting(String key, String value) {
        return nativePutPublisherSetting(key, value);
    }

    /**
     * Assembles four bytes low byte first, masking each so there is no sign extension; bytes 01 02
     * 00 00 give 0x0201 = 513, and the result ranges from 0 to 2^32-1.
     */
    private static long readLe32(byte[] bytes, int offset) {
        return ((long) bytes[offset] & 0xff)
                | ((long) (bytes[offset + 1] & 0xff) << 8)
                | ((long) (bytes[offset + 2] & 0xff) << 16)
                | ((long) (bytes[offset + 3] & 0xff) << 24);
    }

    /**
     * The low word comes from offset and the high word from offset+4; bytes 05 00 00 00 01 00 00
     * 00 give 0x1_0000_0005.
     */
    private static long readLe64(byte[] bytes, int offset) {
        return readLe32(bytes, offset)
                | (readLe32(bytes, offset + 4) << 32);
    }

    /**
     * Stored per instance id or per control id and looked up by getCallbackForInstance and
     * getControlCallback.
     */
    public interface NativeCallback {
        void onCallback(String event, String msg);
    }

    /**
     * Called on the caller's thread for errors found before queuing and on the main thread for
     * every queued result and cache hit.
     */
    public interface ModuleLoadCallback {
        void onSuccess(WasmModule module);

        void onError(Exception cause);
    }
}
