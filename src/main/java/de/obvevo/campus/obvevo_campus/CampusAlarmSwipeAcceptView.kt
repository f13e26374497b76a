/*
 * Draws a swipe-to-accept control: a rounded track with a label, and a square knob on its left
 * that the user drags to the right. Touch handling moves the knob's translationX between 0 and
 * maxSwipeDistance and fades the label as it moves. On release the knob either snaps back or, past
 * 78 percent, locks into the accepted state and calls onAccepted. Size changes set the knob side
 * from the view height, layout recomputes the swipe range and label padding, and updateLabelLayout
 * shrinks the font until the text fits.
 */
package de.obvevo.campus.obvevo_campus

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import listeners.OnAcceptedListener

class CampusAlarmSwipeAcceptView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    /**
     * Invoked once, 140 ms after a successful swipe, through postDelayed on this view.
     */
    var onAccepted: OnAcceptedListener? = null

    private val track: FrameLayout
    private val knob: FrameLayout
    private val label: TextView

    /**
     * Horizontal knob travel in px, recomputed on every layout; while it is 0 acceptance is
     * impossible.
     */
    private var maxSwipeDistance = 0f
    /**
     * Set on ACTION_DOWN and cleared on release; move and up events without a preceding down are
     * ignored.
     */
    private var dragging = false
    /**
     * Set once on acceptance and never cleared; afterwards every touch is consumed and ignored.
     */
    private var accepted = false
    /**
     * Raw finger x and knob offset at touch-down, so moves are applied relative to where the drag
     * began.
     */
    private var touchStartX = 0f
    private var startTranslationX = 0f

    /** Seitenlaenge des quadratischen Knobs, aus der View-Hoehe abgeleitet. */
    private var knobSize: Int = 0

    init {
        isClickable = true
        isFocusable = true
        // Children are not clipped, so the knob's elevation shadow can draw past its bounds.
        clipChildren = false
        clipToPadding = false

        // --- Track (Hintergrund) ---
        track = FrameLayout(context).apply {
            background = context.getDrawable(R.drawable.bg_campus_alarm_track)
            // Track, label, knob and arrow are all non-clickable, so every touch reaches this
            // view's own intercept and touch handlers.
            isClickable = false
            isFocusable = false
        }

        // --- Label ---
        label = TextView(context).apply {
            text = context.getString(R.string.campus_alarm_accept)
            setTextColor(android.graphics.Color.WHITE)
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            isClickable = false
            isFocusable = false
            // Serifenlose Schrift
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.NORMAL)
        }

        // --- Knob (zieh-bare Kugel mit Pfeil) ---
        knob = FrameLayout(context).apply {
            background = context.getDrawable(R.drawable.bg_campus_alarm_knob)
            elevation = 4f
            isClickable = false
            isFocusable = false
        }
        val arrow = ImageView(context).apply {
            setImageResource(R.drawable.ic_alarm_arrow_forward)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            isClickable = false
            isFocusable = false
            val pad = dpToPx(14)
            setPadding(pad, pad, pad, pad)
        }
        knob.addView(arrow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        track.addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(track, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The knob starts at WRAP_CONTENT and gets its square size in onSizeChanged once the
        // height is known.
        val knobParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
        }
        addView(knob, knobParams)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keeps the size at least 1 px. Example: a 56 px tall view gets a 56 by 56 knob.
        val clamped = h.coerceAtLeast(1)
        if (clamped != knobSize) {
            knobSize = clamped
            val kp = knob.layoutParams as LayoutParams
            kp.width = knobSize
            kp.height = knobSize
            kp.gravity = Gravity.CENTER_VERTICAL or Gravity.START
            knob.requestLayout()
        }
    }

    /**
     * Claims the gesture on ACTION_DOWN, so a touch landing on a child still drives the swipe. It
     * records the same start values as onTouchEvent and stops ancestors from taking the drag.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (accepted) return false
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                requestParentDisallowIntercept(true)
                dragging = true
                touchStartX = event.rawX
                startTranslationX = knob.translationX
                true
            }

            else -> super.onInterceptTouchEvent(event)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Nur horizontale Verschiebung fuer den Knob (knobSize = quadratische Standard-Hitbox)
        maxSwipeDistance = maxOf(0, track.width - maxOf(knobSize, knob.width)).toFloat()
        if (!accepted) {
            // Clamps the knob into a shrunken range, for example after a resize; skipped once
            // accepted so the end animation is left alone.
            knob.translationX = knob.translationX.coerceIn(0f, maxSwipeDistance)
        }
        updateLabelLayout()
    }

    /**
     * Label beginnt hinter dem Knob (knobSize + Abstand) und verkleinert die Schrift
     * bei Ueberlauf.
     */
    private fun updateLabelLayout() {
        if (track.width <= 0 || knobSize <= 0) return
        // Abstand: 18% von knobSize, min 10dp
        val gap = (knobSize * 0.18f).toInt().coerceAtLeast(dpToPx(10))
        val startX = knobSize + gap
        label.setPadding(startX, 0, gap, 0)
        val availWidth = (track.width - label.paddingLeft - label.paddingRight).coerceAtLeast(1)
        // Schriftgroesse responsiv anpassen
        var sizeSp = (height / resources.displayMetrics.density * 0.28f).coerceIn(14f, 20f)
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sizeSp)
        val paint = label.paint
        val labelText = label.text?.toString() ?: ""
        while (sizeSp > 11f && paint.measureText(labelText) > availWidth) {
            sizeSp -= 0.5f
            label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sizeSp)
        }
    }

    /**
     * Walks the whole parent chain, not just the direct parent, so no ancestor can intercept the
     * horizontal drag.
     */
    private fun requestParentDisallowIntercept(disallow: Boolean) {
        var parent = this.parent
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow)
            parent = parent.parent
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (accepted) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                requestParentDisallowIntercept(true)
                dragging = true
                touchStartX = event.rawX
                startTranslationX = knob.translationX
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                val deltaX = event.rawX - touchStartX
                // rawX is in screen coordinates, so the knob's own motion does not shift the
                // reference point; the result is clamped to the track.
                val newX = (startTranslationX + deltaX).coerceIn(0f, maxSwipeDistance)
                knob.translationX = newX
                val progress = if (maxSwipeDistance > 0f) (knob.translationX / maxSwipeDistance) else 0f
                // The label fades linearly toward 15 percent opacity; for example, progress 0.5
                // gives alpha 0.575.
                label.alpha = (1f - progress * 0.85f).coerceIn(0.15f, 1f)
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                dragging = false
                requestParentDisallowIntercept(false)

                // ACTION_CANCEL is treated like a release, so it can accept too. Example: with 244
                // px of travel, the knob must be at 190.32 px or more.
                val threshold = maxSwipeDistance * 0.78f
                if (maxSwipeDistance > 0f && knob.translationX >= threshold) {
                    if (accepted) return true
                    accepted = true
                    requestParentDisallowIntercept(false)
                    knob.isEnabled = false
                    // Snaps the knob to the end in 120 ms; the listener fires after 140 ms, just
                    // after the animation ends.
                    ObjectAnimator.ofFloat(knob, View.TRANSLATION_X, maxSwipeDistance).apply {
                        duration = 120
                        start()
                    }
                    label.text = context.getString(R.string.campus_alarm_accepted)
                    label.alpha = 1f
                    updateLabelLayout() // Text-Layout nach dem Wechsel neu berechnen
                    postDelayed({ onAccepted?.onAccepted() }, 140)
                } else {
                    // Below the threshold, the knob slides back to 0 while the label fades back in
                    // over the same 180 ms.
                    ObjectAnimator.ofFloat(knob, View.TRANSLATION_X, 0f).apply {
                        duration = 180
                        start()
                    }
                    label.animate().alpha(1f).setDuration(180).start()
                }
                return true
            }

            else -> return false
        }
    }

    /**
     * The result is truncated; for example, 14 dp at density 2.625 gives 36 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }
}
