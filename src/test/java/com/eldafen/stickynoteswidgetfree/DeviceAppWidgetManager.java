/*
 * Replaces AppWidgetManager.updateAppWidget under Robolectric so that an update for an unknown
 * widget id is dropped instead of reaching the shadow.
 */
package com.eldafen.stickynoteswidgetfree;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix, registered in robolectric.properties: a device ignores updateAppWidget for an id that
 * has no widget (StickyNotesWidget.onReceive sends one for every system update broadcast, with
 * INVALID_APPWIDGET_ID), while Robolectric's shadow throws a NullPointerException.
 */
@Implements(AppWidgetManager.class)
public class DeviceAppWidgetManager extends ShadowAppWidgetManager {

  @Implementation
  @Override
  protected void updateAppWidget(int appWidgetId, RemoteViews views) {
    // Reads the shadow's private map of created widgets by reflection. If that field were renamed,
    // getField would fail for every update.
    Map<Integer, ?> widgetInfos = ReflectionHelpers.getField(this, "widgetInfos");
    if (widgetInfos.containsKey(appWidgetId)) super.updateAppWidget(appWidgetId, views);
  }
}
