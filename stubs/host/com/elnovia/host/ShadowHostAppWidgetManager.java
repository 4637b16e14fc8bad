/*
 * Stand-in for the home screen's widget host: Robolectric's ShadowAppWidgetManager drops
 * updateAppWidget(ComponentName, RemoteViews), the call by which MusicPlayService pushes the song
 * and play state. This passes such an update to every widget of that provider, as a device does.
 */
package com.elnovia.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowHostAppWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
