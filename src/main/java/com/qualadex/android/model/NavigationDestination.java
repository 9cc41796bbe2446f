package com.qualadex.android.model;

/**
 * Tells the kinds of navigation destinations (NavigationItemAsset.getNavigationDestination()).
 */
public class NavigationDestination {

    public static boolean isHome(String destination) {
        // The literal goes first so a null destination yields false rather than throwing; every
        // check in this class does the same.
        return "home".equals(destination);
    }

    public static boolean isDashboard(String destination) {
        return "dashboard".equals(destination);
    }

    public static boolean isUpgradeDestination(String destination) {
        return "upgrade".equals(destination);
    }

    /**
     * A quiz the user built; its items carry the quiz id.
     */
    public static boolean isUserQuiz(String destination) {
        // Both styles count; a new style name must be added here too.
        return "internal_user_quiz_item_quiz_style".equals(destination)
                || "internal_user_quiz_item_questions_style".equals(destination);
    }

    /**
     * Flashcards shown outside their category lists (bookmarks, search results): any category
     * the flashcard belongs to will do.
     */
    public static boolean isCategoryIndifferentDestination(String destination) {
        // Matching is exact and case-sensitive.
        return "bookmarks".equals(destination) || "search_results".equals(destination);
    }

    /**
     * Flashcards shown without any category (the question of the day).
     */
    public static boolean isNoCategoryDestination(String destination) {
        return "question_of_the_day".equals(destination);
    }

    public static boolean isQuiz(String destination) {
        // Three names count as a quiz. A new alias must be added here, as isScenario does for
        // scenarios.
        return "quiz".equals(destination) || "quizzes".equals(destination) || "quiz_categories".equals(destination);
    }

    public static boolean isScenario(String destination) {
        return "scenario".equals(destination) || "scenarios".equals(destination) || "scenario_categories".equals(destination);
    }

    /**
     * The progress screen of a performance widget: its category type's or its grouping's categories.
     */
    public static boolean isProgress(String destination) {
        return "progress".equals(destination) || "progress_grouping".equals(destination);
    }

    public static boolean isLearningModule(String destination) {
        return "learning_module".equals(destination);
    }
}
