/*
 * Kotlin builder interface for a StateListDrawable. Each named state method takes a lazy provider
 * of the drawable for that state, addState takes an explicit state set, and getTarget exposes the
 * drawable being built.
 */
package com.taptap.sdk.components.androidx.kdrawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.NonNull;

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker;

import kotlin.jvm.functions.Function0;

@DrawableDslMarker
public interface KStateListDrawable {

    StateListDrawable getTarget();

    void pressedState(@NonNull Function0<? extends Drawable> provider);

    void unpressedState(@NonNull Function0<? extends Drawable> provider);

    void checkedState(@NonNull Function0<? extends Drawable> provider);

    void uncheckedState(@NonNull Function0<? extends Drawable> provider);

    void selectedState(@NonNull Function0<? extends Drawable> provider);

    void unselectedState(@NonNull Function0<? extends Drawable> provider);

    void enableState(@NonNull Function0<? extends Drawable> provider);

    void disabledState(@NonNull Function0<? extends Drawable> provider);

    void defaultState(@NonNull Function0<? extends Drawable> provider);

    /**
     * stateSet holds Android state attribute ids; in StateListDrawable a negated id matches when
     * that state is absent.
     */
    void addState(@NonNull int[] stateSet, @NonNull Function0<? extends Drawable> provider);

    /**
     * The argument is taken as milliseconds, and getExitFadeDuration reads the same value back.
     */
    void setExitFadeDuration(long milliseconds);

    long getExitFadeDuration();
}
