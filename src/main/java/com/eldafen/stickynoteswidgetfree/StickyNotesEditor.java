/*
 * Lets the user edit one widget's note and manage the bin. onCreate takes the widget id from the
 * launching intent. It loads the note's text and style into the edit box, spinners and seek bar,
 * and can style the edit box like the note. Save writes everything back, broadcasts an update to
 * the widget and closes the activity. The bin button lists binned notes, and each one can be
 * restored into this widget or deleted. Every handler opens db and closes it around its own
 * access, so no connection is held between clicks.
 */
package com.eldafen.stickynoteswidgetfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

//*********************************************************************
// Nombre: StickyNotesEditor.java
// Paquete: com.eldafen.stickynoteswidgetfree
// Función: Edita el texto y el estilo de la nota de un widget y
// maneja la papelera.
//*********************************************************************

public class StickyNotesEditor extends Activity {

    /**
     * Taken from the launching intent, or INVALID_APPWIDGET_ID if the extra is missing; every read
     * and write below uses it as the note's key.
     */
    private int appWidgetId;
    /**
     * Indexed by the colour spinners' positions in saveNote, so it must have the same length and
     * order as R.array.colorNames.
     */
    private String[] colorValues;
    /**
     * Serves both as the size spinner's items and as the lookup for saving, so a position maps
     * straight to its value.
     */
    private String[] textSizes;

    private EditText etNote;
    private Spinner spBackground,
                    spTextColor,
                    spTextSize,
                    spFont;
    private SeekBar sbBgAlpha;

    private StickyNotesDBAdapter db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticky_notes_editor);

        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                              AppWidgetManager.INVALID_APPWIDGET_ID);
        db = new StickyNotesDBAdapter(this);
        StickyNotesUtils utils = new StickyNotesUtils(this);
        colorValues = getResources().getStringArray(R.array.colorValues);
        textSizes = getResources().getStringArray(R.array.textSizes);

        etNote = findViewById(R.id.etNote);
        spBackground = findViewById(R.id.spBackground);
        spTextColor = findViewById(R.id.spTextColor);
        spTextSize = findViewById(R.id.spTextSize);
        spFont = findViewById(R.id.spFont);
        sbBgAlpha = findViewById(R.id.sbBgAlpha);

        String[] colorNames = getResources().getStringArray(R.array.colorNames);
        spBackground.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, colorNames));
        spTextColor.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, colorNames));
        spTextSize.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, textSizes));
        spFont.setAdapter(new FontArrayAdapter(this, android.R.layout.simple_spinner_item,
                                               getResources().getStringArray(R.array.fonts)));
        // The widget's font layout needs SDK 26, so older devices keep the stored font.
        if (Build.VERSION.SDK_INT < StickyNotesWidget.minSDKForFonts) spFont.setVisibility(View.GONE);

        db.open();
        etNote.setText(db.getNoteText(appWidgetId));
        int background = db.getNoteBackground(appWidgetId);
        int textColor = db.getNoteTextColor(appWidgetId);
        int font = db.getNoteFont(appWidgetId);
        // Stored colours carry an alpha byte, so the mask keeps the low 24 bits and the value is
        // formatted as "#RRGGBB" in uppercase, for example 0xFF90CAF9 becomes "#90CAF9". select
        // compares strings exactly, so an entry written any other way falls back to position 0.
        select(spBackground, colorValues, String.format("#%06X", background & 0xFFFFFF));
        select(spTextColor, colorValues, String.format("#%06X", textColor & 0xFFFFFF));
        // Sizes are compared as decimal strings, for example 28 becomes "28".
        select(spTextSize, textSizes, String.valueOf(db.getNoteTextSize(appWidgetId)));
        // A font id indexes the font spinner directly, and an id out of range shows font 0, as
        // getFontFromId does.
        spFont.setSelection(font >= 0 && font < spFont.getCount() ? font : 0);
        // The progress is saved unchanged and becomes the alpha byte of the widget's background in
        // StickyNotesUtils.refreshWidget.
        sbBgAlpha.setProgress(db.getNoteBgAlpha(appWidgetId));
        db.close();

        // onEnabled seeds both preferences with true.
        SharedPreferences settings = getSharedPreferences(StickyNotesWidget.snPreferences, MODE_PRIVATE);
        // The default true applies when the preference has never been written, so custom styling
        // is on until it is turned off.
        if (settings.getBoolean(StickyNotesWidget.snCustomBgTextColor, true)) {
            // Uses the stored colour with its own alpha and ignores the bgAlpha value, so the edit
            // box is not made translucent like the widget.
            etNote.setBackgroundColor(background);
            etNote.setTextColor(textColor);
        }
        if (settings.getBoolean(StickyNotesWidget.snCustomEditorFont, true)) {
            etNote.setTypeface(utils.getFontFromId(font));
        }

        findViewById(R.id.btnSave).setOnClickListener(v -> saveNote());
        findViewById(R.id.btnBin).setOnClickListener(v -> showBin());
    }

    // A stored value that is not in the list shows, and is saved as, the list's first entry.
    private static void select(Spinner spinner, String[] values, String value) {
        spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(value)));
    }

    /**
     * Writes the text first, then the style, using spinner positions as indices into the value
     * arrays. Color.parseColor throws IllegalArgumentException on a malformed entry and
     * Integer.parseInt throws NumberFormatException. When the font spinner is hidden it still
     * holds the stored font, or 0 if that font was out of range, and that value is saved.
     */
    private void saveNote() {

        db.open();
        db.updateNoteText(appWidgetId, etNote.getText().toString());
        db.updateNoteSettings(appWidgetId,
                Color.parseColor(colorValues[spBackground.getSelectedItemPosition()]),
                Color.parseColor(colorValues[spTextColor.getSelectedItemPosition()]),
                Integer.parseInt(textSizes[spTextSize.getSelectedItemPosition()]),
                spFont.getSelectedItemPosition(),
                sbBgAlpha.getProgress());
        db.close();

        // The broadcast is sent before finish so the widget shows what was just stored.
        refreshWidget();
        finish();
    }

    // Explicit broadcast, so StickyNotesWidget.onReceive rebuilds this widget and rereads its list.
    private void refreshWidget() {

        Intent update = new Intent(this, StickyNotesWidget.class);
        update.setAction(StickyNotesWidget.ACTION_WIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        sendBroadcast(update);
    }

    /**
     * Reads the bin once and shows each note's text as a list item; the clicked index maps back
     * into the same notes list. An empty bin gives a dialog with only a title.
     */
    private void showBin() {

        db.open();
        final ArrayList<Note> notes = db.getNoteList();
        db.close();

        String[] previews = new String[notes.size()];
        for (int i = 0; i < previews.length; i++) previews[i] = notes.get(i).noteText;

        new AlertDialog.Builder(this)
                .setTitle(R.string.bin)
                .setItems(previews, (dialog, which) -> showBinNote(notes.get(which)))
                .show();
    }

    private void showBinNote(final Note note) {

        new AlertDialog.Builder(this)
                .setMessage(note.noteText)
                .setPositiveButton(R.string.restore, (dialog, which) -> {
                    // The widget's current text goes to the bin in its place.
                    db.open();
                    db.restoreNote(note.noteID, appWidgetId);
                    // Rereads the text after the restore so the edit box shows the restored note;
                    // unsaved typing in the box is lost, and the style controls are not reloaded.
                    etNote.setText(db.getNoteText(appWidgetId));
                    db.close();
                    // The widget is refreshed but the activity stays open, so the user can keep
                    // editing or save.
                    refreshWidget();
                })
                .setNegativeButton(R.string.delete, (dialog, which) -> {
                    db.open();
                    // Deleting only affects the bin, so the widget is not refreshed.
                    db.destroyNote(note.noteID);
                    db.close();
                })
                .show();
    }
}
