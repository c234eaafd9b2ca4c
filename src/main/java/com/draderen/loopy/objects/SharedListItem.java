/*
 * Models one entry of a shared list and converts it between a database row, a legacy JSON form and
 * a compact v2 JSON form. An item is tied to its list either by an object reference or by the
 * list's row id in listId; setList keeps the two in step, and getList loads the list by listId
 * when no reference is held. Both storage formats use the same item table, so the v2 database
 * methods delegate to the legacy ones. The stroke field packs two flags into one int, which the
 * static test and toggle helpers read and flip.
 */
package com.draderen.loopy.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.draderen.loopy.TProUtils;
import com.draderen.loopy.database.TProDatabase;
import com.draderen.loopy.database.TProDatabaseObject;

import org.json.JSONObject;
import org.telegram.messenger.FileLog;

public class SharedListItem extends TProDatabaseObject<SharedListItem> {
    public int item_creation_date = 0;
    /**
     * The SerializedName annotations give Gson the short keys "i", "n" and "s", the same keys that
     * v2_toJSON writes.
     */
    @SerializedName("i")
    public String item_id = TProUtils.generateRandomUniqueId();
    /**
     * Order within the list; items() sorts a legacy list's items by this value.
     */
    public int list_item_position;
    @SerializedName("n")
    public String list_item_name;
    public int list_item_quantity = 1;
    /**
     * Value 1 marks the item as struck through and value 2 as marked, so the field ranges from 0
     * to 3; see isStroke and isMark.
     */
    @SerializedName("s")
    public int list_item_is_stroke;
    public String list_name = null;
    /**
     * Row id of the owning list, 0 when unknown; written to shared_list when no list reference
     * with an id is held.
     */
    private Long listId = 0l;
    private SharedList list;
    public String old_list_item_name = null;
    public boolean pending;


    public SharedListItem() {
    }

    /**
     * A list that has no id yet resets listId to 0.
     */
    public void setList(SharedList list) {
        this.list = list;
        if (list != null && list.getId() != null) {
            this.listId = list.getId();
        } else {
            this.listId = 0l;
        }
    }

    /**
     * Loads the list lazily by listId and caches it in the field, so later calls skip the query
     * once a list is held.
     */
    public SharedList getList() {
        if (this.list == null) {
            this.list = TProDatabase.getInstance().getSharedList("Id=?", new String[]{this.listId.toString()});
        }
        return list;
    }

    public static final String TABLE_NAME = "SharedListItem";


    /**
     * shared_list points at the Id column of the legacy SharedList table.
     */
    public static String getCreateTableSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append("Id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("item_create_date INTEGER, ")
                .append("item_id TEXT(8), ")
                .append("shared_list INTEGER REFERENCES SharedList(Id) ON DELETE NO ACTION ON UPDATE NO ACTION, ")
                .append("list_item_is_stroke INTEGER, ")
                .append("list_item_name TEXT, ")
                .append("list_item_position INTEGER, ")
                .append("list_item_quantity INTEGER, ")
                .append("pending INTEGER")
                .append(")");
        return sb.toString();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String v2_getTableName() {
        // Items have no separate v2 table; both formats use the same SharedListItem table.
        return TABLE_NAME;
    }

    @Override
    public void fillContentValues(ContentValues cv) {
        cv.put("item_create_date", this.item_creation_date);
        if (item_id == null) {
            cv.putNull("item_id");
        } else {
            cv.put("item_id", this.item_id);
        }

        Long list_id;

        // A held list's current id takes priority over listId, so an item created before its list
        // was saved picks up the id once the list has one.
        if (list != null && list.getId() != null) {
            list_id = list.getId();
        } else {
            list_id = this.listId;
        }
        cv.put("shared_list", list_id.longValue());
        cv.put("list_item_is_stroke", this.list_item_is_stroke);
        if (list_item_name == null) {
            cv.putNull("list_item_name");
        } else {
            cv.put("list_item_name", this.list_item_name);
        }
        cv.put("list_item_position", this.list_item_position);
        cv.put("list_item_quantity", this.list_item_quantity);
        cv.put("pending", this.pending);
    }

    @Override
    public void v2_fillContentValues(ContentValues cv) {
        fillContentValues(cv);
    }

    @Override
    public void fillFromCursor(Cursor cursor) {
        this.mId = cursor.getLong(cursor.getColumnIndex("Id"));
        this.item_creation_date = cursor.getInt(cursor.getColumnIndex("item_create_date"));
        this.item_id = cursor.getString(cursor.getColumnIndex("item_id"));
        // Only the list's row id is loaded here; getList fetches the list object later when it is
        // needed.
        this.listId = cursor.getLong(cursor.getColumnIndex("shared_list"));
        this.list_item_is_stroke = cursor.getInt(cursor.getColumnIndex("list_item_is_stroke"));
        this.list_item_name = cursor.getString(cursor.getColumnIndex("list_item_name"));
        this.list_item_position = cursor.getInt(cursor.getColumnIndex("list_item_position"));
        this.list_item_quantity = cursor.getInt(cursor.getColumnIndex("list_item_quantity"));
        this.pending = cursor.getInt(cursor.getColumnIndex("pending")) == 1;
    }

    @Override
    public void v2_fillFromCursor(Cursor cursor) {
        fillFromCursor(cursor);
    }

    /**
     * list must be non-null, since its name is read here; listId stays 0, and fillContentValues
     * takes the id from the list reference instead.
     */
    public SharedListItem(String list_item_name, int list_item_is_stroke, int list_item_position, SharedList list) {
        this();
        this.list_item_name = list_item_name;
        this.list_item_is_stroke = list_item_is_stroke;
        this.list_item_position = list_item_position;
        this.list = list;
        this.list_name = list.list_name;
    }

    /**
     * Copies the content fields and the list reference but not mId, listId or pending; afterwards
     * both items share the same list object.
     */
    public void copyFieldsFrom(SharedListItem item) {
        this.item_creation_date = item.item_creation_date;
        this.item_id = item.item_id;
        this.list_item_name = item.list_item_name;
        this.list_item_position = item.list_item_position;
        this.list_item_is_stroke = item.list_item_is_stroke;
        this.list_item_quantity = item.list_item_quantity;
        this.list = item.list;
        this.list_name = item.list_name;
        this.old_list_item_name = item.old_list_item_name;
    }

    public JSONObject toJSON() {
        return toJSON(false);
    }

    /**
     * Keys are d for date, i for id, n for name, q for quantity, s for stroke flags and p for
     * position. With fromList true the id is left out, because the enclosing list JSON uses it as
     * the key. Any exception returns null.
     */
    public JSONObject toJSON(boolean fromList) {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("d", this.item_creation_date);
            if (!fromList) {
                object.put("i", this.item_id);
            }
            object.put("n", this.list_item_name);
            object.put("q", this.list_item_quantity);
            object.put("s", this.list_item_is_stroke);
            object.put("p", this.list_item_position);
        } catch (Exception e) {
            FileLog.e("Error converting SharedListItem to JSON", e);
            object = null;
        }
        return object;
    }

    /**
     * Keeps the id and name only when non-empty, plus the stroke flags; date, quantity and
     * position are not written, so after a v2 round trip they return to 0, 1 and 0.
     */
    public JSONObject v2_toJSON() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            if (!TextUtils.isEmpty(this.item_id)) {
                object.put("i", this.item_id);
            }
            if (!TextUtils.isEmpty(this.list_item_name)) {
                object.put("n", this.list_item_name);
            }
            object.put("s", this.list_item_is_stroke);
        } catch (Exception e) {
            FileLog.e("Error converting SharedListItem to JSON", e);
            object = null;
        }
        return object;
    }

    public static SharedListItem fromJSON(JSONObject object) {
        return fromJSON(object, false);
    }
    /**
     * Missing keys give date 0, an empty name, quantity 1, stroke 0 and position 0. When fromList
     * is false, a missing "i" gives a null id; otherwise the random id stays in place for the
     * caller to replace.
     */
    public static SharedListItem fromJSON(JSONObject object, boolean fromList) {

        SharedListItem item = null;
        try {
            item = new SharedListItem();
            item.item_creation_date = object.optInt("d",0);
            if (!fromList) {
                item.item_id = object.optString("i",null);
            }
            item.list_item_name = object.optString("n","");
            item.list_item_quantity = object.optInt("q",1);
            item.list_item_is_stroke = object.optInt("s",0);
            item.list_item_position = object.optInt("p",0);

        } catch (Exception e) {
            FileLog.e("Error converting SharedListItem from JSON", e);
            item = null;
        }
        return item;
    }

    /**
     * Reads only id, name and stroke flags; a missing id becomes empty, which v2_toJSON then
     * leaves out.
     */
    public static SharedListItem v2_fromJSON(JSONObject object) {

        SharedListItem item = null;
        try {
            item = new SharedListItem();
            item.item_id = object.optString("i","");
            item.list_item_name = object.optString("n","");
            item.list_item_is_stroke = object.optInt("s",0);

        } catch (Exception e) {
            FileLog.e("Error converting SharedListItem from JSON", e);
            item = null;
        }
        return item;
    }

    public static SharedListItem getSharedListItemByListIdAndItemId(long list_id, String shared_item_id) {
        return TProDatabase.getInstance().getSharedListItem("shared_list = ? and item_id = ?",
                new String[]{String.valueOf(list_id), shared_item_id});
    }

    /**
     * Any error during the query leaves the result at 0, and the finally block closes the cursor
     * on every path.
     */
    public static int getMaxPositionForListId(long list_id) {
        Cursor cursor = null;
        int max_position = 0;
        try {
            cursor = TProDatabase.getInstance().rawQuery("select max(list_item_position) from SharedListItem where shared_list = ?",
                    new String[]{String.valueOf(list_id)});
            if (cursor.moveToFirst()) {
                max_position = cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return max_position;
    }

    /**
     * Example: 3 has both values combined, so it counts as struck through and as marked.
     */
    public static boolean isStroke(int stroke) {
        return stroke == 1 || stroke == 3;
    }

    /**
     * Flips the stroke flag and keeps the mark flag, so 0 and 1 swap and 2 and 3 swap; values
     * outside 0 to 3 are returned unchanged.
     */
    public static int toggleStroke(int stroke) {
        switch (stroke) {
            case 0:
                stroke = 1;
                break;
            case 1:
                stroke = 0;
                break;
            case 2:
                stroke = 3;
                break;
            case 3:
                stroke = 2;
                break;
        }
        return stroke;
    }

    public static boolean isMark(int mark) {
        return mark == 2 || mark == 3;
    }

    /**
     * Flips the mark flag and keeps the stroke flag, so 0 and 2 swap and 1 and 3 swap; values
     * outside 0 to 3 are returned unchanged.
     */
    public static int toggleMark(int mark) {
        switch (mark) {
            case 0:
                mark = 2;
                break;
            case 1:
                mark = 3;
                break;
            case 2:
                mark = 0;
                break;
            case 3:
                mark = 1;
                break;
        }
        return mark;
    }

    /**
     * Bean-style accessors for the name, stroke flags, list name and item id fields.
     */
    public String getList_item_name() {
        return list_item_name;
    }

    public void setList_item_name(String list_item_name) {
        this.list_item_name = list_item_name;
    }

    public int getList_item_is_stroke() {
        return list_item_is_stroke;
    }

    public void setList_item_is_stroke(int list_item_is_stroke) {
        this.list_item_is_stroke = list_item_is_stroke;
    }

    public String getList_name() {
        return list_name;
    }

    public void setList_name(String list_name) {
        this.list_name = list_name;
    }

    public String getItem_id() {
        return item_id;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }
}
