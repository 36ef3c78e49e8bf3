/*
 * Fetches current and forecast weather from OpenWeatherMap for a location saved in shared
 * preferences and draws it into the at-a-glance widget. updateWidget queues its work on an
 * AsyncTask thread and builds a fresh RemoteViews each time. It either fetches, at most once per
 * ten minutes, or reuses the text and icon cached in static fields. getWeatherIcon maps the API's
 * icon code and cloud cover to a drawable, and celsiusToFahrenheit converts values for display.
 * The fetch timestamp is static, so all widget instances share it, and its accessors let callers
 * read it or reset it to force a fetch.
 */
package com.syvidor.just_weather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.syvidor.myapp.MainActivity;

import java.net.URL;
import java.util.Date;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherWidgetHelper {

    /**
     * Epoch milliseconds of the last fetch attempt; zero means never. It is set before the network
     * call, so a failed fetch still starts the ten-minute wait.
     */
    private static long lastFetchMillis = 0;

    /**
     * What the last fetch showed. Each update replaces the whole widget, so an update within the
     * ten minutes sets these again. A fetch always comes first, as lastFetchMillis starts at zero.
     */
    private static String lastTempNowText;
    private static String lastDailyTempText;
    private static int lastWeatherIcon;


    /**
     * AsyncTask.execute uses the serial executor, so calls for several widget ids run one after
     * another: the first in a window fetches and fills the cache, and the later ones take the
     * cache branch.
     */
    public static final void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        AsyncTask.execute(new Runnable() {
            @Override
            public final void run() {

                RemoteViews views = null;

                try {

                    // Placeholders drawn when there is no saved location or the fetch fails. The
                    // made-up icon code with 100 percent cloud falls through every list in
                    // getWeatherIcon to the plain cloud drawable.
                    String tempNowText = "--";
                    String tempHighText = "--";
                    String tempLowText = "--";
                    String icon = "a fake code will be 'else' and show clouds";
                    int clouds = 100;

                    views = new RemoteViews(context.getPackageName(), R.layout.at_a_glance_widget);

                    long now = System.currentTimeMillis();

                    // Fetch new data at most once every ten minutes
                    if (lastFetchMillis == 0 || now - lastFetchMillis > 10*60*1000) {

                        Thread.sleep(200);

                        lastFetchMillis = now;

                        try {

                            SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                            String preferencesKeyLocationId = "prefs_key_location_id";
                            // The empty default makes a missing key count as blank, which skips
                            // the fetch.
                            String locationId = preferences.getString(preferencesKeyLocationId, "");
                            Intrinsics.checkNotNullExpressionValue(locationId, "prefs.getString(PREFS_KEY_LOCATION_ID, \"\")!!");

                            // Without a saved location the placeholders are shown
                            if (!StringsKt.isBlank(locationId)) {
                                String prefsKeyCelsius = "prefs_key_is_celsius";
                                boolean isCelsius = preferences.getBoolean(prefsKeyCelsius, true);

                                // The location id holds latitude and longitude separated by "___"
                                List<String> latLonList = StringsKt.split(locationId, new String[]{"___"}, false, 0);
                                String lat = CollectionsKt.first(latLonList);
                                String lon = latLonList.get(1);

                                // The base address can be overridden with the system property
                                // openweathermap.url, and minutely data is excluded. No units
                                // parameter is sent, and the code below treats every temperature
                                // as kelvin.
                                String url = System.getProperty("openweathermap.url", "https://api.openweathermap.org") + "/data/2.5/onecall?lat=" + lat + "&lon=" + lon + "&exclude=minutely&appid=YOUR_OPENWEATHERMAP_API_KEY";

                                // Reads the whole response synchronously into memory and parses
                                // it; any network or JSON error jumps to the catch below.
                                JSONObject json = new JSONObject(new String(TextStreamsKt.readBytes(new URL(url)), Charsets.UTF_8));

                                JSONObject current = json.getJSONObject("current");

                                // Kelvin to whole Celsius: 293.65 - 273.15 = 20.5, which
                                // roundToInt rounds up to 21.
                                int tempNow = MathKt.roundToInt(current.getDouble("temp") - 273.15);
                                icon = current.getJSONArray("weather").getJSONObject(0).getString("icon");
                                clouds = current.getInt("clouds");

                                JSONObject daily = json.getJSONArray("daily").getJSONObject(0);
                                JSONObject dailyTemp = daily.getJSONObject("temp");

                                int tempHigh = MathKt.roundToInt(dailyTemp.getDouble("max") - 273.15);
                                int tempLow = MathKt.roundToInt(dailyTemp.getDouble("min") - 273.15);

                                // Keep the current temperature within the daily high and low
                                Comparable max = CollectionsKt.maxOrNull(CollectionsKt.listOf(tempHigh, tempNow));
                                if (max == null) {
                                    Intrinsics.throwJavaNpe();
                                }

                                tempHigh = ((Number)max).intValue();
                                Comparable min = CollectionsKt.minOrNull(CollectionsKt.listOf(tempLow, tempNow));
                                if (min == null) {
                                    Intrinsics.throwJavaNpe();
                                }

                                tempLow = ((Number)min).intValue();

                                // dt is in seconds, so it is scaled to milliseconds. getDay
                                // compares weekdays (0 to 6) in the device's time zone.
                                Date date = new Date(((long)daily.getInt("dt")) * 1000);
                                Date dateToday = new Date();

                                // The daily forecast is not for today, so use the next hours instead
                                if (date.getDay() != dateToday.getDay()) {
                                    // Seeded with the current temperature, then the next 18 hourly
                                    // entries are added. The new high and low span now plus 18
                                    // hours and replace the daily values rather than merging with
                                    // them.
                                    List<Integer> hourlyTempList = CollectionsKt.mutableListOf(tempNow);
                                    JSONArray hourly = json.getJSONArray("hourly");

                                    for (int i = 0; i < 18; i++) {
                                        Double kelvinTemp = hourly.getJSONObject(i).getDouble("temp");
                                        hourlyTempList.add(MathKt.roundToInt(kelvinTemp - 273.15));
                                    }

                                    max = CollectionsKt.maxOrNull(hourlyTempList);
                                    if (max == null) {
                                        Intrinsics.throwJavaNpe();
                                    }

                                    tempHigh = ((Number) max).intValue();
                                    min = CollectionsKt.minOrNull(hourlyTempList);
                                    if (min == null) {
                                        Intrinsics.throwJavaNpe();
                                    }

                                    tempLow = ((Number)min).intValue();
                                }

                                // Fahrenheit is converted from the already rounded Celsius value:
                                // 21 gives 21 * 9 / 5 + 32 = 69.8, shown as 70.
                                if (isCelsius) {
                                    tempNowText = String.valueOf(tempNow);
                                    tempHighText = String.valueOf(tempHigh);
                                    tempLowText = String.valueOf(tempLow);
                                } else {
                                    tempNowText = String.valueOf(celsiusToFahrenheit(tempNow));
                                    tempHighText = String.valueOf(celsiusToFahrenheit(tempHigh));
                                    tempLowText = String.valueOf(celsiusToFahrenheit(tempLow));
                                }

                                // U+02DA (ring above) serves as the degree mark, with no unit
                                // letter after it.
                                tempNowText = tempNowText + "\u02da";
                                tempHighText = tempHighText + "\u02da";
                                tempLowText = tempLowText + "\u02da";
                            }

                        } catch (Exception e) {
                            // A failure is only logged, and drawing and caching go on. The texts
                            // stay "--" if it hit before they were set, but icon and clouds may
                            // already hold fetched values.
                            System.out.println("ERROR: cannot update widget - likely network connection failure");
                        }

                        views.setTextViewText(R.id.appwidget_temp_now, tempNowText);
                        // Example: a high of 21 and a low of 12 give "↑ 21˚ / 12˚ ↓".
                        String dailyTempText = "\u2191 " + tempHighText + " / " + tempLowText + " \u2193";
                        views.setTextViewText(R.id.appwidget_temp_daily_high_low, dailyTempText);

                        int wx = getWeatherIcon(icon, clouds);
                        views.setImageViewResource(R.id.appwidget_weather_icon, wx);
                        // Cached even after a failed fetch, so updates within the next ten minutes
                        // repeat the same placeholders.
                        lastTempNowText = tempNowText;
                        lastDailyTempText = dailyTempText;
                        lastWeatherIcon = wx;
                    } else {
                        // Within ten minutes of the last attempt, the cached results are redrawn
                        // without any network call.
                        Thread.sleep(400);
                        views.setTextViewText(R.id.appwidget_temp_now, lastTempNowText);
                        views.setTextViewText(R.id.appwidget_temp_daily_high_low, lastDailyTempText);
                        views.setImageViewResource(R.id.appwidget_weather_icon, lastWeatherIcon);
                    }


                    // Show the weather views again
                    views.setViewVisibility(R.id.appwidget_temp_now, View.VISIBLE);
                    views.setViewVisibility(R.id.appwidget_temp_daily_high_low, View.VISIBLE);
                    views.setViewVisibility(R.id.appwidget_weather_icon, View.VISIBLE);


                    Intent intent = new Intent(context, AtAGlanceWidget.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    // Pass only this widget's id as an array under EXTRA_APPWIDGET_IDS,
                    // so tapping refreshes this widget through onUpdate()
                    int[] ids = new int[] { appWidgetId };

                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    // Using the widget id as the request code keeps a separate PendingIntent for
                    // each widget. FLAG_UPDATE_CURRENT refreshes the extras of an existing one
                    // with this id array.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.appwidget_refresh_tap_area, pendingIntent);

                    final Intent launchActivityIntent = new Intent(context, MainActivity.class);
                    // The request code and intent are the same for every widget, so they all share
                    // one PendingIntent that opens MainActivity.
                    final PendingIntent launchActivityPendingIntent = PendingIntent.getActivity(context, 0, launchActivityIntent, 0);
                    views.setOnClickPendingIntent(R.id.widgetRoot, launchActivityPendingIntent);

                    // Instruct the widget manager to update the widget
                    appWidgetManager.updateAppWidget(appWidgetId, views);

                } catch (Throwable throwable) {
                    // Errors outside the inner try, such as an interrupted sleep, end the task
                    // before updateAppWidget runs, so the views hidden by onUpdate stay hidden.
                    throw rethrow(throwable);
                }

            }

            // Rethrows any throwable, checked ones included, without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // T is inferred as RuntimeException at the call site, so the erased cast lets the
                // original throwable propagate unchanged.
                throw (T) thrown;
            }
        });
    }

    /**
     * Example: code 02d with 40 percent cloud gives ic_light_cloud_sun, and 04n with 100 gives
     * ic_cloud. Rain, thunder and snow codes map directly, and any unlisted code gives the plain
     * cloud.
     */
    public static final int getWeatherIcon(String code, int clouds) {

        int iconRes;
        Intrinsics.checkNotNullParameter(code, "code");
        if(CollectionsKt.listOf(new String[]{"01d", "02d", "03d", "04d"}).contains(code)) {

            // The bounds are inclusive: 10 still counts as sun, 11 to 50 as light cloud, 51 to 95
            // as heavy cloud, and above 95 as full cloud.
            if (clouds <= 10) {
                iconRes = R.drawable.ic_sun;
            } else if (clouds <= 50) {
                iconRes = R.drawable.ic_light_cloud_sun;
            } else if (clouds <= 95) {
                iconRes = R.drawable.ic_heavy_cloud_sun;
            } else {
                iconRes = R.drawable.ic_cloud;
            }

            return iconRes;
        } else if (CollectionsKt.listOf(new String[]{"01n", "02n", "03n", "04n"}).contains(code)) {
            if (clouds <= 10) {
                iconRes = R.drawable.ic_moon_and_stars;
            } else if (clouds <= 50) {
                iconRes = R.drawable.ic_light_cloud_moon;
            } else if (clouds <= 95) {
                iconRes = R.drawable.ic_heavy_cloud_moon;
            } else {
                iconRes = R.drawable.ic_cloud;
            }
            return iconRes;
        } else {
            // Both 09 codes share one showers icon, while 10d and 10n pick the sun or moon
            // variant.
            if (CollectionsKt.listOf(new String[]{"09d", "09n"}).contains(code)) {
                return R.drawable.ic_showers;
            } else if (Intrinsics.areEqual(code, "10d")) {
                return R.drawable.ic_cloud_sun_rain;
            } else if (Intrinsics.areEqual(code, "10n")) {
                return R.drawable.ic_cloud_moon_rain;
            } else if (CollectionsKt.listOf(new String[]{"11d", "11n"}).contains(code)) {
                return R.drawable.ic_thunderstorm;
            } else {
                return CollectionsKt.listOf(new String[]{"13d", "13n"}).contains(code) ? R.drawable.ic_snowflake : R.drawable.ic_cloud;
            }
        }
    }

    public static final int celsiusToFahrenheit(int celsius) {
        // Computed in double before rounding: -40 stays -40, and 37 gives 98.6, which rounds to
        // 99.
        return MathKt.roundToInt(celsius * 9.0 / 5 + 32);
    }


    public static final long getLastFetchMillis() {
        return lastFetchMillis;
    }

    /**
     * Zero, or any value more than ten minutes old, makes the next update fetch; a recent value
     * makes it reuse the cache.
     */
    public static final void setLastFetchMillis(long millis) {
        lastFetchMillis = millis;
    }

}
