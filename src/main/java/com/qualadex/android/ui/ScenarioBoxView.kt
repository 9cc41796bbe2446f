package com.qualadex.android.ui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.qualadex.android.Debug
import com.qualadex.android.R
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.model.CategoryAsset
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.TopicAsset

/**
 * Collapsible box that shows a topic's scenario content. It stays GONE unless a topic is set, and
 * collapsing works by changing the content view's layout height.
 */
class ScenarioBoxView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var viewHeight: Int = 0

    private lateinit var collapseExpandTextView: TextView
    private lateinit var collapseExpandArrowView: ImageView
    private lateinit var contentSmartView: ContentSmartView

    private var topicAsset: TopicAsset? = null
    private var categoryAsset: CategoryAsset? = null
    private var flashcardAsset: FlashcardAsset? = null

    init {
        Debug.v()

        inflate(context, R.layout.scenario_box_view, this)

        collapseExpandTextView = findViewById(R.id.scenario_box_hide_show)
        collapseExpandArrowView = findViewById(R.id.scenario_box_arrow)
        contentSmartView = findViewById(R.id.scenario_box_content)

        // Set initial state of the view
        findViewById<View>(R.id.scenario_box_expand_collapse_view).setOnClickListener { toggleView() }
        visibility = GONE
    }

    private fun setExpanded(expanded: Boolean, animated: Boolean) {
        Debug.v("expanded: %b, animate: %b", expanded, animated)
        // Requires a topic. Both callers check for one first, and the expanded state is saved on
        // the topic.
        topicAsset!!.setExpanded(expanded)
        collapseExpandTextView.setText(if (expanded) R.string.scenario_box_hide else R.string.scenario_box_show)
        collapseExpandArrowView.setBackgroundResource(if (expanded) R.drawable.icon_arrow_drop_up else R.drawable.icon_arrow_drop_down)
        if (animated) {
            // viewHeight must already be measured. Before the content reports a height it is 0,
            // and the animation then does nothing.
            val animator = if (expanded) ValueAnimator.ofInt(0, viewHeight) else ValueAnimator.ofInt(viewHeight, 0)
            animator.addUpdateListener { valueAnimator ->
                setViewHeight(valueAnimator.animatedValue as Int)
            }
            animator.duration = resources.getInteger(R.integer.animation_duration).toLong()
            animator.start()

            // Send analytics event
            val attributes = HashMap<String, String>()

            // If this is being launched from within a flashcard, emit the data related to it
            if (flashcardAsset != null) {
                attributes[context.getString(R.string.property_asset_id)] = flashcardAsset!!.id.toString()
                attributes[context.getString(R.string.property_asset_type)] = context.getString(R.string.value_question)
            }

            // If this is being launched within a category, emit the data related to it
            if (categoryAsset != null) {
                attributes[context.getString(R.string.property_category_id)] = categoryAsset!!.id.toString()
                attributes[context.getString(R.string.property_category_name)] = categoryAsset!!.name
            }

            val eventName = context.getString(
                if (expanded) {
                    R.string.event_opened_scenario_box
                }
                else {
                    R.string.event_hid_scenario_box
                }
            )

            Analytics.trackEvent(eventName, attributes)
        }
        else {
            // The saved state is applied without animation when the content is measured.
            setViewHeight(if (expanded) viewHeight else 0)
        }
    }

    fun setScenarioBox(
        topicAsset: TopicAsset?,
        categoryAsset: CategoryAsset?,
        flashcardAsset: FlashcardAsset?
    ) {
        Debug.v("topic: %s", topicAsset)
        this.topicAsset = topicAsset
        this.categoryAsset = categoryAsset
        this.flashcardAsset = flashcardAsset
        if (topicAsset != null) {
            // Set of the view invisible until we have finished laying out the components
            // position of the elements inside this view is not final yet as we haven't drawn the final
            // hight for this view
            visibility = INVISIBLE
            contentSmartView.setOnContentHeightChangedListener { height: Int ->
                Debug.v("height: %d", height)
                // A height of 0 is ignored, so the box stays invisible until the content has real
                // height.
                if (height > 0) {
                    // Set view visible and do final sizing
                    visibility = VISIBLE
                    // Adds the padding once for each side. With 200px content and 8px padding the
                    // result is 216.
                    viewHeight = height + resources.getDimensionPixelSize(R.dimen.smart_view_content_padding) * 2
                    // Reads the field rather than the parameter, so a later setScenarioBox call
                    // wins if this callback fires late. Posted: a height set during this layout
                    // pass would not be laid out, and the text would show under "Show Scenario".
                    post { setExpanded(this.topicAsset!!.isExpanded, false) }
                }
            }
            contentSmartView.setContent(null, topicAsset.content)
        }
        else {
            // A null topic clears the height and hides the box, and drops the old content listener.
            contentSmartView.setOnContentHeightChangedListener(null)
            viewHeight = 0
            visibility = GONE
        }
    }

    private fun setViewHeight(height: Int) {
        val layoutParams = contentSmartView.layoutParams
        layoutParams.height = height
        contentSmartView.layoutParams = layoutParams
    }

    private fun toggleView() {
        Debug.v()
        if (topicAsset != null) {
            setExpanded(!topicAsset!!.isExpanded, true)
        }
    }

}
