/*
 * Describes a shortcut to pin and cannot be changed once built. Builder requires the id, short
 * label, launch intent and icon, and takes the rest through optional setters. The constructor
 * copies the intent, the category set and the extras bundle, then runs validate, so a request that
 * fails the checks is never built. Getters for those three mutable types return fresh copies.
 * ShortcutPinManager calls validate again before sending.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.content.ComponentName;
import android.content.Intent;
import android.os.PersistableBundle;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ShortcutPinRequest {

    private final String id;

    private final CharSequence shortLabel;

    private final CharSequence longLabel;

    private final CharSequence disabledMessage;

    private final Intent launchIntent;

    private final ShortcutPinIcon icon;

    private final ComponentName activity;

    private final Set<String> categories;

    private final PersistableBundle extras;

    /**
     * The copies taken here mean that changing the builder or the caller's objects after build
     * does not affect this request.
     */
    private ShortcutPinRequest(Builder builder) {
        this.id = builder.id;
        this.shortLabel = builder.shortLabel;
        this.launchIntent = builder.launchIntent == null ? null : new Intent(builder.launchIntent);
        this.icon = builder.icon;
        this.longLabel = builder.longLabel;
        this.disabledMessage = builder.disabledMessage;
        this.activity = builder.activity;
        this.categories = copyCategories(builder.categories);
        this.extras = builder.extras == null ? null : new PersistableBundle(builder.extras);
        validate();
    }

    /**
     * An empty set is stored as null, the same as unset. A null or empty category string throws,
     * so a set such as {"a", ""} is rejected.
     */
    private static Set<String> copyCategories(Set<String> categories) {
        if (categories == null || categories.isEmpty()) {
            return null;
        }
        HashSet<String> copy = new HashSet<>();
        for (String category : categories) {
            if (TextUtils.isEmpty(category)) {
                throw new IllegalArgumentException("Shortcut category must not be blank.");
            }
            copy.add(category);
        }
        return copy;
    }

    /**
     * The Builder already rejects nulls, so at construction the checks that can fail are an empty
     * id or label, a launch intent with no action (for example a plain new Intent()), and an
     * invalid icon.
     */
    public void validate() {
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("Shortcut id must not be blank.");
        }
        if (TextUtils.isEmpty(shortLabel)) {
            throw new IllegalArgumentException("Shortcut short label must not be blank.");
        }
        if (launchIntent == null) {
            throw new IllegalArgumentException("Shortcut launch intent must not be null.");
        }
        if (TextUtils.isEmpty(launchIntent.getAction())) {
            throw new IllegalArgumentException("Shortcut launch intent must have a non-empty action.");
        }
        if (icon == null) {
            throw new IllegalArgumentException("Shortcut icon must not be null.");
        }
        icon.validate();
    }

    public String getId() {
        return id;
    }

    public CharSequence getShortLabel() {
        return shortLabel;
    }

    public CharSequence getLongLabel() {
        return longLabel;
    }

    public CharSequence getDisabledMessage() {
        return disabledMessage;
    }

    /**
     * Returns a copy so callers cannot alter the stored intent. getIntent returns the same kind of
     * copy.
     */
    public Intent getLaunchIntent() {
        return new Intent(launchIntent);
    }

    public Intent getIntent() {
        return getLaunchIntent();
    }

    public ShortcutPinIcon getIcon() {
        return icon;
    }

    public ComponentName getActivity() {
        return activity;
    }

    /**
     * null means no categories were given or the set was empty. Otherwise a new HashSet copy is
     * returned.
     */
    public Set<String> getCategories() {
        return categories == null ? null : new HashSet<>(categories);
    }

    public PersistableBundle getExtras() {
        return extras == null ? null : new PersistableBundle(extras);
    }

    public static final class Builder {
        private final String id;
        private final CharSequence shortLabel;
        private final Intent launchIntent;
        private final ShortcutPinIcon icon;
        private CharSequence longLabel;
        private CharSequence disabledMessage;
        private ComponentName activity;
        private Set<String> categories;
        private PersistableBundle extras;

        /**
         * The four required values are checked only for null here. validate checks emptiness
         * during build.
         */
        public Builder(String id,
                       CharSequence shortLabel,
                       Intent launchIntent,
                       ShortcutPinIcon icon) {
            this.id = Objects.requireNonNull(id, "Shortcut id must not be null.");
            this.shortLabel = Objects.requireNonNull(shortLabel, "Shortcut short label must not be null.");
            this.launchIntent = Objects.requireNonNull(launchIntent, "Shortcut launch intent must not be null.");
            this.icon = Objects.requireNonNull(icon, "Shortcut icon must not be null.");
        }

        public Builder setLongLabel(CharSequence longLabel) {
            this.longLabel = longLabel;
            return this;
        }

        public Builder setDisabledMessage(CharSequence disabledMessage) {
            this.disabledMessage = disabledMessage;
            return this;
        }

        public Builder setActivity(ComponentName activity) {
            this.activity = activity;
            return this;
        }

        /**
         * The set is copied, so later changes to the caller's set are not seen. null clears it.
         */
        public Builder setCategories(Set<String> categories) {
            this.categories = categories == null ? null : new HashSet<>(categories);
            return this;
        }

        public Builder setExtras(PersistableBundle extras) {
            this.extras = extras == null ? null : new PersistableBundle(extras);
            return this;
        }

        public ShortcutPinRequest build() {
            return new ShortcutPinRequest(this);
        }
    }
}
