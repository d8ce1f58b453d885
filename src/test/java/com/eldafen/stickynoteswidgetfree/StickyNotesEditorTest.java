/*
 * Tests the editor from end to end: each test places a widget, writes its row through the test's
 * own adapter, opens the editor by tapping the note and checks the database, the editor's views
 * and the widget's hosted view. The adapter stays open for the whole test and is closed in
 * closeDb, while the editor opens and closes its own adapter around each access. Helpers from
 * HomeScreen supply the widget steps.
 */
package com.eldafen.stickynoteswidgetfree;

import static com.eldafen.stickynoteswidgetfree.HomeScreen.broadcast;
import static com.eldafen.stickynoteswidgetfree.HomeScreen.noteView;
import static com.eldafen.stickynoteswidgetfree.HomeScreen.placeWidget;
import static com.eldafen.stickynoteswidgetfree.HomeScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StickyNotesEditorTest {

  private final Application context = RuntimeEnvironment.getApplication();
  private final StickyNotesDBAdapter db = new StickyNotesDBAdapter(context).open();

  @After
  public void closeDb() {
    db.close();
  }

  /** Taps the widget's note and builds the editor that the tap starts. */
  private static StickyNotesEditor openEditor(int appWidgetId) {
    // setup runs onCreate, so the row must be written before this call to be loaded.
    return Robolectric.buildActivity(StickyNotesEditor.class, tap(appWidgetId)).setup().get();
  }

  private static void click(StickyNotesEditor editor, int buttonId) {
    editor.findViewById(buttonId).performClick();
    // Idling runs the widget broadcast that saving or a bin action sends.
    ShadowLooper.idleMainLooper();
  }

  private ArrayList<String> bin() {
    ArrayList<String> texts = new ArrayList<>();
    for (Note note : db.getNoteList()) texts.add(note.noteText);
    return texts;
  }

  @Test
  public void editedTextIsSavedAndShownOnWidget() {
    int appWidgetId = placeWidget();
    db.updateNoteText(appWidgetId, "Stored");
    StickyNotesEditor editor = openEditor(appWidgetId);
    EditText text = editor.findViewById(R.id.etNote);
    assertEquals("Stored", text.getText().toString());

    text.setText("Edited");
    click(editor, R.id.btnSave);

    assertEquals("Edited", db.getNoteText(appWidgetId));
    assertEquals("Edited", noteView(appWidgetId).getText().toString());
    assertTrue(editor.isFinishing());
  }

  @Test
  public void styleIsLoadedFromRowSavedAndShownOnWidget() {
    int appWidgetId = placeWidget();
    // Background white, text colour 0xFF90CAF9, size 28, font 4 and alpha 200, which the next
    // asserts read back as spinner items and seek bar progress.
    db.updateNoteSettings(appWidgetId, 0xFFFFFFFF, 0xFF90CAF9, 28, 4, 200);
    StickyNotesEditor editor = openEditor(appWidgetId);
    Spinner background = editor.findViewById(R.id.spBackground);
    Spinner textColor = editor.findViewById(R.id.spTextColor);
    Spinner textSize = editor.findViewById(R.id.spTextSize);
    Spinner font = editor.findViewById(R.id.spFont);
    SeekBar bgAlpha = editor.findViewById(R.id.sbBgAlpha);
    assertEquals("White", background.getSelectedItem());
    assertEquals("Blue", textColor.getSelectedItem());
    assertEquals("28", textSize.getSelectedItem());
    assertEquals(4, font.getSelectedItemPosition());
    assertEquals(200, bgAlpha.getProgress());

    background.setSelection(3);
    textColor.setSelection(1);
    textSize.setSelection(6);
    font.setSelection(5);
    bgAlpha.setProgress(128);
    click(editor, R.id.btnSave);

    TextView note = noteView(appWidgetId);
    // Font 5 shows text view _5, text colour position 1 gives 0xFF212121 and size position 6 gives
    // 32 px.
    assertEquals(R.id.tvStickyNoteItem_5, note.getId());
    assertEquals(0xFF212121, note.getCurrentTextColor());
    assertEquals(32f, note.getTextSize(), 0f);
    // Background position 3 with alpha 128 gives 0x80F8BBD0. The list view that carries the
    // background is the note view's parent's parent.
    assertEquals(0x80F8BBD0, ((ColorDrawable) ((View) note.getParent().getParent()).getBackground()).getColor());
    // The font list shows each font in the face that the widget gives it.
    TextView fontChoice = (TextView) font.getAdapter().getView(5, null, font);
    assertEquals(note.getTypeface(), fontChoice.getTypeface());
    assertEquals("Sans Serif Condensed", fontChoice.getText().toString());
  }

  @Test
  public void editBoxTakesNoteStyleOnlyWhenPreferencesAreOn() {
    int appWidgetId = placeWidget();
    db.updateNoteSettings(appWidgetId, 0xFFC5E1A5, 0xFF90CAF9, 20, 2, 255);
    EditText text = openEditor(appWidgetId).findViewById(R.id.etNote);
    assertEquals(0xFF90CAF9, text.getCurrentTextColor());
    assertEquals(0xFFC5E1A5, ((ColorDrawable) text.getBackground()).getColor());
    // Font 2 is "monospace" in StickyNotesUtils.FONT_FAMILIES.
    assertEquals(Typeface.create("monospace", Typeface.NORMAL), text.getTypeface());

    context.getSharedPreferences(StickyNotesWidget.snPreferences, 0).edit()
        .putBoolean(StickyNotesWidget.snCustomBgTextColor, false)
        .putBoolean(StickyNotesWidget.snCustomEditorFont, false).commit();
    text = openEditor(appWidgetId).findViewById(R.id.etNote);
    // Only checks that the note's colour and font are no longer applied, not which defaults
    // replace them.
    assertNotEquals(0xFF90CAF9, text.getCurrentTextColor());
    assertNotEquals(Typeface.create("monospace", Typeface.NORMAL), text.getTypeface());
  }

  @Test
  public void binRestoresIntoWidgetAndDeletesForGood() {
    int appWidgetId = placeWidget();
    db.updateNoteText(appWidgetId, "Current");
    for (int noteID : new int[] {50, 51}) {
      // Ids 50 and 51 have no widget; each one is created, given text and binned.
      db.createNote(noteID);
      db.updateNoteText(noteID, "Old " + noteID);
      db.deleteNote(noteID);
    }
    StickyNotesEditor editor = openEditor(appWidgetId);

    click(editor, R.id.btnBin);
    ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    // The bin lists notes in the order they were binned.
    assertEquals("Old 50", list.getItems()[0].toString());
    list.clickOnItem(0);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();

    assertEquals("Old 50", ((EditText) editor.findViewById(R.id.etNote)).getText().toString());
    assertEquals("Old 50", noteView(appWidgetId).getText().toString());
    // Restoring "Old 50" bins the widget's "Current", and "Current" goes to the end of the list.
    assertEquals("[Old 51, Current]", bin().toString());

    click(editor, R.id.btnBin);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    // The negative button deletes the chosen note, so only "Current" is left.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("[Current]", bin().toString());
  }

  @Test
  public void savedEmptyNoteIsNotBinnedWhenWidgetIsRemoved() {
    int appWidgetId = placeWidget();
    db.updateNoteText(appWidgetId, "Old");
    StickyNotesEditor editor = openEditor(appWidgetId);
    ((EditText) editor.findViewById(R.id.etNote)).setText("  ");
    click(editor, R.id.btnSave);

    broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));

    // Removing the widget after a blank note was saved leaves the bin empty.
    assertTrue(bin().isEmpty());
  }
}
