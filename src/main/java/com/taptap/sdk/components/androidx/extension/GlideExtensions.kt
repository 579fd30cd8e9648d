/*
 * Loads an image URL into an ImageView with Glide and, once the drawable is set, lays a
 * top-to-bottom gradient of one color over it. The full overload does the work through a custom
 * view target. The two shorter overloads forward to it with alphas from 0.4 to 1.0 and no request
 * options, and one of them keeps the default 20dp corner radius. The overlay is added inside
 * post() so that it runs after the drawable is set. Failures while loading or while adding the
 * overlay are only logged.
 */
package com.taptap.sdk.components.androidx.extension

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.ColorInt
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.taptap.sdk.common.utils.GradientOverlayUtils
import com.taptap.sdk.kit.internal.extensions.toPx

/**
 * 使用Glide加载图片并添加渐变色遮罩的扩展函数
 * @param imageUrl 图片URL
 * @param color 渐变色
 * @param startAlpha 起始透明度 (默认: 0.4f)
 * @param endAlpha 结束透明度 (默认: 1.0f)
 * @param requestOptions Glide请求选项
 * @param cornerRadius 可选的圆角半径，默认20dp
 */
fun ImageView.loadImageWithGradientOverlay(
    imageUrl: String,
    @ColorInt color: Int,
    startAlpha: Float = 0.4f,
    endAlpha: Float = 1.0f,
    cornerRadius: Int = toPx(20f),
    requestOptions: RequestOptions? = null,
) {
    // Null options fall back to a default RequestOptions, so no transformation or placeholder is
    // applied unless the caller passes one.
    val options = requestOptions ?: RequestOptions()

    // 记录日志以便调试
    android.util.Log.d("GlideExtensions", "开始加载图片: $imageUrl")

    Glide
        .with(context)
        .load(imageUrl)
        .apply(options)
        .into(
            object : CustomViewTarget<ImageView, Drawable>(this@loadImageWithGradientOverlay) {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?,
                ) {
                    android.util.Log.d("GlideExtensions", "图片加载完成，准备添加渐变蒙层")
                    setImageDrawable(resource)

                    // 在图片设置到ImageView后，通过post延后添加渐变遮罩
                    post {
                        android.util.Log.d("GlideExtensions", "开始添加渐变蒙层")
                        try {
                            GradientOverlayUtils.addGradientOverlay(
                                view = this@loadImageWithGradientOverlay,
                                color = color,
                                startAlpha = startAlpha,
                                endAlpha = endAlpha,
                                direction = GradientOverlayUtils.GradientDirection.TOP_TO_BOTTOM,
                                cornerRadius = cornerRadius,
                            )
                            android.util.Log.d("GlideExtensions", "渐变蒙层添加完成")
                        } catch (e: Exception) {
                            android.util.Log.e("GlideExtensions", "添加渐变蒙层失败: ${e.message}")
                        }
                    }
                }

                override fun onResourceCleared(placeholder: Drawable?) {
                    // 图片加载被清除时记录日志，并换下已释放的图片
                    android.util.Log.d("GlideExtensions", "图片加载被清除")
                    setImageDrawable(placeholder)
                }

                // Only logs; the view keeps whatever drawable it had, and errorDrawable is not
                // set.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    android.util.Log.e("GlideExtensions", "图片加载失败")
                }
            },
        )
}

/**
 * 扩展函数：为ImageView添加渐变色遮罩
 * @param imageUrl 图片URL
 * @param color 渐变色
 */
fun ImageView.loadImageWithGradientOverlay(
    imageUrl: String,
    @ColorInt color: Int,
) {
    // Leaving cornerRadius out takes the full overload's default of 20dp, converted to pixels by
    // toPx.
    loadImageWithGradientOverlay(
        imageUrl = imageUrl,
        color = color,
        startAlpha = 0.4f,
        endAlpha = 1.0f,
        requestOptions = null,
    )
}

/**
 * 扩展函数：为ImageView添加渐变蒙层
 * @param imageUrl 图片URL
 * @param color 渐变色
 * @param cornerRadius 指定圆角半径，单位为像素
 */
fun ImageView.loadImageWithGradientOverlay(
    imageUrl: String,
    @ColorInt color: Int,
    cornerRadius: Int,
) {
    // Here the radius is passed through as pixels, with the same default alphas.
    loadImageWithGradientOverlay(
        imageUrl = imageUrl,
        color = color,
        startAlpha = 0.4f,
        endAlpha = 1.0f,
        cornerRadius = cornerRadius,
        requestOptions = null,
    )
}
