/*
 * Drives the widget the way a launcher would. placeWidget lets the shadow manager create the
 * widget, noteView lays out the hosted list and picks the visible note view, and tap clicks that
 * view and returns the activity intent the click starts. broadcast sends an explicit intent to
 * StickyNotesWidget. run chains these steps and prints the note before and after saving, and the
 * test classes import the static helpers.
 */
package com.eldafen.stickynoteswidgetfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the home screen with Robolectric as the Android host: places the widget, taps the note,
 * types the text of -Dnote and saves it. Run it with mvn -B test -Dtest=HomeScreen -Dnote="...".
 * The tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

  @Test
  public void run() {
    int appWidgetId = placeWidget();
    print("Widget " + appWidgetId + " placed", noteView(appWidgetId));
    StickyNotesEditor editor = Robolectric.buildActivity(StickyNotesEditor.class, tap(appWidgetId)).setup().get();
    ((EditText) editor.findViewById(R.id.etNote)).setText(System.getProperty("note", "Buy milk"));
    editor.findViewById(R.id.btnSave).performClick();
    ShadowLooper.idleMainLooper();
    print("Note saved", noteView(appWidgetId));
  }

  private static void print(String step, TextView note) {
    ViewGroup item = (ViewGroup) note.getParent();
    // Prints the colour as eight ARGB hex digits and the text size in pixels rounded to whole
    // units.
    System.out.printf("%s: text \"%s\", colour #%08X, size %.0fpx, font view %d of %d%n", step, note.getText(),
        note.getCurrentTextColor(), note.getTextSize(), item.indexOfChild(note), item.getChildCount());
  }

  /** The system's steps for a new widget: onEnabled for the first one, then onUpdate. */
  static int placeWidget() {
    ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    // Rebuilds the view on each update, so the list gets its adapter from StickyNotesWidgetService.
    manager.setAlwaysRecreateViewsDuringUpdate(true);
    // createWidget runs the widget's onUpdate for the new id and returns that id.
    return manager.createWidget(StickyNotesWidget.class, R.layout.sticky_notes_widget);
  }

  /** The widget's note as the launcher shows it: the visible text view of the list's item. */
  static TextView noteView(int appWidgetId) {
    View list = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(appWidgetId);
    // The list creates its item views only after measure and layout; without these calls
    // getChildAt(0) below would return null.
    list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 400, 400);
    // Takes the first list item, which holds one text view per font.
    ViewGroup item = (ViewGroup) ((ViewGroup) list).getChildAt(0);
    for (int i = 0; i < item.getChildCount(); i++) {
      // Only the view for the note's font is visible, so the first visible child is the note.
      if (item.getChildAt(i).getVisibility() == View.VISIBLE) return (TextView) item.getChildAt(i);
    }
    // Reached only if no font view in the item is visible.
    return null;
  }

  /** Sends a broadcast to StickyNotesWidget and lets the receiver run. */
  static void broadcast(Intent intent) {
    Application application = RuntimeEnvironment.getApplication();
    // setClass makes the broadcast explicit so StickyNotesWidget receives it, and idling the main
    // looper runs onReceive before the call returns.
    application.sendBroadcast(intent.setClass(application, StickyNotesWidget.class));
    ShadowLooper.idleMainLooper();
  }

  /** Taps the note and gives the intent of the activity that the tap starts. */
  static Intent tap(int appWidgetId) {
    // The click fills in the list's PendingIntent template and broadcasts it to StickyNotesWidget,
    // which starts the editor once the looper has run.
    noteView(appWidgetId).performClick();
    ShadowLooper.idleMainLooper();
    Application application = RuntimeEnvironment.getApplication();
    // Returns null if the tap started no activity.
    return shadowOf(application).getNextStartedActivity();
  }
}
