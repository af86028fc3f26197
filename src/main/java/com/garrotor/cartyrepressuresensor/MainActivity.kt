/*
 * Lets the user record a baseline tilt of the phone and later compare a new reading with it,
 * showing green on a match and red otherwise. The set and check buttons each register the
 * accelerometer listener and start a six-second countdown. During the countdown, onSensorChanged
 * keeps overwriting coordinates with the latest pitch and roll, in degrees rounded to one decimal.
 * When the set timer ends, that reading becomes savedCoordinates and is written to shared
 * preferences. When the check timer ends, isMatched compares the reading with savedCoordinates.
 * Both timers then re-enable the buttons and unregister the listener.
 */
package com.garrotor.cartyrepressuresensor

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.math.BigDecimal
import java.util.Locale
import kotlin.math.abs

class MainActivity : AppCompatActivity(), SensorEventListener {

    companion object {
        /**
         * Fixed vector passed as the geomagnetic reading to getRotationMatrix, so the computed
         * orientation changes only with the accelerometer values.
         */
        private val GEOMAGNETIC_FIELD = floatArrayOf(
                1f,
                1f,
                1f
        )

        /**
         * Largest allowed gap, in degrees, between the absolute saved and current pitch, and
         * likewise for roll.
         */
        private const val TOLERANCE: Float = 0.3f

        /**
         * Preferences file and keys under which the baseline pitch and roll are stored.
         */
        private const val CAR_PREFS = "com.garrotor.autolullabyplayer.CAR_PREFS"
        private const val CAR_PITCH_KEY = "com.garrotor.autolullabyplayer.CAR_PITCH_KEY"
        private const val CAR_ROLL_KEY = "com.garrotor.autolullabyplayer.CAR_ROLL_KEY"

        /**
         * Compares magnitudes only, so signs are ignored. For example, x = -2.3 against savedX =
         * 2.0 gives 2.3 - 2.0 = 0.3, which equals TOLERANCE and counts as a match. Both axes must
         * pass.
         */
        fun isMatched(x: Float, y: Float, savedX: Float, savedY: Float): Boolean {
            val absX = abs(x)
            val absY = abs(y)
            val absSavedX = abs(savedX)
            val absSavedY = abs(savedY)
            val differenceX = determineDifference(absX.toBigDecimal(), absSavedX.toBigDecimal())
                    .toFloat()
            val differenceY = determineDifference(absY.toBigDecimal(), absSavedY.toBigDecimal())
                    .toFloat()
            return differenceX <= TOLERANCE && differenceY <= TOLERANCE
        }

        /**
         * Returns the non-negative distance between the two values whichever is larger, and zero
         * when they are equal.
         */
        private fun determineDifference(absValue: BigDecimal, absSaved: BigDecimal): BigDecimal {
            var difference: BigDecimal
            if (absValue > absSaved) {
                difference = absValue.subtract(absSaved)
            } else if (absValue < absSaved) {
                difference = absSaved.subtract(absValue)
            } else {
                difference = BigDecimal.ZERO
            }
            return difference
        }

        /**
         * Example: pitch 12.36 becomes 12.4 and roll -3.04 becomes -3.0. A string that fails to
         * parse falls back to 0.
         */
        fun determineCoordinates(pitch: Float, roll: Float): Coordinates {
            // Round to one decimal place; Locale.US keeps '.' as separator so parsing works
            val x = String.format(Locale.US, "%.1f", pitch)
            val xCoor: Float = x.toFloatOrNull() ?: 0.0f
            val y = String.format(Locale.US, "%.1f", roll)
            val yCoor: Float = y.toFloatOrNull() ?: 0.0f
            return Coordinates(xCoor, yCoor)
        }
    }


    private var sensorManager: SensorManager? = null
    private lateinit var setButton: Button
    private lateinit var checkButton: Button
    private lateinit var adView: AdView
    /**
     * Both timers are created in onCreate and started by set and check; each runs six seconds with
     * one-second ticks.
     */
    private lateinit var timerSetPressureMeasurement: CountDownTimer
    private lateinit var timerCheckPressureMeasurement: CountDownTimer
    /**
     * Baseline pitch and roll, loaded from preferences in onCreate and replaced when a set
     * countdown finishes.
     */
    private var savedCoordinates = Coordinates()
    private var accelerometerSensor: Sensor? = null
    /**
     * Latest rounded reading, overwritten on every sensor event. It keeps its last value between
     * countdowns and stays zero until the first event arrives.
     */
    private var coordinates = Coordinates()
    private lateinit var sharedPref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sharedPref = this.getSharedPreferences(
                CAR_PREFS, Context.MODE_PRIVATE)

        // Falls back to savedCoordinates, which is still all zero at this point, when nothing has
        // been stored.
        val carPitch: Float = sharedPref.getFloat(
                CAR_PITCH_KEY,
                savedCoordinates.x
        )
        val carRoll: Float = sharedPref.getFloat(
                CAR_ROLL_KEY,
                savedCoordinates.y
        )
        savedCoordinates = Coordinates(carPitch, carRoll)


        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        setButton = findViewById(R.id.setButton)
        checkButton = findViewById(R.id.checkButton)
        adView = findViewById(R.id.adView)
        val textCount: TextView = findViewById(R.id.textCount)
        val sixSecondCount: Long = 6000

        textCount.text = ""

        // A zero pitch and zero roll are treated as no baseline, so check stays disabled until a
        // set countdown finishes. A stored baseline of exactly 0.0 and 0.0 also lands here.
        if (savedCoordinates.x == 0.0f && savedCoordinates.y == 0.0f) {
            Snackbar.make(adView, "Pressure measurement not set. Please set.", Snackbar.LENGTH_LONG).show()
            checkButton.isEnabled = false
        }
        val backgroundImage: FrameLayout = findViewById(R.id.backgroundImage)

        timerSetPressureMeasurement = object: CountDownTimer(sixSecondCount, 1000) {
            override fun onFinish() {
                enableButtons()
                textCount.text = ""
                backgroundImage.setBackgroundColor(Color.WHITE)
                // Persists whatever the last sensor event produced during the countdown, then
                // stops listening.
                persistCarPressureSettings()
                Snackbar.make(adView, "Measurement set.", Snackbar.LENGTH_LONG).show()
                sensorManager?.unregisterListener(this@MainActivity)
            }

            override fun onTick(millisUntilFinished: Long) {
                // Shows whole seconds left, truncated: 5987 ms gives 5.
                val timeRemaining = millisUntilFinished * 0.001f
                textCount.text = timeRemaining.toInt().toString()
            }
        }
        backgroundImage.setBackgroundColor(Color.WHITE)
        timerCheckPressureMeasurement = object: CountDownTimer(sixSecondCount, 1000) {
            override fun onFinish() {
                enableButtons()
                textCount.text = ""
                // Uses the final reading from the countdown against the baseline: green for a
                // match within TOLERANCE, red otherwise.
                if (isMatched(coordinates.x, coordinates.y, savedCoordinates.x, savedCoordinates.y)) {
                    textCount.text = getString(R.string.car_pressure_good_text)
                    backgroundImage.setBackgroundColor(Color.GREEN)
                } else {
                    textCount.text = getString(R.string.take_your_car_text)
                    backgroundImage.setBackgroundColor(Color.RED)
                }
                sensorManager?.unregisterListener(this@MainActivity)
            }

            override fun onTick(millisUntilFinished: Long) {
                val timeRemaining = millisUntilFinished * 0.001f
                textCount.text = timeRemaining.toInt().toString()
            }

        }

        // Initializes the Mobile Ads SDK with the app id resource, then requests a banner for
        // adView.
        MobileAds.initialize(this, getString(R.string.admob_car_app_id))
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }


    /**
     * Called only from the timers' onFinish. It re-enables both buttons, including check when it
     * was disabled at startup.
     */
    private fun enableButtons() {
        setButton.isEnabled = true
        checkButton.isEnabled = true
    }

    /**
     * Click handler for the set button. It starts listening, disables both buttons while the
     * countdown runs, and starts the six-second set timer.
     */
    fun set(v: View) {
        sensorManager?.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)
        v.isEnabled = false
        checkButton.isEnabled = false
        timerSetPressureMeasurement.start()
    }

    /**
     * Same as set but runs the check timer, whose onFinish compares the reading with the baseline.
     */
    fun check(v: View) {
        sensorManager?.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)
        v.isEnabled = false
        setButton.isEnabled = false
        timerCheckPressureMeasurement.start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * The action_info item opens the store page through rateApp; other items go to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_info -> {
                rateApp()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Turns each accelerometer event into pitch and roll. orientation[1] and orientation[2] are in
     * radians; they are converted to degrees and rounded by determineCoordinates.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event != null) {
            val rotationMatrix: FloatArray = FloatArray(9)
            // getRotationMatrix can return false, for example in free fall; coordinates then keeps
            // its previous value.
            if (SensorManager.getRotationMatrix(rotationMatrix, FloatArray(9), event.values, GEOMAGNETIC_FIELD)) {
                val orientation: FloatArray = FloatArray(3)
                SensorManager.getOrientation(rotationMatrix, orientation)
                val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
                val roll = Math.toDegrees(orientation[2].toDouble()).toFloat()
                coordinates = determineCoordinates(pitch, roll)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    /**
     * Opens this app's page in the store app. NO_HISTORY keeps it off the back stack, and
     * NEW_DOCUMENT is added only from Lollipop, where that flag exists.
     */
    private fun rateApp() {
        val uri = Uri.parse("market://details?id=" + this.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        } else {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.packageName)))
        }
    }

    /**
     * Copies the latest reading into the baseline and writes both angles. apply saves in the
     * background, and the in-memory savedCoordinates is what the next check uses.
     */
    private fun persistCarPressureSettings() {
        savedCoordinates = coordinates
        val editor: SharedPreferences.Editor = sharedPref.edit()
        editor.putFloat(CAR_PITCH_KEY, savedCoordinates.x)
        editor.putFloat(CAR_ROLL_KEY, savedCoordinates.y)
        editor.apply()
    }

}
