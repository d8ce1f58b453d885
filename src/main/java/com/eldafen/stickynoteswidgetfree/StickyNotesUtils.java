/*
 * Helpers shared by the widget and the editor. refreshWidget builds the RemoteViews for one
 * widget: it attaches the remote list adapter, sets the click template on the list and sets a
 * background made from the stored colour and alpha. getFontFromId maps a stored font id to a
 * Typeface, and dpToPx converts dp to pixels with the display metrics. The context given to the
 * constructor supplies the package name, the database and the resources.
 */
package com.eldafen.stickynoteswidgetfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.RemoteViews;

//*********************************************************************
// Nombre: StickyNotesUtils.java
// Paquete: com.eldafen.stickynoteswidgetfree
// Función: Funciones generales del widget y del editor.
//*********************************************************************

public class StickyNotesUtils {

    /**
     * Font families in the order of the font list (R.array.fonts) and of the views
     * tvStickyNoteItem_0 to _8 in sticky_note_item_fonts.
     */
    private static final String[] FONT_FAMILIES = {"sans-serif", "serif", "monospace", "casual",
            "cursive", "sans-serif-condensed", "sans-serif-light", "sans-serif-thin",
            "sans-serif-medium"};

    private final Context context;

    public StickyNotesUtils(Context context) {
        this.context = context;
    }

    /**
     * Builds the widget's views: the note list served by StickyNotesWidgetService, the tap
     * template and the note's background with its alpha.
     */
    public RemoteViews refreshWidget(int appWidgetId) {

        RemoteViews widgetMain = new RemoteViews(context.getPackageName(), R.layout.sticky_notes_widget);

        // The data makes the intent unique per widget, so each widget gets its own factory.
        Intent serviceIntent = new Intent(context, StickyNotesWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // toUri puts the extra into the data, so Intent.filterEquals sees each widget's intent as
        // different and the system does not reuse one widget's factory for another.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        widgetMain.setRemoteAdapter(R.id.lvStickyNoteView, serviceIntent);

        // The item's fill-in intent is merged into this template, so it has to be mutable.
        Intent clickIntent = new Intent(context, StickyNotesWidget.class);
        clickIntent.setAction(StickyNotesWidget.LIST_ITEM_CLICKED_ACTION);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id as request code keeps each widget's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with this id.
        PendingIntent clickTemplate = PendingIntent.getBroadcast(context, appWidgetId, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        widgetMain.setPendingIntentTemplate(R.id.lvStickyNoteView, clickTemplate);

        StickyNotesDBAdapter db = new StickyNotesDBAdapter(context);
        db.open();
        int background = db.getNoteBackground(appWidgetId);
        int bgAlpha = db.getNoteBgAlpha(appWidgetId);
        db.close();
        // The stored alpha replaces the colour's own top byte. For example background -2659
        // (0xFFFFF59D) with bgAlpha 128 gives 0x80FFF59D. bgAlpha is expected to fit in one byte,
        // 0 to 255.
        widgetMain.setInt(R.id.lvStickyNoteView, "setBackgroundColor",
                (bgAlpha << 24) | (background & 0x00FFFFFF));

        return widgetMain;
    }

    /**
     * Ids outside 0–8 fall back to font 0, as in getResourceIdFromFont.
     */
    public Typeface getFontFromId(int font) {
        // For example a stored font 12 gives FONT_FAMILIES[0], "sans-serif".
        if (font < 0 || font >= FONT_FAMILIES.length) font = 0;
        return Typeface.create(FONT_FAMILIES[font], Typeface.NORMAL);
    }

    /**
     * The cast truncates the result; at xhdpi density 2, 150 dp gives 300 px.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
