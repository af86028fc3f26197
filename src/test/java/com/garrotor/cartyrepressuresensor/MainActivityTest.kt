/*
 * Drives MainActivity under Robolectric with a fake accelerometer that is registered before the
 * activity is set up. Button taps start a countdown, during which gravity readings are pushed to
 * the activity's listener. The main looper is advanced by hand so the countdown, snackbars,
 * background colour and saved preferences can be checked. Each test gets a fresh activity from
 * these fields.
 */
package com.garrotor.cartyrepressuresensor

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built but not created until start() calls setup(), so sensors and saved preferences can be
     * arranged first.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity = controller.get()
    private val sensorManager = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private val sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
    /**
     * Tests write here before start() to seed a saved reading, or read it after a measurement.
     */
    private val prefs = activity.getSharedPreferences("com.garrotor.autolullabyplayer.CAR_PREFS", Context.MODE_PRIVATE)

    private fun start() {
        // Must come before setup() so the activity finds an accelerometer when it registers.
        sensorManager.addSensor(sensor)
        controller.setup()
        // Runs work posted during creation, such as the snackbar shown on launch.
        ShadowLooper.idleMainLooper()
    }

    private fun view(id: Int): View = activity.findViewById(id)!!

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    private fun background() = (view(R.id.backgroundImage).background as ColorDrawable).color

    /** Taps a button, sends gravity readings (x, y, z) during the countdown and lets it end. */
    private fun measure(button: Int, vararg readings: FloatArray) {
        view(button).performClick()
        // One second into the countdown it shows 5, and both buttons stay disabled until it ends.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("5", text(R.id.textCount))
        assertFalse(view(R.id.setButton).isEnabled || view(R.id.checkButton).isEnabled)
        readings.forEach { sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, it).build()) }
        // Six more seconds let the countdown finish. By then the buttons must be back and the
        // sensor listener unregistered.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertTrue(view(R.id.setButton).isEnabled && view(R.id.checkButton).isEnabled)
        assertFalse(sensorManager.hasListener(activity))
    }

    @Test
    fun launchWithNothingSavedAsksForSetAndDisablesCheck() {
        start()
        assertEquals("Pressure measurement not set. Please set.", text(android.support.design.R.id.snackbar_text))
        assertFalse(view(R.id.checkButton).isEnabled)
    }

    @Test
    fun launchWithSavedReadingEnablesCheck() {
        prefs.edit().putFloat("com.garrotor.autolullabyplayer.CAR_ROLL_KEY", 2f).commit()
        start()
        assertTrue(view(R.id.checkButton).isEnabled)
    }

    @Test
    fun setSavesTheLastReadingAndSkipsFreeFall() {
        start()
        // The all-zero reading arrives last, yet the expected values belong to (1, 2, 9.5), so a
        // zero vector must not replace the stored measurement.
        measure(R.id.setButton, floatArrayOf(9f, 0f, 1f), floatArrayOf(1f, 2f, 9.5f), floatArrayOf(0f, 0f, 0f))
        assertEquals(-11.8f, prefs.getFloat("com.garrotor.autolullabyplayer.CAR_PITCH_KEY", 0f))
        assertEquals(-6.0f, prefs.getFloat("com.garrotor.autolullabyplayer.CAR_ROLL_KEY", 0f))
        assertEquals("", text(R.id.textCount))
        assertEquals(Color.WHITE, background())
        assertEquals("Measurement set.", text(android.support.design.R.id.snackbar_text))
    }

    @Test
    fun checkTurnsGreenWithinToleranceElseRed() {
        start()
        measure(R.id.setButton, floatArrayOf(1f, 2f, 9.5f))
        // A shift of 0.03 on x and y is expected to stay within tolerance, while the later shift
        // of 1 on x is not.
        measure(R.id.checkButton, floatArrayOf(1.03f, 2.03f, 9.5f))
        assertEquals(Color.GREEN, background())
        assertEquals(activity.getString(R.string.car_pressure_good_text), text(R.id.textCount))
        measure(R.id.checkButton, floatArrayOf(2f, 2f, 9.5f))
        assertEquals(Color.RED, background())
        assertEquals(activity.getString(R.string.take_your_car_text), text(R.id.textCount))
    }

    @Test
    fun rateOpensTheMarketElseTheWebStore() {
        start()
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        // Activity checking is still off, so the market intent is recorded as started.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_info))
        val id = "details?id=com.garrotor.cartyrepressuresensor"
        assertEquals("market://$id", shadowOf(activity).nextStartedActivity.dataString)

        // From here, starting an intent with no resolving activity throws. Only the web URL is
        // given a resolver, so the activity must fall back to it.
        shadowOf(activity.application).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/$id"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo() })
        activity.onOptionsItemSelected(menu.findItem(R.id.action_info))
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)
    }
}
