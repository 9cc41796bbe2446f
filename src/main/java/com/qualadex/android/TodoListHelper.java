package com.qualadex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * The user's onboarding todo lists. A list's items come from the product var
 * {@code todo_list_<name>} (a JSON array of {todo_item_type, asset_type, resource_id}); each
 * stored list keeps which items are done.
 */
public final class TodoListHelper {

    private static final String PREF_TODO_LIST = "pref_todo_list_%1$s_%2$s";//$NON-NLS-1$

    private TodoListHelper() {
    }

    /**
     * Builds the named list for the active user from its product var.
     *
     * @param overwrite true to start the list over even when it exists.
     */
    public static void generateTodoList(Context context, String listName, boolean overwrite) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // One key per list and user, e.g. list "intro" for user "42" gives
        // "pref_todo_list_intro_42"; the update pass below finds lists by this prefix and the "_"
        // + user suffix.
        String key = String.format(PREF_TODO_LIST, listName, UserHelper.getActiveUser(context));
        // Without overwrite an existing list keeps its completed flags.
        if (!overwrite && preferences.contains(key)) {
            return;
        }
        String items = AssetHelper.loadProductVar(context, "todo_list_" + listName, "[]");//$NON-NLS-1$
        // Each element must be a JSON object; getAsJsonObject throws on anything else.
        JsonArray todoList = JsonParser.parseString(items).getAsJsonArray();
        for (JsonElement item : todoList) {
            // Every item starts not done, so regenerating a list drops the progress it had.
            item.getAsJsonObject().addProperty("completed", false);
        }
        Debug.v("%s: %s", listName, todoList);
        preferences.edit().putString(key, todoList.toString()).apply();
    }

    public static void updateTodoListItemStatesForTodoItemType(Context context, String todoItemType) {
        updateTodoListItemStatesForTodoItemType(context, todoItemType, null, 0);
    }

    /**
     * Marks done the items of the active user's lists of the given type (and, where an item
     * names them, asset type and resource id).
     */
    public static void updateTodoListItemStatesForTodoItemType(Context context, String todoItemType,
                                                               @Nullable String assetType, int resourceId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String suffix = "_" + UserHelper.getActiveUser(context);
        SharedPreferences.Editor editor = preferences.edit();
        // All edits go to one editor applied after the loop, so every matching list of the user is
        // written together.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!entry.getKey().startsWith("pref_todo_list_") || !entry.getKey().endsWith(suffix)) {
                continue;
            }
            JsonArray todoList = JsonParser.parseString((String) entry.getValue()).getAsJsonArray();
            for (JsonElement element : todoList) {
                JsonObject item = element.getAsJsonObject();
                // An item with no asset_type matches any asset type, and one with no resource_id
                // any id; the one-argument overload passes null and 0, so it completes only items
                // naming neither (or resource id 0).
                if (todoItemType.equals(string(item, "todo_item_type"))
                        && (TextUtils.isEmpty(string(item, "asset_type")) || string(item, "asset_type").equals(assetType))
                        && (!item.has("resource_id") || item.get("resource_id").getAsInt() == resourceId)) {
                    Debug.v("done: %s", item);
                    item.addProperty("completed", true);
                }
            }
            // Every list of the user is written back, changed or not.
            editor.putString(entry.getKey(), todoList.toString());
        }
        editor.apply();
    }

    private static String string(JsonObject item, String name) {
        return item.has(name) ? item.get(name).getAsString() : null;
    }
}
