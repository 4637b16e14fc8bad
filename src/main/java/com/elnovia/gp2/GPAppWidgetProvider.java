/*
 * Builds the layout for every home-screen widget instance the system asks to refresh and wires its
 * click targets. The play, previous and next buttons each start MusicPlayService with a distinct
 * action string, and tapping the album art opens the MainPlayer activity. No song data is shown
 * here; the finished views are pushed through AppWidgetManager.
 */
package com.elnovia.gp2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.elnovia.gp2.ui.MainPlayer;

import mrgapless.gapless.player.R;

public class GPAppWidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		for(int i=0; i<appWidgetIds.length; i++){
			
			int appWidgetId = appWidgetIds[i];
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);
			
			Intent intent = new Intent(context, MusicPlayService.class);					
			intent.setAction("com.acidzazz.elnovia.action.PLAY");
			// All three service PendingIntents share request code 0, but their Intents differ in
			// action, so the system keeps them apart and does not reuse the play one for the other
			// buttons.
			PendingIntent btnPendingIntent = PendingIntent.getService(context, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.aw_ib_play, btnPendingIntent);
			
			intent = new Intent(context, MusicPlayService.class);					
			intent.setAction("com.acidzazz.elnovia.action.PREVIOUS");
			btnPendingIntent = PendingIntent.getService(context, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.aw_ib_prev, btnPendingIntent);
			
			intent = new Intent(context, MusicPlayService.class);
			intent.setAction("com.acidzazz.elnovia.action.NEXT");
			btnPendingIntent = PendingIntent.getService(context, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.aw_ib_next, btnPendingIntent);
			
			intent = new Intent(context, MainPlayer.class);					
			btnPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.aw_iv_albumart, btnPendingIntent);
			
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);			
		}		
	}
}
