/*
 * Wraps the Android 8.0 ShortcutManager calls that check whether a shortcut id is pinned, check
 * whether the launcher accepts pin requests, and send a pin request. requestPinShortcut turns a
 * ShortcutPinRequest into a ShortcutInfo through toShortcutInfo, which resolves the icon through
 * toIcon and, for resource icons, getIconContext. The two query methods catch every Throwable and
 * report false. requestPinShortcut lets exceptions reach its caller. ShortcutPinManager checks the
 * SDK level before calling any of these.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.PersistableBundle;
import android.text.TextUtils;

import java.util.Set;

@SuppressLint("UseRequiresApi")
@TargetApi(26)
final class ShortcutPinApi26 {

    private ShortcutPinApi26() {
    }

    /**
     * Scans the whole pinned list for an exact id match. A null shortcutId throws inside the try,
     * so it yields false, as do a missing ShortcutManager and any other failure.
     */
    public static boolean isPinned(Context context, String shortcutId) {
        try {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                return false;
            }
            for (ShortcutInfo shortcutInfo : shortcutManager.getPinnedShortcuts()) {
                if (shortcutId.equals(shortcutInfo.getId())) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns false rather than throwing when the service is absent or the query fails.
     */
    public static boolean isRequestPinShortcutSupported(Context context) {
        try {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            return shortcutManager != null && shortcutManager.isRequestPinShortcutSupported();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The intentSender is fired when the shortcut is pinned. Exceptions here, such as
     * NameNotFoundException from a foreign icon package, propagate to the caller.
     */
    public static boolean requestPinShortcut(Context context,
                                             ShortcutPinRequest request,
                                             IntentSender intentSender)
            throws PackageManager.NameNotFoundException {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return false;
        }
        return shortcutManager.requestPinShortcut(toShortcutInfo(context, request), intentSender);
    }

    private static ShortcutInfo toShortcutInfo(Context context,
                                               ShortcutPinRequest request)
            throws PackageManager.NameNotFoundException {
        // The id, short label, a copy of the launch intent and the icon are set every time,
        // because request.validate has already required them.
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, request.getId())
                .setShortLabel(request.getShortLabel())
                .setIntent(new Intent(request.getLaunchIntent()))
                .setIcon(toIcon(context, request.getIcon()));

        // Optional fields are set only when present, so a null or empty value leaves the builder's
        // default. An empty category set is skipped just like null.
        if (!TextUtils.isEmpty(request.getLongLabel())) {
            builder.setLongLabel(request.getLongLabel());
        }
        if (!TextUtils.isEmpty(request.getDisabledMessage())) {
            builder.setDisabledMessage(request.getDisabledMessage());
        }
        if (request.getActivity() != null) {
            builder.setActivity(request.getActivity());
        }

        Set<String> categories = request.getCategories();
        if (categories != null && !categories.isEmpty()) {
            builder.setCategories(categories);
        }

        PersistableBundle extras = request.getExtras();
        if (extras != null) {
            builder.setExtras(extras);
        }

        return builder.build();
    }

    private static Icon toIcon(Context context, ShortcutPinIcon icon)
            throws PackageManager.NameNotFoundException {
        // A BitmapIcon maps directly. A ResourceIcon needs a Context for the package that owns the
        // resource id.
        if (icon instanceof ShortcutPinIcon.BitmapIcon) {
            return Icon.createWithBitmap(((ShortcutPinIcon.BitmapIcon) icon).getBitmap());
        }
        if (icon instanceof ShortcutPinIcon.ResourceIcon) {
            ShortcutPinIcon.ResourceIcon resourceIcon = (ShortcutPinIcon.ResourceIcon) icon;
            Context resourceContext = getIconContext(context, resourceIcon.getPackageName());
            return Icon.createWithResource(resourceContext, resourceIcon.getResourceId());
        }
        // A null icon fails both instanceof checks and ends here.
        throw new IllegalArgumentException("Unsupported shortcut icon type.");
    }

    /**
     * A null or empty package name, or the caller's own package, reuses the given context. Any
     * other name goes through createPackageContext, which throws NameNotFoundException when that
     * package is not installed.
     */
    private static Context getIconContext(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        if (TextUtils.isEmpty(packageName) || packageName.equals(context.getPackageName())) {
            return context;
        }
        return context.createPackageContext(packageName, 0);
    }
}
