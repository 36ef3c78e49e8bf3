/*
 * Home-screen widget provider that, on each update broadcast, first pushes a layout with the
 * weather views hidden and then hands each widget id to WeatherWidgetHelper.updateWidget, which
 * fills and reveals those views on a background thread. onEnabled and onDisabled do nothing beyond
 * checking their argument.
 */
package com.syvidor.just_weather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import kotlin.jvm.internal.Intrinsics;

public final class AtAGlanceWidget extends AppWidgetProvider {

    @Override
    public void onDisabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public void onEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");

        for (int appWidgetId : appWidgetIds) {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.at_a_glance_widget);
            // Hide the weather views until the update below has finished
            views.setViewVisibility(R.id.appwidget_temp_now, View.INVISIBLE);
            views.setViewVisibility(R.id.appwidget_temp_daily_high_low, View.INVISIBLE);
            views.setViewVisibility(R.id.appwidget_weather_icon, View.INVISIBLE);

            // Pushing the hidden state first blanks the widget at once, before the background work
            // in updateWidget replaces the whole layout with filled and visible views.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            WeatherWidgetHelper.updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
