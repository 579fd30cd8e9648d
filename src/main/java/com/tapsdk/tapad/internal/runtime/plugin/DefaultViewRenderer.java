/*
 * Turns host API calls into Android views under one root. createView adds a view of a registered
 * type to its parent, setStyle and setProps forward to that type's manager, and setActionSlot tags
 * views for provider actions, attribution or core actions. Views are tracked by core id together
 * with their manager. The same table serves lookup by debug key, web view pause and resume,
 * core-action reordering and teardown. Media views are collected as they are created and handed
 * out through getProviderMediaSlots.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ViewRenderer;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;
import com.tapsdk.tapad.internal.runtime.view.BaseViewManager;
import com.tapsdk.tapad.internal.runtime.view.BaseViewProps;
import com.tapsdk.tapad.internal.runtime.view.ImageViewManager;
import com.tapsdk.tapad.internal.runtime.view.LinearContainerViewManager;
import com.tapsdk.tapad.internal.runtime.view.ProviderMediaFrameLayout;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the native view tree the core describes through the host API, in the surface's root.
 * View types: image, linear (their managers), frame, media (provider media), text and web. Each
 * view carries its debug key; action slots mark provider areas, attribution slots and core actions
 * (whose clicks go back to the core as interaction event 0).
 */
public class DefaultViewRenderer implements ViewRenderer {
    /**
     * Slot kinds the core passes to setActionSlot; other kinds go to the provider action slots.
     */
    public static final int SLOT_ATTRIBUTION = 4;
    public static final int SLOT_CORE_ACTION = 5;

    private final Context mContext;
    private final FrameLayout mRoot;
    private final float mDensity;
    /**
     * Managers by type name; createView returns false for a name that is not registered here.
     */
    private final Map<String, BaseViewManager<View, Object>> mManagers = new HashMap<>();
    /**
     * Core view id to its view and manager; a second create with an id already in use fails.
     */
    private final SparseArray<Entry> mViews = new SparseArray<>();
    private final ProviderActionSlots mActionSlots = new ProviderActionSlots();
    private final ProviderAttributionSlots mAttributionSlots = new ProviderAttributionSlots();
    private final MediaSlots mMediaSlots = new MediaSlots();
    /**
     * Once set it is never cleared, and from then on every createView and every new core-action
     * slot raises core actions again.
     */
    private boolean mModalOrdering;

    public DefaultViewRenderer(Context context, FrameLayout root) {
        mContext = context;
        mRoot = root;
        mDensity = context.getResources().getDisplayMetrics().density;
        register(new ImageViewManager(context));
        register(new LinearContainerViewManager(context));
        // The four plain types share one manager class, which switches on its name when creating
        // views.
        register(new FrameManager("frame"));
        register(new FrameManager("media"));
        register(new FrameManager("text"));
        register(new FrameManager("web"));
    }

    public DefaultViewRenderer(Activity activity, FrameLayout root, DirichletRuntime runtime,
                               int instanceId, int surfaceId) {
        this((Context) activity, root);
    }

    @SuppressWarnings("unchecked")
    private void register(BaseViewManager<? extends View, ?> manager) {
        mManagers.put(manager.getName(), (BaseViewManager<View, Object>) manager);
    }

    public Context getContext() {
        return mContext;
    }

    public View findViewById(int viewId) {
        Entry entry = mViews.get(viewId);
        return entry == null ? null : entry.view;
    }

    @Override
    public boolean createView(int viewId, int parentId, String type, String debugKey) {
        BaseViewManager<View, Object> manager = mManagers.get(type);
        // Parent id 0 means the root; any other id must name a view already created here.
        View parentView = parentId == 0 ? mRoot : findViewById(parentId);
        // Fails on an unknown type, a parent that is missing or not a ViewGroup, or a view id
        // already in use, and adds nothing in those cases.
        if (manager == null || !(parentView instanceof ViewGroup) || mViews.get(viewId) != null) return false;
        View view = manager.createView(mContext, null);
        if (debugKey != null) view.setTag(R.id.tapad_dirichlet_debug_key_tag, debugKey);
        ((ViewGroup) parentView).addView(view, new FrameLayout.LayoutParams(-1, -1));
        mViews.put(viewId, new Entry(view, manager));
        if (view instanceof ProviderMediaFrameLayout) mMediaSlots.views.add(view);
        // A new view lands on top of its parent, so core actions are brought forward again to stay
        // above it.
        if (mModalOrdering) raiseCoreActions();
        return true;
    }

    @Override
    public void setStyle(int viewId, String key, String value) {
        Entry entry = mViews.get(viewId);
        if (entry == null) return;
        // A src style loads images through the shared loader and web views by URL; the manager
        // handles every other key or view type.
        if ("src".equals(key) && entry.view instanceof ImageView) {
            MechanicalImageLoader.load((ImageView) entry.view, value, null);
        } else if ("src".equals(key) && entry.view instanceof WebView) {
            ((WebView) entry.view).loadUrl(value);
        } else {
            entry.manager.setStyle(entry.view, key, value);
        }
    }

    /**
     * Props arrive as JSON; each key that names a public field of the manager's props class is
     * copied over.
     */
    @Override
    public void setProps(int viewId, String propsJson) {
        Entry entry = mViews.get(viewId);
        if (entry == null || propsJson == null) return;
        try {
            JSONObject json = new JSONObject(propsJson);
            // A fresh props object is built for each call, so fields absent from this JSON keep
            // the props class defaults rather than values from an earlier call.
            Object props = entry.manager.getPropsClass().getDeclaredConstructor().newInstance();
            // getFields lists public fields, inherited ones included; non-public fields are never
            // set.
            for (Field field : props.getClass().getFields()) {
                if (!json.has(field.getName())) continue;
                Class<?> t = field.getType();
                String name = field.getName();
                // Floats are narrowed from JSON doubles, so a key x with value 0.5 sets a Float
                // field x to 0.5f.
                field.set(props, t == String.class ? json.getString(name)
                        : t == Boolean.class ? (Object) json.getBoolean(name)
                        : t == Float.class ? (Object) (float) json.getDouble(name)
                        : t == Integer.class ? (Object) json.getInt(name) : null);
            }
            // Any failure, from bad JSON to a missing no-argument constructor, skips updateProps,
            // so a partly filled props object is never applied.
            entry.manager.updateProps(entry.view, props);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setActionSlot(int surfaceId, int viewId, int kind) {
        View view = findViewById(viewId);
        if (view == null) return;
        // Attribution needs a container; a non-ViewGroup view with kind 4 falls through to the
        // provider action slots.
        if (kind == SLOT_ATTRIBUTION && view instanceof ViewGroup) {
            mAttributionSlots.register((ViewGroup) view);
        } else if (kind == SLOT_CORE_ACTION) {
            // The tag marks the view for raiseCoreActions. A click then goes to the core as
            // interaction event 0 for this surface and view, replacing any earlier click listener.
            view.setTag(R.id.tapad_dirichlet_core_action_tag, Boolean.TRUE);
            view.setOnClickListener(v -> DirichletRuntime.getInstance().triggerInteractionEvent(surfaceId, 0, viewId));
            if (mModalOrdering) view.bringToFront();
        } else {
            mActionSlots.put(viewId, view, kind);
        }
    }

    public View findViewByDebugKey(String debugKey) {
        for (int i = 0; i < mViews.size(); i++) {
            View view = mViews.valueAt(i).view;
            // Linear scan in ascending id order, so among views sharing a key the lowest id wins.
            if (debugKey != null && debugKey.equals(view.getTag(R.id.tapad_dirichlet_debug_key_tag))) return view;
        }
        return null;
    }

    public ProviderActionSlots getProviderActionSlots() {
        return mActionSlots;
    }

    public ProviderAttributionSlots getProviderAttributionSlots() {
        return mAttributionSlots;
    }

    public MediaSlots getProviderMediaSlots() {
        return mMediaSlots;
    }

    /**
     * Core actions (close, skip) are kept above the provider's content from now on.
     */
    public void enableProviderContentModalOrdering() {
        mModalOrdering = true;
        raiseCoreActions();
    }

    private void raiseCoreActions() {
        for (int i = 0; i < mViews.size(); i++) {
            View view = mViews.valueAt(i).view;
            // Views are brought forward in ascending id order, so among core actions sharing a
            // parent the highest id ends topmost.
            if (Boolean.TRUE.equals(view.getTag(R.id.tapad_dirichlet_core_action_tag))) view.bringToFront();
        }
    }

    public void resumeWebCreatives() {
        for (int i = 0; i < mViews.size(); i++) {
            // Only web views get the lifecycle call; other view types are untouched.
            if (mViews.valueAt(i).view instanceof WebView) ((WebView) mViews.valueAt(i).view).onResume();
        }
    }

    public void pauseWebCreatives() {
        for (int i = 0; i < mViews.size(); i++) {
            if (mViews.valueAt(i).view instanceof WebView) ((WebView) mViews.valueAt(i).view).onPause();
        }
    }

    private void removeView(int viewId) {
        Entry entry = mViews.get(viewId);
        if (entry == null) return;
        mViews.remove(viewId);
        // Clears the id in the provider action slots by passing a null view with kind 0.
        mActionSlots.put(viewId, null, 0);
        mMediaSlots.views.remove(entry.view);
        // Web views are destroyed before they are detached from their parent.
        if (entry.view instanceof WebView) ((WebView) entry.view).destroy();
        if (entry.view.getParent() instanceof ViewGroup) ((ViewGroup) entry.view.getParent()).removeView(entry.view);
    }

    public void destroy() {
        // Walks backwards because removeView deletes from mViews, which would shift later indices
        // in a forward walk.
        for (int i = mViews.size() - 1; i >= 0; i--) removeView(mViews.keyAt(i));
    }

    public static final class MediaSlots {
        /**
         * Filled in createView and emptied in removeView; snapshot returns a copy, so callers can
         * iterate while views change.
         */
        final List<View> views = new ArrayList<>();

        public List<View> snapshot() {
            return new ArrayList<>(views);
        }
    }

    private static final class Entry {
        final View view;
        final BaseViewManager<View, Object> manager;

        Entry(View view, BaseViewManager<View, Object> manager) {
            this.view = view;
            this.manager = manager;
        }
    }

    /**
     * Plain views: frame, provider media, text (style "text", "textColor", "textSize") and web.
     */
    private final class FrameManager extends BaseViewManager<View, BaseViewProps> {
        private final String mName;

        FrameManager(String name) {
            mName = name;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public View createView(Context context, String pageUrl) {
            switch (mName) {
                case "media":
                    return new ProviderMediaFrameLayout(context);
                case "text":
                    TextView text = new TextView(context);
                    text.setTextColor(Color.WHITE);
                    return text;
                case "web":
                    WebView web = new WebView(context);
                    // Web views run JavaScript but do not get file access through file URLs.
                    web.getSettings().setJavaScriptEnabled(true);
                    web.getSettings().setAllowFileAccess(false);
                    return web;
                default:
                    return new FrameLayout(context);
            }
        }

        @Override
        public void setStyle(View view, String key, String value) {
            // Base style keys come first. Text keys apply only when the shared helper does not
            // take the key and the view is a TextView, and textSize uses TextView's default sp
            // unit.
            if (applyBaseStyle(view, key, value, mDensity) || !(view instanceof TextView)) return;
            TextView text = (TextView) view;
            if ("text".equals(key)) text.setText(value);
            else if ("textColor".equals(key)) text.setTextColor(parseColor(value));
            else if ("textSize".equals(key)) text.setTextSize(Float.parseFloat(value));
        }

        @Override
        public void updateProps(View view, BaseViewProps props) {
            // These types accept only the fields of the base props class.
            applyBaseProps(view, props, mDensity);
        }

        @Override
        public Class<BaseViewProps> getPropsClass() {
            return BaseViewProps.class;
        }
    }
}
