package com.qualadex.android.adapter;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.HapticFeedbackHelper;
import com.qualadex.android.R;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AnswerNumericEntry;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.HotspotEntry;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.OrderedResponseEntry;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.ui.ContentWebView;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Flashcard adapter for the 'front' content will render the proper content for the specified type.
 * Interactivity is allowed, if applicable.
 */
public class FlashcardFrontAdapter extends FlashcardAdapter implements ItemTouchHelperAdapter {

    /**
     * Notified on every answer change so the host can re-evaluate whether submitting is allowed;
     * the constructor requires it to be non-null.
     */
    private final SubmitButtonStateCallback mSubmitButtonStateCallback;

    /**
     * Cache minimum cell heights for the answer rows.
     */
    private final SparseIntArray mMinAnswerCellHeights = new SparseIntArray();

    /**
     * The front adapter lets the user interact with answers, and every interaction ends by calling
     * updateSubmitButtonState so the submit button reflects the current answer state.
     */
    public FlashcardFrontAdapter(@NonNull Context context,
                                 @NonNull NavigationItemAsset navigationItemAsset,
                                 @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset,
                                 @NonNull HashMap<String, String> dragAndDropQuestionOrderMap,
                                 int percentComplete,
                                 int successPercentage,
                                 @NonNull SubmitButtonStateCallback submitButtonStateCallback) {
        super(context, navigationItemAsset, flashcardMetaDataAsset, dragAndDropQuestionOrderMap, percentComplete, successPercentage);

        mSubmitButtonStateCallback = submitButtonStateCallback;
    }

    /**
     * Render the Cloze / Dropdown question and show the answer choices when a dropdown is tapped.
     *
     * @param holder The {@link QuestionHolder} to be used for rendering the question.
     */
    private void renderClozeDropdownQuestion(@NonNull QuestionHolder holder) {
        Debug.v();

        // The cloze dropdown HTML is built with the flag set to true here, and the web view
        // reports the identifier of a tapped dropdown through the callback below.
        String renderedContent = Utils.createClozeDropdownAnswers(mContext, mFlashcardAsset, true);
        holder.question.setContent(mFlashcardAsset, renderedContent);
        View renderedView = holder.question.getRenderedView();
        if (renderedView instanceof ContentWebView) {
            ContentWebView webView = (ContentWebView) renderedView;
            webView.setWebViewCallback((identifier) -> {
                Debug.v("identifier: %s", identifier);
                // The answer map is rebuilt on every tap, so it always reflects the current
                // answers; an identifier with no entry is ignored.
                List<AnswerAsset> answerAssets = Utils.getAnswerMapForClozeDropdown(mFlashcardAsset.getAnswers()).get(identifier);

                if (answerAssets != null) {
                    // create a mapping of properties for analytics purposes
                    HashMap<String, String> analyticsProperties = new HashMap<>();
                    String propertyAssetId = mContext.getString(R.string.property_asset_id);
                    String propertyAssetValue = String.valueOf(mFlashcardAsset.getId());
                    analyticsProperties.put(propertyAssetId, propertyAssetValue);
                    String propertyAssetType = mContext.getString(R.string.property_asset_type);
                    String propertyAssetTypeValue = "V3Flashcard";
                    analyticsProperties.put(propertyAssetType, propertyAssetTypeValue);
                    String propertyCategoryId = mContext.getString(R.string.property_category_id);
                    // A category id of 0 is sent as null rather than "0".
                    String propertyCategoryIdValue = mFlashcardAsset.getCategoryId() != 0 ? String.valueOf(mFlashcardAsset.getCategoryId()) : null;
                    analyticsProperties.put(propertyCategoryId, propertyCategoryIdValue);

                    CharSequence[] items = new CharSequence[answerAssets.size()];
                    for (int i = 0; i < answerAssets.size(); i++) {
                        items[i] = Html.fromHtml(answerAssets.get(i).getText(), Html.FROM_HTML_MODE_LEGACY);
                    }

                    CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
                    // Selection is exclusive within one dropdown: the chosen index is selected and
                    // every other answer in the same group is cleared, so a second pick replaces
                    // the first.
                    builder.setItems(items, (dialog, which) -> {
                        Debug.v("which: %d", which);

                        for (int i = 0; i < answerAssets.size(); i++) {
                            AnswerAsset answerAsset = answerAssets.get(i);

                            if (i == which) {
                                answerAsset.setSelected(true);
                                String propertyChosenAnswerId = mContext.getString(R.string.property_chosen_answer_id);
                                String propertyChosenAnswerIdValue = String.valueOf(answerAsset.getId());
                                // The chosen answer id is added to the same map the list-viewed
                                // event used, so it carries over into later events from this
                                // dialog.
                                analyticsProperties.put(propertyChosenAnswerId, propertyChosenAnswerIdValue);
                                Analytics.trackEvent(mContext.getString(R.string.event_selected_answer_from_dropdown), analyticsProperties);
                            } else {
                                answerAsset.setSelected(false);
                            }
                        }

                        // The question row is refreshed so the rendered HTML shows the new
                        // dropdown choice.
                        notifyItemChanged(holder.getBindingAdapterPosition());
                        updateSubmitButtonState();
                    });

                    builder.create().show();

                    // The viewed event is logged after show() and before any choice is made, so it
                    // lacks the chosen answer property.
                    Analytics.trackEvent(mContext.getString(R.string.event_viewed_dropdown_list), analyticsProperties);
                }
            });
        }
    }

    /**
     * Set a hotspot position on the image.
     *
     * @param target      The hotspot target that will be used.
     * @param hotspotAsset The hotspot asset to be used when calculating the hotspot entry.
     * @param width       The width of the image.
     * @param x           The x position of the hotspot.
     * @param y           The y position of the hotspot.
     */
    private void setImageHotspot(@NonNull View target, @NonNull HotspotAsset hotspotAsset, int width, int x, int y) {
        Debug.v("x: %d, y: %d", x, y);

        // center the hotspot target on the given position
        int hotspotTargetSize = mContext.getResources().getDimensionPixelSize(R.dimen.target_size);
        target.setVisibility(View.VISIBLE);
        // Subtracting half the target size centres the marker on the touch point; with a 48 px
        // target at x=100 the marker's left edge is at 76.
        target.setX(x - hotspotTargetSize / 2f);
        target.setY(y - hotspotTargetSize / 2f);
        target.setContentDescription(x + "," + y);

        // calculate the position for the hotspot entry, making sure that we're taking the original dimensions into account
        float scale = hotspotAsset.getWidth() / (float) width;
        HotspotEntry hotspotEntry = new HotspotEntry((int) (x * scale), (int) (y * scale));
        Debug.v("hotspotEntry: %s", hotspotEntry);

        // the raw answer data contains the x and y position for the hotspot image
        if (mFlashcardAsset.getFlashcardState() != null) {
            // Only the most recent hotspot is kept; each placement overwrites the raw answer data.
            mFlashcardAsset.getFlashcardState().setRawAnswerData(hotspotEntry.toString());
        }

        // check the state of the submit button
        updateSubmitButtonState();
    }

    /**
     * Set the state (strike-through, fade) for the option if it is hidden (eliminated).
     *
     * @param holder   The {@link MultipleChoiceAnswerHolder} for the option.
     * @param isHidden Determine whether the option should be set to hidden or not.
     */
    private void setupAnswerHiddenState(@NonNull MultipleChoiceAnswerHolder holder, boolean isHidden) {
        holder.answerView.setStrikeThrough(isHidden);
        // The tag records the hidden state on the row view for code that reads
        // R.id.answer_is_hidden.
        holder.itemView.setTag(R.id.answer_is_hidden, isHidden);

        if (isHidden) {
            holder.answerView.setTextAlpha(0.6f);
        } else {
            holder.answerView.setTextAlpha(1.0f);
        }
    }

    @Override
    public int getItemCount() {
        // Two rows besides the answers; the question sits at index 0 and the answers start at
        // offset 1.
        return getAnswersItemCount() + 2;
    }

    @Override
    public void onClearView(RecyclerView.ViewHolder vh) {
        ((MultipleChoiceAnswerHolder) vh).answerHolder.setElevation(0f);
    }

    @Override
    public void onItemDismiss(int position, RecyclerView recyclerView, CoordinatorLayout coordinatorLayout) {
        // Swipe actions are disabled for the card front.
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Adapter positions include the question row, so the offset is removed before indexing the
        // answer list.
        int offset = getAnswersItemOffset();
        int answerFromPosition = fromPosition - offset;
        int answerToPosition = toPosition - offset;

        // Adjacent swaps shift every item between the two positions by one, which gives the same
        // list as remove-then-insert. Moving index 0 to index 2 turns A,B,C into B,C,A.
        if (answerFromPosition < answerToPosition) {
            for (int i = answerFromPosition; i < answerToPosition; i++) {
                Collections.swap(mFlashcardAsset.getAnswers(), i, i + 1);
            }
        } else {
            for (int i = answerFromPosition; i > answerToPosition; i--) {
                Collections.swap(mFlashcardAsset.getAnswers(), i, i - 1);
            }
        }

        // The raw answer data is rewritten after every move so the stored order always matches the
        // displayed list.
        OrderedResponseEntry orderedResponseEntry = new OrderedResponseEntry(mFlashcardAsset.getAnswers());
        if (mFlashcardAsset.getFlashcardState() != null) {
            mFlashcardAsset.getFlashcardState().setRawAnswerData(orderedResponseEntry.toString());
        }

        // The move is notified with adapter positions, not answer indexes.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder vh) {
        ((MultipleChoiceAnswerHolder) vh).answerHolder.setElevation(mContext.getResources().getDimensionPixelSize(R.dimen.default_elevation));
    }

    /**
     * Render a Bowtie answer row.
     *
     * @param parent       The top level container for the row.
     * @param indicator    The answer indicator icon at the start of the row.
     * @param answerAsset  The current answer asset, which can be null for empty column positions.
     * @param onClick      The {@link View.OnClickListener} to be used with the row.
     * @param isLeftColumn If the column is the left column or not.
     */
    @Override
    public void renderBowtieAnswerRow(@NonNull View parent, @NonNull ImageView indicator, @Nullable AnswerAsset answerAsset, @NonNull View.OnClickListener onClick, boolean isLeftColumn) {
        // only set the on click listener for answers that exist
        parent.setOnClickListener(answerAsset == null ? null : onClick);
    }

    /**
     * Render a drag and drop answer row.
     *
     * @param parent      The answer asset row to be rendered.
     * @param indicator   The answer indicator icon at the start of the row.
     * @param answerAsset The current answer asset.
     * @param onClick     The {@link View.OnClickListener} to be used with the row.
     */
    @Override
    public void renderDragAndDropAnswerRow(@NonNull View parent, @NonNull ImageView indicator, @NonNull AnswerAsset answerAsset, @NonNull View.OnClickListener onClick) {
        // The indicator is hidden on the front because no correctness is shown before submission.
        parent.setOnClickListener(onClick);
        indicator.setVisibility(View.GONE);
    }

    /**
     * Render the numeric's fraction entries for the current flashcard asset and selected answers.
     *
     * @param holder The {@link FractionNumericEntryAnswerHolder} to be used for content rendering.
     */
    @Override
    public void renderFractionNumericEntryAnswer(@NonNull FractionNumericEntryAnswerHolder holder) {
        Debug.v();

        holder.userAnswerLabel.setVisibility(View.GONE);
        holder.userAnswerStatus.setVisibility(View.GONE);

        // A fraction entry assumes the first answer holds the numerator and denominator; an empty
        // answer list would throw here.
        AnswerAsset answerAsset = mFlashcardAsset.getAnswers().get(0);
        AnswerNumericEntry answerNumericEntry = answerAsset.getAnswerAsNumericEntry();
        // Content descriptions expose the expected values to accessibility tooling.
        holder.userAnswerNumerator.setContentDescription(answerNumericEntry.getNumerator());
        holder.userAnswerDenominator.setContentDescription(answerNumericEntry.getDenominator());
    }

    /**
     * Render the Highlight question.
     *
     * @param questionView The {@link ContentSmartView} to be used for rendering the question's web view.
     */
    public void renderHighlightQuestion(@NonNull ContentSmartView questionView) {
        Debug.v();

        String renderedContent = Utils.createHighlightQuestion(mFlashcardAsset, true);
        questionView.setContent(mFlashcardAsset, renderedContent);
        View renderedView = questionView.getRenderedView();
        if (renderedView instanceof ContentWebView) {
            ContentWebView webView = (ContentWebView) renderedView;
            // The web view passes a segment's sort order as a string; a value that is not numeric
            // makes parseInt throw.
            webView.setWebViewCallback((identifier) -> {
                Debug.v("identifier: %s", identifier);

                List<AnswerAsset> answerAssets = mFlashcardAsset.getAnswers();
                for (AnswerAsset answerAsset : answerAssets) {
                    // Every answer with a matching sort order is toggled, so duplicate sort orders
                    // toggle together.
                    if (Integer.parseInt(identifier) == answerAsset.getSortOrder()) {
                        boolean isSelected = answerAsset.isSelected();
                        answerAsset.setSelected(!isSelected);

                        // The event follows the state before the toggle: a segment that was
                        // selected logs a deselect.
                        int eventId = isSelected ? R.string.event_deselected_highlight_segment : R.string.event_selected_highlight_segment;
                        Analytics.trackEvent(mContext.getString(eventId), mAnalyticsProperties);
                    }
                }

                updateSubmitButtonState();
            });
        }
    }

    /**
     * Render the Matrix Grid answer options.
     *
     * @param holder    The {@link MatrixGridAnswerTableHolder.MatrixGridAnswerTableAdapter.CheckboxHolder} to be used for rendering the answer.
     * @param current   The {@link AnswerAsset} for the current state of the pill.
     * @param gridIndex Index of the checkbox option.
     */
    @Override
    public void renderMatrixGridTableOption(@NonNull MatrixGridAnswerTableHolder.MatrixGridAnswerTableAdapter.CheckboxHolder holder, @NonNull AnswerAsset current, int gridIndex) {
        holder.itemView.setOnClickListener((v) -> {
            ArrayList<Boolean> matrixGridSelected = current.getMatrixGridSelected();
            // Each grid cell flips its own flag in the answer's list; gridIndex must be within
            // that list's bounds.
            boolean newValue = !matrixGridSelected.get(gridIndex);
            matrixGridSelected.set(gridIndex, newValue);
            updateSubmitButtonState();
            RecyclerView.Adapter bindingAdapter = holder.getBindingAdapter();
            if (bindingAdapter != null) {
                // The binding adapter is the inner table adapter, so only that cell is refreshed;
                // it can be null once the holder has been detached.
                bindingAdapter.notifyItemChanged(holder.getBindingAdapterPosition());
            }
        });
    }

    /**
     * Render all of the Multiple Choice (SATA / MPH) answer options.
     *
     * @param holder           The {@link MultipleChoiceAnswerHolder} to be used for rendering the answer.
     * @param answerAsset      The current answer asset.
     * @param answerMapIndex   The index for (keeping track of) the answer.
     * @param answersOffset    The offset to add to the answer map index and when adding extra answer options.
     */
    @Override
    public void renderMultipleChoiceAnswers(@NonNull MultipleChoiceAnswerHolder holder, @NonNull AnswerAsset answerAsset, int answerMapIndex, int answersOffset) {
        super.renderMultipleChoiceAnswers(holder, answerAsset, answerMapIndex, answersOffset);

        Debug.v();

        // set the minimum cell height based on cached values
        holder.itemView.setMinimumHeight(mMinAnswerCellHeights.get(answerMapIndex, 0));
        holder.answerStatusView.setContentDescription(answerAsset.isSelected() ? "Selected" : "Unselected");

        // set the strike-through and fade for hidden (eliminated) answers
        setupAnswerHiddenState(holder, answerAsset.isHidden());

        View.OnClickListener onClick = view -> {
            HapticFeedbackHelper.performHapticFeedback(mContext, HapticFeedbackConstants.KEYBOARD_TAP);
            // For a single-answer question every other selection is cleared first, so at most one
            // answer stays selected. The toggle below can then clear the clicked answer too.
            if (!mIsSata) {
                // if it is SATA, we can select multiple answers and do nothing here
                // if it is not we have to deselect the previous answer
                for (AnswerAsset assetAnswer : mFlashcardAsset.getAnswers()) {
                    if (assetAnswer.isSelected()) {
                        assetAnswer.setSelected(false);
                        int position = mFlashcardAsset.getAnswers().indexOf(assetAnswer);
                        // The refresh position is the list index plus answersOffset, which maps it
                        // to the adapter row.
                        notifyItemChanged(position + answersOffset);
                    }
                }
            }
            // toggle the selected value
            answerAsset.setSelected(!answerAsset.isSelected());

            // before updating the answer, set the is hidden to false as it should no longer be marked hidden
            answerAsset.setHidden(false);
            // cache the height for the cell
            mMinAnswerCellHeights.put(answerMapIndex, holder.itemView.getHeight());

            // answerMapIndex is refreshed here without adding answersOffset, unlike the deselect
            // refresh above.
            notifyItemChanged(answerMapIndex);
            updateSubmitButtonState();
        };
        holder.answerHolder.setOnClickListener(onClick);
        holder.answerView.setOnClickListener(onClick);
    }

    /**
     * Render the numeric entry for the current flashcard asset and selected answers.
     *
     * @param holder                The {@link NumericEntryAnswerHolder} to be used for content rendering.
     * @param answerNumericEntry    The {@link AnswerNumericEntry} model containing the answer.
     */
    @Override
    public void renderNumericEntryAnswer(@NonNull NumericEntryAnswerHolder holder, AnswerNumericEntry answerNumericEntry) {
        Debug.v();

        holder.userAnswerLabel.setVisibility(View.GONE);
        holder.userAnswerStatus.setVisibility(View.GONE);

        if (answerNumericEntry != null) {
            holder.userAnswer.setContentDescription(answerNumericEntry.getNumeric());
        }
    }

    /**
     * Render the answer handle for the current ordered response item.
     *
     * @param indicator The image view to be used as the ordered response indicator icon.
     * @param position  position of the ordered response item.
     * @param itemCount count of ordered response items.
     */
    @Override
    public void renderOrderedResponseAnswers(@NonNull ImageView indicator, int position, int itemCount) {
        indicator.setImageResource(R.drawable.icon_reorder);
    }

    @Override
    public void renderQuestion(@NonNull QuestionHolder holder) {
        super.renderQuestion(holder);

        Debug.v();

        // set the rendered content for the current question asset
        // view will auto-size based on the content
        switch (mFlashcardAsset.getQuestionType()) {
            case "Highlight":
                renderHighlightQuestion(holder.question);
                break;
            case "Cloze / Dropdown":
                renderClozeDropdownQuestion(holder);
                break;
            default:
                holder.question.setContent(mFlashcardAsset, mFlashcardAsset.getQuestion());
                break;
        }

        // accessibility
        // holds information about number of answers and question's type
        holder.questionContainer.setContentDescription((mIsSata ? "sata" : "") + mFlashcardAsset.getAnswers().size() + "::" + mFlashcardAsset.getQuestionType());
        holder.question.setContentDescription(mFlashcardAsset.getId() + "::" + mFlashcardAsset.getQuestion());
    }

    /**
     * Setup the hotspot image view with the corresponding width after the view has been initially
     * drawn.
     *
     * @param hotspotAsset The hotspot asset to be used when calculating the hotspot entry.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setupHotspotImageView(@NonNull HotSpotHolder holder, @NonNull HotspotAsset hotspotAsset) {
        Debug.v();

        // The width is read once when this is set up; it must be measured and above zero, or the
        // scale used when placing hotspots breaks.
        final int width = holder.hotspotImage.getWidth();

        // The gesture detector is used only so that a single tap, rather than every touch event,
        // places the hotspot.
        final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Debug.v();
                return true;
            }
        });

        holder.hotspotImage.setOnDragListener((view, event) -> {
            Debug.v();

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    Debug.v("drag started");
                    View target = (View) event.getLocalState();
                    // The original marker is hidden while its drag shadow is shown.
                    target.setVisibility(View.INVISIBLE);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // we always return the item if the drag ends
                    Debug.v("drag ended");
                    ((View) event.getLocalState()).setVisibility(View.VISIBLE);
                    break;
                case DragEvent.ACTION_DROP:
                    // if the drop happens, we know that it is the hotspot, place the hotspot image
                    // on an x/y position
                    Debug.v("drag drop");
                    ((View) event.getLocalState()).setVisibility(View.VISIBLE);
                    // The drop coordinates are relative to the image, the same frame the touch
                    // listener uses.
                    setImageHotspot(holder.hotspotTarget, hotspotAsset, width, (int) event.getX(), (int) event.getY());
                    break;
            }

            // the drag event is always handled
            return true;
        });

        holder.hotspotTarget.setOnTouchListener((view, event) -> {
            Debug.v();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The view's tag becomes the drag label; the marker view itself is passed as local
                // state for the image's drag listener.
                String identifier = (String) view.getTag();
                ClipData.Item item = new ClipData.Item(identifier);
                ClipData dragData = new ClipData(identifier, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                view.startDragAndDrop(dragData, new View.DragShadowBuilder(view), view, 0);
                return true;
            }

            return false;
        });

        // this sets the hotspot image that has been touched
        holder.hotspotImage.setOnTouchListener((view, event) -> {
            if (gestureDetector.onTouchEvent(event)) {
                Debug.v();
                // set the image hotspot at the x/y position touched
                setImageHotspot(holder.hotspotTarget, hotspotAsset, width, (int) event.getX(), (int) event.getY());
            }
            // The image consumes every touch so that the gesture detector sees the whole sequence.
            return true;
        });

        FlashcardState flashcardState = mFlashcardAsset.getFlashcardState();
        if (flashcardState != null && flashcardState.getRawAnswerData() != null) {
            HotspotEntry hotspotEntry = flashcardState.getRawAnswerDataAsHotspotEntry();
            // This is the inverse of the scale in setImageHotspot, turning asset coordinates back
            // into view pixels to restore an earlier answer.
            float scale = width / (float) hotspotAsset.getWidth();
            int x = (int) (hotspotEntry.getX() * scale);
            int y = (int) (hotspotEntry.getY() * scale);

            // Restoring goes through setImageHotspot, so it writes the raw answer data again and
            // updates the submit button.
            setImageHotspot(holder.hotspotTarget, hotspotAsset, width, x, y);
        }
    }

    /**
     * Toggle the hidden status of the answer.
     *
     * @param adapterPosition RecyclerView's adapter position.
     */
    public void toggleHideAnswer(int adapterPosition) {
        Debug.v("adapterPosition: %d", adapterPosition);
        List<AnswerAsset> answers = mFlashcardAsset.getAnswers();
        if (!answers.isEmpty()) {
            // The adapter position is mapped to an answer index; a position on the question row
            // would give index -1.
            AnswerAsset answerAsset = answers.get(adapterPosition - getAnswersItemOffset());
            answerAsset.setHidden(!answerAsset.isHidden());

            HapticFeedbackHelper.performHapticFeedback(mContext, HapticFeedbackConstants.CONTEXT_CLICK);
            // An eliminated answer, or one just restored, is always left unselected.
            answerAsset.setSelected(false);

            notifyItemChanged(adapterPosition);
            updateSubmitButtonState();

            // Only eliminations are tracked; restoring an answer logs no event.
            if (answerAsset.isHidden()) {
                // create a mapping of properties for analytics purposes
                HashMap<String, String> analyticsProperties = new HashMap<>();
                String propertyAssetId = mContext.getString(R.string.property_asset_id);
                String propertyAssetValue = String.valueOf(answerAsset.getId());
                analyticsProperties.put(propertyAssetId, propertyAssetValue);
                String propertyAnswerChoice = mContext.getString(R.string.property_answer_choice);
                String propertyAnswerChoiceValue = answerAsset.getText();
                analyticsProperties.put(propertyAnswerChoice, propertyAnswerChoiceValue);

                Analytics.trackEvent(mContext.getString(R.string.event_eliminated_answer_choice), analyticsProperties);
            }
        }
    }

    @Override
    public int getAnswersItemOffset() {
        // Answers start right after the question row at index 0.
        return 1;
    }

    @Override
    public int getQuestionIndex() {
        return 0;
    }

    @Override
    public boolean hasSelectableAnswers() {
        return true;
    }

    /**
     * The method that organizes the bowtie answers so that they are paired properly within a list.
     */
    @Override
    public void updateBowtieColumnData(@NonNull ArrayList<AnswerAsset> currentColumn,
                                       @NonNull ArrayList<AnswerAsset> allSelectedAnswerAssets,
                                       int columnCount,
                                       boolean isLeftColumn) {
        // The output is the selected slots, columnCount of them, then a null separator, then the
        // unselected answers.
        ArrayList<AnswerAsset> selectedAssets = new ArrayList<>();
        ArrayList<AnswerAsset> unselectedAssets = new ArrayList<>();

        // Begin by keeping existing selections where they are, and placing
        // null values where the column needs blank entries.
        for (int i = 0; i < columnCount; i++) {
            selectedAssets.add(null);

            // A selected answer stays in its existing slot so the user's placement stays stable.
            if (currentColumn.size() > i) {
                AnswerAsset currentAnswer = currentColumn.get(i);
                if (currentAnswer != null && currentAnswer.isSelected()) {
                    selectedAssets.set(i, currentAnswer);
                }
            }
        }

        // Next add any newly selected answers anywhere that has a null value.
        for (AnswerAsset newAnswer : allSelectedAnswerAssets) {
            if (newAnswer.isSelected()) {
                // A newly selected answer takes the first free slot; when no slot is free it is
                // dropped from the column.
                if (!selectedAssets.contains(newAnswer)) {
                    for (int i = 0; i < selectedAssets.size(); i++) {
                        if (selectedAssets.get(i) == null) {
                            selectedAssets.set(i, newAnswer);
                            break;
                        }
                    }
                }
            } else {
                // Collect the unselected answers now.
                unselectedAssets.add(newAnswer);
            }
        }

        // Finally repopulate the current column with our selected and
        // unselected answers.
        currentColumn.clear();
        currentColumn.addAll(selectedAssets);
        // The null marks the boundary between the slot section and the pool of choices.
        currentColumn.add(null);
        currentColumn.addAll(unselectedAssets);
    }

    /**
     * Update the flashcard asset and retain temporary state from any user input.
     *
     * @param flashcardAsset The current flashcard asset to be displayed.
     */
    @Override
    public void updateFlashcard(@NonNull FlashcardAsset flashcardAsset) {
        super.updateFlashcard(flashcardAsset);

        // keep the ordered response raw answer data in sync with the current answer order
        if ("Ordered Response".equals(flashcardAsset.getQuestionType())) {
            // The stored order is refreshed whenever a new asset arrives, so it matches the answer
            // list even before any drag.
            OrderedResponseEntry orderedResponseEntry = new OrderedResponseEntry(flashcardAsset.getAnswers());
            if (flashcardAsset.getFlashcardState() != null) {
                flashcardAsset.getFlashcardState().setRawAnswerData(orderedResponseEntry.toString());
            }
        }
    }

    @Override
    public void updateSubmitButtonState() {
        // check the state of the submit button
        if (mSubmitButtonStateCallback != null) {
            mSubmitButtonStateCallback.updateSubmitButtonState();
        }
    }
}
