/*
 * Connects one reward ad session, which is either hosted by the provider or rendered natively, to
 * Core through JSON callback facts. Provider events such as show, click, close and reward are each
 * turned into a fact tagged with the track id and passed to RewardHost.resolve. The commands that
 * come back are applied by applyCallbackCommand. Those commands can fire business listener
 * callbacks, run close and exit-guard steps, tear the session down, or schedule a later fact with
 * a token after a delay. RewardHost supplies main-thread dispatch, delayed posting, show admission
 * and Core resolution. NativeCoreSession forwards presenter requests to the native adapter.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeFullscreenBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardPresenter;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardSession;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediationRewardSession extends AdapterAdCandidate<AdapterRewardSession>
    implements ProviderExitGuardPresenter.OrderedHostEvents {
  /**
   * Grace period passed to scheduleIoniaWindowEnd when a provider-hosted session reports close;
   * 500 ms after the close the window end is scheduled.
   */
  private static final long IONIA_PROVIDER_CLOSE_GRACE_MS = 500L;

  private final RewardHost rewardHost;
  private final AdapterHostedRewardSession hostedSession;
  private final AdapterNativeRewardSession nativeSession;
  /**
   * Created for every instance, but it is installed as the adapter's event sink and handed to
   * ProviderRewardPresenter only for native sessions.
   */
  private final NativeCoreSession coreSession = new NativeCoreSession();
  /**
   * Set only in showOnMain for hosted sessions; disposeExitGuard nulls it before disposing, so
   * later events see no guard.
   */
  private ProviderExitGuardPresenter exitGuardPresenter;
  private ProviderRewardPresenter providerPresenter;
  private DirichletRewardVideoAd.RewardAdInteractionListener interactionListener;

  public MediationRewardSession(AdapterRewardSession session) {
    this(session, new AndroidRewardHost());
  }

  public MediationRewardSession(AdapterRewardSession session, RewardHost rewardHost) {
    super(session);
    this.rewardHost = rewardHost;
    hostedSession = session instanceof AdapterHostedRewardSession
        ? (AdapterHostedRewardSession) session
        : null;
    nativeSession = session instanceof AdapterNativeRewardSession
        ? (AdapterNativeRewardSession) session
        : null;
    // Rejects a session that implements neither capability, and also one that implements both, so
    // exactly one of hostedSession and nativeSession is non-null from here on.
    if ((hostedSession != null) == (nativeSession != null)) {
      throw new IllegalArgumentException("Reward session must expose exactly one presentation capability");
    }
    // Hosted sessions deliver provider events straight to this object; native sessions deliver
    // them to coreSession, which relays them only while the provider session is not released.
    getSession().setEventSink(nativeSession == null ? this : coreSession);
  }

  public void setRewardAdInteractionListener(DirichletRewardVideoAd.RewardAdInteractionListener listener) {
    interactionListener = listener;
  }

  /**
   * May run the show synchronously when called on the main thread, otherwise it is posted there.
   */
  public void showRewardVideoAd(Activity activity) {
    rewardHost.runOnMain(() -> showOnMain(activity));
  }

  @Override
  public void dispatchDestroyOnMain(Runnable work) {
    rewardHost.runOnMain(work);
  }

  @Override
  public boolean usesProviderFullscreenSurface() {
    return hostedSession != null;
  }

  /**
   * Clears the relay sink first so no provider events arrive during teardown; each field is nulled
   * before dispose so a re-entrant call finds nothing left to dispose twice.
   */
  @Override
  public void onBeforeSessionDestroy() {
    coreSession.clearProviderEventSink();
    disposeExitGuard();
    ProviderRewardPresenter presenter = providerPresenter;
    providerPresenter = null;
    if (presenter != null) presenter.dispose();
  }

  @Override
  public void onClick(View view) {
    // The guard learns of the click at once, before Core answers and whatever Core decides.
    ProviderExitGuardPresenter guard = exitGuardPresenter;
    if (guard != null) guard.onProviderClicked();
    // Core's reply decides how the click counts: as a click marker only, or as a full click that
    // reaches the base class and the listener; any other reply, or a reply after the candidate is
    // destroyed, is ignored.
    rewardHost.resolve(callbackFact("click"), command -> {
      if (isCandidateDestroyed()) return;
      if (isCommand(command, "recordIoniaClickMarker")) {
        markIoniaDeclaredClick(1);
        return;
      }
      if (isCommand(command, "onAdClick")) {
        super.onClick(view);
        DirichletRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
        if (listener != null) deliverBusinessCallback(listener::onAdClick);
      }
    });
  }

  @Override
  public void onRewardVerify(
      boolean success, int amount, String name, int code, String message) {
    // The five-argument form carries no reward id, so the reward source is sent as an empty
    // string.
    onRewardVerified(success, amount, name, code, message, "");
  }

  @Override
  public void onShow(View view) {
    // Only provider-hosted sessions open the window here, before Core is asked about the show.
    if (hostedSession != null) beginIoniaWindow();
    // The base show handling, the guard notification and the listener all wait for Core to answer
    // with an onAdShow command that has a payload.
    resolveSimpleCallback("show", "onAdShow", () -> {
      super.onShow(view);
      onOriginalProviderShown();
      DirichletRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
      if (listener != null) deliverBusinessCallback(listener::onAdShow);
    });
  }

  @Override
  public void onCreativeClick(View creativeView) {
    onClick(creativeView);
  }

  @Override
  public void onClose() {
    // Close handling always runs on the main thread, even when the provider reports it from
    // another thread.
    rewardHost.runOnMain(this::onProviderCloseOnMain);
  }

  @Override
  public void onPresentationStarted(Activity activity) {
    effects().codebitShow(this, activity);
  }

  @Override
  public void onRewardVerified(
      boolean success,
      int amount,
      String name,
      int code,
      String message,
      String rewardId) {
    onRewardVerified(success, amount, name, code, message, rewardId, null);
  }

  @Override
  public void onRewardVerified(
      boolean success,
      int amount,
      String name,
      int code,
      String message,
      String rewardId,
      Runnable completion) {
    try {
      // Null strings become empty strings, so the reward fact always carries all six fields.
      JSONObject fact = callbackFact("reward")
          .put("success", success)
          .put("amount", amount)
          .put("name", safe(name))
          .put("code", code)
          .put("message", safe(message))
          .put("reward_source", safe(rewardId));
      resolveCallback(fact, completion);
    } catch (Throwable ignored) {
      if (completion != null) rewardHost.runOnMain(completion);
    }
  }

  @Override
  public void onExitGuardClosed() {
    resolveCallback(callbackFact("exit_guard_closed"), null);
  }

  @Override
  public void onSessionDestroyRequested() {
    resolveCallback(callbackFact("destroy"), null);
  }

  private void applyCallbackCommand(JSONObject command) {
    // A command without an object payload is ignored entirely, even for names whose handling never
    // reads the payload; unknown names are ignored as well.
    if (command == null) return;
    JSONObject payload = command.optJSONObject("payload");
    if (payload == null) return;
    switch (command.optString("name", "")) {
      case "evaluateProviderClose" -> evaluateProviderClose();
      case "onAdClose" -> {
        dispatchCloseEffects();
        DirichletRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
        if (listener != null) deliverBusinessCallback(listener::onAdClose);
        // With preserve_exit_guard the guard stays alive after the close callback; the return
        // leaves the method, not just the case.
        if (payload.optBoolean("preserve_exit_guard", false)) return;
        disposeExitGuard();
      }
      case "disposeRewardExitGuard" -> disposeExitGuard();
      case "rewardCallbackBatch" -> {
        // A batch is applied in array order by recursion, so nested batches are also expanded;
        // entries that are not objects arrive as null and are skipped.
        JSONArray commands = payload.optJSONArray("commands");
        if (commands == null) return;
        for (int i = 0; i < commands.length(); i++) {
          applyCallbackCommand(commands.optJSONObject(i));
        }
      }
      case "disposeRewardSession" -> cleanupTerminalSession();
      case "disposeRewardResources" -> {
        // Either preserve flag keeps the session alive and schedules a destroy_timeout fact after
        // retention_ms; with neither flag the session is torn down at once.
        if (!payload.optBoolean("preserve_exit_guard", false)) disposeExitGuard();
        if (payload.optBoolean("preserve_callbacks", false)
            || payload.optBoolean("preserve_exit_guard", false)) {
          scheduleCoreFact(payload, "retention_ms", "destroy_timeout");
        } else {
          cleanupTerminalSession();
        }
      }
      case "onRewardVerify" -> applyRewardCommand(command);
      case "awaitRewardClose" -> scheduleCoreFact(payload, "delay_ms", "close_timeout");
      case "awaitExitGuardClose" -> scheduleCoreFact(payload, "delay_ms", "exit_guard_timeout");
      default -> {
      }
    }
  }

  private void applyRewardCommand(JSONObject command) {
    // Every field must have its exact JSON type; a missing or mistyped field, including
    // submit_reward_verification, which is read from the command itself and not from its payload,
    // drops the whole reward silently.
    if (!isCommand(command, "onRewardVerify")) return;
    JSONObject payload = command.optJSONObject("payload");
    Object success = payload == null ? null : payload.opt("success");
    Object amount = payload == null ? null : payload.opt("amount");
    Object name = payload == null ? null : payload.opt("name");
    Object code = payload == null ? null : payload.opt("code");
    Object message = payload == null ? null : payload.opt("message");
    Object source = payload == null ? null : payload.opt("reward_source");
    Object submitVerification = command.opt("submit_reward_verification");
    if (!(success instanceof Boolean) || !(amount instanceof Number) || !(name instanceof String)
        || !(code instanceof Number) || !(message instanceof String) || !(source instanceof String)
        || !(submitVerification instanceof Boolean)) {
      return;
    }
    long amountValue = ((Number) amount).longValue();
    long codeValue = ((Number) code).longValue();
    // Values are range-checked as longs before narrowing, so an amount of 3000000000 is rejected
    // instead of wrapping to a negative int.
    if (amountValue < Integer.MIN_VALUE || amountValue > Integer.MAX_VALUE
        || codeValue < Integer.MIN_VALUE || codeValue > Integer.MAX_VALUE) {
      return;
    }
    boolean verified = (Boolean) success;
    int rewardAmount = (int) amountValue;
    String rewardName = (String) name;
    int rewardCode = (int) codeValue;
    String rewardMessage = (String) message;
    // Order: internal reward effects first, then the optional verification submission for this
    // track id, then the business listener.
    effects().onRewardVerify(this, verified, rewardAmount, rewardName, rewardCode, rewardMessage, (String) source);
    if ((Boolean) submitVerification) {
      MediationControlBridge.submitRewardVerification(getTrackId());
    }
    DirichletRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
    if (listener != null) {
      deliverBusinessCallback(() -> listener.onRewardVerify(verified, rewardAmount, rewardName, rewardCode, rewardMessage));
    }
  }

  // Reports the named fact back to Core after the requested delay, tagged with Core's token.
  private void scheduleCoreFact(JSONObject command, String intervalField, String factName) {
    // The parameter receives a command's payload; a non-numeric delay or token, a negative delay,
    // or a token of zero or below schedules nothing.
    Object delayValue = command.opt(intervalField);
    Object tokenValue = command.opt("token");
    if (!(delayValue instanceof Number) || !(tokenValue instanceof Number)) return;
    long delay = ((Number) delayValue).longValue();
    long token = ((Number) tokenValue).longValue();
    if (delay < 0 || token <= 0) return;
    // A delay of 0 is still posted, so the fact is sent on a later pass of the main loop and never
    // inline.
    rewardHost.postDelayed(() -> {
      JSONObject fact = callbackFact(factName);
      try {
        // If the token cannot be stored, the fact is dropped rather than sent without it.
        fact.put("token", token);
      } catch (Exception ignored) {
        return;
      }
      resolveCallback(fact, null);
    }, delay);
  }

  private void showOnMain(Activity activity) {
    // Nothing is shown once the candidate is destroyed or when the host refuses the fullscreen
    // claim.
    if (!isCandidateDestroyed() && rewardHost.claimShow(this, activity)) {
      JSONObject show = callbackFact("start");
      try {
        show.put("callback_contract", "reward_settlement_v1");
        show.put("presentation", hostedSession != null ? "provider_hosted" : "core_hosted");
      } catch (Exception ignored) {
        // A start fact that cannot be built ends the session instead of showing without Core being
        // told.
        cleanupTerminalSession();
        return;
      }
      // The start fact is resolved before presenting, and any command it returns is applied
      // through applyCallbackCommand.
      resolveCallback(show, null);
      ProviderRewardLoadFacts facts = buildRewardLoadFacts();
      if (hostedSession != null) {
        // The guard is prepared before hostedSession.show, so onOriginalProviderShown and onClick
        // can reach it when the provider reports them.
        exitGuardPresenter = rewardHost.prepareExitGuard(activity, facts, this);
      }
      effects().spaceShow(this, activity);
      if (nativeSession != null) {
        providerPresenter = ProviderRewardPresenter.show(activity, coreSession, this, facts);
      } else {
        // Hosted sessions record codebitShow here, just before the provider shows;
        // onPresentationStarted records it otherwise.
        effects().codebitShow(this, activity);
        hostedSession.show(activity);
      }
    }
  }

  private ProviderRewardLoadFacts buildRewardLoadFacts() {
    return new ProviderRewardLoadFacts(getRequestId(), getTrackId());
  }

  private void onOriginalProviderShown() {
    ProviderExitGuardPresenter guard = exitGuardPresenter;
    if (guard != null) guard.onProviderShown();
  }

  private void onProviderCloseOnMain() {
    // Native sessions go straight to the final close fact; hosted ones first end touch
    // observation, schedule the window end and ask Core with a provider_close fact.
    if (hostedSession == null) {
      resolveFinalClose();
      return;
    }
    IoniaProviderTouchObserver.get().end(this);
    scheduleIoniaWindowEnd(IONIA_PROVIDER_CLOSE_GRACE_MS);
    resolveCallback(callbackFact("provider_close"), null);
  }

  private void evaluateProviderClose() {
    // With a guard present, the final close is handed to the guard as a callback instead of
    // running at once.
    Runnable resolve = this::resolveFinalClose;
    ProviderExitGuardPresenter guard = exitGuardPresenter;
    if (guard != null) {
      guard.onProviderClosed(resolve);
    } else {
      resolve.run();
    }
  }

  private JSONObject callbackFact(String event) {
    JSONObject fact = new JSONObject();
    // Put failures are swallowed, so the returned fact may be partly filled; a null track id or
    // event becomes an empty string.
    try {
      fact.put("track_id", safe(getTrackId()));
      fact.put("event", safe(event));
    } catch (Throwable ignored) {
    }
    return fact;
  }

  private void resolveFinalClose() {
    resolveCallback(callbackFact("close"), null);
  }

  private void resolveSimpleCallback(String event, String expectedCommand, Runnable completion) {
    // Only onCommand is given here, and the completion runs only for the expected command name
    // with a payload while the candidate is alive.
    rewardHost.resolve(callbackFact(event), command -> {
      if (!isCandidateDestroyed() && isCommand(command, expectedCommand)) completion.run();
    });
  }

  private void resolveCallback(JSONObject fact, Runnable completion) {
    // Both outcomes run the completion through finally, so it runs once even when applying a
    // command or the cleanup throws; an error code from Core always ends the session.
    rewardHost.resolve(fact, new MediationRuntimeCoreBridge.RewardCallbackCommandReceiver() {
      @Override
      public void onCommand(JSONObject command) {
        try {
          applyCallbackCommand(command);
        } finally {
          if (completion != null) completion.run();
        }
      }

      @Override
      public void onError(int terminalCode) {
        try {
          cleanupTerminalSession();
        } finally {
          if (completion != null) completion.run();
        }
      }
    });
  }

  private void cleanupTerminalSession() {
    // The listener is dropped before destruction so no business callback fires after teardown.
    interactionListener = null;
    finishSessionDestroy();
  }

  private void disposeExitGuard() {
    ProviderExitGuardPresenter guard = exitGuardPresenter;
    exitGuardPresenter = null;
    if (guard != null) guard.dispose();
  }

  private static boolean isCommand(JSONObject command, String expectedName) {
    // A name match alone is not enough; the command must also carry an object payload.
    return command != null
        && expectedName.equals(command.optString("name", ""))
        && command.optJSONObject("payload") != null;
  }

  private static void deliverBusinessCallback(Runnable callback) {
    // Errors thrown by business callbacks must not disrupt the session lifecycle.
    try {
      callback.run();
    } catch (Throwable ignored) {
    }
  }

  private byte[] normalizedRewardCreative() {
    // Throws IllegalStateException for hosted sessions, because requireNativeSession accepts only
    // native ones.
    return MediationRuntimeCoreBridge.normalizeProviderCreative(
        "reward",
        resolveCreativeId(),
        requireNativeSession(),
        0L);
  }

  private String resolveCreativeId() {
    // Falls back from the extra-info track_id to getTrackId and then getRequestId; if all three
    // are empty, an identity hash of 255 gives "reward-ff".
    Object trackId = getDirichletExtraInfo().get("track_id");
    String creativeId = trackId instanceof String ? (String) trackId : "";
    if (creativeId.isEmpty()) creativeId = safe(getTrackId());
    if (creativeId.isEmpty()) creativeId = safe(getRequestId());
    return creativeId.isEmpty() ? "reward-" + Integer.toHexString(System.identityHashCode(this)) : creativeId;
  }

  private static String safe(String value) {
    return value != null ? value : "";
  }

  private AdapterNativeRewardSession requireNativeSession() {
    AdapterNativeRewardSession session = nativeSession;
    if (session == null) throw new IllegalStateException("Reward session is not Core-hosted");
    return session;
  }

  /**
   * All thread, timing, admission and Core access goes through this interface, so the session
   * logic does not touch Handler or the bridges directly.
   */
  public interface RewardHost {
    boolean claimShow(MediationRewardSession session, Activity activity);
    void runOnMain(Runnable work);
    void postDelayed(Runnable work, long delayMs);
    ProviderExitGuardPresenter prepareExitGuard(
        Activity activity, ProviderRewardLoadFacts facts, ProviderExitGuardPresenter.OrderedHostEvents events);
    void resolve(JSONObject callback, MediationRuntimeCoreBridge.RewardCallbackCommandReceiver receiver);
  }

  public static final class AndroidRewardHost implements RewardHost {
    private final Handler main = new Handler(Looper.getMainLooper());

    private AndroidRewardHost() {
    }

    @Override
    public boolean claimShow(MediationRewardSession session, Activity activity) {
      // Admission depends on the session's validity at the moment of the claim.
      return MediationShowAdmissionBridge.claimFullscreen(
          session,
          1,
          activity,
          session.isValid());
    }

    @Override
    public void runOnMain(Runnable work) {
      // Work runs inline when the caller is already on the main looper, so it can run before work
      // that was posted earlier.
      if (Looper.myLooper() == Looper.getMainLooper()) work.run();
      else main.post(work);
    }

    @Override
    public void postDelayed(Runnable work, long delayMs) {
      main.postDelayed(work, delayMs);
    }

    @Override
    public ProviderExitGuardPresenter prepareExitGuard(
        Activity activity,
        ProviderRewardLoadFacts facts,
        ProviderExitGuardPresenter.OrderedHostEvents events) {
      return ProviderExitGuardPresenter.prepare(activity, facts, events);
    }

    @Override
    public void resolve(
        JSONObject callback,
        MediationRuntimeCoreBridge.RewardCallbackCommandReceiver receiver) {
      MediationRuntimeCoreBridge.resolveRewardCallback(callback, receiver);
    }
  }

  /**
   * Serves as the native adapter's event sink and as the ProviderRewardSession that
   * ProviderRewardPresenter drives; surface and view calls are forwarded to the native adapter.
   */
  public final class NativeCoreSession extends NativeProviderEventRelay implements ProviderRewardSession {
    private AdapterNativeFullscreenBinding surfaceBinding;

    private NativeCoreSession() {
    }

    @Override
    public boolean canRelayProviderEvent() {
      // Provider events are relayed only until the outer provider session is released.
      return !MediationRewardSession.this.isProviderSessionReleased();
    }

    @Override
    public FrameLayout createRewardRoot(Activity activity) {
      return MediationRewardSession.this.requireNativeSession().createActivityRoot(activity);
    }

    @Override
    public void bindReward(
        Activity activity,
        FrameLayout root,
        ViewGroup content,
        List<View> attributionViews,
        ProviderAttributionSlots attributionSlots,
        ProviderEventSink eventSink) {
      // Any earlier binding is released before it is replaced, so binding again never leaves two
      // surfaces attached.
      bindProviderEventSink(eventSink);
      if (surfaceBinding != null) surfaceBinding.release();
      surfaceBinding = AdapterNativeFullscreenBinding.withDynamicAttributionSlots(
          root,
          content,
          attributionViews,
          attributionSlots);
      MediationRewardSession.this.requireNativeSession().bind(activity, surfaceBinding);
    }

    @Override
    public void bindReward(
        Activity activity,
        FrameLayout root,
        ViewGroup content,
        ProviderInteractionViews interactionViews,
        ProviderAttributionSlots attributionSlots,
        ProviderEventSink eventSink) {
      bindProviderEventSink(eventSink);
      if (surfaceBinding != null) surfaceBinding.release();
      ProviderInteractionViews views = interactionViews != null
          ? interactionViews
          : new ProviderInteractionViews(null, null, null);
      surfaceBinding = AdapterNativeFullscreenBinding.withDynamicAttributionSlots(
          root,
          content,
          views.getClickViews(),
          views.getCreativeViews(),
          views.getDirectDownloadViews(),
          attributionSlots);
      MediationRewardSession.this.requireNativeSession().bind(activity, surfaceBinding);
    }

    @Override
    public boolean updateRewardCreativeViews(List<View> views) {
      return MediationRewardSession.this.requireNativeSession().updateFullscreenCreativeViews(views);
    }

    @Override
    public boolean updateRewardInteractionViews(
        List<View> clickViews, List<View> creativeViews, List<View> directDownloadViews) {
      return MediationRewardSession.this.requireNativeSession().updateFullscreenInteractionViews(
          clickViews, creativeViews, directDownloadViews);
    }

    @Override
    public void setRewardVideoMuted(boolean muted) {
      AdapterNativeRewardSession session = MediationRewardSession.this.requireNativeSession();
      // Mute requests are ignored silently when the adapter has no video mute control.
      if (session.supportsVideoMuteControl()) session.setVideoMuted(muted);
    }

    @Override
    public byte[] normalizedRewardCreative() {
      return MediationRewardSession.this.normalizedRewardCreative();
    }

    @Override
    public void onProviderViewAcquired(View view) {
      MediationRewardSession.this.onViewAcquired(view);
    }

    @Override
    public void releaseRewardProvider() {
      // Order: stop relaying, release the surface, detach the adapter's sink, then destroy the
      // adapter session, so no event reaches a half-released binding.
      clearProviderEventSink();
      if (surfaceBinding != null) {
        surfaceBinding.release();
        surfaceBinding = null;
      }
      MediationRewardSession.this.getSession().setEventSink(null);
      MediationRewardSession.this.getSession().destroy();
    }
  }
}
