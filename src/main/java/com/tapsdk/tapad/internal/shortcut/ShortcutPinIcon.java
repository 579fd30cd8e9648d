/*
 * Models a shortcut icon as one of two immutable variants, built through the static factories: a
 * Bitmap, or a resource id with an optional owning package. Because the base constructor is
 * private, only the nested BitmapIcon and ResourceIcon can extend it, and ShortcutPinApi26.toIcon
 * branches on exactly these two. ShortcutPinRequest.validate calls validate, which accepts any
 * icon by default.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.Objects;

public abstract class ShortcutPinIcon {

    private ShortcutPinIcon() {
    }

    public static ShortcutPinIcon resource(int resourceId) {
        return new ResourceIcon(resourceId);
    }

    public static ShortcutPinIcon resource(String packageName, int resourceId) {
        return new ResourceIcon(packageName, resourceId);
    }

    public static ShortcutPinIcon bitmap(Bitmap bitmap) {
        return new BitmapIcon(bitmap);
    }

    public void validate() {
    }

    public static final class BitmapIcon extends ShortcutPinIcon {
        private final Bitmap bitmap;

        public BitmapIcon(Bitmap bitmap) {
            this.bitmap = Objects.requireNonNull(bitmap, "Shortcut icon bitmap must not be null.");
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    public static final class ResourceIcon extends ShortcutPinIcon {
        private final String packageName;
        private final int resourceId;

        public ResourceIcon(int resourceId) {
            this(null, resourceId);
        }

        /**
         * An empty package name is stored as null, so "" and null both mean the calling app's own
         * package. A resource id of 0 is rejected here, at construction.
         */
        public ResourceIcon(String packageName, int resourceId) {
            if (resourceId == 0) {
                throw new IllegalArgumentException("Shortcut icon resource id must not be 0.");
            }
            this.packageName = TextUtils.isEmpty(packageName) ? null : packageName;
            this.resourceId = resourceId;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getResourceId() {
            return resourceId;
        }

        @Override
        public void validate() {
            if (resourceId == 0) {
                throw new IllegalArgumentException("Shortcut icon resource id must not be 0.");
            }
        }
    }
}
