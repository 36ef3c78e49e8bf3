/*
 * Shows latitude and longitude fields and a Celsius checkbox, filled from the "preferences" file,
 * where the place is kept as one string of the form "lat___lon". On save it writes both values
 * back and broadcasts ACTION_APPWIDGET_UPDATE with the ids of every placed AtAGlanceWidget, so
 * they redraw for the new place and unit.
 */
package com.syvidor.myapp;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.syvidor.just_weather.AtAGlanceWidget;
import com.syvidor.just_weather.R;
import com.syvidor.just_weather.WeatherWidgetHelper;

/**
 * The screen the widget opens. It saves the place and unit where WeatherWidgetHelper reads them.
 */
public final class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final EditText latitude = findViewById(R.id.latitude);
        final EditText longitude = findViewById(R.id.longitude);
        final CheckBox celsius = findViewById(R.id.celsius);

        final SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // The limit of -1 keeps trailing empty parts, and an empty stored value yields [""], so
        // index 0 always exists; a value such as "52.52" with no separator gives one element and
        // leaves longitude blank.
        String[] latLon = preferences.getString("prefs_key_location_id", "").split("___", -1);
        latitude.setText(latLon[0]);
        if (latLon.length > 1) {
            longitude.setText(latLon[1]);
        }
        // Defaults to true, so a first start shows Celsius.
        celsius.setChecked(preferences.getBoolean("prefs_key_is_celsius", true));

        // apply updates the in-memory preferences at once, so the broadcast sent below already
        // finds the new values even if the disk write is still pending.
        findViewById(R.id.save).setOnClickListener(view -> {
            preferences.edit()
                    .putString("prefs_key_location_id", latitude.getText() + "___" + longitude.getText())
                    .putBoolean("prefs_key_is_celsius", celsius.isChecked())
                    .apply();
            // Placed widgets fetch for the new place at once, not after the ten-minute limit.
            WeatherWidgetHelper.setLastFetchMillis(0);
            Intent intent = new Intent(this, AtAGlanceWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // If no widget is placed the id array is empty.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this)
                    .getAppWidgetIds(new ComponentName(this, AtAGlanceWidget.class)));
            sendBroadcast(intent);
        });
    }
}
