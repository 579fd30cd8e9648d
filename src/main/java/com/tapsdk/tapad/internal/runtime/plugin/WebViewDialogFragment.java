/*
 * Packs every launch value into one JSON string in the fragment arguments, which keeps it with the
 * fragment's saved arguments. That string is parsed again each time a value is needed.
 * onCreateDialog builds a fullscreen dialog: a bar with a centered title and a close control sits
 * above a web view that fills the rest. It then loads the url with headers rebuilt from the stored
 * list. Page-finished, download and dismiss each go through report, which sends an event to the
 * runtime only when a positive session id was stored.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-app landing page: a fullscreen dialog with a title bar and a web view. Its outcome goes to
 * the core as interaction events of the callback session: 3 when the landing page loaded (with
 * track_landing), 4 when a download is requested, 2 when closed.
 */
public class WebViewDialogFragment extends DialogFragment {
    private static final String ARGS = "args";
    private WebView mWebView;

    public static WebViewDialogFragment newInstance(String url, String title, String requestId, String trackId,
                                                    boolean trackLanding, List<DynamicHeader> landingHeaders,
                                                    int sessionId, int instanceId, int surfaceId, AdType adType,
                                                    String packageName, String appName, String apkMd5,
                                                    long apkSize, int apkVerifyType) {
        JSONObject args = new JSONObject();
        // If any put throws, the keys added so far are kept and the rest are absent, so later
        // reads fall back to the opt defaults.
        try {
            args.put("url", url).put("title", title).put("request_id", requestId).put("track_id", trackId)
                    .put("track_landing", trackLanding).put("sessionId", sessionId)
                    .put("instanceId", instanceId).put("surfaceId", surfaceId)
                    .put("ad_type", adType == null ? "" : adType.name())
                    .put("package_name", packageName).put("app_name", appName).put("apk_md5", apkMd5)
                    .put("apk_size", apkSize).put("apk_verify_type", apkVerifyType);
            JSONArray headers = new JSONArray();
            if (landingHeaders != null) {
                for (DynamicHeader h : landingHeaders) {
                    // Each header is stored as name, mode and valueList, the shape that headers()
                    // reads back.
                    headers.put(new JSONObject().put("name", h.name).put("mode", h.mode)
                            .put("valueList", new JSONArray(h.valueList)));
                }
            }
            args.put("landing_headers", headers);
        } catch (Exception ignored) {
        }
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGS, args.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    private JSONObject args() {
        try {
            // A missing key yields "{}". A null arguments Bundle or unparsable text throws and
            // ends in an empty object, so every opt call then returns its default.
            return new JSONObject(getArguments().getString(ARGS, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Mode 0 replaces a header with the values joined by ", "; other modes append to it.
     */
    static Map<String, String> headers(JSONArray list) {
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject h = list.optJSONObject(i);
            // Non-object elements and entries with an empty or missing name are skipped.
            if (h == null || h.optString("name").isEmpty()) continue;
            JSONArray values = h.optJSONArray("valueList");
            StringBuilder joined = new StringBuilder();
            // A missing valueList joins to "", so a mode-0 entry can set a header to an empty
            // value.
            for (int v = 0; values != null && v < values.length(); v++) {
                if (joined.length() > 0) joined.append(", ");
                joined.append(values.optString(v));
            }
            String name = h.optString("name");
            String old = headers.get(name);
            // Order matters: [A mode 0 [x, y], A mode 1 [z]] gives A = "x, y, z". Reversed, the
            // mode-0 entry comes last and resets A to "x, y".
            headers.put(name, h.optInt("mode") != 0 && old != null ? old + ", " + joined : joined.toString());
        }
        return headers;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This theme gives the dialog no system title bar, so the bar built below is the only
        // title shown.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        JSONObject args = args();
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        FrameLayout bar = new FrameLayout(getActivity());
        bar.setBackgroundColor(Color.DKGRAY);
        TextView title = new TextView(getActivity());
        title.setText(args.optString("title"));
        title.setTextColor(Color.WHITE);
        bar.addView(title, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        TextView close = new TextView(getActivity());
        close.setText("\u00d7");
        close.setTextSize(22);
        close.setTextColor(Color.WHITE);
        close.setContentDescription("close");
        // dismissAllowingStateLoss does not throw when tapped after state is saved, and the
        // dismissal reaches onDismiss, which reports status 2.
        close.setOnClickListener(v -> dismissAllowingStateLoss());
        bar.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
        content.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Status 3 is sent for every page the web view finishes, not only the first url.
                if (args.optBoolean("track_landing")) report(3, url);
            }
        });
        // A download the page starts only reports status 4 with its url; nothing is fetched here.
        mWebView.setDownloadListener((url, userAgent, disposition, mime, length) -> report(4, url));
        // Height 0 with weight 1 gives the web view all the vertical space left under the bar.
        content.addView(mWebView, new LinearLayout.LayoutParams(-1, 0, 1f));
        dialog.setContentView(content, new ViewGroup.LayoutParams(-1, -1));
        mWebView.loadUrl(args.optString("url"), headers(args.optJSONArray("landing_headers")));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Status 2 is reported on every dismissal, whether from the close control or otherwise.
        report(2, null);
        // The null check lets only the first dismissal destroy the web view, so a later onDismiss
        // does not touch a destroyed view.
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
            mWebView.destroy();
            mWebView = null;
        }
    }

    private void report(int status, String url) {
        JSONObject args = args();
        int session = args.optInt("sessionId", -1);
        // A missing, zero or negative sessionId means there is no callback session, so nothing is
        // sent.
        if (session <= 0) return;
        JSONObject json = new JSONObject();
        try {
            json.put("request_id", args.optString("request_id")).put("track_id", args.optString("track_id"))
                    .put("package_name", args.optString("package_name")).put("url", url == null ? "" : url);
        } catch (Exception ignored) {
        }
        // instanceId and surfaceId fall back to 0 when they were not stored.
        DirichletRuntime.getInstance().triggerInteractionEvent(args.optInt("instanceId"), args.optInt("surfaceId"),
                status, session, 0, json.toString());
    }
}
