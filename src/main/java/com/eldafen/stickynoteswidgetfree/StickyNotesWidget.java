/*
 * Keeps one database note record for each placed widget and redraws widgets when asked. onUpdate
 * creates any missing record, rebuilds each widget's views and tells its list to reload, then
 * deletes records whose widget id the widget manager no longer reports. onDeleted drops records
 * for removed widgets, and onEnabled writes three default preferences once. onReceive handles two
 * broadcasts itself: a list-item click starts the editor for that widget, and an update broadcast
 * redraws one widget. It then passes every broadcast to the base class.
 */
package com.eldafen.stickynoteswidgetfree;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class StickyNotesWidget extends AppWidgetProvider {

    /**
     * onReceive compares this against the intent action. The list factory also uses it as the
     * extra key in each row's fill-in intent.
     */
    public static final String LIST_ITEM_CLICKED_ACTION = "LIST_ITEM_CLICKED_ACTION";
    /**
     * Same string as AppWidgetManager.ACTION_APPWIDGET_UPDATE, so the base class also reacts to it
     * in super.onReceive.
     */
    public static final String ACTION_WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";

    // Minimum SDK level for note fonts
    public static final int minSDKForFonts = 26;

    // SharedPreferences
    public static final String snPreferences = "StickyNotesPreferences";
    /**
     * Keys inside the snPreferences file; onEnabled seeds only the first, second and fourth of
     * these.
     */
    public static final String snCustomBgTextColor = "snCustomBgTextColor";
    public static final String snCustomEditorFont = "snCustomEditorFont";
    public static final String snUiMode = "snUiMode";
    public static final String snCustomSmallButtons = "snCustomSmallButtons";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        int appWidgetId;

        RemoteViews widgetMain;
        StickyNotesDBAdapter db = new StickyNotesDBAdapter(context);
        StickyNotesUtils utils = new StickyNotesUtils(context);

        for (int i=0; i<appWidgetIds.length; i++) {

            appWidgetId = appWidgetIds[i];
            // The database is opened and closed separately for each widget id, around the
            // existence check and insert.
            db.open();          // create a DB record for new widgets
            if (!db.noteExists(appWidgetId)) db.createNote(appWidgetId);
            db.close();

            widgetMain = utils.refreshWidget(appWidgetId);

            // Notifying first makes the list factory run onDataSetChanged and re-read the note, so
            // the rebuilt views show current text.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvStickyNoteView);
            appWidgetManager.updateAppWidget(appWidgetId, widgetMain);
        }

        // remove notes whose widget no longer exists
        verifyOrphanNotes(context);

        // Orphan cleanup runs once, after every id in the batch has its record, so the new ids are
        // not treated as orphans.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {

        // Each key is written only when absent, so a user's saved choice survives when the first
        // widget is placed again; apply() writes asynchronously.
        SharedPreferences settings = context.getSharedPreferences(snPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferences;

        // check if settings have been done before
        if (!(settings.contains(snCustomBgTextColor))) {
           preferences = settings.edit();
           preferences.putBoolean(snCustomBgTextColor, true);
           preferences.apply();
        }

        // check if settings have been done before
        if (!(settings.contains(snCustomEditorFont))) {
            preferences = settings.edit();
            preferences.putBoolean(snCustomEditorFont, true);
            preferences.apply();
        }

        // check if settings have been done before
        if (!(settings.contains(snCustomSmallButtons))) {
            preferences = settings.edit();
            preferences.putBoolean(snCustomSmallButtons, false);
            preferences.apply();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        StickyNotesDBAdapter db = new StickyNotesDBAdapter(context);

        // One open/delete/close cycle per removed widget id.
        for (int appWidgetId : appWidgetIds) {

            db.open();
            db.deleteNote(appWidgetId);
            db.close();
        }
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Falls back to AppWidgetManager.INVALID_APPWIDGET_ID when the broadcast carries no single
        // widget id.
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                                   AppWidgetManager.INVALID_APPWIDGET_ID);
        final StickyNotesUtils utils = new StickyNotesUtils(context);

        if (intent.getAction().equals(LIST_ITEM_CLICKED_ACTION)) {

            final Intent editorIntent = new Intent(context, StickyNotesEditor.class);
            editorIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // NEW_TASK is needed because a broadcast receiver has no activity to start from.
            // CLEAR_TOP reuses an editor already in the task and closes activities above it.
            editorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(editorIntent);
        }

        // Refresh the widget on an update broadcast
        if (intent.getAction().equals(ACTION_WIDGET_UPDATE)) {

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvStickyNoteView);
            appWidgetManager.updateAppWidget(appWidgetId, utils.refreshWidget(appWidgetId));
        }

        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

        // A resize changes the widget's options. The list factory reads the max width and height
        // from those options, so this notify makes it rebuild the row at the new size.
        StickyNotesUtils utils = new StickyNotesUtils(context);

        RemoteViews widgetMain;
        widgetMain = utils.refreshWidget(appWidgetId);

        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvStickyNoteView);
        appWidgetManager.updateAppWidget(appWidgetId, widgetMain);

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDisabled(Context context) {}

    /**
     * Deletes database notes whose widget id is not in the manager's current list. Example:
     * manager reports [5, 9] and the database holds [5, 7, 9], so only note 7 is deleted. Each
     * match is a linear scan of widgetIDs.
     */
    void verifyOrphanNotes(Context context) {

        StickyNotesDBAdapter db = new StickyNotesDBAdapter(context);
        boolean widgetExists;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, StickyNotesWidget.class);
        int[] widgetIDs = appWidgetManager.getAppWidgetIds(widgetComponent);

        db.open();
        ArrayList<Integer> dbIDs = db.getNoteWidgetIDs();
        db.close();

        for (int noteID : dbIDs) {

            widgetExists = false;
            for (int widgetID : widgetIDs) {
                if (widgetID == noteID) {
                    widgetExists = true;
                    break;
                }
            }

            if (!widgetExists) {
                db.open();
                db.deleteNote(noteID);
                db.close();
            }

        }
    }

}
