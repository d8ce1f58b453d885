/*
 * Stores sticky notes for home screen widgets in a SQLite database with two tables: one row per
 * widget note holding its text and display settings, and a recycle-bin table that keeps only text.
 * Callers must call open() before any other method, since every query uses the handle it sets, and
 * close() when done. Deleting a widget note moves its non-blank text into the bin. Restoring swaps
 * bin text into a widget's row and pushes that widget's previous non-blank text back into the bin.
 * The getters return defaults when no row matches, and the nested helper creates both tables on
 * first use and migrates older schemas step by step.
 */
package com.eldafen.stickynoteswidgetfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

//*********************************************************************
// Nombre: StickyNotesDBAdapter.java
// Paquete: com.eldafen.stickynoteswidgetfree
// Función: Acceso y manejo de la Base de Datos SQLite.
//*********************************************************************

public class StickyNotesDBAdapter {
  /**
   * Column names are public so other classes can refer to them. They must match the names written
   * in TABLE_STRUCT and TABLE_STRUCT_RB, because every query and ContentValues key uses these
   * strings.
   */
  public static final String KEY_NOTEID = "noteID";
  public static final String KEY_NOTETEXT = "noteText";
  public static final String KEY_NOTETEXTSIZE = "noteTextsize";
  public static final String KEY_NOTETEXTCOLOR = "noteTextcolor";
  public static final String KEY_WIDGETID = "widgetID";
  public static final String KEY_NOTEBACKGROUND = "noteBackground";
  public static final String KEY_NOTEBGALPHA = "noteBgAlpha";
  public static final String KEY_NOTEFONT = "noteFont";

  private static final String TAG = "StickyNotesDBAdapter";

  /**
   * Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade with the stored version as
   * oldVersion. The migration branches below are keyed to versions 4 and 5.
   */
  private static final String DB_NAME = "StickyNotesDB";
  private static final String DB_TABLE = "StickyNotes";
  private static final String DB_TABLERB = "StickyNotesRB";
  /**
   * Used only during the migration from versions before 4, and then renamed to DB_TABLE.
   */
  private static final String DB_TABLETEMP = "StickyNotesTemp";
  private static final int DB_VERSION = 5;

  // Crea la tabla con clave principal y campos NOT NULL para evitar
  // nulos y usar la función getString sin errores.
  private static final String TABLE_STRUCT = " (noteID INTEGER PRIMARY KEY, "
                                           + "widgetID INTEGER NOT NULL DEFAULT 0, "
                                           + "noteText TEXT NOT NULL, "
                                           + "noteBackground INTEGER NOT NULL, "
                                           + "noteBgAlpha INTEGER NOT NULL DEFAULT 255, "
                                           + "noteTextcolor INTEGER NOT NULL, "
                                           + "noteTextsize INTEGER NOT NULL, "
                                           + "noteFont INTEGER NOT NULL DEFAULT 0);";
  /**
   * The bin table keeps only an id and the text. Because noteID is an INTEGER PRIMARY KEY, an
   * insert that omits it gets a new rowid assigned by SQLite.
   */
  private static final String TABLE_STRUCT_RB = " (noteID INTEGER PRIMARY KEY, "
                                              + "noteText TEXT NOT NULL);";
  //----------------------------------------------------------------------------------------------------
  // Crea las tablas en caso de no existir.
  private static final String CREATE_TABLE = "CREATE TABLE " + DB_TABLE + TABLE_STRUCT;
  /**
   * Plain CREATE TABLE, without IF NOT EXISTS, so these statements run only where the table is
   * known to be absent: in onCreate and in the version-5 upgrade step.
   */
  private static final String CREATE_TABLE_RB = "CREATE TABLE " + DB_TABLERB + TABLE_STRUCT_RB;
  // Crea una tabla temporal al actualizar la base
  private static final String CREATE_TEMP3 = "CREATE TABLE " + DB_TABLETEMP + TABLE_STRUCT;
  //----------------------------------------------------------------------------------------------------
  private final Context context;  // Contexto

  /**
   * Both fields stay null until open() runs. close() and every query method dereference them, so
   * calling any of those first throws a NullPointerException.
   */
  private DatabaseHelper mDbHelper; // Asistente para creación y actualización
  private SQLiteDatabase mDb; // Instancia de la base de datos al abrirla.

  // CONSTRUCTOR
  public StickyNotesDBAdapter(Context contexto) {
    this.context = contexto;
  }
  //----------------------------------------------------------------------------------------------------
  // Abre o crea la base de datos.
  public StickyNotesDBAdapter open() throws SQLException {
    mDbHelper = new DatabaseHelper(context); // Crea el asistente
    // getWritableDatabase runs onCreate on first use, or onUpgrade when the stored version is
    // older than DB_VERSION, so the schema is current before any query runs.
    mDb = mDbHelper.getWritableDatabase(); // Crea y abre la base.

    // Returning this lets a caller chain the call, as in new StickyNotesDBAdapter(ctx).open().
    return this;
  }
  //----------------------------------------------------------------------------------------------------
  // Cierra la base.
  public void close() {
    // Closing the helper closes the handle obtained in open(). mDb must not be used after this
    // call.
    mDbHelper.close();
  }
  //----------------------------------------------------------------------------------------------------
  // CREA UNA NUEVA NOTA.
  public long createNote(int noteID) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(KEY_NOTEID, noteID);
    // widgetID is set equal to noteID, so a new row can be found by either column. deleteNote and
    // restoreNote match on widgetID, while the getters match on noteID.
    initialValues.put(KEY_WIDGETID, noteID);
    initialValues.put(KEY_NOTETEXT, "");
    // The default background and text colour are stored as packed int colours. The text size is 20
    // and the font index is 0.
    initialValues.put(KEY_NOTEBACKGROUND, -2659);
    initialValues.put(KEY_NOTETEXTCOLOR, -14606047);
    initialValues.put(KEY_NOTETEXTSIZE, 20);
    initialValues.put(KEY_NOTEFONT, 0);

    // insert returns the new row id, or -1 on failure, for example when the noteID already exists
    // as a primary key.
    return mDb.insert(DB_TABLE, null, initialValues);
  }
  //----------------------------------------------------------------------------------------------------
  // Elimina una nota del Widget y la guarda en la papelera, sino está vacía.
  public void deleteNote(int widgetID) {
    // getNoteText looks the row up by noteID, while the delete below matches on widgetID. This
    // works only because createNote gives both columns the same value. Text that is empty or only
    // whitespace is not copied to the bin.
    String text = getNoteText(widgetID);
    if(!text.trim().isEmpty()) {
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_NOTETEXT, text);
      mDb.insert(DB_TABLERB, null, initialValues);
    }
    // The row is removed whether or not its text was saved, so a blank note simply disappears.
    mDb.delete(DB_TABLE, KEY_WIDGETID + "=" + widgetID, null);
  }
  //----------------------------------------------------------------------------------------------------
  // Elimina una nota permanentemente.
  public void destroyNote(int noteID) {
    // This acts only on the bin table. noteID here is a bin row id, not a widget id.
    mDb.delete(DB_TABLERB, KEY_NOTEID + "=" + noteID, null);
  }
  //----------------------------------------------------------------------------------------------------
  // Devuelve el texto de la nota.
  public String getNoteText(int noteID) throws SQLException {
    // A distinct query on the primary key returns at most one row.
    Cursor mCursor =
        mDb.query(true, DB_TABLE, new String[] {KEY_NOTEID,
                                                      KEY_NOTETEXT}, KEY_NOTEID + "=" + noteID, null,
                  null, null, null, null );

    // An empty string is returned when no row exists, so callers such as deleteNote can call
    // trim() without a null check. The NOT NULL constraint keeps a stored value from being null.
    String noteText = "";
    if (mCursor != null) {
      // getString runs only when the count is above 0, so an empty cursor leaves the default in
      // place.
      mCursor.moveToFirst();
      if(mCursor.getCount() > 0)
        noteText = mCursor.getString(mCursor.getColumnIndex(KEY_NOTETEXT));
      mCursor.close();
    }
    return noteText;
  }
  //----------------------------------------------------------------------------------------------------
  // Actualiza el texto de la nota.
  public boolean updateNoteText(int noteID, String noteText) {
    ContentValues args = new ContentValues();
    args.put(KEY_NOTETEXT, noteText);
    // widgetID is also rewritten to equal noteID, which keeps the two columns linked for
    // deleteNote and restoreNote.
    args.put(KEY_WIDGETID, noteID);

    // update returns the number of rows changed. False means no row had that noteID, and nothing
    // is inserted in that case.
    return mDb.update(DB_TABLE, args, KEY_NOTEID + "=" + noteID, null) > 0;
  }

  // Actualiza los datos de visualización de una nota.
  public boolean updateNoteSettings(int noteID, int background, int textcolor, int textsize, int font, int bgAlpha) {
    // All five display fields are written together. Callers must pass the current values for any
    // fields they are not changing.
    ContentValues args = new ContentValues();
    args.put(KEY_NOTEBACKGROUND, background);
    args.put(KEY_NOTEBGALPHA, bgAlpha);
    args.put(KEY_NOTETEXTCOLOR, textcolor);
    args.put(KEY_NOTETEXTSIZE, textsize);
    args.put(KEY_NOTEFONT, font);

    return mDb.update(DB_TABLE, args, KEY_NOTEID + "=" + noteID, null) > 0;

  }
  //----------------------------------------------------------------------------------------------------
  // Devuelve el color de fondo de la nota.
  public int getNoteBackground(int noteID) {
    Cursor mCursor =
        mDb.query(true, DB_TABLE, new String[] {KEY_NOTEID,
                                                      KEY_NOTEBACKGROUND}, KEY_NOTEID + "=" + noteID, null,
                  null, null, null, null );

    // The fallback colour comes from the app's colour resources and is used when no row has this
    // noteID.
    int background = context.getResources().getColor(R.color.colorEditBackGround);
    if (mCursor != null) {
      mCursor.moveToFirst();
      if(mCursor.getCount() > 0)
        background = mCursor.getInt(mCursor.getColumnIndex(KEY_NOTEBACKGROUND));
      mCursor.close();
    }

    return background;
  }
  //----------------------------------------------------------------------------------------------------
  // Devuelve el valor alfa del color de fondo de la nota.
  public int getNoteBgAlpha(int noteID) {
    Cursor mCursor =
        mDb.query(true, DB_TABLE, new String[] {KEY_NOTEID,
                                                      KEY_NOTEBGALPHA}, KEY_NOTEID + "=" + noteID, null,
                  null, null, null, null );

    // 255 matches the column default and is the top of the 0..255 alpha range, meaning fully
    // opaque.
    int bgAlpha = 255;
    if (mCursor != null) {
      mCursor.moveToFirst();
      if(mCursor.getCount() > 0)
        bgAlpha = mCursor.getInt(mCursor.getColumnIndex(KEY_NOTEBGALPHA));
      mCursor.close();
    }

    return bgAlpha;
  }
  //----------------------------------------------------------------------------------------------------
  // Devuelve el color del texto de la nota.
  public int getNoteTextColor(int noteID) {
    Cursor mCursor =
        mDb.query(true, DB_TABLE, new String[] {KEY_NOTEID,
                                                      KEY_NOTETEXTCOLOR}, KEY_NOTEID + "=" + noteID, null,
                  null, null, null, null );

    int textcolor = context.getResources().getColor(R.color.colorNoteText);
    if (mCursor != null) {
      mCursor.moveToFirst();
      if(mCursor.getCount() > 0)
        textcolor = mCursor.getInt(mCursor.getColumnIndex(KEY_NOTETEXTCOLOR));
      mCursor.close();
    }
    return textcolor;
  }
  //----------------------------------------------------------------------------------------------------
  // Devuelve el índice de la fuente de la nota.
  public int getNoteFont(int noteID) {
    Cursor mCursor =
        mDb.query(true, DB_TABLE, new String[] {KEY_NOTEID,
                                                      KEY_NOTEFONT}, KEY_NOTEID + "=" + noteID, null,
                  null, null, null, null );

    // 0 matches the column default font index.
    int font = 0;
    if (mCursor != null) {
      mCursor.moveToFirst();
      if(mCursor.getCount() > 0)
        font = mCursor.getInt(mCursor.getColumnIndex(KEY_NOTEFONT));
      mCursor.close();
    }
    return font;
  }
  //----------------------------------------------------------------------------------------------------
  // Devuelve el tamaño de la fuente.
  public int getNoteTextSize(int noteID) {
    Cursor mCursor =
        mDb.query(true, DB_TABLE, new String[] {KEY_NOTEID,
                                                      KEY_NOTETEXTSIZE}, KEY_NOTEID + "=" + noteID, null,
                  null, null, null, null );

    // Unlike the other getters, a missing row yields 0 here rather than the 20 that createNote
    // stores.
    int textsize = 0;
    if (mCursor != null) {
      mCursor.moveToFirst();
      if(mCursor.getCount() > 0)
        textsize = mCursor.getInt(mCursor.getColumnIndex(KEY_NOTETEXTSIZE));
      mCursor.close();
    }
    return textsize;
  }
  //----------------------------------------------------------------------------------------------------
  // Verifica si existe un ID de nota.
  public boolean noteExists(int noteID) {
    // noteID is an int, so concatenating it into the SQL produces a plain numeric literal.
    String sql =
        "SELECT " + KEY_NOTEID
        + " FROM " + DB_TABLE
        + " WHERE " + KEY_NOTEID + " = " + noteID;
    Cursor cursor = mDb.rawQuery(sql, null);
    // The count is 0 or 1, because noteID is the primary key.
    boolean exists = cursor.getCount() > 0;
    cursor.close();

    return exists;
  }
  //----------------------------------------------------------------------------------------------------
  // Devuelve un ArrayList con las notas de la papelera.
  public ArrayList<Note> getNoteList() {
    // Before listing the bin, this purges widget-table rows that have empty text and widgetID 0.
    mDb.delete(DB_TABLE, KEY_NOTETEXT + "='' AND " + KEY_WIDGETID + "=0;", null);

    ArrayList<Note> notesList = new ArrayList<>();

    // substr keeps at most the first 200 characters, under the alias SHORTTEXT.
    String sql =
        "SELECT " + KEY_NOTEID + ", substr(" + KEY_NOTETEXT + ", 1, 200) as SHORTTEXT" + " FROM " + DB_TABLERB + ";";
    Cursor cursor = mDb.rawQuery(sql, null);
    // On an empty bin, moveToFirst returns false and an empty list is returned, never null.
    if(cursor.moveToFirst()) {
      while (!cursor.isAfterLast()) {
        int id = cursor.getInt(cursor.getColumnIndex(KEY_NOTEID));
        // Newlines are replaced by spaces so each entry reads as one line. For example,
        // "Buy\nmilk" becomes "Buy milk".
        String text = cursor.getString(cursor.getColumnIndex("SHORTTEXT")).replace("\n", " ");
        notesList.add(new Note(id, text));
        cursor.moveToNext();
      }
    }
    cursor.close();

    return notesList;
  }
  //----------------------------------------------------------------------------------------------------
  // Restaura una nota de la papelera al Widget.
  void restoreNote(int noteID, int widgetID) {
    String newText;
    String prevText;

    // Reads the bin text for noteID. If that bin row is missing, newText stays "" and the widget's
    // text will be cleared.
    Cursor mCursor =
        mDb.query(true, DB_TABLERB, new String[] {KEY_NOTEID, KEY_NOTETEXT},
                  KEY_NOTEID + "=" + noteID,
                  null, null, null, null, null );
    if (mCursor != null) {
      mCursor.moveToFirst();
      newText = "";
      if(mCursor.getCount() > 0)
        newText = mCursor.getString(mCursor.getColumnIndex(KEY_NOTETEXT));
      mCursor.close();
    } else
      newText = "";

    // The widget's current text is looked up by widgetID here, not by noteID.
    mCursor =
        mDb.query(true, DB_TABLE, new String[] {KEY_NOTEID, KEY_NOTETEXT},
        KEY_WIDGETID + "=" + widgetID,
                  null, null, null, null, null );
    if(mCursor != null) {
      mCursor.moveToFirst();
      prevText = "";
      if(mCursor.getCount() > 0)
        prevText = mCursor.getString(mCursor.getColumnIndex(KEY_NOTETEXT));
      mCursor.close();
    } else
      prevText = "";

    // update changes only an existing row whose widgetID matches. It never inserts a row.
    ContentValues values = new ContentValues();
    values.put(KEY_NOTETEXT, newText);
    values.put(KEY_WIDGETID, widgetID);
    mDb.update(DB_TABLE, values, KEY_WIDGETID + "=" + widgetID, null);
    // The bin row is deleted before the previous text is inserted, so the previous text gets a
    // fresh bin id rather than reusing noteID.
    mDb.delete(DB_TABLERB, KEY_NOTEID + "=" + noteID, null);

    // Worked swap: widget 7 holds "old" and bin row 3 holds "new". After restoreNote(3, 7), the
    // widget shows "new", bin row 3 is gone, and "old" sits in a new bin row. Blank previous text
    // is dropped instead of being stored.
    if(!prevText.trim().isEmpty()) {
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_NOTETEXT, prevText);
      mDb.insert(DB_TABLERB, null, initialValues);
    }
  }
  //----------------------------------------------------------------------------------------------------
  // Devuelve un ArrayList con los IDs de notas en la tabla.
  ArrayList<Integer> getNoteWidgetIDs() {
    // Returns noteID values, which equal widget ids for rows made by createNote or updated by
    // updateNoteText.
    ArrayList<Integer> noteIDs = new ArrayList<>();

    String sql =
        "SELECT " + KEY_NOTEID +
            " FROM " + DB_TABLE +
            ";";
    Cursor mCursor = mDb.rawQuery(sql, null);
    if(mCursor != null) {
      // On an empty table, moveToFirst leaves the cursor past the last row, so the loop body never
      // runs.
      mCursor.moveToFirst();
      while(!mCursor.isAfterLast()) {
        noteIDs.add(mCursor.getInt(mCursor.getColumnIndex(KEY_NOTEID)));
        mCursor.moveToNext();
      }
      mCursor.close();
    }

    return noteIDs;
  }
  //----------------------------------------------------------------------------------------------------
  // Crea y actualiza la base de datos.
  private static class DatabaseHelper extends SQLiteOpenHelper {
    //--------------------------------------------------------------------------------------------------
    DatabaseHelper (Context context) {
      // DB_VERSION tells the helper which schema level to reach. The null argument selects the
      // default cursor factory.
      super(context, DB_NAME, null, DB_VERSION);
    }
    //--------------------------------------------------------------------------------------------------
    // Crea las tablas.
    @Override
    public void onCreate(SQLiteDatabase db) {
      // This runs only for a brand-new database, which gets the current schema directly. onUpgrade
      // is not called for it.
      db.execSQL(CREATE_TABLE);
      db.execSQL(CREATE_TABLE_RB);
    }
    //--------------------------------------------------------------------------------------------------
    // Actualiza las tablas.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Actualiza desde versiones anteriores a la 4: agrega las columnas widgetID, noteBgAlpha y noteFont.
      if(oldVersion < 4) {
        // This step copies every row into a temporary table with the full current structure, drops
        // the old table, and renames the temporary one in its place.
        Log.w(TAG, "Upgrading database FROM version " + oldVersion + " to " + newVersion);
        db.execSQL(CREATE_TEMP3);
        // Copia los datos a una tabla temporal.
        String sql =
            "SELECT * FROM " + DB_TABLE +
                ";";
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor != null) {
          cursor.moveToFirst();
          while (!cursor.isAfterLast()) {
            // Only the columns present in the old schema are read. widgetID is filled from id,
            // alpha is set to 255, and font is set to 0.
            int id = cursor.getInt(cursor.getColumnIndex(KEY_NOTEID));
            String text = cursor.getString(cursor.getColumnIndex(KEY_NOTETEXT));
            int bg = cursor.getInt(cursor.getColumnIndex(KEY_NOTEBACKGROUND));
            int color = cursor.getInt(cursor.getColumnIndex(KEY_NOTETEXTCOLOR));
            int size = cursor.getInt(cursor.getColumnIndex(KEY_NOTETEXTSIZE));
            ContentValues values = new ContentValues();
            values.put(KEY_NOTEID, id);
            values.put(KEY_WIDGETID, id);
            values.put(KEY_NOTETEXT, text);
            values.put(KEY_NOTEBACKGROUND, bg);
            values.put(KEY_NOTEBGALPHA, 255);
            values.put(KEY_NOTETEXTCOLOR, color);
            values.put(KEY_NOTETEXTSIZE, size);
            values.put(KEY_NOTEFONT, 0);
            db.insert(DB_TABLETEMP, null, values);
            cursor.moveToNext();
          }
          cursor.close();
        }

        // Borra la tabla StickyNotes
        db.execSQL("DROP TABLE " + DB_TABLE);
        // Cambia nombre a StickyNotesTemp -> StickyNotes
        db.execSQL("ALTER TABLE " + DB_TABLETEMP + " RENAME TO " + DB_TABLE + ";");
      }
      // Each branch tests oldVersion on its own. A version-3 database runs the rebuild first and
      // then this bin step, while a version-4 database runs only this step.
      if(oldVersion < 5) {
        // Crea la nueva tabla que funcionará como papelera.
        db.execSQL(CREATE_TABLE_RB);
        // Copia las notas borradas a la nueva tabla.
        String sql =
            "SELECT * FROM " + DB_TABLE +
                ";";
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor != null) {
          cursor.moveToFirst();
          while (!cursor.isAfterLast()) {
            // Rows with widgetID 0 are treated as deleted notes. Their text is copied into the
            // bin, where it gets new ids, and the DELETE after the loop then removes them from the
            // main table.
            if(cursor.getInt(cursor.getColumnIndex(KEY_WIDGETID)) == 0) {
              String text = cursor.getString(cursor.getColumnIndex(KEY_NOTETEXT));
              ContentValues values = new ContentValues();
              values.put(KEY_NOTETEXT, text);
              db.insert(DB_TABLERB, null, values);
            }
            cursor.moveToNext();
          }
          cursor.close();
        }
        // Borra las notas eliminadas de la tabla original.
        db.execSQL("DELETE FROM " + DB_TABLE + " WHERE " + KEY_WIDGETID + " = 0;");
      }
    }
  }
}
