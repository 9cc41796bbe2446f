/*
 * Draws a matrix-grid flashcard answer as a grid table. bind gives a GridLayoutManager one column
 * more than the answer columns and fills it with MatrixGridAnswerTableAdapter. The adapter
 * flattens a table into positions: a header row of column names, then one row per answer that
 * starts with its text and continues with one checkbox per column. Checkbox state comes from the
 * answer's per-column selection list. When the flashcard adapter's mGraded flag is set, each cell
 * is read-only and activated per its correctness entry; otherwise the flashcard adapter wires the
 * cell.
 */
package com.qualadex.android.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.FlashcardAsset;

import java.util.List;

/**
 * Matrix grid answer: a table with a header row of column names and one row per answer, each with
 * a checkbox per column.
 */
public class MatrixGridAnswerTableHolder extends RecyclerView.ViewHolder {
    final RecyclerView table;

    public MatrixGridAnswerTableHolder(@NonNull View itemView) {
        super(itemView);
        table = itemView.findViewById(R.id.matrix_grid_table);
    }

    void bind(@NonNull FlashcardAdapter flashcardAdapter, @NonNull FlashcardAsset flashcardAsset) {
        List<String> columns = flashcardAsset.getMatrixGridColumns();
        // The extra span is the leading column of answer labels.
        table.setLayoutManager(new GridLayoutManager(itemView.getContext(), columns.size() + 1));
        table.setAdapter(new MatrixGridAnswerTableAdapter(flashcardAdapter, columns, flashcardAsset.getAnswers()));
    }

    public static class MatrixGridAnswerTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_LABEL = 0;
        private static final int VIEW_TYPE_CHECKBOX = 1;

        private final FlashcardAdapter mFlashcardAdapter;
        private final List<String> mColumns;
        private final List<AnswerAsset> mAnswers;

        MatrixGridAnswerTableAdapter(@NonNull FlashcardAdapter flashcardAdapter, @NonNull List<String> columns, @NonNull List<AnswerAsset> answers) {
            mFlashcardAdapter = flashcardAdapter;
            mColumns = columns;
            mAnswers = answers;
        }

        @Override
        public int getItemCount() {
            // With 2 answers and 3 columns this gives 3 rows times 4 cells, so 12 positions.
            return (mAnswers.size() + 1) * (mColumns.size() + 1);
        }

        @Override
        public int getItemViewType(int position) {
            int width = mColumns.size() + 1;
            // With width 4, positions 0 to 3 form the header row, and 4 and 8 are answer labels;
            // every other position is a checkbox.
            return position < width || position % width == 0 ? VIEW_TYPE_LABEL : VIEW_TYPE_CHECKBOX;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_TYPE_CHECKBOX) {
                return new CheckboxHolder(inflater.inflate(R.layout.item_matrix_grid_checkbox, parent, false));
            }
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_matrix_grid_label, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int width = mColumns.size() + 1;
            // Both values are shifted by one so header and label cells get -1. For example,
            // position 6 at width 4 gives row 0, column 1 (first answer, second column), and
            // position 0 gives row -1, column -1 (the top-left corner).
            int row = position / width - 1;
            int column = position % width - 1;
            if (holder instanceof CheckboxHolder) {
                // Each answer's selection list, and its correctness list when graded, is indexed
                // by column, so it needs at least one entry per column.
                AnswerAsset answerAsset = mAnswers.get(row);
                ((CheckboxHolder) holder).checkbox.setChecked(answerAsset.getMatrixGridSelected().get(column));
                // The description joins answer text and column name with "::" so each cell is told
                // apart from the others in its row and column.
                holder.itemView.setContentDescription(answerAsset.getText() + "::" + mColumns.get(column));
                // Once graded, the click listener is cleared so taps no longer change the cell,
                // and the activated state shows whether that column was correct for the answer.
                if (mFlashcardAdapter.mGraded) {
                    holder.itemView.setOnClickListener(null);
                    holder.itemView.setActivated(mFlashcardAdapter.getMatrixGridCorrect(answerAsset).get(column));
                } else {
                    mFlashcardAdapter.renderMatrixGridTableOption((CheckboxHolder) holder, answerAsset, column);
                }
            } else {
                // Header cells show the column name, with the corner left blank; label cells in
                // later rows have column -1 and show the answer text.
                String text = row < 0 ? (column < 0 ? "" : mColumns.get(column)) : mAnswers.get(row).getText();
                ((TextView) holder.itemView).setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            }
        }

        public static class CheckboxHolder extends RecyclerView.ViewHolder {
            final CheckBox checkbox;

            CheckboxHolder(@NonNull View itemView) {
                super(itemView);
                checkbox = itemView.findViewById(R.id.checkbox);
            }
        }
    }
}
