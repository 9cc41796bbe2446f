/*
 * Shows a banner with the remaining free credits, the current cycle's date range and a progress
 * bar of used credits, plus an upgrade button once credits run out. rateLimitUpdated rebuilds
 * every view at once from RateLimitHelper values, without animation. It runs at construction,
 * after disable and on each general update. creditsDecreased instead animates a single step: the
 * counter text swaps with a slide and the progress bar eases to its new value. At zero, the
 * counter also slides into the button while the icon cross-fades from blue to green. The view
 * listens to RateLimitHelper.UpdateManager only while attached to a window.
 */
package com.qualadex.android.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.Keep
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.FragmentFactory
import com.qualadex.android.R
import com.qualadex.android.RateLimitHelper
import org.apache.commons.lang3.time.DateFormatUtils
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class RateLimitBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), RateLimitHelper.UpdateListener {

    /**
     * Duration in milliseconds shared by every animation here.
     */
    private val animationDuration = 500L
    /**
     * Pixel offset that the old and new counter text slide through during a text swap.
     */
    private val animationDistance = 60f

    private var bannerEnabled = true // Allow views to override this value, so we can show or hide the banner based on internal logic

    private lateinit var icon: ImageView
    private lateinit var counter: TextView
    private lateinit var title: TextView
    private lateinit var date: TextView
    private lateinit var button: Button
    private lateinit var progress: ProgressBar

    init {
        Debug.v()

        inflate(context, R.layout.rate_limit_banner, this)

        icon = findViewById(R.id.rate_limit_icon)
        counter = findViewById(R.id.rate_limit_counter)
        title = findViewById(R.id.rate_limit_title)
        date = findViewById(R.id.rate_limit_date)
        button = findViewById(R.id.rate_limit_button)
        progress = findViewById(R.id.rate_limit_progress)

        // Runs after every view lookup above, since it touches all the lateinit views and would
        // throw on an unset one; it gives the banner its state before it is ever attached.
        rateLimitUpdated()
    }

    private fun animateDrawableTransition(
        imageView: ImageView,
        fromDrawable: Drawable,
        toDrawable: Drawable
    ) {
        // Layer 0 is the starting image and layer 1 the target; setAlpha below splits one alpha
        // value between them.
        val drawable = DrawableTransitionDrawable(arrayOf(fromDrawable, toDrawable))
        imageView.setImageDrawable(drawable)

        // Both animators drive the alpha property of the wrapping drawable, which ObjectAnimator
        // reaches through its setAlpha method.
        val fadeOut = ObjectAnimator.ofInt(drawable, "alpha", 255, 0).apply {
            duration = animationDuration
        }

        val fadeIn = ObjectAnimator.ofInt(drawable, "alpha", 0, 255).apply {
            duration = animationDuration
        }

        AnimatorSet().apply {
            playTogether(fadeOut, fadeIn)
            start()
        }
    }

    private fun animateTextChange(
        textView: TextView,
        button: Button?,
        newText: String
    ) {
        // Generate a temporary view with the new text appearance - from the original view if possible
        val temporaryView = TextView(textView.context)
        temporaryView.text = newText
        temporaryView.layoutParams = textView.layoutParams
        temporaryView.setTextColor(textView.currentTextColor)
        // textSize reads pixels but the setter takes scaled units, so dividing by density converts
        // back; 48 px at density 3 gives 16.
        temporaryView.textSize = textView.textSize / textView.resources.displayMetrics.density
        temporaryView.typeface = textView.typeface
        temporaryView.gravity = textView.gravity
        // Starts one slide distance above and invisible, mirroring the old text, which ends one
        // distance below.
        temporaryView.translationY = -animationDistance
        temporaryView.alpha = 0f
        copyTextAppearance(textView, temporaryView)

        val parentView = textView.parent as ViewGroup // Assume parent is a ViewGroup
        // Added last, so the new text draws above the old one during the swap.
        parentView.addView(temporaryView)

        val slideOutTextView = ObjectAnimator.ofFloat(textView, View.TRANSLATION_Y, 0f, animationDistance)
        val fadeOutTextView = ObjectAnimator.ofFloat(textView, View.ALPHA, 1f, 0f)
        val slideInTemporary = ObjectAnimator.ofFloat(temporaryView, View.TRANSLATION_Y, -animationDistance, 0f)
        val fadeInTemporary = ObjectAnimator.ofFloat(temporaryView, View.ALPHA, 0f, 1f)
        val animatorSet = AnimatorSet().apply {
            playTogether(slideOutTextView, fadeOutTextView, slideInTemporary, fadeInTemporary)
            duration = animationDuration
            // Only after both finish does the real view take the new text and return to rest, so
            // the temporary copy can be removed without a visible jump and the button step starts
            // from the settled view.
            doOnEnd {
                textView.text = newText
                textView.translationY = 0f
                textView.alpha = 1f
                parentView.removeView(temporaryView)
                // A button is passed only when credits reached zero, chaining the second animation
                // after the first.
                button?.let { animateTextToButton(textView, it) }
            }
        }
        animatorSet.start()
    }

    private fun animateTextToButton(textView: TextView, button: Button) {
        button.alpha = 0f
        button.visibility = View.VISIBLE
        // The button starts one text-view width to the right and transparent, so it slides in
        // along the path the counter leaves by; a 120 px counter gives a 120 px slide.
        button.translationX = textView.width.toFloat()

        // The slide distance is the width of the text view
        val slideDistance = textView.width

        // Ensure both views are in the same parent
        val parent = textView.parent as ViewGroup
        // Translation moves both views within one parent, so the button is moved there if it lives
        // elsewhere.
        if (button.parent != parent) {
            (button.parent as? ViewGroup)?.removeView(button) // Ensure no conflict before adding
            parent.addView(button)
        }

        // Animate textView to slide out and fade into button
        val slideOutTextView = ObjectAnimator.ofFloat(textView, View.TRANSLATION_X, 0f, slideDistance.toFloat())
        val fadeOutTextView = ObjectAnimator.ofFloat(textView, View.ALPHA, 1f, 0f)

        val slideInButton = ObjectAnimator.ofFloat(button, View.TRANSLATION_X, slideDistance.toFloat(), 0f)
        val fadeInButton = ObjectAnimator.ofFloat(button, View.ALPHA, 0f, 1f)

        val animatorSet = AnimatorSet().apply {
            playTogether(slideOutTextView, fadeOutTextView, slideInButton, fadeInButton)
            duration = animationDuration
            doOnEnd {
                // The counter stays GONE afterwards, reset for when rateLimitUpdated shows it again.
                textView.visibility = View.GONE
                textView.translationX = 0f
                textView.alpha = 1f
                button.translationX = 0f
                button.alpha = 1f
            }
        }
        animatorSet.start()
    }


    /**
     * Besides colour, typeface and size, this carries letter and line spacing, line limits,
     * ellipsizing, alignment and padding across.
     */
    private fun copyTextAppearance(source: TextView, target: TextView) {
        target.setTextColor(source.currentTextColor)
        target.setTypeface(source.typeface, source.typeface.style)
        target.textSize = source.textSize / source.resources.displayMetrics.density // Convert px to scaled units
        target.letterSpacing = source.letterSpacing
        target.setLineSpacing(source.lineSpacingExtra, source.lineSpacingMultiplier)
        target.maxLines = source.maxLines
        target.ellipsize = source.ellipsize
        target.textAlignment = source.textAlignment
        target.setPadding(source.paddingLeft, source.paddingTop, source.paddingRight, source.paddingBottom)
    }

    private fun decreaseCredit() {
        Debug.v()

        // Zero is the only count that brings in the upgrade button and the icon change.
        val credits = RateLimitHelper.getCurrentCredits(context)
        val showButton = credits == 0

        animateTextChange(counter, if (showButton) button else null, formatCreditString(credits))

        updateProgressBar(true)

        // If we've reached 0 credits, then animate the icon change
        if (showButton) {
            // The !! throws if either drawable resource cannot be loaded.
            val blueDrawable = ContextCompat.getDrawable(context, R.drawable.ic_rate_limit_blue)!!
            val greenDrawable = ContextCompat.getDrawable(context, R.drawable.ic_rate_limit_green)!!
            animateDrawableTransition(icon, blueDrawable, greenDrawable)
        }
    }

    private fun formatCreditString(value: Int): String {
        // Pads to two ASCII digits, so 5 becomes "05" while 12 and 120 print unchanged.
        return String.format(Locale.US, "%02d", value)
    }

    private fun formatTimestamp(value: Long): String {
        // Takes a time in seconds, converts it to milliseconds for Date, and prints the full month
        // name and two-digit day in the default locale and time zone.
        return DateFormatUtils.format(Date(TimeUnit.SECONDS.toMillis(value)), "MMMM dd")
    }

    private fun updateProgressBar(animate: Boolean) {
        Debug.v()

        val credits = RateLimitHelper.getCurrentCredits(context)
        // Progress counts used credits, scaled by 100 to match the max set in rateLimitUpdated so
        // the integer animator has finer steps; with 10 total and 7 left it becomes 300 of 1000.
        val progressValue = RateLimitHelper.getTotalCredits() - credits

        if (animate) {
            // Starts from the bar's current value, so consecutive decreases continue from wherever
            // the last one stopped.
            ObjectAnimator.ofInt(progress, "progress", progress.progress, progressValue * 100).apply {
                duration = animationDuration
                start()
            }
        } else {
            progress.progress = progressValue * 100
        }
    }

    // MARK: RateLimitHelper.UpdateListener (specific events)

    override fun creditsDecreased() {
        Debug.v()
        // Only the decrease event is animated; other updates go through rateLimitUpdated, which
        // sets values directly.
        decreaseCredit()
    }

    // MARK: Open methods

    fun disable() {
        // The flag stays false afterwards, so this call and every later rateLimitUpdated hide the
        // banner.
        bannerEnabled = false
        rateLimitUpdated()
    }

    // MARK: View overrides

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Debug.v()
        // Registering here and unregistering on detach keeps a banner that is off screen from
        // getting update callbacks.
        RateLimitHelper.UpdateManager.registerListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Debug.v()
        RateLimitHelper.UpdateManager.unregisterListener(this)
    }

    // MARK: RateLimitHelper.UpdateListener (general events)

    override fun rateLimitUpdated() {
        Debug.v()

        // Only an exact true from the helper counts; anything else, or a disabled banner, falls
        // through to GONE.
        if (bannerEnabled && RateLimitHelper.getRateLimitEnabled() == true) {
            visibility = View.VISIBLE

            val credits = RateLimitHelper.getCurrentCredits(context)
            val totalCredits = RateLimitHelper.getTotalCredits()
            val cycleDays = RateLimitHelper.getCycleDays()
            val lastResetAt = RateLimitHelper.getLastResetAt()

            // At zero the old text is left in place because the counter is hidden;
            // animateTextChange may already have shown "00" there.
            if (credits != 0) {
                counter.text = formatCreditString(credits)
            }
            counter.visibility = if (credits == 0) GONE else VISIBLE

            // Only the product variable counts if present
            var titleText = AssetHelper.loadProductVar(title.context, title.resources.getString(R.string.rate_limit_title), null)
            if (titleText.isNullOrEmpty()) {
                titleText = when (cycleDays) {
                    1 -> title.resources.getString(R.string.daily_free_questions)
                    7 -> title.resources.getString(R.string.weekly_free_questions)
                    else -> title.resources.getString(R.string.free_questions)
                }
            }

            title.text = titleText
            date.text = formatTimestamp(lastResetAt).let { result ->
                if (cycleDays > 1) {
                    // Int days times Long seconds gives a Long; a 7-day cycle adds 604800 seconds
                    // to the start for a "start - end" range, while a 1-day cycle shows only the
                    // start.
                    val endTimestamp = lastResetAt + cycleDays * TimeUnit.DAYS.toSeconds(1L)
                    "$result - ${formatTimestamp(endTimestamp)}"
                } else {
                    result
                }
            }

            button.visibility = if (credits == 0) View.VISIBLE else View.GONE
            // The listener is set again on each update, replacing the previous one.
            button.setOnClickListener { FragmentFactory.showUpgradeScreen(button.context) }

            // Scaled by 100 to match updateProgressBar, and set before it runs because ProgressBar
            // clamps progress to the current max.
            progress.max = totalCredits * 100

            // Zero and negative counts both take the green icon.
            val iconRes = when {
                credits > 0 -> R.drawable.ic_rate_limit_blue
                else -> R.drawable.ic_rate_limit_green
            }

            icon.setImageDrawable(ContextCompat.getDrawable(context, iconRes))

            updateProgressBar(false)
        } else {
            visibility = View.GONE
        }
    }

    // MARK: DrawableTransitionDrawable Class

    class DrawableTransitionDrawable(layers: Array<out Drawable>) : LayerDrawable(layers) {

        /**
         * Kept so shrinking does not strip or rename the method ObjectAnimator looks up by the
         * "alpha" property name.
         */
        @Keep
        override fun setAlpha(alpha: Int) {
            // Splits one alpha between the layers: 0 shows only the first, 255 only the second,
            // and 64 gives the first 191 and the second 64.
            getDrawable(0).alpha = 255 - alpha
            getDrawable(1).alpha = alpha
            invalidateSelf()
        }
    }
}
