/*
 * Draws a fixed pattern of small white crosses on a 15 by 9 tile grid and animates one randomly
 * chosen cross at a time. onSizeChanged fits the grid into the view, and onDraw paints each cross
 * centered in its tile. startAnimation chains a grow animator and a shrink animator whose updates
 * set animationValue and trigger redraws. After each shrink the chain restarts itself on a new
 * random tile until an animator is canceled, which happens on detach; attaching starts it again.
 */
package ch.sbb.spc

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import kotlin.random.Random

class SwissPassAnimatedLogoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): View(context, attrs, defStyleAttr), ValueAnimator.AnimatorUpdateListener {
    private val widthCount = 15
    private val heightCount = 9

    private val animationDuration: Long = 500

    private val crossPaint = Paint()
    private var tileSize = 0
    private var xOffset = 0
    private var yOffset = 0
    /**
     * 2, or 4 on displays of at least 400 dpi; a resting cross is tileSize divided by this, and
     * the animation scales it up by the same factor, so the animated cross reaches the full tile
     * width.
     */
    private var scalingFactor = 0

    private var crossSize = 0f

    /**
     * -1 matches no list index, so until startAnimation runs every cross is drawn at resting size.
     */
    private var animationIndex = -1
    private var animationValue = 1.0f

    private val displayMetrics = DisplayMetrics()
    internal var valueAnimator: ValueAnimator? = null
    internal var animationCanceled = false

    init {
        crossPaint.style = Paint.Style.FILL
        crossPaint.color = Color.WHITE

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        scalingFactor = if (displayMetrics.densityDpi >= 400) 4 else 2
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The tile size is the smaller of the fits for 15 columns and 9 rows, and the spare space
        // on the other axis is split evenly. For a 300 by 300 view the widths give 20 and the
        // heights 33, so tiles are 20, xOffset is 0 and yOffset is (300 - 9 * 20) / 2 = 60.
        val availableTileWidth = w / widthCount
        val availableTileHeight = h / heightCount

        if (availableTileWidth > availableTileHeight) {
            tileSize = availableTileHeight
            yOffset = 0
            xOffset = ((w.toFloat() - widthCount * availableTileHeight) / 2).toInt()
        } else {
            tileSize = availableTileWidth
            xOffset = 0
            yOffset = ((h.toFloat() - heightCount * availableTileWidth) / 2).toInt()
        }

        tileSize = if (availableTileWidth > availableTileHeight) availableTileHeight else availableTileWidth
        // With tileSize 20 and scalingFactor 2, a resting cross is 10 pixels wide.
        crossSize = tileSize / scalingFactor.toFloat()
        invalidate()
    }

    /**
     * Each entry is a column and a row in the grid, with columns 0 to 14 and rows 0 to 8; its list
     * position is the index that animationIndex selects.
     */
    private val crossCoordinates: Array<Array<Int>> = arrayOf(
            arrayOf(5, 1), arrayOf(6, 1), arrayOf(7, 1), arrayOf(8, 1),
            arrayOf(1, 5), arrayOf(0, 7), arrayOf(1, 7), arrayOf(1, 6), arrayOf(2, 6), arrayOf(2, 5), arrayOf(2, 4),
            arrayOf(3, 8), arrayOf(4, 8), arrayOf(5, 8), arrayOf(6, 8),
            arrayOf(3, 7), arrayOf(4, 7), arrayOf(5, 7), arrayOf(6, 7), arrayOf(8, 7),
            arrayOf(3, 6), arrayOf(4, 6), arrayOf(5, 6), arrayOf(6, 6), arrayOf(7, 6), arrayOf(8, 6),
            arrayOf(3, 5), arrayOf(4, 5), arrayOf(5, 5), arrayOf(6, 5), arrayOf(7, 5), arrayOf(8, 5),
            arrayOf(3, 4), arrayOf(4, 4), arrayOf(5, 4), arrayOf(6, 4), arrayOf(7, 4), arrayOf(8, 4),
            arrayOf(3, 3), arrayOf(4, 3), arrayOf(5, 3), arrayOf(6, 3), arrayOf(7, 3), arrayOf(8, 3),
            arrayOf(3, 2), arrayOf(4, 2), arrayOf(5, 2), arrayOf(6, 2), arrayOf(7, 2), arrayOf(8, 2),
            arrayOf(11, 2), arrayOf(11, 3), arrayOf(12, 6),
            arrayOf(13, 5), arrayOf(14, 5), arrayOf(14, 4),
            arrayOf(12, 5), arrayOf(12, 4), arrayOf(11, 6), arrayOf(11, 5),
            arrayOf(10, 1), arrayOf(9, 1),
            arrayOf(8, 0),
            arrayOf(10, 2), arrayOf(10, 3), arrayOf(13, 7), arrayOf(10, 7), arrayOf(10, 6),
            arrayOf(10, 5), arrayOf(11, 4), arrayOf(10, 4),
            arrayOf(9, 2), arrayOf(9, 3), arrayOf(9, 7), arrayOf(9, 8), arrayOf(9, 6), arrayOf(9, 5), arrayOf(9, 4))

    /**
     * Both callers pass a square, so each bar is a quarter of the size thick and centered in that
     * square.
     */
    private fun drawCross(canvas: Canvas?, x: Float, y: Float, width: Float, height: Float) {
        canvas?.drawRect(x, y + height / 2 - height / 8, x + width, y + height / 2 + width / 8, crossPaint)
        canvas?.drawRect(x + width / 2 - width / 8, y, x + width / 2 + width / 8, y + height, crossPaint)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        val halfTileSize = tileSize / 2
        val crossExpansion = crossSize / 2
        var index = 0

        for (coordinatesArray in crossCoordinates) {
            val x = xOffset + coordinatesArray[0] * tileSize
            val y = yOffset + coordinatesArray[1] * tileSize

            // The selected cross grows around the same tile center, because its offset shrinks by
            // half of the enlarged size.
            if (index == animationIndex) {
                val animatedCrossSize = crossSize * animationValue
                val animatedCrossExpansion = animatedCrossSize / 2

                drawCross(canvas, x + halfTileSize - animatedCrossExpansion, y + halfTileSize - animatedCrossExpansion,
                        animatedCrossSize, animatedCrossSize)
            } else {
                drawCross(canvas, x + halfTileSize - crossExpansion, y + halfTileSize - crossExpansion, crossSize, crossSize)
            }

            index++
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        valueAnimator?.cancel()
    }

    internal fun startAnimation() {
        // Each cycle first grows from 1 to scalingFactor over 500 ms; its end listener builds the
        // shrink back to 1, and that animator's end listener calls startAnimation again for a new
        // random tile.
        animationIndex = Random.nextInt(crossCoordinates.size)
        valueAnimator = ValueAnimator.ofFloat(1.0f, scalingFactor.toFloat())
        valueAnimator?.run {
            duration = animationDuration
        }
        valueAnimator?.addUpdateListener(this)

        valueAnimator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // The identity check ignores end events from an animator that has already been
                // replaced. The flag stops the chain after a cancel, because ValueAnimator reports
                // onAnimationEnd after onAnimationCancel.
                if (valueAnimator == animation && !animationCanceled) {
                    valueAnimator = ValueAnimator.ofFloat(scalingFactor.toFloat(), 1.0f)
                    valueAnimator?.run {
                        duration = animationDuration
                    }
                    valueAnimator?.addUpdateListener(this@SwissPassAnimatedLogoView)

                    valueAnimator?.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {}

                        override fun onAnimationEnd(animation: Animator) {
                            if (valueAnimator == animation && !animationCanceled) {
                                startAnimation()
                            }
                        }

                        override fun onAnimationStart(animation: Animator) {}

                        override fun onAnimationCancel(animation: Animator) {
                            animationCanceled = true
                        }
                    })
                    valueAnimator?.start()
                }
            }

            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {
                animationCanceled = true
            }
        })
        // Reset before starting, so a restart after detach and reattach is not blocked by the
        // earlier cancel.
        animationCanceled = false
        valueAnimator?.start()
    }

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        // The value is a Float because both animators are built with ofFloat.
        animationValue = animation?.animatedValue as Float
        invalidate()
    }
}
