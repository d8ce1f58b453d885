package com.eldafen.stickynoteswidgetfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

//*********************************************************************
// Nombre: FontArrayAdapter.java
// Paquete: com.eldafen.stickynoteswidgetfree
// Función: Adaptador para mostrar la lista de fuentes para
// seleccionar.
//*********************************************************************

class FontArrayAdapter extends ArrayAdapter<String>
  {
    StickyNotesUtils utils; // Funciones generales.
    final String[] items; // Lista de fuentes.
    final Context context; // Contexto.

    // Constructor.
    public FontArrayAdapter(Context context, int textViewResourceId, String[] objects) {
      super(context, textViewResourceId, objects);
      items = objects;
      this.context = context;
      utils = new StickyNotesUtils(context);
    }
    //------------------------------------------------------------------------------------------
    // Muestra la lista de fuentes de la lista desplegable.
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      // The dropdown and the closed spinner share one view builder, so both show each font's
      // preview.
      return getCustomView(position, convertView, parent);
    }
    // Muestra la fuente seleccionada.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return getCustomView(position, convertView, parent);
    }
    // Crea el texto de cada fuente en forma personalizada.
    public View getCustomView(int position, View convertView, ViewGroup parent) {
      // Recycled views are reused. They are inflated with attach false because the adapter's
      // caller adds them to the parent.
      if(convertView == null) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView =  inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
      }

      TextView v_element = convertView.findViewById(android.R.id.text1);
      // The list position is used as the font id, so the order of items must match getFontFromId.
      v_element.setTypeface(utils.getFontFromId(position));
      // Typeface, size and padding are set on every call because a recycled view keeps the
      // previous item's values.
      v_element.setTextSize(20);
      int paddingTB = utils.dpToPx(9);
      int paddingLR = utils.dpToPx(6);
      v_element.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
      v_element.setText(items[position]);

      return convertView;
    }
  }
