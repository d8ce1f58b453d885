/*
 * Supplies the rows for a sticky-note widget's list view, which always holds a single row
 * containing the note text. The service builds a factory for the widget id carried in the binding
 * intent. The factory's onCreate and onDataSetChanged reload text, color, size and font from the
 * database, or use resource defaults when no record exists. getViewAt then builds the row. On
 * Android O and later, the row layout holds nine text views, one per font, and only the selected
 * one is shown; earlier versions use one plain text view.
 */
package com.eldafen.stickynoteswidgetfree;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

public class StickyNotesWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StickyNoteWidgetFactory(this.getApplicationContext(), intent);
    }


    class StickyNoteWidgetFactory implements RemoteViewsFactory {

        private final int appWidgetId;
        private final Context mContext;
        /**
         * The array is final but its one element is replaced by getNote. Its length stays 1, so
         * getCount always returns 1.
         */
        private final String[] itemData = {"Empty"};
        int widgetHeight,
            widgetWidth;

        /**
         * noteTextColor stays 0 until getNote runs; size 16 and font 0 are overwritten there too.
         */
        private int noteTextColor,
                    noteTextSize = 16,
                    noteFont = 0;

        StickyNotesUtils utils;
        StickyNotesDBAdapter db;

        // Constructor
        StickyNoteWidgetFactory(Context context, Intent intent) {
            this.mContext = context;
            // The id comes from the intent the widget used to bind this service;
            // INVALID_APPWIDGET_ID is used if it is absent.
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            utils = new StickyNotesUtils(context);
            db = new StickyNotesDBAdapter(mContext);
        }

        @Override
        public void onCreate() {
            getNote();
        }

        @Override
        public void onDestroy() {}

        @Override
        public void onDataSetChanged() {
            // Triggered by notifyAppWidgetViewDataChanged in the provider, so edits reach the list
            // before the widget views are replaced.
            getNote();
        }

        @Override
        public int getCount() {
            return itemData.length;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            return getTextView(position);
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the launcher show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions; with a single row they cannot shift, which is why hasStableIds
            // can return true.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        RemoteViews getTextView(int position) {

            RemoteViews item;
            int textViewID;

            // The size is read on every row build rather than cached, so a resize followed by a
            // data-change notify takes effect.
            widgetHeight = getWidgetHeight();
            widgetWidth = getWidgetWidth();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The font layout's nine views are first all hidden and blanked, so only the view
                // chosen for noteFont becomes visible below.
                item = new RemoteViews(getPackageName(), R.layout.sticky_note_item_fonts);
                initRemoteViewItems(item);
                textViewID = getResourceIdFromFont(noteFont);
            }
            else {
                item = new RemoteViews(getPackageName(), R.layout.sticky_note_item);
                textViewID = R.id.tvStickyNoteItem;
            }

            item.setTextViewTextSize(textViewID, TypedValue.COMPLEX_UNIT_SP, noteTextSize);
            // Color 0 is fully transparent, letting the widget background show through.
            item.setInt(textViewID, "setBackgroundColor",0);
            item.setInt(textViewID, "setTextColor", noteTextColor);
            // Minimum size is set to the widget's maximum size in pixels so the text view fills
            // the widget area.
            item.setInt(textViewID, "setMinHeight", widgetHeight);
            item.setInt(textViewID, "setMinWidth", widgetWidth);
            item.setInt(textViewID, "setVisibility", View.VISIBLE);

            item.setTextViewText(textViewID, itemData[position]);

            // Fake intent with the desired bundle
            Intent fillInIntent = new Intent()
                    .putExtra(StickyNotesWidget.LIST_ITEM_CLICKED_ACTION, position);
            // The system merges this into the click template set on the list, which is how the
            // clicked position reaches the receiver.
            item.setOnClickFillInIntent(textViewID, fillInIntent);

            return item;
        }

        // Populate the strings array with the note fetched from the database
        private void getNote() {

            db.open();
            // Without a record, the row shows empty text in the resource default color and size
            // with font 0.
            if (db.noteExists(appWidgetId)) {
                itemData[0] = db.getNoteText(appWidgetId);
                noteTextColor = db.getNoteTextColor(appWidgetId);
                noteTextSize = db.getNoteTextSize(appWidgetId);
                noteFont = db.getNoteFont(appWidgetId);
            }
            else {
                itemData[0] = "";
                noteTextColor = mContext.getResources().getColor(R.color.colorNoteText);
                noteTextSize = mContext.getResources().getInteger(R.integer.noteTextSize);
                noteFont = 0;
            }

            db.close();
        }

        int getWidgetHeight() {
            // The options store the maximum height in dp; applyDimension converts it to pixels.
            // Example: 200 dp at density 2.0 gives 400 px. A missing option reads as 0, giving 0
            // px.
            return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            AppWidgetManager.getInstance(mContext).
                            getAppWidgetOptions(appWidgetId).
                            getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
                            mContext.getResources().getDisplayMetrics()));
        }

        int getWidgetWidth() {
            return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            AppWidgetManager.getInstance(mContext).
                            getAppWidgetOptions(appWidgetId).
                            getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
                            mContext.getResources().getDisplayMetrics()));
        }

        /**
         * Clears all nine font views, indices 0 through 8, on every row build, because views are
         * rebuilt from a fresh layout each time.
         */
        private void initRemoteViewItems(RemoteViews view) {

            view.setInt(R.id.tvStickyNoteItem_0, "setVisibility", View.GONE);
            view.setInt(R.id.tvStickyNoteItem_1, "setVisibility", View.GONE);
            view.setInt(R.id.tvStickyNoteItem_2, "setVisibility", View.GONE);
            view.setInt(R.id.tvStickyNoteItem_3, "setVisibility", View.GONE);
            view.setInt(R.id.tvStickyNoteItem_4, "setVisibility", View.GONE);
            view.setInt(R.id.tvStickyNoteItem_5, "setVisibility", View.GONE);
            view.setInt(R.id.tvStickyNoteItem_6, "setVisibility", View.GONE);
            view.setInt(R.id.tvStickyNoteItem_7, "setVisibility", View.GONE);
            view.setInt(R.id.tvStickyNoteItem_8, "setVisibility", View.GONE);
            view.setTextViewText(R.id.tvStickyNoteItem_0, "");
            view.setTextViewText(R.id.tvStickyNoteItem_1, "");
            view.setTextViewText(R.id.tvStickyNoteItem_2, "");
            view.setTextViewText(R.id.tvStickyNoteItem_3, "");
            view.setTextViewText(R.id.tvStickyNoteItem_4, "");
            view.setTextViewText(R.id.tvStickyNoteItem_5, "");
            view.setTextViewText(R.id.tvStickyNoteItem_6, "");
            view.setTextViewText(R.id.tvStickyNoteItem_7, "");
            view.setTextViewText(R.id.tvStickyNoteItem_8, "");
        }

        /**
         * Font values 1 to 8 map to the view with the same index, and 0 or any other value maps to
         * view 0. Example: font 3 selects tvStickyNoteItem_3, while font 12 falls back to
         * tvStickyNoteItem_0.
         */
        private int getResourceIdFromFont(int font) {

            int textView;
            switch (font) {
                case 1:
                    textView = R.id.tvStickyNoteItem_1;
                    break;
                case 2:
                    textView = R.id.tvStickyNoteItem_2;
                    break;
                case 3:
                    textView = R.id.tvStickyNoteItem_3;
                    break;
                case 4:
                    textView = R.id.tvStickyNoteItem_4;
                    break;
                case 5:
                    textView = R.id.tvStickyNoteItem_5;
                    break;
                case 6:
                    textView = R.id.tvStickyNoteItem_6;
                    break;
                case 7:
                    textView = R.id.tvStickyNoteItem_7;
                    break;
                case 8:
                    textView = R.id.tvStickyNoteItem_8;
                    break;
                default:
                    textView = R.id.tvStickyNoteItem_0;
                    break;
            }
            return textView;
        }
    }
}
