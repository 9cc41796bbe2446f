package com.qualadex.android.model;

import android.database.Cursor;

import com.qualadex.android.AssetFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A question (flashcard) of one question type, with its answers and, when joined, the active
 * user's state. correct is the user's last result (null: not answered).
 */
public class FlashcardAsset extends BaseAsset {

    private String question;
    private String rationale;
    private String questionType;
    private String keyTakeaway;
    private String examTip;
    private int categoryId;
    private int assetTrayId;
    private Boolean correct;
    /**
     * Starts empty; setAnswers swaps in the given list as it is, without copying it.
     */
    private ArrayList<AnswerAsset> answers = new ArrayList<>();
    private FlashcardState flashcardState;
    private String matrixGridColumns;
    private String hotspot;
    private int scenarioTopicId;

    public FlashcardAsset() {
        // Set here so both constructors share it; the cursor constructor calls this() before
        // readCursor fills the fields.
        type = "V3Flashcard";
    }

    public FlashcardAsset(Cursor cursor) {
        this();
        readCursor(cursor);
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getRationale() {
        return rationale;
    }

    public String getQuestionType() {
        return questionType;
    }

    public String getKeyTakeaway() {
        return keyTakeaway;
    }

    public String getExamTip() {
        return examTip;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * The grouping id of the flashcard's asset tray (0: none).
     */
    public int getAssetTrayId() {
        return assetTrayId;
    }

    public void setAssetTrayId(int assetTrayId) {
        this.assetTrayId = assetTrayId;
    }

    public Boolean getCorrect() {
        return correct;
    }

    public void setCorrect(Boolean correct) {
        this.correct = correct;
    }

    public List<AnswerAsset> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<AnswerAsset> answers) {
        this.answers = answers;
    }

    public FlashcardState getFlashcardState() {
        return flashcardState;
    }

    public void setFlashcardState(FlashcardState flashcardState) {
        this.flashcardState = flashcardState;
    }

    /**
     * The column names of a matrix grid question (stored "|" separated).
     */
    public List<String> getMatrixGridColumns() {
        // The pipe is escaped because split takes a regex. For example, "Yes|No|Maybe" gives [Yes,
        // No, Maybe]. Null gives a new empty list; any other value gives a fixed-size list, so
        // callers must not add or remove items.
        return matrixGridColumns == null ? new ArrayList<>() : Arrays.asList(matrixGridColumns.split("\\|"));
    }

    /**
     * The image of a hotspot question (stored as JSON).
     */
    public HotspotAsset getHotspotAsset() {
        // Parses the stored JSON on every call, so each call returns a new HotspotAsset.
        return AssetFactory.GSON.fromJson(hotspot, HotspotAsset.class);
    }

    /**
     * The topic with the scenario of a case study question; 0 for none.
     */
    public int getScenarioTopicId() {
        return scenarioTopicId;
    }
}
