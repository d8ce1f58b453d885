package com.eldafen.stickynoteswidgetfree;

//*********************************************************************
// Nombre: Note.java
// Paquete: com.eldafen.stickynoteswidgetfree
// Función: Clase Note para los ítems de la papelera.
//*********************************************************************

public class Note {
  /**
   * Bin row id, used by destroyNote and restoreNote.
   */
  int noteID; // ID de la nota.
  /**
   * Preview text, at most 200 characters, with newlines replaced by spaces.
   */
  String noteText; // Texto de la nota.
  // Constructor.
  public Note(int noteID, String noteText) {
    this.noteID = noteID;
    this.noteText = noteText;
  }
}
