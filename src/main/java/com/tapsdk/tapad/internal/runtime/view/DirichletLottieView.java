package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.RustResolvedAsset;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Self-contained Lottie view for the shared runtime.
 * <p>
 * Loads Lottie JSON from local files, bundle assets or HTTPS URLs on a background
 * thread, repairs keyframes that lack a start or end value, and then parses it.
 */
public class DirichletLottieView extends LottieAnimationView {

  private static final String TAG = "DirichletLottieView";

  /**
   * URLs with this prefix are read from the runtime's "core" bundle. Any other non-file URL goes
   * to the HTTPS reader.
   */
  private static final String BUNDLE_ASSET_SCHEME = "asset://";

  /** Upper bound for the size of Lottie JSON that is read into memory. */
  private static final int MAX_API_LOTTIE_BYTES = 4 * 1024 * 1024;

  /**
   * One client is shared by all instances. Its own connection retry is off because
   * readProviderLottieJson makes up to three attempts itself.
   */
  private static final OkHttpClient PROVIDER_LOTTIE_CLIENT = new OkHttpClient.Builder()
      .cache(null)
      .retryOnConnectionFailure(false)
      .connectTimeout(12, TimeUnit.SECONDS)
      .readTimeout(25, TimeUnit.SECONDS)
      .build();

  /**
   * Tracks whether animation should be playing (survives view detach/reattach).
   */
  private volatile boolean playing;

  /**
   * The URL currently bound to this view. Used to discard results from
   * stale background loads when the URL changes quickly.
   */
  private volatile String pendingUrl;
  /**
   * Bumped by setUrl and release. Each background load captures its value, so after a URL change
   * such as A to B and back to A, the first A load is still dropped because its generation no
   * longer matches.
   */
  private volatile long loadGeneration;

  /**
   * When true, automatically start animation once the composition load completes.
   */
  private volatile boolean autoplay = true;
  /**
   * Set only by release. After that, setUrl returns early and isCurrentLoad is always false.
   */
  private volatile boolean released;

  public DirichletLottieView(Context context) {
    super(context);
    // FIT_CENTER is the starting scale type for every instance.
    setScaleType(ImageView.ScaleType.FIT_CENTER);
  }

  /**
   * Parses {@code asset://splash.json} → {@code splash.json} (relative to bundle root).
   */
  public static String bundleAssetPath(String url) {
    // Returns null for null, empty or non-asset URLs, so the caller can tell "not an asset" from a
    // path.
    if (url == null || url.isEmpty() || !url.startsWith(BUNDLE_ASSET_SCHEME)) {
      return null;
    }
    int start = BUNDLE_ASSET_SCHEME.length();
    while (start < url.length() && url.charAt(start) == '/') {
      start++;
    }
    if (start >= url.length()) return null;
    return url.substring(start);
  }

  private void clearAnimationState() {
    playing = false;
    cancelAnimation();
    clearAnimation();
  }

  /**
   * Objects and arrays are rebuilt from their text, so a value copied into another keyframe is a
   * new instance, not one shared with its source. Other values are returned as they are.
   */
  private static Object cloneJson(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      return new JSONObject(value.toString());
    }
    if (value instanceof JSONArray) {
      return new JSONArray(value.toString());
    }
    return value;
  }

  /**
   * Gives the "s" of the first later keyframe object that has one. It is used as the fallback for
   * a missing "e".
   */
  private static Object findNext(JSONArray keyframes, int index) throws JSONException {
    for (int i = index + 1; i < keyframes.length(); i++) {
      JSONObject next = keyframes.optJSONObject(i);
      if (next != null && next.has("s")) {
        return next.get("s");
      }
    }
    return null;
  }

  /**
   * Walks backwards and, for the nearest earlier keyframe that has either key, prefers its "e"
   * over its "s".
   */
  private static Object findPrev(JSONArray keyframes, int index) throws JSONException {
    for (int i = index - 1; i >= 0; i--) {
      JSONObject prev = keyframes.optJSONObject(i);
      if (prev == null) {
        continue;
      }
      if (prev.has("e")) {
        return prev.get("e");
      }
      if (prev.has("s")) {
        return prev.get("s");
      }
    }
    return null;
  }

  /**
   * Runs on the IO thread. The checks go in order: a local file URI first, then any non-asset URL
   * to HTTPS, then the bundle. Every failure gives null.
   */
  private String loadLottieJson(String url) {
    if (url == null || url.isEmpty()) {
      return null;
    }
    if (RustResolvedAsset.isLocalFileUri(url)) {
      try {
        return RustResolvedAsset.readUtf8Bounded(url, MAX_API_LOTTIE_BYTES);
      } catch (IOException e) {
        return null;
      }
    }
    if (!url.startsWith(BUNDLE_ASSET_SCHEME)) {
      return readProviderLottieJson(url);
    }
    String assetPath = bundleAssetPath(url);
    if (TextUtils.isEmpty(assetPath)) {
      return null;
    }
    DirichletRuntime runtime = DirichletRuntime.getInstance();
    byte[] data = runtime.readBundleAsset("core", assetPath);
    if (data == null && assetPath.indexOf('.') < 0) {
      data = runtime.readBundleAsset("core", assetPath + ".json");
    }
    if (data == null) {
      return null;
    }
    return new String(data, StandardCharsets.UTF_8);
  }

  /**
   * Runs on the main thread. If autoplay is off and nothing was playing, it only sets the
   * composition. When the view is detached, onAttachedToWindow starts playback later.
   */
  private void onCompositionLoaded(LottieComposition composition) {
    setComposition(composition);
    if (autoplay || playing) {
      playing = true;
      if (isAttachedToWindow()) {
        playAnimation();
      }
    }
  }

  /**
   * Reads provider Lottie JSON over HTTPS, retrying up to three times on I/O failure.
   */
  private String readProviderLottieJson(String url) {
    // Only HTTPS is fetched. Other schemes return null without any request.
    if (!url.startsWith("https://")) {
      return null;
    }
    Request request;
    try {
      // The builder throws IllegalArgumentException for a malformed URL. That is treated as a
      // failed load.
      request = new Request.Builder().url(url).get().build();
    } catch (IllegalArgumentException e) {
      return null;
    }
    // Makes up to three attempts, waiting 400 ms before the second and 800 ms before the third.
    // Only an IOException leads to a retry: a non-success status or an oversized body returns null
    // at once.
    for (int attempt = 0; attempt < 3; attempt++) {
      if (attempt > 0) {
        try {
          Thread.sleep(400L * attempt);
        } catch (InterruptedException e) {
          // The interrupt flag is restored so the executor thread can still see it.
          Thread.currentThread().interrupt();
          return null;
        }
      }
      try (Response response = PROVIDER_LOTTIE_CLIENT.newCall(request).execute()) {
        ResponseBody body = response.body();
        // contentLength is -1 when the server does not send it. Such bodies pass here and are
        // limited by the byte count below.
        if (!response.isSuccessful() || body == null || body.contentLength() > MAX_API_LOTTIE_BYTES) {
          return null;
        }
        try (InputStream in = body.byteStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
          int total = 0;
          byte[] chunk = new byte[8 * 1024];
          while (true) {
            int n = in.read(chunk);
            if (n == -1) {
              break;
            }
            total += n;
            // The total is checked before the write, so the buffer never holds more than the 4 MiB
            // limit.
            if (total > MAX_API_LOTTIE_BYTES) {
              return null;
            }
            buffer.write(chunk, 0, n);
          }
          return buffer.toString(StandardCharsets.UTF_8.name());
        }
      } catch (IOException e) {
        // Retry on the next attempt.
      }
    }
    return null;
  }

  /**
   * Keyframes are patched in order, so a later keyframe's backward search sees values already
   * filled in earlier. Example: [{s:1,e:2},{e:5},{s:9}] gives the second keyframe s=2 from the
   * first's e, and the third e=9 from its own s, because no later keyframe has an "s".
   */
  private static void sanitizeKeyframes(JSONArray keyframes) throws JSONException {
    for (int i = 0; i < keyframes.length(); i++) {
      JSONObject keyframe = keyframes.optJSONObject(i);
      if (keyframe == null) {
        continue;
      }
      boolean hasStart = keyframe.has("s");
      boolean hasEnd = keyframe.has("e");
      // Keyframes with neither key, such as a final hold with only a time, are left untouched.
      if (!hasStart && !hasEnd) {
        continue;
      }

      if (!hasStart) {
        Object value = findPrev(keyframes, i);
        if (value == null && hasEnd) {
          value = keyframe.get("e");
        }
        if (value != null) {
          keyframe.put("s", cloneJson(value));
        }
      }
      if (!hasEnd) {
        Object value = findNext(keyframes, i);
        // This checks the object again instead of using hasStart, so a start filled in just above
        // counts as the fallback.
        if (value == null && keyframe.has("s")) {
          value = keyframe.get("s");
        }
        if (value != null) {
          keyframe.put("e", cloneJson(value));
        }
      }
    }
  }

  /**
   * On any JSON error the original text is returned unchanged, and the Lottie parse then reports
   * the failure.
   */
  private static String sanitizeLottieJson(String json) {
    if (TextUtils.isEmpty(json)) {
      return json;
    }
    try {
      JSONObject root = new JSONObject(json);
      // The root must be an object. An array root throws and falls back to the raw text.
      sanitizeNode(root);
      return root.toString();
    } catch (JSONException ignored) {
      return json;
    }
  }

  /**
   * A depth-first walk. Any object whose "k" is a non-empty array starting with an object is
   * treated as a keyframe list. Static values such as "k":[0,0] are skipped because their first
   * element is a number.
   */
  private static void sanitizeNode(Object node) throws JSONException {
    if (node instanceof JSONObject) {
      JSONObject object = (JSONObject) node;
      Object value = object.opt("k");
      if (value instanceof JSONArray) {
        JSONArray keyframes = (JSONArray) value;
        if (keyframes.length() > 0 && keyframes.optJSONObject(0) != null) {
          sanitizeKeyframes(keyframes);
        }
      }
      // names() is null for an empty object, which has nothing to visit.
      JSONArray names = object.names();
      if (names == null) {
        return;
      }
      for (int i = 0; i < names.length(); i++) {
        String key = names.optString(i);
        if (key == null || key.isEmpty()) {
          continue;
        }
        sanitizeNode(object.opt(key));
      }
      return;
    }
    if (node instanceof JSONArray) {
      JSONArray array = (JSONArray) node;
      for (int i = 0; i < array.length(); i++) {
        sanitizeNode(array.get(i));
      }
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Playback resumes only when playing is still set, a composition exists and the animator is
    // not already running.
    if (playing && getComposition() != null && !isAnimating()) {
      playAnimation();
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    // A draw exception is caught and playback cancelled, so a failing frame stops the animation
    // instead of leaving the draw pass.
    try {
      super.onDraw(canvas);
    } catch (Exception e) {
      e.getMessage();
      cancelAnimation();
    }
  }

  /**
   * Final lifecycle teardown. Unlike {@link #setUrl(String)} with null/empty,
   * release blocks future loads for this view instance.
   */
  public void release() {
    // released is set first, so a main-thread callback that is already queued fails isCurrentLoad.
    // The generation bump and null pendingUrl make sure as well.
    released = true;
    loadGeneration++;
    pendingUrl = null;
    clearAnimationState();
  }

  /**
   * Controls whether the animation starts automatically after the composition
   * loads. When {@code false}, call {@link #playAnimation()} manually.
   */
  public void setAutoplay(boolean autoplay) {
    this.autoplay = autoplay;
    // Turning autoplay off also clears playing, so a reattach or a later load will not restart the
    // animation.
    if (!autoplay) {
      playing = false;
      pauseAnimation();
    } else if (getComposition() != null) {
      playing = true;
      if (isAttachedToWindow()) {
        playAnimation();
      }
    }
  }

  @Override
  public void setProgress(float progress) {
    // Read before the seek. With autoplay on, or when the animation was playing, a seek keeps it
    // playing instead of leaving it stopped at that frame.
    boolean shouldContinuePlaying = autoplay || playing;
    super.setProgress(progress);
    if (shouldContinuePlaying && getComposition() != null) {
      playing = true;
      if (isAttachedToWindow()) {
        playAnimation();
      }
    }
  }

  public void setUrl(String url) {
    if (released) {
      return;
    }
    // An empty URL cancels any load in flight by bumping the generation, and stops the animation.
    // It does not block later calls the way release does.
    if (TextUtils.isEmpty(url)) {
      loadGeneration++;
      pendingUrl = null;
      clearAnimationState();
      invalidate();
      return;
    }
    // The same URL is not loaded again while it is pending or shown. After a failure, onLoadFailed
    // clears pendingUrl, so setting the same URL again retries it.
    if (url.equals(pendingUrl)) {
      return;
    }

    long generation = ++loadGeneration;
    pendingUrl = url;
    clearAnimationState();

    fetchAndLoad(url, generation);
  }

  /**
   * Staleness is checked twice: before the parse, to skip work for an outdated load, and again on
   * the main thread, because setUrl may run while the parse is going on.
   */
  private void fetchAndLoad(final String url, final long generation) {
    AsyncExecutor.tryExecuteIO(() -> {
      String json = loadLottieJson(url);
      // The failure is reported here, and the combined check below then returns.
      if (TextUtils.isEmpty(json)) {
        onLoadFailed(url, generation);
      }
      if (TextUtils.isEmpty(json) || !isCurrentLoad(url, generation)) {
        return;
      }
      String compositionJson = sanitizeLottieJson(json);
      long parseStartedAt = System.nanoTime();
      LottieResult<LottieComposition> result =
          LottieCompositionFactory.fromJsonStringSync(compositionJson, null);
      LottieComposition composition = result.getValue();
      if (composition == null) {
        Throwable error = result.getException();
        if (error != null) {
          error.getMessage();
        }
        onLoadFailed(url, generation);
        return;
      }
      long parseMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - parseStartedAt);
      AsyncExecutor.runOnMain(() -> {
        if (!isCurrentLoad(url, generation)) {
          return;
        }
        onCompositionLoaded(composition);
        composition.getBounds().width();
        composition.getBounds().height();
      });
    });
  }

  /**
   * All three conditions must hold: the view is not released, no newer setUrl or clear has
   * happened, and the URL still matches.
   */
  private boolean isCurrentLoad(String url, long generation) {
    return !released && generation == loadGeneration && url.equals(pendingUrl);
  }

  /**
   * Only the current load clears pendingUrl. A failure from an outdated load leaves the newer URL
   * alone.
   */
  private void onLoadFailed(final String url, final long generation) {
    AsyncExecutor.runOnMain(() -> {
      if (isCurrentLoad(url, generation)) {
        pendingUrl = null;
      }
    });
  }

  /**
   * Sets whether the animation loops. {@code true} → infinite, {@code false}
   * → play once.
   */
  public void setLooping(boolean loop) {
    // -1 repeats the animation indefinitely.
    setRepeatCount(loop ? -1 : 0);
  }

  /**
   * Control playback speed. Delegates to the underlying animator.
   */
  @Override
  public void setSpeed(float speed) {
    super.setSpeed(speed);
  }
}
