package com.qualadex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens and view models.
 */
public final class Utils {

    private static final String KEY_DASHBOARD_NAME = "key_dashboard_name";
    private static final String PRODUCT_VAR_HIDDEN_NAV_ITEM_IDS_TIERED_USERS = "hidden_nav_item_ids_tiered_users";
    private static final String ISO8601_DATE = "yyyy-MM-dd";
    private static final String ISO8601_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    private Utils() {
    }

    /**
     * The navigation item ids hidden from users of the tiered subscription classification (product
     * var "hidden_nav_item_ids_tiered_users", comma separated); empty for everyone else.
     */
    @NonNull
    public static List<Integer> getHiddenNavItemIdsTieredUsers(@NonNull Context context) {
        List<Integer> ids = new ArrayList<>();
        // The var's name comes from a string resource; 0 (unset) turns the hiding off for
        // everyone.
        int tieredSubsId = AssetHelper.loadProductVar(context, context.getString(R.string.tiered_subscription_classification_id), 0);
        UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        // A user counts as tiered only when its classification id equals that var.
        if (tieredSubsId > 0 && user != null && user.getClassificationId() == tieredSubsId) {
            String hiddenIds = AssetHelper.loadProductVar(context, PRODUCT_VAR_HIDDEN_NAV_ITEM_IDS_TIERED_USERS, "");
            // "3, 7,x" gives [3, 7]: parts are trimmed and "x" is logged and skipped. An empty var
            // gives an empty list, as TextUtils.split returns no parts for "".
            for (String id : TextUtils.split(hiddenIds == null ? "" : hiddenIds, ",")) {
                try {
                    ids.add(Integer.parseInt(id.trim()));
                } catch (NumberFormatException e) {
                    Debug.v("Not a navigation item id: %s", id);
                }
            }
        }
        return ids;
    }

    /**
     * Copies the dashboard name extra (set by the bottom navigation) from one item to another.
     */
    public static void copyDashboardNameBundleExtra(@Nullable NavigationItemAsset from, @NonNull NavigationItemAsset to) {
        // Copies only when set; otherwise any value already on "to" is left as is.
        if (from != null && from.getExtraBundle().containsKey(KEY_DASHBOARD_NAME)) {
            to.getExtraBundle().putString(KEY_DASHBOARD_NAME, from.getExtraBundle().getString(KEY_DASHBOARD_NAME));
        }
    }

    /**
     * Adds the navigation item's extras as text to analytics properties.
     */
    public static void addBundleExtras(@Nullable NavigationItemAsset navigationItemAsset, @NonNull HashMap<String, String> properties) {
        if (navigationItemAsset != null) {
            for (String key : navigationItemAsset.getExtraBundle().keySet()) {
                Object value = navigationItemAsset.getExtraBundle().get(key);
                // Only plain values become text; parcelables, bundles and arrays are skipped. Keys
                // already in properties are overwritten.
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    properties.put(key, String.valueOf(value));
                }
            }
        }
    }

    public static boolean isPreferredDashboard(@NonNull NavigationItemAsset navigationItemAsset, int preferredDashboardId) {
        // An id of 0 or below means no preferred dashboard, so nothing matches.
        return preferredDashboardId > 0 && "dashboard".equals(navigationItemAsset.getNavigationDestination())
                && navigationItemAsset.getResourceId() == preferredDashboardId;
    }

    /**
     * Whether the app was opened through a link (a uri with a scheme and a host).
     */
    public static boolean isDeeplinkUri(@Nullable Uri uri) {
        // Both parts are needed: "mailto:x" has a scheme but no host, so it is not a link.
        return uri != null && !TextUtils.isEmpty(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost());
    }

    public static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // Null capabilities count as offline; a network with the internet capability counts even
        // when it is not validated.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static void hideKeyboard(@NonNull Context context, @NonNull View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 hides the keyboard however it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(@NonNull Context context, @NonNull View view) {
        // Focus first, since the input method shows only for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT marks the request as not made by the user, so the system may decline
            // it.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Opens the url in the browser (a Custom Tab where one is installed).
     */
    public static void openUrlInCustomTabs(@NonNull Context context, @NonNull String url, @Nullable String sourceValue) {
        Debug.v("url: %s, source: %s", url, sourceValue);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-activity context needs NEW_TASK, else startActivity
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app for the url nothing opens; the call returns normally.
            Debug.v("No browser for %s", url);
        }
    }

    /**
     * The path of the image's copy in the app's files (named after the url's last segment) when
     * there is one, else the url.
     */
    @NonNull
    public static String getImagePathWithUrlAsDefault(@NonNull Context context, @NonNull String url) {
        // A url ending in "/img/photo.png" looks for "photo.png" in the app's files; urls sharing
        // a last segment share the copy.
        String name = Uri.parse(url).getLastPathSegment();
        if (!TextUtils.isEmpty(name)) {
            File file = new File(context.getFilesDir(), name);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }
        return url;
    }

    /**
     * The url of the attachment's image (its local copy when there is one); null when the
     * attachment is not an image or has no url. The size index is kept for the preview renditions
     * of the content, which all share the large url here.
     */
    @Nullable
    public static String getImagePreviewUrl(@NonNull Context context, @NonNull AttachmentAsset attachmentAsset, int size) {
        String url = attachmentAsset.getLargeContentUrl();
        String contentType = attachmentAsset.getContentContentType();
        Debug.v("url: %s, contentType: %s, size: %d", url, contentType, size);
        // A missing content type counts as an image; any type starting with "image" passes.
        if (TextUtils.isEmpty(url) || (contentType != null && !contentType.startsWith("image"))) {
            return null;
        }
        return getImagePathWithUrlAsDefault(context, url);
    }

    /**
     * "m:ss" (or "h:mm:ss" from an hour on) of a duration in seconds.
     */
    @NonNull
    public static String getAttachmentDurationString(int durationSeconds) {
        // 3725 s is 1 h 2 min 5 s, "1:02:05"; 125 s gives "2:05". Minutes and seconds are
        // zero-padded only after a leading field; Locale.US keeps ASCII digits.
        int hours = durationSeconds / 3600;
        int minutes = (durationSeconds % 3600) / 60;
        int seconds = durationSeconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Opens the associated topic ("topic") or attachment ("attachment") screen.
     */
    public static void openAssetAssociation(@NonNull Context context, @Nullable AssetAssociable assetAssociable) {
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        if (assetAssociable instanceof TopicAsset) {
            navigationItemAsset.setNavigationDestination("topic");
            navigationItemAsset.setName(((TopicAsset) assetAssociable).getTitle());
            navigationItemAsset.setResourceId(((TopicAsset) assetAssociable).getId());
        } else if (assetAssociable instanceof AttachmentAsset) {
            navigationItemAsset.setNavigationDestination("attachment");
            navigationItemAsset.setName(((AttachmentAsset) assetAssociable).getName());
            navigationItemAsset.setResourceId(((AttachmentAsset) assetAssociable).getId());
            // The attachment itself goes along under "key_extra_bundle_asset"; a topic carries
            // only its id.
            navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", (AttachmentAsset) assetAssociable);
        } else {
            // Null and other types end here without opening anything.
            Debug.v("Nothing to open for: %s", assetAssociable);
            return;
        }
        // The context must be an Activity; the cast throws otherwise. The same holds for the other
        // openers below.
        FragmentFactory.setFragment((Activity) context, navigationItemAsset);
    }

    /**
     * Opens the deck's cards in the screen of its type (e.g. "terminology").
     */
    public static void openDeckAsset(@NonNull Context context, @NonNull DeckAsset deckAsset) {
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        // The deck's type string is used as the destination as it stands.
        navigationItemAsset.setNavigationDestination(deckAsset.getDeckType());
        navigationItemAsset.setName(deckAsset.getTitle());
        navigationItemAsset.setResourceId(deckAsset.getId());
        FragmentFactory.setFragment((Activity) context, navigationItemAsset, deckAsset.getCards());
    }

    @ColorInt
    public static int getSearchWidgetColor(@NonNull Context context) {
        return ContextCompat.getColor(context, R.color.primary);
    }

    /**
     * Opens the search screen: every topic, under the search field in the toolbar.
     */
    public static void openSearchViaWidget(@NonNull Context context) {
        NavigationItemAsset searchItem = new NavigationItemAsset();
        searchItem.setNavigationDestination("search_results");
        searchItem.setName(context.getString(R.string.nav_search_title));
        FragmentFactory.setFragment((Activity) context, searchItem);
    }

    /**
     * Today (now) in UTC when utc is true, else in the device's time zone.
     */
    @NonNull
    public static Calendar getQuestionOfTheDayCalendar(boolean utc) {
        // The current moment, not midnight; setQuestionOfTheDayCalendarToStartOfDay trims it.
        return Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault(), Locale.US);
    }

    /**
     * ISO 8601 text of the calendar: the date only ("2024-05-31") or date and time
     * ("2024-05-31T13:45:00Z" in UTC), in UTC or in the calendar's own time zone.
     */
    @NonNull
    public static String formatCalendarAsISO8601(@NonNull Calendar calendar, boolean dateOnly, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(dateOnly ? ISO8601_DATE : ISO8601_DATE_TIME, Locale.US);
        // Outside UTC the calendar's own zone is used and no offset is written, so the text alone
        // does not say which zone it is in.
        format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : calendar.getTimeZone());
        // "Z" only for UTC date-times; a date alone never gets it.
        return format.format(calendar.getTime()) + (!dateOnly && utc ? "Z" : "");
    }

    /**
     * Reads an ISO 8601 date or date-time (in UTC when utc is true); null when it is not one.
     */
    @Nullable
    public static Calendar parseISO8601StringAsCalendar(@Nullable String text, boolean utc) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        TimeZone timeZone = utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        // Anything longer than the 10 characters of "yyyy-MM-dd" is read as a date-time.
        // parse(String) need not use the whole text, so a trailing "Z" is ignored and the time is
        // read in timeZone.
        String pattern = text.length() > ISO8601_DATE.length() ? ISO8601_DATE_TIME : ISO8601_DATE;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        try {
            Calendar calendar = Calendar.getInstance(timeZone, Locale.US);
            // A date alone becomes midnight in timeZone.
            calendar.setTime(format.parse(text));
            return calendar;
        } catch (ParseException e) {
            Debug.v("Not an ISO 8601 date: %s", text);
            return null;
        }
    }

    public static void setQuestionOfTheDayCalendarToStartOfDay(@NonNull Calendar calendar) {
        // Midnight in the calendar's own time zone; the day itself is kept.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    @NonNull
    public static Document createJsoupDocument(@Nullable String html) {
        // Null is read as an empty body.
        return Jsoup.parseBodyFragment(html == null ? "" : html);
    }

    /**
     * Splits the list into consecutive lists of at most chunkSize items.
     */
    @NonNull
    public static <T> List<List<T>> split(@NonNull List<T> list, int chunkSize) {
        List<List<T>> lists = new ArrayList<>();
        // chunkSize must be above 0, as 0 never ends the loop. 5 items by 2 give chunks of 2, 2
        // and 1; an empty list gives no chunks.
        for (int start = 0; start < list.size(); start += chunkSize) {
            // Copied, so a chunk does not follow later changes to the source list.
            lists.add(new ArrayList<>(list.subList(start, Math.min(list.size(), start + chunkSize))));
        }
        return lists;
    }

    /**
     * "3 items" when all are counted, else "2 of 3 items", with the singular or plural noun for the total.
     */
    @NonNull
    public static CharSequence getStatusText(@NonNull Context context, @NonNull String singular, @NonNull String plural, int count, int total) {
        // The noun follows the total: "1 of 3 items", but "1 item".
        String noun = total == 1 ? singular : plural;
        return count == total ? context.getString(R.string.category_status, total, noun)
                : context.getString(R.string.category_status_partial_free, count, total, noun);
    }

    /**
     * Builds and starts an email to the app's support address.
     */
    public static class SupportEmailIntentBuilder {
        private final Activity mActivity;
        private String mSubject = "";
        private String mBody = "";

        public SupportEmailIntentBuilder(@NonNull Activity activity) {
            mActivity = activity;
        }

        public SupportEmailIntentBuilder setSubject(@Nullable String subject) {
            mSubject = subject;
            return this;
        }

        public SupportEmailIntentBuilder setBody(@Nullable String body) {
            mBody = body;
            return this;
        }

        public void startIntent() {
            // SENDTO with "mailto:" lets only email apps answer; the address goes in EXTRA_EMAIL.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mActivity.getString(R.string.nav_support_email)});
            intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
            intent.putExtra(Intent.EXTRA_TEXT, mBody);
            try {
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Debug.v("No email app");
            }
        }
    }

    /**
     * The question of a cloze dropdown card with each "[[group]]" replaced by its dropdown: the
     * chosen answer, or a prompt. Interactive dropdowns report a tap with the group's name.
     */
    public static String createClozeDropdownAnswers(Context context, FlashcardAsset flashcardAsset, boolean interactive) {
        String html = flashcardAsset.getQuestion();
        // Groups come in first-seen order; replace swaps every "[[group]]" in the question, and a
        // group without a placeholder changes nothing.
        for (Map.Entry<String, List<AnswerAsset>> entry : getAnswerMapForClozeDropdown(flashcardAsset.getAnswers()).entrySet()) {
            String text = context.getString(R.string.select_an_answer);
            for (AnswerAsset answerAsset : entry.getValue()) {
                // If several answers are selected, the last in answer order is shown.
                if (answerAsset.isSelected()) {
                    text = answerAsset.getText();
                }
            }
            // Only interactive dropdowns get the onclick handler, which passes the group name as a
            // quoted string.
            String dropdown = "<u><b" + (interactive ? " onclick=\"ContentWebView.callback('" + entry.getKey() + "')\"" : "")
                    + ">" + text + " &#9662;</b></u>";
            html = html.replace("[[" + entry.getKey() + "]]", dropdown);
        }
        return html;
    }

    /**
     * The answers of a cloze dropdown card by dropdown (the answer group), in answer order.
     */
    public static Map<String, List<AnswerAsset>> getAnswerMapForClozeDropdown(List<AnswerAsset> answerAssets) {
        Map<String, List<AnswerAsset>> answerMap = new LinkedHashMap<>();
        for (AnswerAsset answerAsset : answerAssets) {
            // Answers with equal group names share one list, even when they are not next to each
            // other.
            List<AnswerAsset> group = answerMap.get(answerAsset.getAnswerGroup());
            if (group == null) {
                group = new ArrayList<>();
                answerMap.put(answerAsset.getAnswerGroup(), group);
            }
            group.add(answerAsset);
        }
        return answerMap;
    }

    /**
     * The question of a highlight card followed by its segments (the answers in sort order); a
     * selected segment is highlighted. An interactive segment toggles its highlight on a tap and
     * reports its sort order.
     */
    public static String createHighlightQuestion(FlashcardAsset flashcardAsset, boolean interactive) {
        StringBuilder html = new StringBuilder("<style>.selected{background-color:#FDD835}</style>")
                .append(flashcardAsset.getQuestion()).append("<p>");
        ArrayList<AnswerAsset> segments = new ArrayList<>(flashcardAsset.getAnswers());
        // Sorted on a copy, so the card's own answer list keeps its order; List.sort is stable, so
        // equal sort orders keep answer order.
        segments.sort((a, b) -> Integer.compare(a.getSortOrder(), b.getSortOrder()));
        for (AnswerAsset segment : segments) {
            html.append("<span").append(segment.isSelected() ? " class=\"selected\"" : "");
            if (interactive) {
                // The toggle changes only the page; the sort order is what names the segment in
                // the callback.
                html.append(" onclick=\"this.classList.toggle('selected');ContentWebView.callback('")
                        .append(segment.getSortOrder()).append("')\"");
            }
            html.append('>').append(segment.getText()).append("</span> ");
        }
        return html.append("</p>").toString();
    }
}
