/*
 * Builds the chat tables with DbHelper in an in-memory SQLite database. One Group row is written
 * through ParseCursorHelper.parseValuesGroup and read back with parseCursorGroup, checking that
 * creator, notice and ban fields survive the round trip.
 */
package cn.lormerel.ares.chat.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A group saved in the chat schema reads back with its notice and ban flags. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupTableTest {

    @Test
    public void groupRowRoundTrip() {
        // SQLiteDatabase.create(null) opens an in-memory database, so nothing persists between
        // runs.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // As StoreSchemaDefinition does for a fresh database: create the tables, then upgrade them.
        DbHelper dbHelper = new DbHelper();
        dbHelper.onCreateTable(db);
        dbHelper.onUpgrade(db);
        Group group = new Group();
        group.setGid("g42");
        group.setName("Team");
        group.setCreator("boss@example.com");
        group.setNoticeContent("Friday demo");
        group.setNoticeTime(1500000000000L);
        group.setGroupBaned(true);
        db.insert("tb_group", null, ParseCursorHelper.parseValuesGroup(group));

        // Queries by the group uid with a bound argument; moveToFirst must succeed for the row to
        // exist.
        Cursor cursor = db.query("tb_group", null, "f_group_uid = ?", new String[]{"g42"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        Group read = ParseCursorHelper.parseCursorGroup(cursor);
        // The cursor is closed only after parseCursorGroup has copied the row into a Group.
        cursor.close();
        assertEquals("boss@example.com", read.getCreator());
        assertEquals("Friday demo", read.getNoticeContent());
        assertEquals(1500000000000L, read.getNoticeTime());
        assertTrue(read.isGroupBaned());
    }
}
