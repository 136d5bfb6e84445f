/*
 * Rebuilds the Message, GroupMessage and Chat_List tables from their bak_*21 copies. Each public
 * method runs in its own transaction on the shared writable database. It creates the new table
 * from SQL held in a string resource, reads every backup row into beans, and rewrites any text
 * that splits into exactly three underscore parts. It then inserts the beans and drops the backup.
 * Any exception is logged and the transaction ends without being marked successful, so that
 * method's table creation, inserts and drop are rolled back and the backup table remains.
 */
package com.dortarex.mixin.dbhelper.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.dbhelper.ChatDb;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.dbhelper.GroupMessageDb;
import com.dortarex.mixin.dbhelper.MessageDb;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class Upgrade21 {
    /**
     * Used only to read the create-table SQL from string resources.
     */
    private Context context;
    private DBHelper dbHelper;
    /**
     * Shared by all three methods; each opens and ends its own transaction on it, independent of
     * the others.
     */
    private SQLiteDatabase database;

    public Upgrade21(Context context) {
        this.context = context;
        dbHelper = DBHelper.getInstance(context);
        database = dbHelper.getWritableDb();
    }

    public void upgradeMessageTable() {
        try {
            database.beginTransaction();
            // The resource string holds the whole create statement, which is executed as-is inside
            // the transaction.
            String table = context.getString(R.string.DB_TABLE_MESSAGE);

            database.execSQL(table);

            // Throws if the backup table does not exist, which rolls back the table just created.
            Cursor cursor = database.rawQuery("select * from bak_Message21", null);
            List<MessageBean> list = null;
            if (cursor != null) {
                list = new ArrayList<>();
                // Every row is read into memory and the cursor closed before any insert into the
                // new table.
                while (cursor.moveToNext()) {
                    list.add(MessageDb.parseMessageWithId(cursor));
                }
                cursor.close();
            }

            if (list != null) {
                for (MessageBean bean : list) {
                    String msg = bean.getText();
                    // three-part values are rebuilt from their first and last part
                    String[] split = msg.split("_");
                    // Example: "12_x_34" splits into three parts and becomes Chat.buildKey(12,
                    // 34), while "12_34" or a four-part text is kept. A non-numeric first or last
                    // part throws NumberFormatException and a null text throws
                    // NullPointerException, and either one rolls back the whole copy. split drops
                    // trailing empty parts, so "12_34_" has two parts and is kept.
                    if (split.length == 3) {
                        msg = Chat.buildKey(Long.parseLong(split[0]), Long.parseLong(split[2]));
                    }
                    bean.setText(msg);
                    ContentValues values = MessageDb.toContentValues(bean);

                    // insert returns the new row id, or -1 for a row that failed; the result is
                    // only logged, so a failed row does not stop the loop.
                    long insert = database.insert("Message", null, values);
                    Log.e("dds_update", "insert:text:" + insert);
                }
            }


            // The backup is dropped only after every row is copied, and the drop commits together
            // with the inserts when endTransaction follows setTransactionSuccessful.
            String sql = "drop table if exists bak_Message21";
            database.execSQL(sql);
            database.setTransactionSuccessful();

        } catch (Exception e) {
            // Callers get no signal that the upgrade failed; endTransaction in finally rolls
            // everything back.
            Log.e("dds_db", e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Same steps as upgradeMessageTable, reading rows with GroupMessageDb and writing them to
     * GroupMessage.
     */
    public void upgradeGroupMessageTable() {
        try {
            database.beginTransaction();
            String table = context.getString(R.string.DB_TABLE_GROUP_MESSAGE);
            database.execSQL(table);

            Cursor cursor = database.rawQuery("select * from bak_GroupMessage21", null);
            List<MessageBean> list = null;
            if (cursor != null) {
                list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    list.add(GroupMessageDb.parseMessageBean(cursor));
                }
                cursor.close();
            }

            if (list != null) {
                for (MessageBean bean : list) {
                    String msg = bean.getText();
                    String[] split = msg.split("_");
                    if (split.length == 3) {
                        msg = Chat.buildKey(Long.parseLong(split[0]), Long.parseLong(split[2]));
                    }
                    bean.setText(msg);
                    ContentValues values = GroupMessageDb.toContentValues(bean);

                    long insert = database.insert("GroupMessage", null, values);
                    Log.e("dds_update", "insert:text:" + insert);
                }
            }

            String sql = "drop table if exists bak_GroupMessage21";
            database.execSQL(sql);
            database.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e("dds_db", e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Same steps for the chat list, rewriting each chat's content instead of a message text.
     */
    public void upgradeChatListTable() {
        try {
            database.beginTransaction();
            String table = context.getString(R.string.DB_TABLE_CHAT_LIST);
            database.execSQL(table);
            Cursor cursor = database.rawQuery("select * from bak_Chat_List21", null);
            List<Chat> sessions = null;
            if (cursor != null) {
                sessions = new ArrayList<>();
                while (cursor.moveToNext()) {
                    sessions.add(ChatDb.chatFromCursor(cursor));
                }
                cursor.close();
            }
            if (sessions != null) {
                for (Chat chat : sessions) {
                    String content = chat.getContent();
                    // A chat with null content throws here and rolls back the whole chat list
                    // copy.
                    String[] split = content.split("_");
                    if (split.length == 3) {
                        content = Chat.buildKey(Long.parseLong(split[0]), Long.parseLong(split[2]));
                    }
                    chat.setContent(content);
                    ContentValues values = ChatDb.toContentValues(chat);
                    long insert = database.insert("Chat_List", null, values);
                    Log.e("dds_update", "insert:text:" + insert);
                }
            }

            String sql = "drop table if exists bak_Chat_List21";
            database.execSQL(sql);
            database.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e("dds_db", e.toString());
        } finally {
            database.endTransaction();
        }
    }
}
