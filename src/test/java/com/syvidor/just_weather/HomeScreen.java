/*
 * Runs one pass of what a user would do, under Robolectric, against the server given in
 * openweathermap.url. It fills MainActivity from the lat, lon and celsius properties and saves,
 * places a widget, prints what it shows after placement and again after a refresh tap, then taps
 * its root and prints the activity that would start.
 */
package com.syvidor.just_weather;

import static com.syvidor.just_weather.AtAGlanceWidgetTest.icon;
import static com.syvidor.just_weather.AtAGlanceWidgetTest.shown;
import static com.syvidor.just_weather.AtAGlanceWidgetTest.tap;
import static com.syvidor.just_weather.AtAGlanceWidgetTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.syvidor.myapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the home screen's and the user's part under Robolectric, which has neither.
 * mvn -q test -Dtest=HomeScreen -Dopenweathermap.url=http://localhost:PORT -Dlat=.. -Dlon=.. [-Dcelsius=false]
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.latitude)).setText(System.getProperty("lat"));
        ((EditText) activity.findViewById(R.id.longitude)).setText(System.getProperty("lon"));
        ((CheckBox) activity.findViewById(R.id.celsius)).setChecked(!"false".equals(System.getProperty("celsius")));
        // Saving also clears the last fetch time, so the widget placed next fetches at once.
        tap(activity.getWindow().getDecorView(), R.id.save);

        // Placed only after saving, so its first update reads the saved place and unit.
        int id = shadowOf(AppWidgetManager.getInstance(activity)).createWidget(AtAGlanceWidget.class, R.layout.at_a_glance_widget);
        View widget = print("placed", shown(id));
        // The refresh comes within the ten-minute limit, so the second printed line shows whether
        // the widget kept the last fetch.
        tap(widget, R.id.appwidget_refresh_tap_area);
        print("refreshed", shown(id));
        tap(widget, R.id.widgetRoot);
        // Robolectric records rather than starts activities, so the class name of the next started
        // activity is what gets printed.
        System.out.println("tapped: starts " + shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Prints current temperature, the high/low text and the icon's resource entry name, such as
     * ic_sun, then returns the widget for chaining.
     */
    private static View print(String when, View widget) {
        System.out.println(when + ": " + text(widget, R.id.appwidget_temp_now) + "  " + text(widget, R.id.appwidget_temp_daily_high_low)
                + "  " + widget.getResources().getResourceEntryName(icon(widget)));
        return widget;
    }
}
