/*
 * Turns one flashcard into a list of rows: a question row, answer rows whose count and view type
 * depend on the question type, and a final result row. updateFlashcard loads the card and restores
 * any saved answer from its state's raw answer data. Binders and listeners then change the
 * answers, and for entry and drag and drop types they rewrite the raw data as the user works.
 * isAnswerGiven tells whether the answer can be submitted, and gradeAnswer records the result in
 * the state and redraws with mGraded set so the binders lock input. Subclasses supply the row
 * positions and rendering hooks, and updateSubmitButtonState after every answer change.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AnswerNumericEntry;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.HotspotEntry;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Renders a flashcard as rows: the question, the answer rows of its question type and the result
 * row. Subclasses decide how the rows react to the user.
 */
public abstract class FlashcardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are compared with equals against getQuestionType(), so they must match the card data's
     * type strings exactly.
     */
    public static final String TYPE_MULTIPLE_CHOICE = "Multiple Choice";
    public static final String TYPE_SELECT_ALL = "Select All That Apply";
    public static final String TYPE_ORDERED_RESPONSE = "Ordered Response";
    public static final String TYPE_HIGHLIGHT = "Highlight";
    public static final String TYPE_CLOZE_DROPDOWN = "Cloze / Dropdown";
    public static final String TYPE_HOTSPOT = "Hotspot";
    public static final String TYPE_MATRIX_GRID = "Matrix Grid";
    public static final String TYPE_BOWTIE = "Bowtie";
    public static final String TYPE_DRAG_AND_DROP = "Drag and Drop";
    public static final String TYPE_NUMERIC_ENTRY = "Numeric Entry";
    public static final String TYPE_FRACTION_NUMERIC_ENTRY = "Fraction Numeric Entry";

    /**
     * The bowtie columns as the answer groups name them, shown in this order, and their titles.
     */
    private static final String[] BOWTIE_COLUMNS = {"left", "center", "right"};
    /**
     * Indexed in parallel with BOWTIE_COLUMNS, so index 0 is the left column's title.
     */
    private static final int[] BOWTIE_COLUMN_TITLES = {R.string.bowtie_left_column, R.string.bowtie_center_column, R.string.bowtie_right_column};

    /**
     * getItemViewType returns these and onCreateViewHolder picks a holder layout from them; any
     * value it doesn't list gets a multiple choice holder.
     */
    static final int VIEW_TYPE_QUESTION = 0;
    static final int VIEW_TYPE_ANSWER = 1;
    static final int VIEW_TYPE_NUMERIC_ENTRY = 2;
    static final int VIEW_TYPE_RESULT = 3;
    static final int VIEW_TYPE_FRACTION_NUMERIC_ENTRY = 4;
    static final int VIEW_TYPE_HOTSPOT = 5;
    static final int VIEW_TYPE_MATRIX_GRID = 7;
    static final int VIEW_TYPE_BOWTIE_COLUMN = 8;
    static final int VIEW_TYPE_DRAG_AND_DROP = 9;

    protected Context mContext;
    protected NavigationItemAsset mNavigationItemAsset;
    protected FlashcardAsset mFlashcardAsset;
    protected CategoryAsset mCategoryAsset;
    protected FlashcardMetaDataAsset mFlashcardMetaDataAsset;
    /**
     * Set by updateFlashcard to true only for the select-all question type.
     */
    protected boolean mIsSata;
    /**
     * Filled by updateCategory and updateFlashcard, keyed by property names from string resources.
     */
    protected HashMap<String, String> mAnalyticsProperties = new HashMap<>();

    /**
     * Drag and drop placements of the current card: answer id to the drop position (1 based).
     */
    protected final HashMap<String, String> mDragAndDropQuestionOrderMap;
    /**
     * Stored as given for use by subclasses.
     */
    protected final int mPercentComplete;
    protected final int mSuccessPercentage;

    /**
     * Bowtie columns as last arranged: slots, a null separator, then the unselected answers.
     */
    private final ArrayList<ArrayList<AnswerAsset>> mBowtieColumns = new ArrayList<>();

    /**
     * Whether the answer has been submitted and graded; the result row then shows the outcome.
     */
    protected boolean mGraded;
    /**
     * Meaningful only while mGraded is true; updateFlashcard sets it false otherwise.
     */
    protected boolean mCorrect;

    /**
     * The drag and drop map is kept by reference and cleared and refilled in place, so the caller
     * sees every placement.
     */
    public FlashcardAdapter(@NonNull Context context,
                            @NonNull NavigationItemAsset navigationItemAsset,
                            @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset,
                            @NonNull HashMap<String, String> dragAndDropQuestionOrderMap,
                            int percentComplete,
                            int successPercentage) {
        mContext = context;
        mNavigationItemAsset = navigationItemAsset;
        mFlashcardMetaDataAsset = flashcardMetaDataAsset;
        mDragAndDropQuestionOrderMap = dragAndDropQuestionOrderMap;
        mPercentComplete = percentComplete;
        mSuccessPercentage = successPercentage;
    }

    // MARK: Rendering hooks of the subclasses

    public abstract void renderBowtieAnswerRow(@NonNull View parent, @NonNull ImageView indicator, @Nullable AnswerAsset answerAsset, @NonNull View.OnClickListener onClick, boolean isLeftColumn);

    public abstract void renderDragAndDropAnswerRow(@NonNull View parent, @NonNull ImageView indicator, @NonNull AnswerAsset answerAsset, @NonNull View.OnClickListener onClick);

    public abstract void renderFractionNumericEntryAnswer(@NonNull FractionNumericEntryAnswerHolder holder);

    public abstract void renderMatrixGridTableOption(@NonNull MatrixGridAnswerTableHolder.MatrixGridAnswerTableAdapter.CheckboxHolder holder, @NonNull AnswerAsset current, int gridIndex);

    public abstract void renderNumericEntryAnswer(@NonNull NumericEntryAnswerHolder holder, AnswerNumericEntry answerNumericEntry);

    public abstract void renderOrderedResponseAnswers(@NonNull ImageView indicator, int position, int itemCount);

    public abstract void setupHotspotImageView(@NonNull HotSpotHolder holder, @NonNull HotspotAsset hotspotAsset);

    /**
     * Row index of the first answer row. Rows from here up to this value plus
     * getAnswersItemCount() are answer rows, and the row after them is the result row.
     */
    public abstract int getAnswersItemOffset();

    /**
     * Row index that getItemViewType maps to the question row.
     */
    public abstract int getQuestionIndex();

    public abstract boolean hasSelectableAnswers();

    public abstract void updateBowtieColumnData(@NonNull ArrayList<AnswerAsset> currentColumn, @NonNull ArrayList<AnswerAsset> allSelectedAnswerAssets, int columnCount, boolean isLeftColumn);

    /**
     * Called after every answer change made in this class, so the subclass can re-check
     * isAnswerGiven.
     */
    public abstract void updateSubmitButtonState();

    /**
     * Receives the row's adapter position as read at the moment of the long press.
     */
    public abstract void toggleHideAnswer(int adapterPosition);

    /**
     * The base version only hides the question row while no card is loaded.
     */
    public void renderQuestion(@NonNull QuestionHolder holder) {
        holder.questionContainer.setVisibility(mFlashcardAsset == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the answer text and whether it is selected; answers can't change once graded.
     */
    public void renderMultipleChoiceAnswers(@NonNull MultipleChoiceAnswerHolder holder, @NonNull AnswerAsset answerAsset, int answerMapIndex, int answersOffset) {
        // Answer text may hold HTML markup, which is rendered rather than shown raw.
        holder.answerView.setText(Html.fromHtml(answerAsset.getText(), Html.FROM_HTML_MODE_LEGACY));
        holder.answerHolder.setSelected(answerAsset.isSelected());
        // Ordered response indicators come from the subclass, before and after grading, based on
        // the row position and the answer row count.
        if (TYPE_ORDERED_RESPONSE.equals(mFlashcardAsset.getQuestionType())) {
            renderOrderedResponseAnswers(holder.answerStatusView, answerMapIndex, getAnswersItemCount());
        } else if (mGraded && answerAsset.getCorrect()) {
            holder.answerStatusView.setImageResource(R.drawable.ic_answer_correct);
        } else if (mGraded && answerAsset.isSelected()) {
            holder.answerStatusView.setImageResource(R.drawable.ic_answer_incorrect);
        } else {
            holder.answerStatusView.setImageResource(answerAsset.isSelected() ? R.drawable.ic_answer_selected : R.drawable.ic_answer_unselected);
        }
    }

    // MARK: Data

    public void updateCategory(@NonNull CategoryAsset categoryAsset) {
        // Also records the category id and name for analytics.
        mCategoryAsset = categoryAsset;
        mAnalyticsProperties.put(mContext.getString(R.string.property_category_id), String.valueOf(categoryAsset.getId()));
        mAnalyticsProperties.put(mContext.getString(R.string.property_category_name), categoryAsset.getName());
    }

    /**
     * Shows a loaded flashcard. The saved state (if any) restores the earlier answer; ordered
     * response answers start shuffled.
     */
    public void updateFlashcard(@NonNull FlashcardAsset flashcardAsset) {
        // A card may be shown fresh or with a saved state; the state decides whether it opens
        // graded.
        Debug.v("flashcard: %d, type: %s", flashcardAsset.getId(), flashcardAsset.getQuestionType());
        mFlashcardAsset = flashcardAsset;
        mIsSata = TYPE_SELECT_ALL.equals(flashcardAsset.getQuestionType());
        mAnalyticsProperties.put(mContext.getString(R.string.property_asset_id), String.valueOf(flashcardAsset.getId()));
        mAnalyticsProperties.put(mContext.getString(R.string.property_asset_type), "V3Flashcard");

        if (flashcardAsset.getFlashcardState() == null) {
            // Created when absent so that every later read and write of the state can assume it
            // exists.
            flashcardAsset.setFlashcardState(new FlashcardState());
        }
        FlashcardState flashcardState = flashcardAsset.getFlashcardState();
        // A state with a result is an answered card: it shows the answer given and the result.
        mGraded = flashcardState.getCorrect() != null;
        mCorrect = mGraded && flashcardState.getCorrect();
        String rawAnswerData = flashcardState.getRawAnswerData();
        List<AnswerAsset> answers = flashcardAsset.getAnswers();

        if (TYPE_ORDERED_RESPONSE.equals(flashcardAsset.getQuestionType())) {
            // Saved ids are matched to the answers in saved order. For example, "5,3,9" against
            // answers 3, 5, 9 reorders them to 5, 3, 9.
            if (rawAnswerData != null) {
                ArrayList<AnswerAsset> ordered = new ArrayList<>();
                for (String id : rawAnswerData.split(",")) {
                    for (AnswerAsset answerAsset : answers) {
                        if (String.valueOf(answerAsset.getId()).equals(id)) ordered.add(answerAsset);
                    }
                }
                // Applied only when every answer was matched; otherwise, such as with an unknown
                // id, the card's order is left as it was.
                if (ordered.size() == answers.size()) {
                    // Done in place on the card's own list, so later calls to getAnswers() see the
                    // restored order.
                    answers.clear();
                    answers.addAll(ordered);
                }
            } else {
                // Seeded by the card id, so a card always starts in the same shuffled order.
                Collections.shuffle(answers, new Random(flashcardAsset.getId()));
                // If the shuffle lands in the correct order, it is reversed so the card doesn't
                // start already solved.
                if (isOrderedResponseCorrect()) {
                    Collections.reverse(answers);
                }
            }
        } else if (TYPE_DRAG_AND_DROP.equals(flashcardAsset.getQuestionType())) {
            // The map is shared and still holds the previous card's placements until cleared here.
            mDragAndDropQuestionOrderMap.clear();
            if (rawAnswerData != null && !rawAnswerData.isEmpty()) {
                String[] ids = rawAnswerData.split(",");
                for (int i = 0; i < ids.length; i++) {
                    // Saved "12,7" maps answer 12 to drop position "1" and answer 7 to position
                    // "2".
                    mDragAndDropQuestionOrderMap.put(ids[i], String.valueOf(i + 1));
                }
            }
        } else if (TYPE_MATRIX_GRID.equals(flashcardAsset.getQuestionType())) {
            // One flag per column and row; a saved answer holds the rows' flags as "010;100".
            String[] rows = rawAnswerData == null ? new String[0] : rawAnswerData.split(";");
            // Each answer row gets exactly one flag per column; missing rows or short strings are
            // filled with false.
            int columns = flashcardAsset.getMatrixGridColumns().size();
            for (int i = 0; i < answers.size(); i++) {
                ArrayList<Boolean> selected = answers.get(i).getMatrixGridSelected();
                selected.clear();
                for (int j = 0; j < columns; j++) {
                    // With saved "010;100" and 3 columns, row 0 becomes [false, true, false] and
                    // row 1 becomes [true, false, false]; any further rows become all false.
                    selected.add(i < rows.length && j < rows[i].length() && rows[i].charAt(j) == '1');
                }
            }
        } else if (rawAnswerData != null && !TYPE_HOTSPOT.equals(flashcardAsset.getQuestionType())
                && !TYPE_NUMERIC_ENTRY.equals(flashcardAsset.getQuestionType())
                && !TYPE_FRACTION_NUMERIC_ENTRY.equals(flashcardAsset.getQuestionType())) {
            // The other types save the ids of the selected answers.
            List<String> selectedIds = Arrays.asList(rawAnswerData.split(","));
            for (AnswerAsset answerAsset : answers) {
                answerAsset.setSelected(selectedIds.contains(String.valueOf(answerAsset.getId())));
            }
        }
        // Rebuilt for each card as three empty lists, indexed like BOWTIE_COLUMNS, which
        // updateBowtieColumnData fills on bind.
        mBowtieColumns.clear();
        for (int i = 0; i < BOWTIE_COLUMNS.length; i++) {
            mBowtieColumns.add(new ArrayList<>());
        }
        notifyDataSetChanged();
    }

    public void updateFlashcardStats(@NonNull RecyclerView recyclerView, @NonNull FlashcardMetaDataAsset flashcardMetaDataAsset) {
        mFlashcardMetaDataAsset = flashcardMetaDataAsset;
        // The result row is the last row, so only it is redrawn with the new stats.
        notifyItemChanged(getItemCount() - 1);
    }

    /**
     * Number of rows the answers of the current question type take.
     */
    protected int getAnswersItemCount() {
        // For example, a bowtie card takes 3 rows and a multiple choice card with 4 answers takes
        // 4. Highlight and cloze cards take none, so the result row follows the question directly.
        if (mFlashcardAsset == null) return 0;
        switch (mFlashcardAsset.getQuestionType()) {
            case TYPE_HIGHLIGHT:
            case TYPE_CLOZE_DROPDOWN:
                return 0;
            case TYPE_HOTSPOT:
            case TYPE_MATRIX_GRID:
            case TYPE_NUMERIC_ENTRY:
            case TYPE_FRACTION_NUMERIC_ENTRY:
                return 1;
            case TYPE_BOWTIE:
                return BOWTIE_COLUMNS.length;
            default:
                return mFlashcardAsset.getAnswers().size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With an offset of 1 and 4 answer rows, positions 1 to 4 are answers and position 5 is
        // the result. Only rows in that answer range reach the switch, which needs a loaded card.
        if (position == getQuestionIndex()) return VIEW_TYPE_QUESTION;
        if (position >= getAnswersItemOffset() + getAnswersItemCount()) return VIEW_TYPE_RESULT;
        switch (mFlashcardAsset.getQuestionType()) {
            case TYPE_HOTSPOT:
                return VIEW_TYPE_HOTSPOT;
            case TYPE_MATRIX_GRID:
                return VIEW_TYPE_MATRIX_GRID;
            case TYPE_NUMERIC_ENTRY:
                return VIEW_TYPE_NUMERIC_ENTRY;
            case TYPE_FRACTION_NUMERIC_ENTRY:
                return VIEW_TYPE_FRACTION_NUMERIC_ENTRY;
            case TYPE_BOWTIE:
                return VIEW_TYPE_BOWTIE_COLUMN;
            case TYPE_DRAG_AND_DROP:
                return VIEW_TYPE_DRAG_AND_DROP;
            default:
                return VIEW_TYPE_ANSWER;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent's context, not mContext.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_QUESTION:
                return new QuestionHolder(inflater.inflate(R.layout.item_flashcard_question, parent, false));
            case VIEW_TYPE_NUMERIC_ENTRY:
                return new NumericEntryAnswerHolder(inflater.inflate(R.layout.item_numeric_entry_answer, parent, false));
            case VIEW_TYPE_FRACTION_NUMERIC_ENTRY:
                return new FractionNumericEntryAnswerHolder(inflater.inflate(R.layout.item_fraction_numeric_entry_answer, parent, false));
            case VIEW_TYPE_HOTSPOT:
                return new HotSpotHolder(inflater.inflate(R.layout.item_hotspot_answer, parent, false));
            case VIEW_TYPE_MATRIX_GRID:
                return new MatrixGridAnswerTableHolder(inflater.inflate(R.layout.item_matrix_grid_answer_table, parent, false));
            case VIEW_TYPE_BOWTIE_COLUMN:
                return new BowtieColumnHolder(inflater.inflate(R.layout.item_bowtie_column, parent, false));
            case VIEW_TYPE_DRAG_AND_DROP:
                return new DragAndDropAnswerHolder(inflater.inflate(R.layout.item_drag_and_drop_answer, parent, false));
            case VIEW_TYPE_RESULT:
                return new ResultHolder(inflater.inflate(R.layout.item_flashcard_result, parent, false));
            default:
                // Multiple choice, select-all and ordered response rows, plus any other type, use
                // the multiple choice holder.
                return new MultipleChoiceAnswerHolder(inflater.inflate(R.layout.item_multiple_choice_answer, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The index into the card's answers; for bowtie rows it is the column index 0 to 2.
        int answerIndex = position - getAnswersItemOffset();
        if (holder instanceof QuestionHolder) {
            renderQuestion((QuestionHolder) holder);
        } else if (holder instanceof MultipleChoiceAnswerHolder) {
            MultipleChoiceAnswerHolder answerHolder = (MultipleChoiceAnswerHolder) holder;
            // The row index is passed as the answer map index, so a row refresh hits this row.
            renderMultipleChoiceAnswers(answerHolder, mFlashcardAsset.getAnswers().get(answerIndex), position, getAnswersItemOffset());
            // Once graded, click listeners on the row are cleared so the answer can't change.
            if (mGraded) {
                answerHolder.answerHolder.setOnClickListener(null);
                answerHolder.answerView.setOnClickListener(null);
            } else if (!TYPE_ORDERED_RESPONSE.equals(mFlashcardAsset.getQuestionType())) {
                // A long press eliminates the answer, or restores an eliminated one.
                View.OnLongClickListener onLongClick = view -> {
                    // Reads the position at press time, not the bound position, because rows may
                    // have moved since binding.
                    toggleHideAnswer(answerHolder.getBindingAdapterPosition());
                    return true;
                };
                answerHolder.answerHolder.setOnLongClickListener(onLongClick);
                answerHolder.answerView.setOnLongClickListener(onLongClick);
            }
        } else if (holder instanceof NumericEntryAnswerHolder) {
            bindNumericEntry((NumericEntryAnswerHolder) holder);
        } else if (holder instanceof FractionNumericEntryAnswerHolder) {
            bindFractionNumericEntry((FractionNumericEntryAnswerHolder) holder);
        } else if (holder instanceof HotSpotHolder) {
            bindHotspot((HotSpotHolder) holder);
        } else if (holder instanceof MatrixGridAnswerTableHolder) {
            ((MatrixGridAnswerTableHolder) holder).bind(this, mFlashcardAsset);
        } else if (holder instanceof BowtieColumnHolder) {
            bindBowtieColumn((BowtieColumnHolder) holder, answerIndex);
        } else if (holder instanceof DragAndDropAnswerHolder) {
            bindDragAndDropAnswer((DragAndDropAnswerHolder) holder, mFlashcardAsset.getAnswers().get(answerIndex));
        } else if (holder instanceof ResultHolder) {
            bindResult((ResultHolder) holder);
        }
    }

    private void bindNumericEntry(@NonNull NumericEntryAnswerHolder holder) {
        // The expected value comes from the first answer, or null when the card has no answers.
        AnswerNumericEntry answerNumericEntry = mFlashcardAsset.getAnswers().isEmpty() ? null : mFlashcardAsset.getAnswers().get(0).getAnswerAsNumericEntry();
        bindEntry(holder.userAnswer, 0);
        renderNumericEntryAnswer(holder, answerNumericEntry);
        showEntryStatus(holder.userAnswerLabel, holder.userAnswerStatus);
    }

    private void bindFractionNumericEntry(@NonNull FractionNumericEntryAnswerHolder holder) {
        bindEntry(holder.userAnswerNumerator, 0);
        bindEntry(holder.userAnswerDenominator, 1);
        renderFractionNumericEntryAnswer(holder);
        showEntryStatus(holder.userAnswerLabel, holder.userAnswerStatus);
    }

    /**
     * Shows the typed part of the answer and writes every change into the raw answer data, which
     * holds the parts separated by "/".
     */
    private void bindEntry(@NonNull EditText editText, int part) {
        // The old watcher, kept in the view's tag, is removed first. Otherwise setText below, on a
        // recycled view, would fire it and write into the state.
        Object oldWatcher = editText.getTag();
        if (oldWatcher instanceof TextWatcher) editText.removeTextChangedListener((TextWatcher) oldWatcher);
        String[] parts = getEntryParts();
        // The text is set before the new watcher is added, so showing the saved text doesn't write
        // it back as a change.
        editText.setText(parts[part]);
        editText.setEnabled(!mGraded);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String[] current = getEntryParts();
                // The edited part is stored trimmed, and the other part is kept from the current
                // raw data.
                current[part] = s.toString().trim();
                // For example, numerator "3" and denominator "4" are saved as "3/4"; plain numeric
                // entry saves only part 0.
                String raw = TYPE_FRACTION_NUMERIC_ENTRY.equals(mFlashcardAsset.getQuestionType()) ? current[0] + "/" + current[1] : current[0];
                mFlashcardAsset.getFlashcardState().setRawAnswerData(raw);
                updateSubmitButtonState();
            }
        };
        editText.addTextChangedListener(watcher);
        editText.setTag(watcher);
    }

    private String[] getEntryParts() {
        String raw = mFlashcardAsset.getFlashcardState().getRawAnswerData();
        // Always returns two parts; a missing part is "".
        String[] parts = {"", ""};
        if (raw != null) {
            // The -1 limit keeps trailing empty parts, so "3/" gives ["3", ""]; any parts after
            // the second are ignored.
            String[] split = raw.split("/", -1);
            for (int i = 0; i < split.length && i < 2; i++) parts[i] = split[i];
        }
        return parts;
    }

    private void showEntryStatus(@NonNull View label, @NonNull View status) {
        // The label and the status icon only appear once graded, and the icon shows the overall
        // result.
        if (mGraded) {
            label.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);
            ((ImageView) status).setImageResource(mCorrect ? R.drawable.ic_answer_correct : R.drawable.ic_answer_incorrect);
        }
    }

    private void bindHotspot(@NonNull HotSpotHolder holder) {
        HotspotAsset hotspotAsset = mFlashcardAsset.getHotspotAsset();
        // The hotspot image is read from the app's assets by its path, and the stream is closed by
        // try-with-resources. If it fails to open, the error is logged and the view keeps whatever
        // image it had.
        try (InputStream inputStream = mContext.getAssets().open(hotspotAsset.getImage())) {
            holder.hotspotImage.setImageBitmap(BitmapFactory.decodeStream(inputStream));
        } catch (IOException e) {
            Debug.v("image: %s, %s", hotspotAsset.getImage(), e);
        }
        // The target is tagged with the card id and kept invisible until the subclass positions
        // it.
        holder.hotspotTarget.setTag(String.valueOf(mFlashcardAsset.getId()));
        holder.hotspotTarget.setVisibility(View.INVISIBLE);
        // The image must be measured before the hotspot can be scaled to it.
        holder.hotspotImage.post(() -> {
            setupHotspotImageView(holder, hotspotAsset);
            // Runs after the subclass setup, so touch listeners that setup adds are removed again
            // on a graded card.
            if (mGraded) {
                holder.hotspotImage.setOnTouchListener(null);
                holder.hotspotTarget.setOnTouchListener(null);
            }
        });
    }

    private void bindBowtieColumn(@NonNull BowtieColumnHolder holder, int columnIndex) {
        // Only column 0 is flagged as left for the subclass hooks.
        boolean isLeftColumn = columnIndex == 0;
        ArrayList<AnswerAsset> column = mBowtieColumns.get(columnIndex);
        ArrayList<AnswerAsset> columnAnswers = new ArrayList<>();
        int slots = 0;
        for (AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
            if (BOWTIE_COLUMNS[columnIndex].equals(answerAsset.getAnswerGroup())) {
                columnAnswers.add(answerAsset);
                // Each correct answer in the column opens one slot; a center group with one
                // correct answer gives one slot.
                if (answerAsset.getCorrect()) slots++;
            }
        }
        // The subclass arranges the reused column list from the column's answers and its slot
        // count before the rows are drawn.
        updateBowtieColumnData(column, columnAnswers, slots, isLeftColumn);

        holder.title.setText(BOWTIE_COLUMN_TITLES[columnIndex]);
        // Rows are rebuilt from scratch on every bind, so the column's view always matches its
        // current list.
        holder.rows.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        for (int i = 0; i < column.size(); i++) {
            AnswerAsset answerAsset = column.get(i);
            View row = inflater.inflate(R.layout.item_bowtie_answer_row, holder.rows, false);
            TextView text = row.findViewById(R.id.answer);
            ImageView indicator = row.findViewById(R.id.answer_status);
            if (answerAsset == null) {
                // The slots come first; the null after them separates the choices.
                text.setText(i < slots ? R.string.bowtie_empty_slot : R.string.bowtie_choices);
            } else {
                text.setText(Html.fromHtml(answerAsset.getText(), Html.FROM_HTML_MODE_LEGACY));
            }
            // Null rows, for empty slots and the separator, always show the unselected icon.
            indicator.setImageResource(answerAsset != null && answerAsset.isSelected() ? R.drawable.ic_answer_selected : R.drawable.ic_answer_unselected);
            // Copied into a final local so the click lambda can use it.
            final int columnSlots = slots;
            View.OnClickListener onClick = view -> {
                if (mGraded || answerAsset == null) return;
                if (!answerAsset.isSelected()) {
                    int selectedCount = 0;
                    for (AnswerAsset columnAnswer : columnAnswers) {
                        if (columnAnswer.isSelected()) selectedCount++;
                    }
                    // A full column takes no more answers until one is removed from a slot.
                    if (selectedCount >= columnSlots) return;
                }
                // With 2 slots and 2 answers selected, a tap on an unselected answer is ignored
                // above, while a tap on a selected one still clears it.
                answerAsset.setSelected(!answerAsset.isSelected());
                // The whole column row is redrawn, because its slot layout depends on the
                // selection.
                notifyItemChanged(holder.getBindingAdapterPosition());
                updateSubmitButtonState();
            };
            renderBowtieAnswerRow(row, indicator, answerAsset, onClick, isLeftColumn);
            holder.rows.addView(row);
        }
    }

    private void bindDragAndDropAnswer(@NonNull DragAndDropAnswerHolder holder, @NonNull AnswerAsset answerAsset) {
        String key = String.valueOf(answerAsset.getId());
        // The drop position is null while the answer hasn't been placed.
        String position = mDragAndDropQuestionOrderMap.get(key);
        holder.answer.setText(Html.fromHtml(answerAsset.getText(), Html.FROM_HTML_MODE_LEGACY));
        holder.dropPosition.setText(position == null ? "" : position);
        holder.itemView.setSelected(position != null);
        View.OnClickListener onClick = view -> {
            if (mGraded) return;
            // Dropping places the answer in the next free drop zone; taking it out moves the later
            // answers up by one.
            String removed = mDragAndDropQuestionOrderMap.remove(key);
            if (removed == null) {
                // With 2 answers placed, a newly placed one gets position "3", so positions stay 1
                // to n without gaps.
                mDragAndDropQuestionOrderMap.put(key, String.valueOf(mDragAndDropQuestionOrderMap.size() + 1));
            } else {
                int removedPosition = Integer.parseInt(removed);
                // With A=1, B=2 and C=3, removing A gives B=1 and C=2. The loop runs over a copy
                // of the keys while their values are rewritten.
                for (String otherKey : new ArrayList<>(mDragAndDropQuestionOrderMap.keySet())) {
                    int otherPosition = Integer.parseInt(mDragAndDropQuestionOrderMap.get(otherKey));
                    if (otherPosition > removedPosition) {
                        mDragAndDropQuestionOrderMap.put(otherKey, String.valueOf(otherPosition - 1));
                    }
                }
            }
            // The raw answer data is rewritten on every change, so it always holds the current
            // drop order.
            mFlashcardAsset.getFlashcardState().setRawAnswerData(getDragAndDropOrder());
            // Every answer row is redrawn, because removing an answer renumbers the others.
            notifyItemRangeChanged(getAnswersItemOffset(), getAnswersItemCount());
            updateSubmitButtonState();
        };
        renderDragAndDropAnswerRow(holder.itemView, holder.indicator, answerAsset, onClick);
        if (mGraded) {
            holder.indicator.setVisibility(View.VISIBLE);
            // Once graded, each row shows whether that answer is itself a correct one.
            holder.indicator.setImageResource(answerAsset.getCorrect() ? R.drawable.ic_answer_correct : R.drawable.ic_answer_incorrect);
        }
    }

    /**
     * The dropped answer ids in drop order, comma separated.
     */
    private String getDragAndDropOrder() {
        // Depends on the positions being exactly 1 to n. For example, {12: "2", 7: "1"} gives
        // "7,12", and an empty map gives "".
        String[] ordered = new String[mDragAndDropQuestionOrderMap.size()];
        for (String key : mDragAndDropQuestionOrderMap.keySet()) {
            ordered[Integer.parseInt(mDragAndDropQuestionOrderMap.get(key)) - 1] = key;
        }
        return String.join(",", ordered);
    }

    private void bindResult(@NonNull ResultHolder holder) {
        // The result row stays hidden until the card is graded.
        holder.itemView.setVisibility(mGraded ? View.VISIBLE : View.GONE);
        if (!mGraded) return;
        holder.result.setText(mCorrect ? R.string.answer_correct : R.string.answer_incorrect);
        holder.result.setActivated(mCorrect);
        // A missing rationale is shown as empty content.
        holder.rationale.setContent(mFlashcardAsset, mFlashcardAsset.getRationale() == null ? "" : mFlashcardAsset.getRationale());
    }

    /**
     * A matrix grid row's answer group names its correct columns, separated by "|".
     */
    ArrayList<Boolean> getMatrixGridCorrect(@NonNull AnswerAsset answerAsset) {
        // The pipe is escaped because split takes a regex. For example, group "A|C" with columns
        // A, B, C gives [true, false, true].
        List<String> correctColumns = Arrays.asList(String.valueOf(answerAsset.getAnswerGroup()).split("\\|"));
        ArrayList<Boolean> correct = new ArrayList<>();
        for (String column : mFlashcardAsset.getMatrixGridColumns()) {
            correct.add(correctColumns.contains(column));
        }
        return correct;
    }

    // MARK: Grading

    /**
     * Whether the user has given an answer that can be submitted.
     */
    public boolean isAnswerGiven() {
        // Always false once graded, so a graded card can't be submitted again.
        if (mFlashcardAsset == null || mGraded) return false;
        String rawAnswerData = mFlashcardAsset.getFlashcardState().getRawAnswerData();
        switch (mFlashcardAsset.getQuestionType()) {
            case TYPE_ORDERED_RESPONSE:
                // An ordered response always has an order, so it can always be submitted.
                return true;
            case TYPE_HOTSPOT:
                return rawAnswerData != null;
            case TYPE_NUMERIC_ENTRY:
                return rawAnswerData != null && !rawAnswerData.isEmpty();
            case TYPE_FRACTION_NUMERIC_ENTRY:
                String[] parts = getEntryParts();
                // A fraction needs both its numerator and its denominator filled in.
                return !parts[0].isEmpty() && !parts[1].isEmpty();
            case TYPE_DRAG_AND_DROP:
                return !mDragAndDropQuestionOrderMap.isEmpty();
            case TYPE_MATRIX_GRID:
                // Every row needs a choice.
                for (AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
                    if (!answerAsset.getMatrixGridSelected().contains(true)) return false;
                }
                return true;
            default:
                for (AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
                    // A single selected answer is enough for the choice types and bowtie.
                    if (answerAsset.isSelected()) return true;
                }
                return false;
        }
    }

    /**
     * Grades the given answer, keeps it in the card's state and shows the result row.
     *
     * @return true if the answer is correct.
     */
    public boolean gradeAnswer() {
        // Needs a loaded card, whose state updateFlashcard has already ensured.
        FlashcardState flashcardState = mFlashcardAsset.getFlashcardState();
        List<AnswerAsset> answers = mFlashcardAsset.getAnswers();
        boolean correct = true;
        switch (mFlashcardAsset.getQuestionType()) {
            case TYPE_ORDERED_RESPONSE:
                correct = isOrderedResponseCorrect();
                break;
            case TYPE_HOTSPOT:
                // The correct answer's text is the target point; the answer must be within the
                // target's radius.
                HotspotEntry target = HotspotEntry.parse(answers.get(0).getText());
                HotspotEntry given = flashcardState.getRawAnswerDataAsHotspotEntry();
                int dx = given.getX() - target.getX();
                int dy = given.getY() - target.getY();
                int radius = mFlashcardAsset.getHotspotAsset().getRadius();
                // Squared distances avoid a square root: dx 3, dy 4 and radius 5 give 25 <= 25,
                // which is correct.
                correct = dx * dx + dy * dy <= radius * radius;
                break;
            case TYPE_NUMERIC_ENTRY:
                // Compared as numbers, so "2.50" matches "2.5".
                correct = isSameNumber(flashcardState.getRawAnswerData(), answers.get(0).getAnswerAsNumericEntry().getNumeric());
                break;
            case TYPE_FRACTION_NUMERIC_ENTRY:
                String[] parts = getEntryParts();
                AnswerNumericEntry entry = answers.get(0).getAnswerAsNumericEntry();
                // Numerator and denominator are each compared on their own, so 2/4 doesn't match
                // an expected 1/2.
                correct = isSameNumber(parts[0], entry.getNumerator()) && isSameNumber(parts[1], entry.getDenominator());
                break;
            case TYPE_DRAG_AND_DROP:
                ArrayList<AnswerAsset> expected = new ArrayList<>();
                for (AnswerAsset answerAsset : answers) {
                    if (answerAsset.getCorrect()) expected.add(answerAsset);
                }
                // The expected order is the correct answers sorted by sort order, as comma-joined
                // ids. For example, 7 (sort 1) and 12 (sort 2) give "7,12"; placing any extra
                // answer makes the strings differ.
                expected.sort((a, b) -> Integer.compare(a.getSortOrder(), b.getSortOrder()));
                StringBuilder expectedOrder = new StringBuilder();
                for (AnswerAsset answerAsset : expected) {
                    if (expectedOrder.length() > 0) expectedOrder.append(',');
                    expectedOrder.append(answerAsset.getId());
                }
                correct = expectedOrder.toString().equals(getDragAndDropOrder());
                break;
            case TYPE_MATRIX_GRID:
                StringBuilder grid = new StringBuilder();
                for (AnswerAsset answerAsset : answers) {
                    // Each row's selected flags must equal its correct flags exactly.
                    if (!answerAsset.getMatrixGridSelected().equals(getMatrixGridCorrect(answerAsset))) correct = false;
                    if (grid.length() > 0) grid.append(';');
                    for (Boolean selected : answerAsset.getMatrixGridSelected()) grid.append(selected ? '1' : '0');
                }
                // Saved in the "010;100" form that updateFlashcard reads back.
                flashcardState.setRawAnswerData(grid.toString());
                break;
            default:
                // Choice, highlight, cloze dropdown and bowtie answers: the selection must be the
                // correct answers exactly.
                StringBuilder selectedIds = new StringBuilder();
                for (AnswerAsset answerAsset : answers) {
                    // Any answer whose selection differs from its correctness makes the whole
                    // answer wrong.
                    if (answerAsset.isSelected() != answerAsset.getCorrect()) correct = false;
                    if (answerAsset.isSelected()) {
                        if (selectedIds.length() > 0) selectedIds.append(',');
                        selectedIds.append(answerAsset.getId());
                    }
                }
                // Saved as comma-separated selected ids, the form updateFlashcard restores from.
                flashcardState.setRawAnswerData(selectedIds.toString());
                break;
        }
        Debug.v("flashcard: %d, correct: %b", mFlashcardAsset.getId(), correct);

        // Keeping the result in the state makes a later updateFlashcard open this card as graded.
        flashcardState.setCorrect(correct);
        mGraded = true;
        mCorrect = correct;
        // Redraws every row so the binders lock input and the result row appears.
        notifyDataSetChanged();
        return correct;
    }

    private boolean isOrderedResponseCorrect() {
        List<AnswerAsset> answers = mFlashcardAsset.getAnswers();
        // Correct when sort orders never decrease from one answer to the next; zero or one answer
        // counts as correct.
        for (int i = 1; i < answers.size(); i++) {
            if (answers.get(i - 1).getSortOrder() > answers.get(i).getSortOrder()) return false;
        }
        return true;
    }

    private static boolean isSameNumber(@Nullable String given, @Nullable String expected) {
        try {
            // A null or unparsable value on either side counts as a mismatch, not an error.
            return given != null && expected != null && Double.parseDouble(given) == Double.parseDouble(expected);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // MARK: View holders

    public static class QuestionHolder extends RecyclerView.ViewHolder {
        public final View questionContainer;
        public final ContentSmartView question;

        public QuestionHolder(@NonNull View itemView) {
            super(itemView);
            // The whole row is the container that renderQuestion shows or hides.
            questionContainer = itemView;
            question = itemView.findViewById(R.id.question);
        }
    }

    public static class NumericEntryAnswerHolder extends RecyclerView.ViewHolder {
        public final View userAnswerLabel;
        public final View userAnswerStatus;
        public final EditText userAnswer;

        public NumericEntryAnswerHolder(@NonNull View itemView) {
            super(itemView);
            userAnswerLabel = itemView.findViewById(R.id.user_answer_label);
            userAnswerStatus = itemView.findViewById(R.id.user_answer_status);
            userAnswer = itemView.findViewById(R.id.user_answer);
        }
    }

    public static class FractionNumericEntryAnswerHolder extends RecyclerView.ViewHolder {
        public final View userAnswerLabel;
        public final View userAnswerStatus;
        public final EditText userAnswerNumerator;
        public final EditText userAnswerDenominator;

        public FractionNumericEntryAnswerHolder(@NonNull View itemView) {
            super(itemView);
            userAnswerLabel = itemView.findViewById(R.id.user_answer_label);
            userAnswerStatus = itemView.findViewById(R.id.user_answer_status);
            userAnswerNumerator = itemView.findViewById(R.id.user_answer_numerator);
            userAnswerDenominator = itemView.findViewById(R.id.user_answer_denominator);
        }
    }

    public static class HotSpotHolder extends RecyclerView.ViewHolder {
        public final ImageView hotspotImage;
        public final View hotspotTarget;

        public HotSpotHolder(@NonNull View itemView) {
            super(itemView);
            hotspotImage = itemView.findViewById(R.id.hotspot_image);
            hotspotTarget = itemView.findViewById(R.id.hotspot_target);
        }
    }

    static class BowtieColumnHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final LinearLayout rows;

        BowtieColumnHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            rows = itemView.findViewById(R.id.rows);
        }
    }

    static class DragAndDropAnswerHolder extends RecyclerView.ViewHolder {
        final TextView answer;
        final TextView dropPosition;
        final ImageView indicator;

        DragAndDropAnswerHolder(@NonNull View itemView) {
            super(itemView);
            answer = itemView.findViewById(R.id.answer);
            dropPosition = itemView.findViewById(R.id.drop_position);
            indicator = itemView.findViewById(R.id.answer_status);
        }
    }

    static class ResultHolder extends RecyclerView.ViewHolder {
        final TextView result;
        final ContentSmartView rationale;

        ResultHolder(@NonNull View itemView) {
            super(itemView);
            result = itemView.findViewById(R.id.result);
            rationale = itemView.findViewById(R.id.rationale);
        }
    }
}
