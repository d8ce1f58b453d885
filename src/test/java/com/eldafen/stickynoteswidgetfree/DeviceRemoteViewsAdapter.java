/*
 * Replaces RemoteViewsAdapter.getView under Robolectric so that factory items are marked as
 * collection children before they are inflated.
 */
package com.eldafen.stickynoteswidgetfree;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRemoteViewsAdapter;

/**
 * Host fix, registered in robolectric.properties: on a device, RemoteViewsService marks each item
 * that the factory returns as a collection child, so its setOnClickFillInIntent takes effect.
 * Robolectric's adapter applies the factory's items unmarked, which drops the fill-in intent.
 */
@Implements(className = "android.widget.RemoteViewsAdapter")
public class DeviceRemoteViewsAdapter extends ShadowRemoteViewsAdapter {

  @Implementation
  @Override
  protected View getView(int position, View convertView, ViewGroup parent) {
    // The item is the RemoteViews that StickyNotesWidgetService's factory returned for this
    // position.
    RemoteViews item = (RemoteViews) getItem(position);
    // The flag must be set before apply, because the fill-in intent is bound while the views are
    // applied.
    item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
    // convertView is ignored, so every call inflates a new view into parent.
    return item.apply(parent.getContext(), parent);
  }
}
