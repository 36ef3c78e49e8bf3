/*
 * Robolectric tests for the widget and MainActivity against a local HTTP server that records each
 * query string and replies with the JSON in `answer`. Setup points the openweathermap.url property
 * at that server and clears the last fetch time. Each test writes the place and unit, places a
 * widget through the shadow AppWidgetManager, polls until the update has drawn, then compares the
 * temperature texts and the icon's resource id. The queries list shows how many fetches actually
 * reached the server.
 */
package com.syvidor.just_weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syvidor.myapp.MainActivity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtAGlanceWidgetTest {

    /**
     * Epoch seconds, the unit of the JSON "dt" fields; DAY is one day in the same unit.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    private static final long DAY = 24 * 3600;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    /**
     * The server's handler thread adds entries while the test thread reads them, hence a
     * thread-safe list; `answer` is volatile for the same reason.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    // Now 20˚C, today 25˚C / 14˚C, clear day; an empty answer fails with status 500
    private volatile String answer = oneCall(293.15, "01d", 5, NOW, 298.15, 287.15);
    private HttpServer server;

    @Before
    public void serveOneCall() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/onecall", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty answer becomes a bare
            // 500.
            exchange.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("openweathermap.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // Clears any fetch time left by an earlier test, so the first placement here is not held
        // back by the ten-minute limit.
        WeatherWidgetHelper.setLastFetchMillis(0);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Cleared so later runs do not send requests to a server that has stopped.
        System.clearProperty("openweathermap.url");
    }

    /**
     * Temperatures are in Kelvin, e.g. 293.15 is shown as 20˚. Hourly entries carry only "temp",
     * and "daily" holds one entry dated dailyDt; with no hourly values the array is empty.
     */
    private static String oneCall(double tempNow, String icon, int clouds, long dailyDt, double max, double min, double... hourly) {
        StringBuilder hours = new StringBuilder();
        for (double temp : hourly) {
            hours.append(hours.length() == 0 ? "" : ",").append("{\"temp\":").append(temp).append('}');
        }
        return "{\"current\":{\"temp\":" + tempNow + ",\"clouds\":" + clouds + ",\"weather\":[{\"icon\":\"" + icon + "\"}]},"
                + "\"daily\":[{\"dt\":" + dailyDt + ",\"temp\":{\"max\":" + max + ",\"min\":" + min + "}}],"
                + "\"hourly\":[" + hours + "]}";
    }

    /**
     * commit writes synchronously, so the update that runs when the widget is placed reads these
     * values.
     */
    private int placeWidget(String locationId, boolean celsius) {
        preferences.edit().putString("prefs_key_location_id", locationId).putBoolean("prefs_key_is_celsius", celsius).commit();
        return shadowOf(AppWidgetManager.getInstance(context)).createWidget(AtAGlanceWidget.class, R.layout.at_a_glance_widget);
    }

    /** Waits for the background update to make the weather views visible again. */
    static View shown(int appWidgetId) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds before failing.
        for (int i = 0; i < 100; i++) {
            View widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(appWidgetId);
            if (widget.findViewById(R.id.appwidget_weather_icon).getVisibility() == View.VISIBLE) {
                return widget;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the widget's update never finished");
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static int icon(View widget) {
        // Yields the resource id the drawable was loaded from, so it can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) widget.findViewById(R.id.appwidget_weather_icon)).getDrawable()).getCreatedFromResId();
    }

    private static void assertShows(View widget, String now, String highLow, int icon) {
        assertEquals(now, text(widget, R.id.appwidget_temp_now));
        assertEquals(highLow, text(widget, R.id.appwidget_temp_daily_high_low));
        assertEquals(icon, icon(widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.appwidget_temp_now).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.appwidget_temp_daily_high_low).getVisibility());
    }

    static void tap(View view, int id) {
        view.findViewById(id).performClick();
        // Runs the main looper's pending work, so the click's effects are in place before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheSavedPlaceInCelsius() throws Exception {
        // 293.15, 298.15 and 287.15 K become 20, 25 and 14 ˚C.
        assertShows(shown(placeWidget("52.52___13.41", true)), "20\u02da", "\u2191 25\u02da / 14\u02da \u2193", R.drawable.ic_sun);
        // The query holds lat, lon, exclude=minutely and appid in this order.
        assertEquals("lat=52.52&lon=13.41&exclude=minutely&appid=YOUR_OPENWEATHERMAP_API_KEY", queries.get(0));
    }

    @Test
    public void showsFahrenheitWithNowInsideTheDailyRange() throws Exception {
        // The daily max, 291.15 K or 18˚C, is below the current 20˚C, yet the high reads 68˚F,
        // i.e. 20˚C: the high is raised to the current temperature. The low, 14˚C, becomes 57˚F.
        answer = oneCall(293.15, "01n", 60, NOW, 291.15, 287.15);
        assertShows(shown(placeWidget("52.52___13.41", false)), "68\u02da", "\u2191 68\u02da / 57\u02da \u2193", R.drawable.ic_heavy_cloud_moon);
    }

    @Test
    public void dailyForAnotherDayTakesTheNextEighteenHours() throws Exception {
        // Dated two days ahead, the daily entry does not count for today, so the range comes from
        // the first 18 hourly values: 10˚C at index 3 and 30˚C at index 17. Index 18, at 250 K,
        // lies past that window and is ignored.
        double[] hourly = new double[19];
        Arrays.fill(hourly, 293.15);
        hourly[3] = 283.15;
        hourly[17] = 303.15;
        hourly[18] = 250;
        answer = oneCall(293.15, "10d", 80, NOW + 2 * DAY, 298.15, 287.15, hourly);
        assertShows(shown(placeWidget("52.52___13.41", true)), "20\u02da", "\u2191 30\u02da / 10\u02da \u2193", R.drawable.ic_cloud_sun_rain);
    }

    @Test
    public void placeholdersWithoutPlaceOnFailedFetchAndForAnIdWithoutSeparator() throws Exception {
        // An empty place and a place without the separator show dashes without any query; only the
        // third placement, answered with 500, reaches the server, as the final size of 1 shows.
        // Each reset rules out the ten-minute limit as the cause.
        assertShows(shown(placeWidget("", true)), "--", "\u2191 -- / -- \u2193", R.drawable.ic_cloud);
        WeatherWidgetHelper.setLastFetchMillis(0);
        assertShows(shown(placeWidget("52.52", true)), "--", "\u2191 -- / -- \u2193", R.drawable.ic_cloud);
        WeatherWidgetHelper.setLastFetchMillis(0);
        answer = "";
        assertShows(shown(placeWidget("52.52___13.41", true)), "--", "\u2191 -- / -- \u2193", R.drawable.ic_cloud);
        assertEquals(1, queries.size());
    }

    @Test
    public void refreshTapFetchesAtMostEveryTenMinutes() throws Exception {
        int id = placeWidget("52.52___13.41", true);
        View widget = shown(id);
        // The new answer (10˚C now, 12/8˚C) is only seen once the limit is lifted.
        answer = oneCall(283.15, "10n", 90, NOW, 285.15, 281.15);
        tap(widget, R.id.appwidget_refresh_tap_area);
        assertShows(shown(id), "20\u02da", "\u2191 25\u02da / 14\u02da \u2193", R.drawable.ic_sun);
        // A widget placed within the ten minutes shows the last fetch too
        assertShows(shown(placeWidget("52.52___13.41", true)), "20\u02da", "\u2191 25\u02da / 14\u02da \u2193", R.drawable.ic_sun);
        assertEquals(1, queries.size());

        // With the fetch time cleared, the next tap fetches: 283.15, 285.15 and 281.15 K give 10,
        // 12 and 8˚C, and "10n" gives the moon-and-rain icon.
        WeatherWidgetHelper.setLastFetchMillis(0);
        tap(widget, R.id.appwidget_refresh_tap_area);
        assertShows(shown(id), "10\u02da", "\u2191 12\u02da / 8\u02da \u2193", R.drawable.ic_cloud_moon_rain);
        assertEquals(2, queries.size());
    }

    @Test
    public void tapOnWidgetOpensTheApp() throws Exception {
        // Tapping the widget's root view starts MainActivity.
        tap(shown(placeWidget("", true)), R.id.widgetRoot);
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appSavesPlaceAndUnitAndRefreshesPlacedWidgets() throws Exception {
        int id = placeWidget("52.52___13.41", true);
        shown(id);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText latitude = activity.findViewById(R.id.latitude);
        EditText longitude = activity.findViewById(R.id.longitude);
        CheckBox celsius = activity.findViewById(R.id.celsius);
        // The activity splits the saved "52.52___13.41" back into the two fields.
        assertEquals("52.52 13.41 true", latitude.getText() + " " + longitude.getText() + " " + celsius.isChecked());

        latitude.setText("48.14");
        longitude.setText("11.58");
        celsius.setChecked(false);
        tap(activity.getWindow().getDecorView(), R.id.save);
        assertEquals("48.14___11.58", preferences.getString("prefs_key_location_id", null));
        assertEquals(false, preferences.getBoolean("prefs_key_is_celsius", true));
        // No reset is needed here because saving clears the fetch time itself; the same answer in
        // Fahrenheit gives 20→68, 25→77 and 14→57. The second query carries the new place.
        assertShows(shown(id), "68\u02da", "\u2191 77\u02da / 57\u02da \u2193", R.drawable.ic_sun);
        assertEquals("lat=48.14&lon=11.58&exclude=minutely&appid=YOUR_OPENWEATHERMAP_API_KEY", queries.get(1));
    }

    @Test
    public void iconByCodeAndCloudThresholds() {
        // Entries at the same index belong together. For codes 01–04 the cases show the icon
        // following cloud cover rather than the code, with pairs on both sides of 10/11, 50/51 and
        // 95/96 percent; 09, 10, 11, 13 and 50 map to fixed icons, and 10 picks sun or moon by the
        // d/n suffix.
        int[] expected = {R.drawable.ic_sun, R.drawable.ic_light_cloud_sun, R.drawable.ic_light_cloud_sun, R.drawable.ic_heavy_cloud_sun, R.drawable.ic_cloud,
                R.drawable.ic_moon_and_stars, R.drawable.ic_light_cloud_moon, R.drawable.ic_heavy_cloud_moon, R.drawable.ic_heavy_cloud_moon, R.drawable.ic_cloud,
                R.drawable.ic_showers, R.drawable.ic_cloud_sun_rain, R.drawable.ic_cloud_moon_rain, R.drawable.ic_thunderstorm, R.drawable.ic_snowflake, R.drawable.ic_cloud};
        String[] codes = {"01d", "02d", "03d", "04d", "01d", "01n", "02n", "03n", "04n", "04n", "09n", "10d", "10n", "11d", "13n", "50d"};
        int[] clouds = {10, 11, 50, 95, 96, 0, 50, 51, 95, 100, 0, 0, 100, 0, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            // The message names the code and cloud value, so a failure shows which pair broke.
            assertEquals(codes[i] + " " + clouds[i], expected[i], WeatherWidgetHelper.getWeatherIcon(codes[i], clouds[i]));
        }
    }

    @Test
    public void celsiusToFahrenheitRounds() {
        // 20 is exact at 68 and -40 is where both scales meet; 14 gives 57.2 → 57 and 1 gives 33.8
        // → 34, so the result is rounded, not truncated.
        assertEquals(68, WeatherWidgetHelper.celsiusToFahrenheit(20));
        assertEquals(-40, WeatherWidgetHelper.celsiusToFahrenheit(-40));
        assertEquals(57, WeatherWidgetHelper.celsiusToFahrenheit(14));
        assertEquals(34, WeatherWidgetHelper.celsiusToFahrenheit(1));
    }
}
