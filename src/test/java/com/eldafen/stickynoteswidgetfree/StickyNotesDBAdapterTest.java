/*
 * Checks that StickyNotesDBAdapter.open upgrades database files written by older schema versions.
 * oldDatabase writes the raw file with a given version and rows. Each test then opens the adapter,
 * which runs the upgrade, and reads the results through the adapter's getters.
 */
package com.eldafen.stickynoteswidgetfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickyNotesDBAdapterTest {

  private final Application context = RuntimeEnvironment.getApplication();

  /** Writes the database file as an older release left it. */
  private void oldDatabase(int version, String table, String insert, Object[]... rows) {
    // Creates the database directory first, because openOrCreateDatabase does not create missing
    // parent folders.
    context.getDatabasePath("StickyNotesDB").getParentFile().mkdirs();
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("StickyNotesDB"), null);
    old.execSQL("CREATE TABLE StickyNotes " + table);
    for (Object[] row : rows) old.execSQL(insert, row);
    // The stored version makes the adapter's helper run its upgrade path from this version when
    // open is called.
    old.setVersion(version);
    old.close();
  }

  @Test
  public void upgradeFromVersion3AddsWidgetAlphaAndFont() {
    oldDatabase(3, "(noteID INTEGER PRIMARY KEY, noteText TEXT NOT NULL, noteBackground INTEGER NOT NULL, "
            + "noteTextcolor INTEGER NOT NULL, noteTextsize INTEGER NOT NULL)",
        "INSERT INTO StickyNotes VALUES (?, ?, ?, ?, ?)", new Object[] {5, "Old note", -1, -16777216, 24});

    StickyNotesDBAdapter db = new StickyNotesDBAdapter(context).open();

    assertEquals("Old note", db.getNoteText(5));
    assertEquals(-1, db.getNoteBackground(5));
    assertEquals(24, db.getNoteTextSize(5));
    // Version 3 has no alpha or font columns, so the upgraded row gets 255 and 0, and the old
    // noteID becomes the widget id.
    assertEquals(255, db.getNoteBgAlpha(5));
    assertEquals(0, db.getNoteFont(5));
    assertEquals("[5]", db.getNoteWidgetIDs().toString());
    assertTrue(db.getNoteList().isEmpty());
    db.close();
  }

  @Test
  public void upgradeFromVersion4MovesWidgetlessNotesToBin() {
    // In version 4 a widgetID of 0 marks a note with no widget. The upgrade moves that row to the
    // bin and keeps the other one.
    oldDatabase(4, "(noteID INTEGER PRIMARY KEY, widgetID INTEGER NOT NULL DEFAULT 0, noteText TEXT NOT NULL, "
            + "noteBackground INTEGER NOT NULL, noteBgAlpha INTEGER NOT NULL DEFAULT 255, "
            + "noteTextcolor INTEGER NOT NULL, noteTextsize INTEGER NOT NULL, noteFont INTEGER NOT NULL DEFAULT 0)",
        "INSERT INTO StickyNotes VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        new Object[] {1, 1, "On widget", -2659, 255, -14606047, 20, 0},
        new Object[] {2, 0, "Deleted", -2659, 255, -14606047, 20, 0});

    StickyNotesDBAdapter db = new StickyNotesDBAdapter(context).open();

    assertTrue(db.noteExists(1));
    assertFalse(db.noteExists(2));
    assertEquals(1, db.getNoteList().size());
    assertEquals("Deleted", db.getNoteList().get(0).noteText);
    db.close();
  }
}
