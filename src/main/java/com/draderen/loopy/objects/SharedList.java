/*
 * Models a named list of items attached to a conversation and moves it between two storage
 * formats. One is a legacy table with one column per field, whose items sit in a separate table.
 * The other is a v2 table that keeps a chat id, a content id and the rest of the list as JSON.
 * Legacy rows are loaded with old set to true, and items() then reads their items from the
 * database by row id; v2 rows keep their items in memory in listItems. The old_content_id and
 * old_content_version fields link a v2 list to the legacy list it derives from, and
 * setConflictedState and v2_getAllMergedSharedList compare them with legacy rows to decide what to
 * show and what to flag as conflicted.
 */
package com.draderen.loopy.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.draderen.loopy.TProUtils;
import com.draderen.loopy.database.TProDatabase;
import com.draderen.loopy.database.TProDatabaseObject;
import com.draderen.telegrampro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.FileLog;

public class SharedList extends TProDatabaseObject<SharedList> {
    public String list_name;
    public int content_type;
    public int content_creation_date = 0;
    public long content_version = 1L;
    public long dialog_id;
    public boolean pending;
    public boolean deleted; // not stored in v2_database
    public boolean conflicted; // not stored in v2_database
    /**
     * In-memory items; items() returns this list only when old is false, and v2_toJSON always
     * serializes from it.
     */
    public List<SharedListItem> listItems = new ArrayList<>();
    /**
     * Content id of the legacy list this one derives from, compared with legacy content ids when
     * merging and written to v2 JSON as "oi" when old_content_version is positive; starts empty
     * rather than null.
     */
    public String old_content_id = "";
    public long old_content_version;
    public String old_list_name = null;

    /**
     * Items collected while parsing JSON, which the parsers then copy into listItems;
     * copyFieldsFrom shares this list by reference rather than copying it.
     */
    public List<SharedListItem> tmpItems = new ArrayList<>();
    public static final String TABLE_NAME = "SharedList";
    public static final String V2_TABLE_NAME = "SharedListV2";


    /**
     * Legacy schema with one column per field; content_create_date holds content_creation_date,
     * and the booleans are INTEGER columns holding 1 or 0.
     */
    public static String getCreateTableSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append("Id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("content_create_date INTEGER, ")
                .append("content_id TEXT(8), ")
                .append("content_type INTEGER, ")
                .append("content_version INTEGER, ")
                .append("deleted INTEGER, ")
                .append("dialog_id INTEGER, ")
                .append("list_name TEXT, ")
                .append("pending INTEGER")
                .append(")");
        return sb.toString();
    }

    /**
     * Only the chat and content ids are real columns, so queries can filter on them; every other
     * stored field lives inside the JSON in data.
     */
    public static String v2_getCreateTableSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(V2_TABLE_NAME).append(" (")
                .append("Id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("c TEXT, ") // chat_id
                .append("i TEXT, ") // content_id
                .append("data TEXT") // JSON from content
                .append(")");
        return sb.toString();
    }

    /**
     * Each new list gets a fresh random content id; fromJSON overwrites it from "i", and
     * v2_fillFromCursor replaces it with the stored "i" column.
     */
    public SharedList() {
        this.content_id = TProUtils.generateRandomUniqueId();
        this.dialog_id = 0l;
        this.deleted = false;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String v2_getTableName() {
        return V2_TABLE_NAME;
    }

    @Override
    public void fillContentValues(ContentValues cv) {
        cv.put("content_create_date", content_creation_date);
        if (content_id == null) {
            cv.putNull("content_id");
        } else {
            cv.put("content_id", content_id);
        }
        cv.put("content_type", content_type);
        cv.put("content_version", content_version);
        // Booleans go in as 1 or 0, which fillFromCursor reads back by comparing with 1.
        cv.put("deleted", deleted);
        cv.put("dialog_id", dialog_id);
        if (list_name == null) {
            cv.putNull("list_name");
        } else {
            cv.put("list_name", list_name);
        }
        cv.put("pending", pending);
    }

    @Override
    public void v2_fillContentValues(ContentValues cv) {
        // chat_id must already be set, as the two-argument constructor and v2_fillFromCursor do;
        // the JSON in data carries name, version, items and the legacy link, but no ids, dialog,
        // type or deleted flag.
        cv.put("c", chat_id);
        cv.put("i", content_id);
        JSONObject object = v2_toJSON();
        cv.put("data", object.toString());
    }


    @Override
    public void fillFromCursor(Cursor cursor) {
        this.mId = cursor.getLong(cursor.getColumnIndex("Id"));
        this.content_creation_date = cursor.getInt(cursor.getColumnIndex("content_create_date"));
        this.content_id = cursor.getString(cursor.getColumnIndex("content_id"));
        this.content_version = cursor.getLong(cursor.getColumnIndex("content_version"));
        this.deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
        this.dialog_id = cursor.getLong(cursor.getColumnIndex("dialog_id"));
        this.list_name = cursor.getString(cursor.getColumnIndex("list_name"));
        this.pending = cursor.getInt(cursor.getColumnIndex("pending")) == 1;
        // Rows from the legacy table are marked old, so items() queries the item table by this row
        // Id, and the current version and id are recorded as the old ones for comparison with v2
        // rows.
        this.old = true;
        this.old_content_version = content_version;
        this.old_content_id = content_id;

    }

    @Override
    public void v2_fillFromCursor(Cursor cursor) {
        // Fields come first from the JSON in data; if parsing fails, the previous field values
        // stay in place. The column values set afterwards override whatever the JSON copy set, so
        // Id, chat id and content id come from the row, and dialog_id is derived from the chat id.
        String json = cursor.getString(cursor.getColumnIndex("data"));
        try {
            JSONObject object = new JSONObject(json);
            SharedList content = v2_fromJSON(object);
            copyFieldsFrom(content);
        } catch (Exception e) {
        }

        this.mId = cursor.getLong(cursor.getColumnIndex("Id"));
        this.chat_id = cursor.getString(cursor.getColumnIndex("c"));
        this.content_id = cursor.getString(cursor.getColumnIndex("i"));
        this.dialog_id = TProUtils.convertSharedContentChatIdToConversationId(chat_id);
        // With old false, items() returns the in-memory listItems parsed from the JSON.
        this.old = false;
    }


    /**
     * Creates a new list for a conversation and derives chat_id from the dialog id, so the v2 code
     * can find the list by its "c" column.
     */
    public SharedList(long dialog_id, String list_name) {
        this();
        this.dialog_id = dialog_id;
        this.chat_id = TProUtils.convertConversationIdToSharedContentChatId(dialog_id);
        this.list_name = list_name;
        this.deleted = false;
    }

    /**
     * Copies all state except mId, content_type and pending. listItems is copied into a new list,
     * so adding or removing items on one object leaves the other's collection unchanged, while
     * tmpItems ends up as the same list object in both.
     */
    public void copyFieldsFrom(SharedList list) {
        this.content_creation_date = list.content_creation_date;
        this.content_version = list.content_version;
        this.content_id = list.content_id;
        this.dialog_id = list.dialog_id;
        this.list_name = list.list_name;
        this.old_list_name = list.old_list_name;
        this.tmpItems = list.tmpItems;
        this.deleted = list.deleted;
        this.listItems = new ArrayList<>(list.listItems);
        this.chat_id = list.chat_id;
        this.old_content_id = list.old_content_id;
        this.old_content_version = list.old_content_version;
        this.old = list.old;
        this.conflicted = list.conflicted;
    }

    public JSONObject toJSON() {
        return toJSON(true);
    }

    public JSONObject toJSON(boolean withItems) {
        return toJSON(withItems, false);
    }

    public JSONObject toJSONIndex() {
        return toJSON(false, true);
    }

    /**
     * Keys are d for date, a for items keyed by item id, n for name, c for dialog id, t for type,
     * v for version, i for content id and dl for the deleted flag as 1 or 0. The index form drops
     * date and items. Items come from items(), so for a legacy list this runs a database query.
     * Any exception returns null.
     */
    public JSONObject toJSON(boolean withItems, boolean isForIndex) {
        JSONObject object = null;
        try {
            object = new JSONObject();
            if (!isForIndex) {
                object.put("d", content_creation_date);
                if (withItems) {
                    JSONObject items = new JSONObject();
                    for (SharedListItem item : items()) {
                        // The item id becomes the key, so the item JSON is built with fromList
                        // true and leaves out its own "i"; fromJSON restores the id from the key.
                        items.put(String.valueOf(item.item_id), item.toJSON(true));
                    }
                    object.put("a", items);
                }
            }
            object.put("n", list_name);
            object.put("c", dialog_id);
            object.put("t", content_type);
            object.put("v", content_version);
            object.put("i", content_id);
            object.put("dl", deleted ? 1 : 0);
        } catch (Exception e) {
            FileLog.e("Error converting SharedList to JSON", e);
            object = null;
        }

        return object;
    }

    /**
     * Compact form stored in the v2 data column: the name only when non-empty, the version, items
     * as an array when there are any, and the legacy link. It reads listItems directly, never the
     * database, and leaves out date, dialog, type, content id and deleted.
     */
    public JSONObject v2_toJSON()  {
        JSONObject object = new JSONObject();
        try {
            if (!TextUtils.isEmpty(list_name)) {
                object.put("n", list_name);
            }

            object.put("v", content_version);
            if (listItems.size() > 0) {
                JSONArray items = new JSONArray();

                for (SharedListItem item : listItems) {
                    items.put(item.v2_toJSON());
                }
                if (items.length() > 0) {
                    object.put("a", items);
                }

            }
            // The legacy link is written only for a positive old version; for example, a list with
            // old_content_version 0 gets neither "ov" nor "oi", and v2_fromJSON then keeps its
            // defaults of 0 and empty.
            if (old_content_version > 0) {
                if (!TextUtils.isEmpty(old_content_id)) {
                    object.put("oi", old_content_id);
                }
                object.put("ov", old_content_version);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static SharedList fromJSON(JSONObject object) {
        return fromJSON(object, true);
    }

    /**
     * Reads the toJSON format; missing keys give version 0, a null content id and an empty name.
     * Items keyed by id are parsed with fromList true, given their key as item_id, linked to this
     * list and placed in both tmpItems and listItems. The result is marked old, with its version
     * and id recorded as the old ones. Any exception, such as an item value that is not an object,
     * returns null.
     */
    public static SharedList fromJSON(JSONObject object, boolean withItems) {
        SharedList list = null;
        try {
            list = new SharedList();
            list.content_creation_date = object.optInt("d", 0);
            list.content_version = object.optLong("v", 0);
            list.content_id = object.optString("i", null);
            list.dialog_id = object.optLong("c", 0);
            list.list_name = object.optString("n", "");
            list.deleted = object.optInt("dl", 0) == 1;
            if (withItems) {
                JSONObject items = object.optJSONObject("a");
                if (items != null) {
                    Iterator<String> keys = items.keys();
                    if (keys != null) {
                        while (keys.hasNext()) {
                            String key = keys.next();
                            SharedListItem item = SharedListItem.fromJSON(items.getJSONObject(key), true);
                            item.item_id = key;
                            item.setList(list);
                            list.tmpItems.add(item);
                        }
                    }
                    list.listItems.addAll(list.tmpItems);
                }
            }
            list.old = true;
            list.old_content_version = list.content_version;
            list.old_content_id = list.content_id;

        } catch (Exception e) {
            FileLog.e("Error converting SharedList from JSON", e);
            list = null;
        }

        return list;
    }

    /**
     * Reads v2_toJSON output, taking only version, name, items and the legacy link; content id and
     * chat id come from the row columns in v2_fillFromCursor. old_content_id stays empty unless
     * "ov" is positive.
     */
    public static SharedList v2_fromJSON(JSONObject object) {
        SharedList list = null;
        try {
            list = new SharedList();
            list.content_version = object.optLong("v", 0);
            list.list_name = object.optString("n", "");
            JSONArray items = object.optJSONArray("a");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemObject = items.getJSONObject(i);
                    SharedListItem item = SharedListItem.v2_fromJSON(itemObject);
                    item.setList(list);
                    list.tmpItems.add(item);
                }
                list.listItems.addAll(list.tmpItems);
            }
            long old_version = object.optLong("ov", 0);
            if (old_version > 0) {
                list.old_content_version = old_version;
                list.old_content_id = object.optString("oi", "");
            }
            list.old = false;

        } catch (Exception e) {
            FileLog.e("Error converting SharedList from JSON", e);
            list = null;
        }

        return list;
    }

    /**
     * Each of these three arrays holds six drawable resource ids.
     */
    public static final int[] BACKGROUND_IMAGES = new int[]{
            R.drawable.lista_grande1, R.drawable.lista_grande2, R.drawable.lista_grande3,R.drawable.lista_grande4,R.drawable.lista_grande5, R.drawable.lista_grande6};

    public static final int[] HEADER_IMAGES = new int[]{
            R.drawable.header_lista1, R.drawable.header_lista2, R.drawable.header_lista3,R.drawable.header_lista4,R.drawable.header_lista5, R.drawable.header_lista6};

    public static final int[] TRIANGLES = new int[]{
            R.drawable.triangle1, R.drawable.triangle2, R.drawable.triangle3, R.drawable.triangle4, R.drawable.triangle5, R.drawable.triangle6};

    /**
     * For a legacy list, the items are loaded from the item table by this list's row Id and
     * ordered by list_item_position; a new query runs on every call, and any failure yields an
     * empty list. Otherwise listItems itself is returned, not a copy, so changes by the caller
     * change this list.
     */
    public List<SharedListItem> items() {
        List<SharedListItem> items;
        if (this.old) {
            try {
                Long id = getId();
                items = TProDatabase.getInstance().getSharedListItems("shared_list=?", new String[]{id.toString()}, null, "list_item_position");
            } catch (Exception e) {
                items = new ArrayList<>();
            }
        } else {
            items = listItems;
        }
        return items;
    }


    public static SharedList getSharedListById(long id) {
        return TProDatabase.getInstance().getSharedList("Id = ?", new String[]{String.valueOf(id)});
    }

    public static SharedList v2_getSharedListById(long id) {
        return TProDatabase.getInstance().v2_getSharedList("Id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Matches rows whatever their deleted flag; the NoDeleted variant below adds deleted = 0.
     */
    public static SharedList getSharedListByDialogAndContentId(long dialog_id, String content_id) {
        return TProDatabase.getInstance().getSharedList("dialog_id = ? and content_id = ?",
                new String[]{String.valueOf(dialog_id), content_id});
    }

    /**
     * Converts the dialog id into the chat id stored in the v2 "c" column.
     */
    public static SharedList v2_getSharedListByDialogAndContentId(long dialog_id, String content_id) {
        String chat_id = TProUtils.convertConversationIdToSharedContentChatId(dialog_id);
        return v2_getSharedListByChatAndContentId(chat_id, content_id);
    }

    public static SharedList v2_getSharedListByChatAndContentId(String chat_id, String content_id) {
        return TProDatabase.getInstance().v2_getSharedList("c = ? and i = ?",
                new String[]{chat_id, content_id});
    }

    public static SharedList getSharedListByDialogAndContentIdNoDeleted(long dialog_id, String content_id) {
        return TProDatabase.getInstance().getSharedList("dialog_id = ? and content_id = ? and deleted = ?",
                new String[]{String.valueOf(dialog_id), content_id, String.valueOf(0)});
    }

    public static List<SharedList> getAllSharedListsForDialogId(long dialog_id) {
        return TProDatabase.getInstance().getSharedLists("dialog_id = ?",
                new String[]{String.valueOf(dialog_id)}, null, null);
    }

    /**
     * Version 0 marks lists that were never versioned; deleted rows are left out.
     */
    public static List<SharedList> getAllUnversionedSharedListsForDialogId(long dialog_id) {
        return TProDatabase.getInstance().getSharedLists("dialog_id = ? and content_version = 0 and deleted = 0",
                new String[]{String.valueOf(dialog_id)}, null, null);
    }

    /**
     * Keeps undeleted lists whose version is above 0, ordered by lower-cased name so case does not
     * affect order.
     */
    public static List<SharedList> getAllSharedListsWithSomeContentForDialogId(long dialog_id) {
        return TProDatabase.getInstance().getSharedLists("dialog_id = ? and deleted = ? and content_version > ?",
                new String[]{String.valueOf(dialog_id), String.valueOf(0), String.valueOf(0)}, null, "lower(list_name)");
    }

    public static List<SharedList> getAllSharedListsOrderedAlphabeticallyForDialogId(long dialog_id) {
        return TProDatabase.getInstance().getSharedLists("dialog_id = ? and deleted = ?",
                new String[]{String.valueOf(dialog_id), String.valueOf(0)}, null, "lower(list_name)");
    }

    /**
     * Flags a legacy list as conflicted when the v2 list derived from it was based on an older
     * version. Example: a v2 list with old_content_version 3 and a legacy list now at version 5
     * gives 3 < 5, so conflicted is set. Only the first v2 list with a matching old_content_id is
     * checked, and this method never clears the flag.
     */
    public static void setConflictedState(SharedList list) {
        String chat_id = TProUtils.convertConversationIdToSharedContentChatId(list.dialog_id);
        List<SharedList> v2_sharedLists = TProDatabase.getInstance().v2_getSharedLists("c = ?",
                new String[]{chat_id}, null, null);
        for (SharedList v2_list : v2_sharedLists) {
            if (v2_list.old_content_id.equals(list.content_id)) {
                if (v2_list.old_content_version < list.content_version) {
                    list.conflicted = true;
                }
                break;
            }
        }
    }

    /**
     * Combines the chat's v2 lists with the dialog's undeleted legacy lists, keeping every v2
     * list. A legacy list is kept only when no v2 list derives from it, or when one does but the
     * legacy list has since moved past it, in which case it is flagged conflicted. Example: a
     * legacy list at version 4, linked from a v2 list with old version 4, is hidden; at version 5
     * it is shown alongside the v2 list as conflicted.
     */
    public static List<SharedList> v2_getAllMergedSharedList(long dialog_id) {
        String chat_id = TProUtils.convertConversationIdToSharedContentChatId(dialog_id);
        List<SharedList> v2_sharedLists = TProDatabase.getInstance().v2_getSharedLists("c = ?",
                new String[]{chat_id}, null, null);
        List<SharedList> oldSharedLists = TProDatabase.getInstance().getSharedLists("dialog_id = ? and deleted = ?",
                new String[]{String.valueOf(dialog_id), String.valueOf(0)},
                null, "lower(list_name)");
        List<SharedList> sharedLists = new ArrayList<>();
        sharedLists.addAll(v2_sharedLists);
        for (SharedList list : oldSharedLists) {
            // Marking the list old makes items() read its items from the item table, and records
            // its current version and id as the old ones.
            list.old = true;
            list.old_content_version = list.content_version;
            list.old_content_id = list.content_id;
            SharedList found = null;
            for (SharedList v2_list : v2_sharedLists) {
                // A v2 list without a legacy link has an empty old_content_id, so it matches no
                // legacy list with a non-empty content id.
                if (v2_list.old_content_id.equals(list.content_id)) {
                    found = v2_list;
                    break;
                }
            }
            if (found != null) {
                if (found.old_content_version < list.content_version) {
                    list.conflicted = true;
                    sharedLists.add(list);
                }
            } else {
                sharedLists.add(list);
            }
        }
        // The name order from the legacy query is replaced by this sort. A list without a name
        // (a legacy row saved without one, or a v2 row whose JSON failed to parse) sorts as "".
        Collections.sort(sharedLists, new Comparator<SharedList>() {
            @Override
            public int compare(SharedList o1, SharedList o2) {
                return (o1.list_name == null ? "" : o1.list_name).compareToIgnoreCase(o2.list_name == null ? "" : o2.list_name);
            }
        });

        return sharedLists;
    }

}
