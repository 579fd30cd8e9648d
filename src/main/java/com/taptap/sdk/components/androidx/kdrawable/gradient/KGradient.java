/*
 * Kotlin builder interface for a GradientDrawable's colors, gradient type and orientation.
 * getTarget exposes the drawable. gradientCenter runs a configuration lambda against a
 * KGradientCenter and returns one.
 */
package com.taptap.sdk.components.androidx.kdrawable.gradient;

import android.graphics.drawable.GradientDrawable;

import androidx.annotation.NonNull;

import com.taptap.sdk.components.androidx.kdrawable.KGradientDrawable;
import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

@DrawableDslMarker
public interface KGradient {

    GradientDrawable getTarget();

    int[] getColors();

    void setColors(@NonNull int[] colors);

    KGradientDrawable.Type getGradientType();

    void setGradientType(@NonNull KGradientDrawable.Type type);

    KGradientDrawable.Orientation getOrientation();

    void setOrientation(@NonNull KGradientDrawable.Orientation orientation);

    /**
     * The lambda receives the KGradientCenter to configure and returns Unit, so its effect is only
     * through that object.
     */
    @NonNull
    KGradientCenter gradientCenter(@NonNull Function1<? super KGradientCenter, Unit> gradientCenterAction);
}
