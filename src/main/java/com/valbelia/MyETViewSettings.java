/*
 * Settings screen for choosing the recorder audio source and for switching automatic gain control
 * and noise suppression on or off. Each change is written both to the static fields in
 * MyETSetting, which the running process reads, and to the shared preferences file named by
 * MyETView.MYET_SHARED_PREF_NAME, under keys spelled like those fields. Spinner positions and
 * audio sources are translated by two methods that must stay inverse to each other: 0 CAMCORDER, 1
 * DEFAULT, 2 MIC, 3 VOICE_COMMUNICATION, 4 VOICE_RECOGNITION.
 */
package com.valbelia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

public class MyETViewSettings extends Activity implements AdapterView.OnItemSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Positions of this spinner index the entries of label_spinner_settings_rec_mode, so that
        // array's order has to match the index mapping below.
        Spinner spinner = findViewById(R.id.spinner1);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.label_spinner_settings_rec_mode,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Shows the current source; for example VOICE_RECOGNITION selects position 4.
        spinner.setSelection(getIndexOfRecorderMode());
        spinner.setOnItemSelectedListener(this);

        // Update the switch button with the values stored in the setting dataset
        // Switches for audio post-processing effects
        Switch agcSwitch = findViewById(R.id.switch1);
        Switch nsSwitch = findViewById(R.id.switch2);

        // Device support is checked on every creation, so the stored flags alone do not decide
        // what the switches show.
        boolean hasAGC = checkAGCAvailability();
        boolean hasNS = checkNSAvailability();
        boolean agc = checkSettingAGC();
        boolean ns = checkSettingNS();

        if (hasAGC) {
            agcSwitch.setEnabled(true);
            agcSwitch.setText(R.string.label_switch_settings_audiofx_agc);
            agcSwitch.setChecked(agc);
        } else {
            // On a device without the effect, only the switch is shown off and disabled;
            // MyETSetting.settings_enable_automatic_gain_control keeps whatever value it had.
            agcSwitch.setEnabled(false);
            if (agc) agcSwitch.setChecked(false);
            agcSwitch.setText(R.string.label_switch_settings_audiofx_agc_not_supported);
        }

        if (hasNS) {
            nsSwitch.setEnabled(true);
            nsSwitch.setText(R.string.label_switch_settings_audiofx_ns);
            nsSwitch.setChecked(ns);
        } else {
            // The same rule applies to noise suppression: only the switch changes, and the stored
            // flag is left as it was.
            nsSwitch.setEnabled(false);
            if (ns) nsSwitch.setChecked(false);
            nsSwitch.setText(R.string.label_switch_settings_audiofx_ns_not_supported);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings menu item is consumed with no further action; any other item goes to the
        // default handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.i("Settings", "Spinner item selected");

        // Position 3, for instance, becomes VOICE_COMMUNICATION, which is stored in the static
        // field and persisted.
        int audiosrc = getRecorderModeByIndex(position);

        MyETSetting.setSettings_recoder_mode(audiosrc);
        SharedPreferences preferences = getSharedPreferences(MyETView.MYET_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously on the UI thread, and its boolean result is ignored.
        editor.putInt("settings_recoder_mode", audiosrc).commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.i("Settings", "Spinner nothing selected");
    }

    protected boolean checkAGCAvailability() {
        if (AutomaticGainControl.isAvailable()) {
            Log.i("Settings", "Has Automatic Gain Control");
            return true;
        }
        return false;
    }

    protected boolean checkNSAvailability() {
        if (NoiseSuppressor.isAvailable()) {
            Log.i("Settings", "Has NoiseSuppressor");
            return true;
        }
        return false;
    }

    protected boolean checkSettingAGC() {
        return MyETSetting.settings_enable_automatic_gain_control;
    }

    protected boolean checkSettingNS() {
        return MyETSetting.settings_enable_noise_suppressor;
    }

    protected int getIndexOfRecorderMode() {
        // Any source not listed below falls back to position 2, the MIC entry.
        int index = 2;
        switch(MyETSetting.getSettings_recoder_mode()) {
            case AudioSource.MIC:
                index = 2;
                break;
            case AudioSource.DEFAULT:
                index = 1;
                break;
            case AudioSource.CAMCORDER:
                index = 0;
                break;
            case AudioSource.VOICE_RECOGNITION:
                index = 4;
                break;
            case AudioSource.VOICE_COMMUNICATION:
                index = 3;
                break;
        }
        return index;
    }

    /**
     * Has the public void (View) form Android requires of layout onClick handlers; the View must
     * be a Switch, or the cast throws ClassCastException.
     */
    public void onToggleAGC(View view) {
        Log.i("Settings", "Toggle AGC");
        // The switch's state after the click decides both the static flag and the persisted value.
        boolean on = ((Switch) view).isChecked();
        if (on) {
            // Enable AGC
            MyETSetting.settings_enable_automatic_gain_control = true;
        } else {
            // Disable AGC
            MyETSetting.settings_enable_automatic_gain_control = false;
        }

        SharedPreferences preferences = getSharedPreferences(MyETView.MYET_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("settings_enable_automatic_gain_control", on).commit();
    }

    public void onToggleNS(View view) {
        Log.i("Settings", "ToggleNS");
        boolean ns = ((Switch)view).isChecked();
        if (ns) {
            // Enable noise suppressor effect
            MyETSetting.settings_enable_noise_suppressor = true;
        } else {
            // Disable noise suppressor effect
            MyETSetting.settings_enable_noise_suppressor = false;
        }

        SharedPreferences preferences = getSharedPreferences(MyETView.MYET_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("settings_enable_noise_suppressor", ns).commit();
    }

    protected int getRecorderModeByIndex(int idx) {
        // Unknown positions fall back to MIC, which keeps the round trip with
        // getIndexOfRecorderMode intact: MIC maps to 2, and 2 maps back to MIC.
        int mode = AudioSource.MIC;
        switch(idx) {
            case 1:
                mode = AudioSource.DEFAULT;
                break;
            case 2:
                mode = AudioSource.MIC;
                break;
            case 0:
                mode = AudioSource.CAMCORDER;
                break;
            case 4:
                mode = AudioSource.VOICE_RECOGNITION;
                break;
            case 3:
                mode = AudioSource.VOICE_COMMUNICATION;
                break;
        }
        return mode;
    }
}
