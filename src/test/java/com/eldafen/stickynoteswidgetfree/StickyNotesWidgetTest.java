/*
 * Tests StickyNotesWidget's broadcasts and StickyNotesWidgetService's items through the hosted
 * views: placing, tapping, updating, resizing, removing and enabling. Each test works on one
 * Robolectric application whose database is also read and written through the test's own adapter,
 * closed after every test. factoryItem inflates a factory item directly, without a placed widget.
 */
package com.eldafen.stickynoteswidgetfree;

import static com.eldafen.stickynoteswidgetfree.HomeScreen.broadcast;
import static com.eldafen.stickynoteswidgetfree.HomeScreen.noteView;
import static com.eldafen.stickynoteswidgetfree.HomeScreen.placeWidget;
import static com.eldafen.stickynoteswidgetfree.HomeScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StickyNotesWidgetTest {

  private final Application context = RuntimeEnvironment.getApplication();
  private final StickyNotesDBAdapter db = new StickyNotesDBAdapter(context).open();

  @After
  public void closeDb() {
    db.close();
  }

  @Test
  public void placingWidgetCreatesDefaultNoteAndDropsOrphans() {
    // Id 99 has no widget, so placing a widget must remove its row.
    db.createNote(99);

    int appWidgetId = placeWidget();

    assertTrue(db.noteExists(appWidgetId));
    assertFalse(db.noteExists(99));
    // The default row stores background -2659 with font 0, text colour 0xFF212121 and size 20.
    assertEquals(-2659, db.getNoteBackground(appWidgetId));
    TextView note = noteView(appWidgetId);
    assertEquals("", note.getText().toString());
    assertEquals(0xFF212121, note.getCurrentTextColor());
    assertEquals(20f, note.getTextSize(), 0f);
    assertEquals(R.id.tvStickyNoteItem_0, note.getId());
  }

  private View factoryItem(int appWidgetId) {
    // Asks the service for a factory directly and inflates item 0, bypassing the widget and its
    // list adapter.
    StickyNotesWidgetService service = Robolectric.buildService(StickyNotesWidgetService.class).create().get();
    RemoteViewsFactory factory =
        service.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
    factory.onCreate();
    return factory.getViewAt(0).apply(context, new FrameLayout(context));
  }

  @Test
  public void listItemShowsStoredNoteInItsFontView() {
    db.createNote(7);
    db.updateNoteText(7, "Shopping");
    db.updateNoteSettings(7, -1, 0xFF0000FF, 28, 3, 255);

    View item = factoryItem(7);

    // Font 3 makes text view _3 visible and hides the others.
    TextView note = item.findViewById(R.id.tvStickyNoteItem_3);
    assertEquals(View.VISIBLE, note.getVisibility());
    assertEquals(View.GONE, item.findViewById(R.id.tvStickyNoteItem_0).getVisibility());
    assertEquals("Shopping", note.getText().toString());
    assertEquals(0xFF0000FF, note.getCurrentTextColor());
    assertEquals(28f, note.getTextSize(), 0f);
  }

  @Test
  public void listItemFallsBackWithoutRowOrWithUnknownFont() {
    // Id 8 has no row, so the item uses the colour and size from resources and font view 0.
    TextView note = factoryItem(8).findViewById(R.id.tvStickyNoteItem_0);
    assertEquals(View.VISIBLE, note.getVisibility());
    assertEquals(context.getResources().getColor(R.color.colorNoteText), note.getCurrentTextColor());
    assertEquals(context.getResources().getInteger(R.integer.noteTextSize), note.getTextSize(), 0f);

    db.createNote(9);
    // Font 12 is out of range and falls back to view _0.
    db.updateNoteSettings(9, -1, -1, 20, 12, 255);
    assertEquals(View.VISIBLE, factoryItem(9).findViewById(R.id.tvStickyNoteItem_0).getVisibility());
  }

  @Test
  public void tappingNoteOpensEditorForThatWidget() {
    int appWidgetId = placeWidget();
    // A second widget makes sure the tap opens the editor for the first one and not the latest.
    placeWidget();

    Intent started = tap(appWidgetId);

    assertEquals(StickyNotesEditor.class.getName(), started.getComponent().getClassName());
    assertEquals(appWidgetId, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
  }

  @Test
  public void updateBroadcastRefreshesOneWidget() {
    int appWidgetId = placeWidget();
    db.updateNoteText(appWidgetId, "Changed");
    db.updateNoteSettings(appWidgetId, -2659, -14606047, 20, 0, 128);

    broadcast(new Intent(StickyNotesWidget.ACTION_WIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));

    assertEquals("Changed", noteView(appWidgetId).getText().toString());
    View list = (View) noteView(appWidgetId).getParent().getParent();
    // Stored -2659 (0xFFFFF59D) with alpha 128 gives 0x80FFF59D.
    assertEquals(0x80FFF59D, ((ColorDrawable) list.getBackground()).getColor());
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void resizedWidgetItemTakesMaxSizeInPx() {
    int appWidgetId = placeWidget();
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 150);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);

    AppWidgetManager.getInstance(context).updateAppWidgetOptions(appWidgetId, options);

    assertEquals(300, noteView(appWidgetId).getMinWidth());
    assertEquals(400, noteView(appWidgetId).getMinHeight());
  }

  @Test
  public void removingWidgetMovesTextToBin() {
    int appWidgetId = placeWidget();
    db.updateNoteText(appWidgetId, "Keep me");

    broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));

    assertFalse(db.noteExists(appWidgetId));
    assertEquals(1, db.getNoteList().size());
    assertEquals("Keep me", db.getNoteList().get(0).noteText);
  }

  @Test
  public void enablingSeedsPreferencesWithoutOverwriting() {
    SharedPreferences settings = context.getSharedPreferences(StickyNotesWidget.snPreferences, 0);
    // The preset false must survive ACTION_APPWIDGET_ENABLED.
    settings.edit().putBoolean(StickyNotesWidget.snCustomBgTextColor, false).commit();

    broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

    assertFalse(settings.getBoolean(StickyNotesWidget.snCustomBgTextColor, true));
    assertTrue(settings.getBoolean(StickyNotesWidget.snCustomEditorFont, false));
    // snCustomSmallButtons is seeded with false, and the contains check below tells that apart
    // from a missing key read with its default.
    assertFalse(settings.getBoolean(StickyNotesWidget.snCustomSmallButtons, true));
    assertTrue(settings.contains(StickyNotesWidget.snCustomSmallButtons));
  }
}
