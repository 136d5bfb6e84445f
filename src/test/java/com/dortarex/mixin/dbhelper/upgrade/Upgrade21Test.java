/*
 * Builds a version 20 database by hand from the app's table definitions: one person message and
 * one chat row under an old-style chat id, plus one group message. It then lets Upgrade21 open the
 * file and run its message, group message and chat list steps. After the upgrade, the person
 * message and the chat row must be found under Chat.buildKey(1001, 2002). The group message keeps
 * its id, and no table whose name starts with bak_ remains.
 */
package com.dortarex.mixin.dbhelper.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.ChatDb;
import com.dortarex.mixin.dbhelper.DBHelper;
import com.dortarex.mixin.dbhelper.MessageDb;

import net.sqlcipher.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Upgrade21Test {

    @Test
    public void version20DatabaseIsBackedUpThenMovedToTwoPartChatKeys() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the app opened its database at start; replace it with a version 20 file and a new helper
        StandIn.reset(DBHelper.class);
        app.deleteDatabase(DBHelper.DB_NAME);
        File file = app.getDatabasePath(DBHelper.DB_NAME);
        // The databases folder may not exist yet once the old file is deleted.
        file.getParentFile().mkdirs();
        // Written with the platform SQLite class; the reads below go through DBHelper and return
        // net.sqlcipher cursors.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(app.getString(R.string.DB_TABLE_MESSAGE));
        old.execSQL(app.getString(R.string.DB_TABLE_GROUP_MESSAGE));
        old.execSQL(app.getString(R.string.DB_TABLE_CHAT_LIST));
        old.execSQL("insert into Message (Message_Id, Chat_Id, User_Id, Friend_Id, From_Id, Message_Type, Content, Send_Status, Update_Time, Read_Status, Is_Active)"
                + " values ('m1', '1001_9_2002', 1001, 1001, 2002, '0', 'hi', '1', 5, 0, 1)");
        old.execSQL("insert into GroupMessage (Message_Id, Chat_Id, User_Id, Friend_Id, From_Id, Message_Type, Content, Send_Status, Update_Time, Read_Status, Is_Active)"
                + " values ('g1', '1001_77', 1001, 77, 3003, '0', 'yo', '1', 6, 0, 1)");
        old.execSQL("insert into Chat_List (Chat_Id, User_Id, Sender_Id, Friend_Id, Group_Flag, Message_Id, Update_Time, Not_Read_Count)"
                + " values ('1001_9_2002', 1001, 1001, 2002, 1, 'm1', 5, 1)");
        // Version 20 makes the next open take the upgrade path to 21.
        old.setVersion(20);
        old.close();

        // opening the database renames the old tables and marks the upgrade for LoginPreActivity
        Upgrade21 upgrade = new Upgrade21(app);
        // Building Upgrade21 has already stored handle 21 in the preferences, before any step
        // runs.
        assertEquals(21, SPConfig.getDbHandle(app));
        // The three steps run in this order: person messages, group messages, then the chat list.
        upgrade.upgradeMessageTable();
        upgrade.upgradeGroupMessageTable();
        upgrade.upgradeChatListTable();

        String key = Chat.buildKey(1001, 2002);
        MessageBean message = new MessageDb(app).getMessageByIdAndUser("m1", 1001);
        assertEquals(key, message.getText());
        assertEquals("hi", message.getFilePath());
        assertEquals(key, new ChatDb(app).getChatById(key).getContent());
        // The chat row's Not_Read_Count of 1 carries over to the new key.
        assertEquals(1, new ChatDb(app).getPersonNotReadCount(1001, key));
        Cursor group = DBHelper.getInstance(app).rawQuery("select Chat_Id from GroupMessage where Message_Id = ?", new String[]{"g1"});
        group.moveToFirst();
        // The group message keeps its chat id unchanged.
        assertEquals("1001_77", group.getString(0));
        group.close();
        Cursor backups = DBHelper.getInstance(app).rawQuery("select count(*) from sqlite_master where name like 'bak_%'");
        backups.moveToFirst();
        // A count of zero means the backup tables made during the upgrade are gone after the three
        // steps.
        assertEquals(0, backups.getInt(0));
        backups.close();
    }
}
