/*
 * Runs a two-mode measuring screen: a bubble level driven by the gravity or accelerometer sensor,
 * and a camera-based distance tool built on an ARCore session. The screen is built in code;
 * switching tabs clears the content column and rebuilds it. Level mode smooths sensor samples,
 * subtracts saved reference offsets and redraws the readout at most every 70 ms. AR mode checks
 * support, camera permission and install state before it creates the session and GL surface, and
 * the renderer reports back through a callback that is posted to the main thread. Preferences hold
 * units, tolerance, reference offsets and up to 100 saved lengths as a JSON array.
 */
package com.norvilia.plumb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Session;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sensor callbacks and the lifecycle methods share the mode flags. arMode selects which
 * pipeline is live, and resumed gates every start of the sensor or of AR.
 */
public class MainActivity extends Activity implements SensorEventListener {
    static final int BG = Color.rgb(16, 26, 36);
    static final int SURFACE = Color.rgb(24, 40, 52);
    static final int TEXT = Color.rgb(240, 246, 246);
    static final int MUTED = Color.rgb(150, 174, 186);
    static final int LIME = Color.rgb(182, 243, 106);
    static final int BLUE = Color.rgb(121, 201, 244);

    /**
     * Bound to the main looper, so posted renderer updates and AR retry checks run on the UI
     * thread, where views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SharedPreferences prefs;
    private SensorManager sensors;
    private Sensor sensor;

    private LinearLayout root, content;
    private GLSurfaceView gl;
    private ArRenderer renderer;
    private ArOverlay overlay;
    private Session session;

    private Button levelTab, arTab, placeButton, saveButton, holdButton;
    private TextView status, reference, reading, axis, arReading, arStatus;
    private LevelView levelView;

    /**
     * installRequested makes the ARCore install prompt show once per attempt. cameraRequestPending
     * stops startAr from firing a second permission request while one is open. permissionDeclined
     * turns a later startAr into an unavailable message instead of another prompt.
     */
    private boolean resumed, glRunning, arMode, edge, held, depth, imperial, installRequested,
            cameraRequestPending, permissionDeclined;
    /**
     * False until the first sample arrives. It gates the hold button and calibration, and it picks
     * the filter weight in onSensorChanged.
     */
    private boolean sensorReady;
    /**
     * steady counts consecutive stationary samples and is capped at 100. arCount is the number of
     * pinned AR points, from 0 to 2.
     */
    private int steady, arCount, availabilityAttempts;
    /**
     * arDistance starts as NaN, meaning no measured length. Saving is refused until it is finite.
     */
    private double roll, pitch, edgeAngle, tolerance, arDistance = Double.NaN;
    /**
     * Low-pass-filtered sensor vector. It keeps its values across mode switches, so smoothing
     * resumes from the last sample.
     */
    private float[] filtered = new float[3];
    private double previousRoll, previousPitch;
    private long lastSensorUi;
    /**
     * Bumped whenever the AR surface is built or abandoned. Each renderer callback captures the
     * value current when it was built and discards updates once it changes.
     */
    private int arGeneration;

    private boolean arTracked;

    /**
     * The keep-screen-on flag stops the display from sleeping during a long reading. On API 30+
     * the window draws behind the system bars, and buildRoot pads for them.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        prefs = getSharedPreferences("plumb", MODE_PRIVATE);
        imperial = prefs.getBoolean("imperial", false);
        // Tolerance is in degrees; the default is ±0.2°.
        tolerance = prefs.getFloat("tolerance", .2f);
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The gravity sensor is preferred; the raw accelerometer is the fallback. If both are
        // missing, sensor stays null and level mode shows an unavailable message.
        sensor = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (sensor == null) sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        buildRoot();
        showLevel();
    }

    /**
     * Converts density-independent units to pixels, rounded to the nearest whole pixel. For
     * example, 22 at density 2.75 gives 60.5, which rounds to 61.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable bg(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The tabular-figures feature gives digits equal widths, so a live reading does not shift
     * sideways as its value changes.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setFontFeatureSettings("tnum");
        return view;
    }

    private TextView title(String value, int size) {
        TextView view = text(value, size, TEXT);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    /**
     * A primary button is lime with dark text. A secondary one uses the surface colour with light
     * text. tabColors repeats this pairing to mark the active tab.
     */
    private Button button(String value, boolean primary, View.OnClickListener click) {
        Button view = new Button(this); view.setText(value); view.setTextSize(14);
        view.setAllCaps(false); view.setTextColor(primary ? BG : TEXT);
        view.setBackground(bg(primary ? LIME : SURFACE, 14));
        view.setMinHeight(dp(50)); view.setPadding(dp(12), dp(8), dp(12), dp(8));
        view.setOnClickListener(click);
        return view;
    }

    private LinearLayout column() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private LinearLayout row() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.HORIZONTAL); value.setGravity(Gravity.CENTER_VERTICAL); return value; }
    private void gap(LinearLayout parent, int height) { parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(height))); }
    /**
     * Gives each child an equal share of the row width through weight 1 with width 0. Every child
     * except the first gets a 10 dp left margin.
     */
    private void fillRow(LinearLayout parent, View child, boolean first) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(50), 1);
        if (!first) params.leftMargin = dp(10);
        parent.addView(child, params);
    }

    /**
     * Builds the fixed header and the tab row once. The weighted content column below them is the
     * only part the mode screens replace.
     */
    private void buildRoot() {
        root = column(); root.setBackgroundColor(BG);
        root.setPadding(dp(22), dp(12), dp(22), dp(14));
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The base padding is reapplied with the current bar and cutout insets added. Because
            // the listener sets absolute values, repeated inset passes do not stack extra padding.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                root.setPadding(dp(22) + bars.left, dp(12) + bars.top, dp(22) + bars.right, dp(14) + bars.bottom);
                return insets;
            });
        }

        LinearLayout head = row();
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.logo);
        logo.setContentDescription("Plumb logo");
        head.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout titles = column();
        TextView brand = title("plumb", 29); brand.setLetterSpacing(-.045f);
        titles.addView(brand);
        TextView maker = text("A FERNHILL LABS TOOL", 9, MUTED); maker.setLetterSpacing(.14f);
        titles.addView(maker);
        head.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(button("Saved", false, view -> { history(); }), new LinearLayout.LayoutParams(dp(70), dp(46)));
        root.addView(head);
        gap(root, 21);

        LinearLayout tabs = row();
        levelTab = button("◎  Level", true, view -> { showLevel(); });
        arTab = button("⌗  AR measure", false, view -> { showAr(); });
        fillRow(tabs, levelTab, true); fillRow(tabs, arTab, false);
        root.addView(tabs);
        gap(root, 18);

        content = column();
        // Height 0 with weight 1 lets the content column take whatever height is left below the
        // header and tabs.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Swaps the primary and secondary styles between the two tabs according to arMode.
     */
    private void tabColors() {
        levelTab.setBackground(bg(arMode ? SURFACE : LIME, 14));
        levelTab.setTextColor(arMode ? TEXT : BG);
        arTab.setBackground(bg(arMode ? LIME : SURFACE, 14));
        arTab.setTextColor(arMode ? BG : TEXT);
    }

    /**
     * Also serves as a refresh: the flat and long-edge buttons call it again to rebuild the page
     * for the new mode. The generation bump makes late renderer updates from a torn-down AR
     * surface drop themselves. The session is closed and gl and renderer are cleared, so a later
     * visit to AR creates everything anew.
     */
    private void showLevel() {
        arGeneration++;
        pauseAr();
        if (session != null) { session.close(); session = null; }
        gl = null; renderer = null; arMode = false; held = false;
        content.removeAllViews(); tabColors();

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout page = column(); scroll.addView(page);
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout heading = row();
        heading.addView(title("Find your balance.", 25), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        heading.addView(button("Settings", false, view -> settings()), new LinearLayout.LayoutParams(dp(82), dp(46)));
        page.addView(heading);
        gap(page, 6); page.addView(text("A little tilt. A clear answer.", 14, MUTED));
        gap(page, 18);

        LinearLayout modes = row();
        // The dot prefix and primary styling mark the selected mode. The choice also resets held,
        // so a switch never starts frozen.
        Button flat = button(edge ? "Flat surface" : "●  Flat surface", !edge,
                view -> { edge = false; held = false; showLevel(); });
        Button side = button(edge ? "●  Long edge" : "Long edge", edge,
                view -> { edge = true; held = false; showLevel(); });
        fillRow(modes, flat, true); fillRow(modes, side, false);
        page.addView(modes); gap(page, 14);

        LinearLayout card = column();
        card.setPadding(dp(16), dp(15), dp(16), dp(16));
        card.setBackground(bg(SURFACE, 24));
        status = text("WAITING FOR SENSOR", 11, MUTED); status.setLetterSpacing(.12f);
        status.setGravity(Gravity.CENTER); card.addView(status);
        levelView = new LevelView(this);
        card.addView(levelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(225)));
        reading = title("—", 65); reading.setGravity(Gravity.CENTER);
        reading.setLetterSpacing(-.045f); card.addView(reading);
        axis = text("Waiting for a stable reading", 13, MUTED);
        axis.setGravity(Gravity.CENTER); card.addView(axis);
        gap(card, 14);
        reference = text("", 12, MUTED); reference.setGravity(Gravity.CENTER);
        card.addView(reference); page.addView(card); gap(page, 15);

        LinearLayout actions = row();
        fillRow(actions, button("Set reference", true, view -> calibrate()), true);
        // Taps before the first sensor sample are ignored. Toggling only flips held;
        // onSensorChanged then skips all UI updates while held is true.
        holdButton = button("Hold reading", false, view -> {
            if (!sensorReady) return; held = !held; holdButton.setText(held ? "Resume live" : "Hold reading");
            if (held) status.setText("READING HELD");
        });
        fillRow(actions, holdButton, false); page.addView(actions); gap(page, 16);

        TextView guide = text(edge
                ? "Rest the long, straight side of the phone against the surface. 0° is horizontal; ±90° is vertical."
                : "Lay the back of the phone on the surface. Remove a rocking case or camera bump before setting a reference.",
                13, MUTED);
        page.addView(guide); gap(page, 10);

        // With no sensor the hold button is disabled and nothing is registered. Otherwise the
        // sensor is registered only if the activity is resumed; onResume registers it later
        // otherwise.
        if (sensor == null) {
            status.setText("SENSOR UNAVAILABLE"); reading.setText("—");
            axis.setText("This device has no gravity or accelerometer sensor.");
            holdButton.setEnabled(false);
        } else if (resumed) registerSensor();
    }

    /**
     * Unregisters first, so repeated calls from showLevel and onResume leave a single
     * registration. Nothing is registered while AR mode owns the screen.
     */
    private void registerSensor() {
        if (sensor != null && !arMode) {
            sensors.unregisterListener(this);
            sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * On the first sample alpha is 1, so filtered copies the raw values. After that each axis
     * moves 18% of the way toward the new value. For example, filtered 9.00 with a raw 10.00 gives
     * 9.18.
     */
    @Override public void onSensorChanged(SensorEvent event) {
        float alpha = sensorReady ? .18f : 1f;
        for (int i = 0; i < 3; i++) filtered[i] += alpha * (event.values[i] - filtered[i]);
        sensorReady = true;
        double[] angles = MeasureMath.angles(filtered[0], filtered[1], filtered[2]);
        roll = angles[0]; pitch = angles[1]; edgeAngle = angles[2];
        // A sample counts as stationary only if MeasureMath.stable accepts the raw vector and both
        // filtered angles moved under 0.25° since the last sample. Any other sample resets the
        // counter to zero.
        boolean stationary = MeasureMath.stable(event.values[0], event.values[1], event.values[2])
                && Math.abs(roll - previousRoll) < .25 && Math.abs(pitch - previousPitch) < .25;
        steady = stationary ? Math.min(100, steady + 1) : 0;
        previousRoll = roll; previousPitch = pitch;

        // Steady tracking above still runs while the reading is held, in AR mode, or inside 70 ms
        // of the last redraw. Only the visible update is skipped, which caps redraws near 14 per
        // second.
        if (held || arMode || SystemClock.elapsedRealtime() - lastSensorUi < 70) return;
        lastSensorUi = SystemClock.elapsedRealtime();
        // Saved reference offsets are subtracted from the raw angles; a missing key reads as 0.
        // Long-edge mode uses only edgeAngle, and flat mode combines roll and pitch into one tilt.
        double primary = edge ? edgeAngle - prefs.getFloat("edgeZero", 0) : roll - prefs.getFloat("rollZero", 0);
        double secondary = edge ? 0 : pitch - prefs.getFloat("pitchZero", 0);
        double signed = edge ? primary : MeasureMath.tilt(primary, secondary);
        boolean level = Math.abs(signed) <= tolerance;
        // Values under 0.05° in either direction print as 0.0, which avoids a flickering "-0.0°".
        reading.setText(String.format(Locale.US, "%.1f°", Math.abs(signed) < .05 ? 0 : signed));
        reading.setTextColor(level ? LIME : TEXT);
        // The status stays on "settling" until 12 consecutive stationary samples are seen. In
        // long-edge mode an angle within tolerance of ±90° reads as plumb.
        status.setText(steady < 12 ? "SETTLING · HOLD STILL"
                : level ? "LOOKING LEVEL"
                : edge && Math.abs(Math.abs(signed) - 90) <= tolerance ? "LOOKING PLUMB" : "LIVE INCLINATION");
        status.setTextColor(level ? LIME : MUTED);
        // The long-edge slope is tan(angle) × 100, with the angle clamped to 89.9° so the value
        // stays finite near vertical. For example, 45° gives 100.0%.
        axis.setText(edge ? String.format(Locale.US, "%.1f%% slope  ·  long-edge angle",
                Math.tan(Math.toRadians(Math.min(89.9, Math.abs(signed)))) * 100)
                : String.format(Locale.US, "ROLL %+.1f°     /     PITCH %+.1f°", primary, secondary));
        boolean calibrated = prefs.getBoolean(edge ? "edgeCalibrated" : "flatCalibrated", false);
        reference.setText((calibrated ? "Custom reference  ·  tolerance ±" : "Device reference  ·  tolerance ±")
                + String.format(Locale.US, "%.1f", tolerance) + "°");
        levelView.update(primary, secondary, edge, level);
        reading.setContentDescription(String.format(Locale.US, "Inclination %.1f degrees", signed));
    }

    /**
     * Refuses to save a zero unless the reading is live, settled, and within 15° of level. A
     * wildly tilted surface therefore cannot become the reference.
     */
    private void calibrate() {
        if (!sensorReady || held || steady < 12) {
            message("Hold still first", "Resume the live reading and keep the phone still before setting a reference.");
            return;
        }
        double angle = edge ? edgeAngle : roll;
        if (Math.abs(angle) > 15 || (!edge && (Math.abs(roll) > 15 || Math.abs(pitch) > 15))) {
            message("Use a nearly level surface",
                    "Set the reference on a known horizontal surface, within 15° of level. This prevents an accidental tilted zero.");
            return;
        }
        new AlertDialog.Builder(this).setTitle("Set this as level?")
                .setMessage("Use a surface you already know is level. This sets the current position as zero for " +
                        (edge ? "long-edge" : "flat-surface") + " mode; it does not independently prove the surface is level.")
                .setNegativeButton("Cancel", null).setPositiveButton("Set reference", (dialog, which) -> {
                    // The same checks run again on confirm, because the phone may have moved while
                    // the dialog was open. The values saved are the angles at the moment of the
                    // tap.
                    if (steady < 12 || (edge ? Math.abs(edgeAngle) > 15 : Math.abs(roll) > 15 || Math.abs(pitch) > 15)) {
                        message("Phone moved", "Return to the known level surface and hold still, then try again."); return;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    // Only the current mode's keys are written, so the flat and long-edge
                    // references stay independent.
                    if (edge) editor.putFloat("edgeZero", (float) edgeAngle).putBoolean("edgeCalibrated", true);
                    else editor.putFloat("rollZero", (float) roll).putFloat("pitchZero", (float) pitch)
                            .putBoolean("flatCalibrated", true);
                    editor.apply(); toast("Reference saved");
                }).show();
    }

    private void settings() {
        String[] items = { "Units: " + (imperial ? "feet & inches" : "metric"),
                "Level tolerance: ±" + String.format(Locale.US, "%.1f", tolerance) + "°",
                "Reset level references", "About & measurement tips" };
        // The item index maps to the entries in the array above: 0 toggles units, 1 picks a
        // tolerance, 2 resets both references and 3 shows tips.
        new AlertDialog.Builder(this).setTitle("Make it yours").setItems(items, (dialog, which) -> {
            if (which == 0) { imperial = !imperial; prefs.edit().putBoolean("imperial", imperial).apply();
                toast(imperial ? "Feet & inches" : "Metric units"); }
            if (which == 1) {
                String[] values = { "±0.1°", "±0.2°", "±0.5°", "±1.0°" };
                // Parallel to values: the picked index selects the numeric tolerance in degrees
                // that is shown at the same position.
                double[] tolerances = { .1, .2, .5, 1 };
                new AlertDialog.Builder(this).setTitle("Level tolerance").setItems(values, (picker, choice) -> {
                    tolerance = tolerances[choice]; prefs.edit().putFloat("tolerance", (float) tolerance).apply();
                }).show();
            }
            if (which == 2) new AlertDialog.Builder(this).setTitle("Reset both references?")
                    .setMessage("Return flat-surface and long-edge modes to the device sensor reference.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Reset", (picker, choice) ->
                            prefs.edit().remove("rollZero").remove("pitchZero").remove("edgeZero")
                                    .remove("flatCalibrated").remove("edgeCalibrated").apply()).show();
            if (which == 3) message("Plumb 1.0", "Use a known level surface for calibration.\n\nFor AR, use good light and textured, stationary surfaces. Move slowly to let the phone map the scene, and check a known length before relying on a result.\n\nAR distances are estimates, not surveyed measurements. Avoid glass, mirrors and moving objects. Accuracy varies with the device and conditions.\n\nMeasurements stay on this device. Camera images are used for AR tracking and are not saved or uploaded by Plumb.\n\nMade by Fernhill Labs.");
        }).show();
    }

    /**
     * Stops the level sensor before the camera takes over. The layout it builds has exactly five
     * children: heading, gap, hint, gap and status. arUnavailable and buildArSurface trim back to
     * these five children.
     */
    private void showAr() {
        if (arMode) return;
        permissionDeclined = false;
        sensors.unregisterListener(this); arMode = true; held = false;
        content.removeAllViews(); tabColors();
        LinearLayout head = row();
        head.addView(title("Give space a number.", 23), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(button("Units", false, view -> {
            imperial = !imperial; prefs.edit().putBoolean("imperial", imperial).apply();
            // arReading exists only after a surface has been built. Before that the units toggle
            // just saves the preference.
            if (arReading != null) arReading.setText(MeasureMath.length(arDistance, imperial));
        }), new LinearLayout.LayoutParams(dp(65), dp(44)));
        content.addView(head); gap(content, 8);
        content.addView(text("Aim at a surface. Pin two points.", 14, MUTED)); gap(content, 16);
        arStatus = text("Checking AR support…", 14, MUTED); arStatus.setGravity(Gravity.CENTER);
        content.addView(arStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
        if (resumed) startAr();
    }

    /**
     * Returns early when AR is off, the activity is paused, rendering is already running, or a
     * permission prompt is open. The steps run in order: availability, camera permission, ARCore
     * install, session setup, then surface and rendering.
     */
    private void startAr() {
        if (!arMode || !resumed || glRunning || cameraRequestPending) return;
        try {
            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(this);
            // A transient availability result is retried up to six times, 700 ms apart, which is
            // about 4.2 s in all. The posted retry checks again that AR is still showing and the
            // activity resumed.
            if (availability.isTransient() && availabilityAttempts++ < 6) {
                handler.postDelayed(() -> { if (arMode && resumed) startAr(); }, 700); return;
            }
            if (!availability.isSupported()) { arUnavailable("AR measuring is not supported on this device. The level still works with its motion sensors."); return; }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (permissionDeclined) {
                    arUnavailable("Camera permission is off. Level still works. Use Try AR again to grant access.");
                    return;
                }
                arStatus.setText("Camera access is needed to find surfaces. Level mode does not use the camera.");
                cameraRequestPending = true;
                requestPermissions(new String[] { Manifest.permission.CAMERA }, 41);
                return;
            }
            if (session == null) {
                // The install prompt is requested only on the first pass. On INSTALL_REQUESTED the
                // method stops, and onResume calls startAr again when the activity returns.
                ArCoreApk.InstallStatus install = ArCoreApk.getInstance().requestInstall(this, !installRequested);
                if (install == ArCoreApk.InstallStatus.INSTALL_REQUESTED) { installRequested = true; return; }
                session = new Session(this);
                Config config = new Config(session);
                config.setFocusMode(Config.FocusMode.AUTO);
                config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL);
                // Depth is used only if the device supports automatic depth mode. The flag also
                // picks the badge text in buildArSurface.
                depth = session.isDepthModeSupported(Config.DepthMode.AUTOMATIC);
                if (depth) config.setDepthMode(Config.DepthMode.AUTOMATIC);
                session.configure(config);
            }
            session.resume();
            // The surface is built once per session lifetime. A later resume reuses it and
            // restarts its GL thread.
            if (gl == null) buildArSurface();
            gl.onResume(); glRunning = true;
        } catch (Exception error) {
            Log.w("Plumb", "AR startup failed", error);
            pauseAr(); if (session != null) { session.close(); session = null; } gl = null; renderer = null;
            arUnavailable("AR could not start. Install or update Google Play Services for AR, close other camera apps, and try again. Level mode remains available.");
        }
    }

    /**
     * Resets the measurement state and bumps the generation, which silences updates from any old
     * renderer. It then trims the content back to the five base views before adding the retry and
     * back buttons.
     */
    private void arUnavailable(String message) {
        arGeneration++; arCount = 0; arDistance = Double.NaN; arTracked = false;
        if (arStatus != null) arStatus.setText(message);
        while (content.getChildCount() > 5) content.removeViewAt(5);
        if (content.getChildCount() < 6) {
            gap(content, 18);
            content.addView(button("Try AR again", true, view -> {
                // Clears the retry counter, install flag and declined flag, so the retry can run
                // the full check sequence again, including the permission prompt.
                availabilityAttempts = 0; installRequested = false; permissionDeclined = false; startAr();
            }));
            gap(content, 10);
            content.addView(button("Back to level", false, view -> showLevel()));
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // The pending flag is cleared before the mode check, so a later startAr is not blocked. An
        // empty result array, as when the prompt is cancelled, counts as declined.
        if (code == 41) { cameraRequestPending = false; permissionDeclined = results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED; }
        if (code != 41 || !arMode) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startAr();
        else arUnavailable("Camera permission was declined. Level mode still works. To use AR, allow Camera in Android Settings → Apps → Plumb → Permissions.");
    }

    /**
     * Trims to the five base views, then adds the GL viewport, overlay, badge, reading and
     * controls below the status line.
     */
    private void buildArSurface() {
        int currentGeneration = ++arGeneration;
        while (content.getChildCount() > 5) content.removeViewAt(5);
        FrameLayout viewport = new FrameLayout(this); viewport.setBackground(bg(SURFACE, 22));
        gl = new GLSurfaceView(this); gl.setEGLContextClientVersion(2);
        // Keeping the EGL context across pauses lets GL resources survive a trip through onPause
        // and onResume.
        gl.setPreserveEGLContextOnPause(true);
        // The renderer callback may arrive off the main thread, so it is posted to the handler
        // before any view is touched. It writes the shared count, distance and tracking fields
        // that saveMeasurement reads.
        renderer = new ArRenderer(session, (message, ready, count, meters, startPoint, endPoint, tracked) -> handler.post(() -> {
            // Drop updates that arrive after this AR surface was replaced or torn down.
            if (!arMode || !glRunning || currentGeneration != arGeneration) return;
            arCount = count; arDistance = meters; arTracked = tracked; arStatus.setText(message);
            arStatus.setTextColor(ready ? LIME : MUTED); arReading.setText(MeasureMath.length(meters, imperial));
            placeButton.setText(count == 0 ? "＋  Place start point" : count == 1 ? "＋  Place end point" : "Two points pinned");
            placeButton.setEnabled(ready && count < 2); placeButton.setAlpha(ready && count < 2 ? 1f : .45f);
            // Saving needs two pinned points, current tracking and a finite distance;
            // saveMeasurement checks the same three conditions again.
            saveButton.setEnabled(count == 2 && tracked && Double.isFinite(meters));
            saveButton.setAlpha(saveButton.isEnabled() ? 1f : .4f);
            overlay.update(startPoint, endPoint, ready);
        }));
        gl.setRenderer(renderer);
        viewport.addView(gl, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = new ArOverlay(this); viewport.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView badge = text(depth ? "DEPTH + SURFACE TRACKING" : "SURFACE TRACKING", 10, BG);
        badge.setBackground(bg(LIME, 6)); badge.setPadding(dp(9), dp(5), dp(9), dp(5));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        badgeParams.setMargins(dp(12), dp(12), 0, 0); viewport.addView(badge, badgeParams);
        content.addView(viewport, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); gap(content, 10);

        arReading = title("—", 43); arReading.setGravity(Gravity.CENTER); content.addView(arReading);
        TextView disclaimer = text("AR ESTIMATE · VERIFY IMPORTANT DIMENSIONS", 10, MUTED);
        disclaimer.setGravity(Gravity.CENTER); content.addView(disclaimer);
        gap(content, 10);
        // The place button starts disabled, and the first renderer update enables it once the
        // renderer reports ready.
        placeButton = button("＋  Place start point", true, view -> { if (renderer != null) renderer.place(); });
        placeButton.setEnabled(false);
        content.addView(placeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        gap(content, 9);
        LinearLayout controls = row();
        fillRow(controls, button("Undo point", false, view -> { if (renderer != null) renderer.undo(); }), true);
        saveButton = button("Save length", false, view -> saveMeasurement());
        saveButton.setEnabled(false); fillRow(controls, saveButton, false);
        content.addView(controls); gap(content, 8);
    }

    /**
     * Safe to call repeatedly. glRunning keeps the GL pause to one call, and session pause errors
     * are ignored, so teardown paths continue.
     */
    private void pauseAr() {
        if (gl != null && glRunning) { gl.onPause(); glRunning = false; }
        if (session != null) try { session.pause(); } catch (Exception ignored) {}
    }

    private void saveMeasurement() {
        if (arCount != 2 || !arTracked || !Double.isFinite(arDistance)) return;
        // The distance is captured when the dialog opens, so renderer updates during naming do not
        // change the saved value.
        double meters = arDistance; EditText input = new EditText(this); input.setSingleLine(true);
        input.setHint("e.g. Living room shelf"); input.setTextColor(TEXT); input.setHintTextColor(MUTED);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });
        new AlertDialog.Builder(this).setTitle("Save " + MeasureMath.length(meters, imperial))
                .setMessage("This is an AR estimate. Give it a name for later.").setView(input)
                .setNegativeButton("Cancel", null).setPositiveButton("Save", (dialog, which) -> {
                    try {
                        JSONArray old = new JSONArray(prefs.getString("history", "[]"));
                        JSONObject item = new JSONObject();
                        // Names are trimmed and limited to 60 characters by the filter. A blank
                        // name is stored as "Untitled measurement".
                        item.put("label", input.getText().toString().trim().isEmpty() ? "Untitled measurement" : input.getText().toString().trim());
                        item.put("meters", meters); item.put("time", System.currentTimeMillis());
                        // The new entry goes first, followed by at most 99 older ones. The newest
                        // entry is listed first and the list never exceeds 100.
                        JSONArray fresh = new JSONArray(); fresh.put(item);
                        for (int i = 0; i < Math.min(99, old.length()); i++) fresh.put(old.get(i));
                        prefs.edit().putString("history", fresh.toString()).apply();
                        toast("Saved on this device");
                    } catch (JSONException error) { toast("Could not save this measurement"); }
                }).show();
    }

    /**
     * Parses the stored array once; the list labels and the tap handler both use that same parsed
     * copy. A parse failure shows a message instead of a list.
     */
    private void history() {
        try {
            JSONArray old = new JSONArray(prefs.getString("history", "[]"));
            if (old.length() == 0) { message("Your measurements", "Saved AR lengths will appear here. Up to 100 measurements are kept on this device."); return; }
            String[] labels = new String[old.length()];
            for (int i = 0; i < old.length(); i++) {
                JSONObject item = old.getJSONObject(i);
                // Lengths are formatted with the current unit setting, not the one active when
                // they were saved, because only meters are stored.
                labels[i] = item.getString("label") + "  ·  " + MeasureMath.length(item.getDouble("meters"), imperial)
                        + "\n" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(new Date(item.getLong("time"))) + "  ·  AR estimate";
            }
            new AlertDialog.Builder(this).setTitle("Saved measurements").setItems(labels, (dialog, which) -> {
                try {
                    JSONObject item = old.getJSONObject(which);
                    String share = item.getString("label") + ": " + MeasureMath.length(item.getDouble("meters"), imperial)
                            + " (AR estimate, measured with Plumb)";
                    new AlertDialog.Builder(this).setTitle(item.getString("label")).setMessage(share)
                            .setPositiveButton("Share", (picker, choice) -> {
                                // Sends the plain-text summary through the system chooser, so the
                                // user picks the receiving app.
                                Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_TEXT, share); startActivity(Intent.createChooser(send, "Share measurement"));
                            }).setNegativeButton("Close", null).show();
                } catch (JSONException ignored) {}
            }).setNegativeButton("Close", null).setNeutralButton("Clear history", (dialog, which) ->
                    new AlertDialog.Builder(this).setTitle("Delete saved measurements?")
                            .setMessage("This removes the measurements stored on this device.")
                            .setNegativeButton("Cancel", null).setPositiveButton("Delete", (picker, choice) -> prefs.edit().remove("history").apply()).show()).show();
        } catch (JSONException error) { message("History unavailable", "Saved measurements could not be read."); }
    }

    private void message(String heading, String body) {
        new AlertDialog.Builder(this).setTitle(heading).setMessage(body).setPositiveButton("Got it", null).show();
    }

    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }

    /**
     * Restarts whichever pipeline the current mode needs. This is also the path that resumes AR
     * after an install or permission round trip.
     */
    @Override protected void onResume() {
        super.onResume(); resumed = true;
        if (arMode) startAr(); else registerSensor();
    }

    @Override protected void onPause() {
        // resumed is cleared first, so startAr calls posted before the pause see it and stop.
        resumed = false; sensors.unregisterListener(this); pauseAr(); super.onPause();
    }

    /**
     * Removing pending callbacks drops any queued availability retry and renderer update before
     * the session is closed.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); pauseAr(); if (session != null) session.close(); super.onDestroy(); }
    @Override public void onAccuracyChanged(Sensor ignored, int accuracy) {}
}
