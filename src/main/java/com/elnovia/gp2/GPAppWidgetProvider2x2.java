/*
 * Wires the same click targets as the standard widget provider, but inflates the 2x2 layout. Each
 * widget ID gets play, previous and next buttons that start MusicPlayService with an action
 * string, and the album art opens MainPlayer. onReceive lets the base class dispatch first, so an
 * update broadcast reaches onUpdate before the extra log line.
 */
package com.elnovia.gp2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.elnovia.gp2.ui.MainPlayer;

import mrgapless.gapless.player.R;

public class GPAppWidgetProvider2x2 extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		for(int i=0; i<appWidgetIds.length; i++){
			
			int appWidgetId = appWidgetIds[i];
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_2x2);
			
			Intent intent = new Intent(context, MusicPlayService.class);					
			intent.setAction("com.acidzazz.elnovia.action.PLAY");
			// Request code 0 is reused for every service PendingIntent; the differing actions keep
			// the three Intents distinct.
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
			
			// The rebuilt RemoteViews replace the widget's whole content, so every click binding
			// must be set before this call.
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);			
		}		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class turns ACTION_APPWIDGET_UPDATE into the onUpdate call above; without this
		// call the buttons would never be bound.
		super.onReceive(context, intent);
		
		if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
			Log.i("Widget", "onReceive received");
	
		}
	}
	
	
}
