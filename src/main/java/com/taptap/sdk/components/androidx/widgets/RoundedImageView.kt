/*
 * An image view that clips its drawn content to a rounded rectangle and can paint a stroked
 * rounded background as a border. Radius, border width and colour come from XML attributes in
 * init, or from the setters later. onSizeChanged records the view bounds and builds the clip path.
 * onDraw clips to that path before the image is drawn. Each setter updates its field, then
 * rebuilds the border drawable and, when the corner shape changes, the path, and finally
 * invalidates.
 */
package com.taptap.sdk.components.androidx.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.taptap.sdk.components.androidx.R

class RoundedImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Clip shape for onDraw. It stays empty until onSizeChanged or a corner setter fills it.
     */
    private val path = Path()
    private val rect = RectF()
    /**
     * Any value other than TOP or BOTTOM gets all four corners rounded.
     */
    private var cornerType = ALL
    private var borderColor = Color.WHITE
    private val borderDrawable = GradientDrawable()

    private var myCornerRadius = 0f
    private var borderWidth = 0f

    init {
        // Unset attributes fall back to a radius and border width of 0, so no border background is
        // set, and to a white colour.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView)
        myCornerRadius = typedArray.getDimension(R.styleable.RoundedImageView_cornerRadius, 0f)
        borderWidth = typedArray.getDimension(R.styleable.RoundedImageView_borderWidth, 0f)
        borderColor = typedArray.getColor(R.styleable.RoundedImageView_borderColor, Color.WHITE)
        typedArray.recycle()
        updateBorderDrawable()
        // Forces software rendering for this view, which the clipPath call in onDraw then runs
        // under.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    private fun updateBorderDrawable() {
        // A width of 0 or less clears the background entirely instead of drawing an empty stroke.
        if (borderWidth > 0) {
            borderDrawable.shape = GradientDrawable.RECTANGLE
            borderDrawable.setStroke(borderWidth.toInt(), borderColor)
            borderDrawable.cornerRadius = myCornerRadius
            when (cornerType) {
                // cornerRadii holds x/y pairs for top-left, top-right, bottom-right, bottom-left.
                // With radius 8, TOP gives [8,8,8,8,0,0,0,0], so only the top two corners are
                // rounded.
                TOP -> {
                    // 上半部分
                    borderDrawable.cornerRadii = floatArrayOf(
                        myCornerRadius, myCornerRadius, myCornerRadius, myCornerRadius, 0f, 0f, 0f, 0f
                    )
                }
                BOTTOM -> {
                    // 下半部分
                    borderDrawable.cornerRadii = floatArrayOf(
                        0f, 0f, 0f, 0f, myCornerRadius, myCornerRadius, myCornerRadius, myCornerRadius
                    )
                }
                else -> {
                    borderDrawable.cornerRadius = myCornerRadius
                }
            }
            background = borderDrawable
        } else {
            background = null
        }
    }

    private fun updatePath() {
        path.reset()
        // Uses the same corner layout as the border drawable, so the clip and the border outline
        // match.
        val cornerRadii = when (cornerType) {
            TOP -> {
                // 上半部分
                floatArrayOf(
                    myCornerRadius, myCornerRadius, myCornerRadius, myCornerRadius, 0f, 0f, 0f, 0f
                )
            }
            BOTTOM -> {
                // 下半部分
                floatArrayOf(
                    0f, 0f, 0f, 0f, myCornerRadius, myCornerRadius, myCornerRadius, myCornerRadius
                )
            }
            else -> {
                // 全部圆角
                floatArrayOf(
                    myCornerRadius, myCornerRadius, myCornerRadius, myCornerRadius,
                    myCornerRadius, myCornerRadius, myCornerRadius, myCornerRadius
                )
            }
        }
        path.addRoundRect(rect, cornerRadii, Path.Direction.CW)
        path.close()
    }

    override fun onDraw(canvas: Canvas) {
        // Clip before super draws the image, so pixels outside the rounded path are dropped. The
        // path is rebuilt in onSizeChanged and when the corner radius or type changes.
        canvas.clipPath(path)
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The rect covers the whole view in pixels, for example 0,0,200,100 for a 200×100 view.
        rect.set(0f, 0f, w.toFloat(), h.toFloat())
        updatePath()
    }

    /**
     * Only the border changes here, so the clip path is not rebuilt.
     */
    fun setBorderColor(color: Int) {
        borderColor = color
        updateBorderDrawable()
        invalidate()
    }

    fun setBorderWidth(width: Float) {
        borderWidth = width
        updateBorderDrawable()
        invalidate()
    }

    fun setCornerRadius(cornerRadius: Float) {
        myCornerRadius = cornerRadius
        updateBorderDrawable()
        updatePath()
        invalidate()
    }

    fun setCornerType(type: Int) {
        cornerType = type
        updateBorderDrawable()
        updatePath()
        invalidate()
    }

    /**
     * Sets the width and colour through the two setters, so the border is rebuilt and invalidated
     * twice.
     */
    fun setWhiteBorder(width: Float) {
        setBorderWidth(width)
        setBorderColor(Color.WHITE)
    }

    /**
     * Values accepted by setCornerType.
     */
    companion object {
        const val ALL = 1
        const val TOP = 2
        const val BOTTOM = 3
    }
}
