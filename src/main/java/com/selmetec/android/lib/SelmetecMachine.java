/*
 * Turns the word stream from a peripheral into a flow-and-current measurement. An
 * AudioPacketDecoder thread delivers 16-bit words to onData. onData splits each word by its top
 * bits into ID, battery, temperature, flow and current readings and logs them as samples. For flow
 * and current it also calls advanceState, which integrates charge and volume and walks the
 * SelmetecState machine until it reports a result or an error. The expected order is init, then
 * start with device settings, then packets, then stop and deinit; runLog replays a saved log along
 * the same path.
 */
package com.selmetec.android.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.Log;

import com.selmetec.android.lib.exceptions.LicenceException;
import com.selmetec.android.lib.exceptions.PeripheralNotFoundException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance receives decoded words as the decoder's PacketListener. It holds all
 * test state in fields that the decoder thread writes and the UI thread reads.
 */
public class SelmetecMachine implements AudioPacketDecoder.PacketListener {

    /**
     * Records whether the ringer was silent when init ran; init then switches it to vibrate, and
     * deinit restores silent only when this is true.
     */
    private boolean ringerWasSilent;
    /**
     * The decoder thread that calls onData for each word; init reuses it while it is alive, and
     * deinit interrupts it.
     */
    private AudioPacketDecoder samplerThread;

    /**
     * Resets the queues, the connection flag and both IDs, puts the state at STOP and starts the
     * decoder if needed. With v above 0, onData logs a summary after each decoded word, and the
     * decoder gets v minus 1.
     */
    public void init(byte v){

        samples = new ConcurrentLinkedQueue<SelmetecSample>();
        stateChanges = new ConcurrentLinkedQueue<SelmetecStateChange>();
        state = SelmetecState.STOP;
        connected = false;
        // The UI-thread runnable reads connected, lotId and serialId when it runs, not when it is
        // posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onConnectionChange(connected, String.format("%03X%03X", lotId, serialId));
            }
        });
        lotId = serialId = 0;
        verboseLevel = v;

        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ringerWasSilent = am.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        if (ringerWasSilent)
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // A live decoder is kept, so a second init starts no second thread, and that thread keeps
        // its earlier debug level.
        if (samplerThread == null || !samplerThread.isAlive()) {
            samplerThread = new AudioPacketDecoder();
            samplerThread.listener = this;
            // With v = 0 the byte cast gives -1.
            samplerThread.debugLevel = (byte) (v - 1);
            samplerThread.start();
        }

    }

    /**
     * Interrupts the decoder, releases the torch, marks the link as down and puts back a silent
     * ringer. Unlike stop, it reports no error even if a test was running.
     */
    public void deinit(){

        samplerThread.interrupt();
        FlashControl.turnOff();
        state = SelmetecState.STOP;
        connected = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onConnectionChange(connected, String.format("%03X%03X", lotId, serialId));
            }
        });

        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if(ringerWasSilent)
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

    }

    /**
     * Indexed by SelmetecState.ordinal(), so the order must match the enum exactly: 13 entries for
     * 13 states. STOP maps to "TAP". Adding or reordering a state without changing this array
     * shifts every message.
     */
    private static final String[] STATE_MESSAGES = new String[]{
            "CONNECT", //"START",
            "WAIT", //"RECOVERY",
            "BLOW", //"STDBY",
            "BLOW", //"FLOW_DETECTED",
            "SOFTEN", //"FLOW_DETECTED_TOOHARD",
            "BLOW", //"FLOW_PAUSE",
            "BLOW", //"FLOW_BLOWING",
            "SOFTEN", //"FLOW_BLOWING_TOOHARD",
            "STOP", //"FLOW_ENOUGH",
            "WAIT", //"PEAK_TRACKING",
            "WAIT", //"INTEGRATING",
            "DONE",
            "TAP"};

    /**
     * Runs one step per sample. It updates the filtered derivative, the integrated charge and
     * volume, moves the state, and queues a SelmetecStateChange when the state differs. time is in
     * milliseconds.
     */
    private synchronized void advanceState(long time) {
        final double flow_detection_threshold = 9.0;    //L/min
        final double flow_blowing_threshold = 8.0;      //L/min
        final double flow_toohard_threshold = 17.0;     //L/min
        final double tau_i = 1. / 16;                   //s
        final double hpf_alpha = .9;
        final double derivative_saturation = 100.;      //uA/s
        final double enough_volume = .45;               //L
        final double done_efficiency_adjust = 1.1;
        final double magnitude_saturation = 1.2;        //%
        final double min_result = .025;                 //%
        final double resting_derivative_threshold = .1; //uA

        // dT is the gap since the previous flow or current sample, in ms. On the first sample
        // after start it is the whole timestamp, because lastSampleTime is 0.
        dT = time - lastSampleTime;
        // A first-order filter on the current's rate of change: it keeps 90% of the old value and
        // adds 10% of the per-sample difference divided by tau_i, not by dT. Example: from 0, a
        // rise of 1 uA in one sample gives 0.1 × 1 × 16 = 1.6; the result is then clamped to ±100.
        derivative = hpf_alpha * last_derivative + (1 - hpf_alpha) * (raw_current - last_raw_current) / tau_i;
        derivative = Math.min(derivative, derivative_saturation);
        derivative = Math.max(derivative, -derivative_saturation);

        // current is the magnitude above the baseline that RECOVERY and STDBY store in
        // offset_current.
        current = Math.abs(raw_current - offset_current);

        SelmetecState old_state = state;

        // Charge integrates current over time (dT is in ms, hence /1000) in every state except
        // DONE and STOP. Whatever builds up before blowing is cleared on entering FLOW_DETECTED.
        if (!EnumSet.of(SelmetecState.DONE, SelmetecState.STOP).contains(state))
            charge += current * dT / 1000;
        // Volume in litres is flow in L/min, capped at 17, times dT/1000/60. Example: 12 L/min for
        // 100 ms adds 12 × 0.1 / 60 = 0.02 L. It stops growing from PEAK_TRACKING on, so the
        // efficiency divides by the blown volume only.
        if (!EnumSet.of(SelmetecState.PEAK_TRACKING, SelmetecState.INTEGRATING, SelmetecState.DONE, SelmetecState.STOP).contains(state))
            volume += Math.min(flow, 17.) * dT / 1000 / 60;

        switch (state) {
            //initial calmdowm
            case START:
                // START waits for the first positive current reading.
                if (raw_current > 0)
                    state = SelmetecState.RECOVERY;
                break;
            //power-on recovery
            case RECOVERY:
                // RECOVERY ends once the filtered derivative's magnitude is below 0.1. The current
                // at that moment becomes the zero offset.
                if (Math.abs(derivative) < resting_derivative_threshold) {
                    state = SelmetecState.STDBY;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onReadyToBlow();
                        }
                    });
                    offset_current = raw_current;
                }
                break;
            //standby
            case STDBY:
                //should only offset while stable
                if (flow > flow_detection_threshold) {
                    // Flow above 9 L/min starts a new blow and clears the integrals. Otherwise a
                    // current already above curr_lo_thres ends the test as too soft, and a quiet
                    // derivative refreshes the offset.
                    state = SelmetecState.FLOW_DETECTED;
                    //reset counters
                    charge = 0;
                    volume = 0;
                }
                else if (current > deviceSettings.curr_lo_thres) {
                    state = SelmetecState.STOP;
                    reportError(SelmetecError.ERR_TOOSOFT);
                }
                else if (Math.abs(derivative) < resting_derivative_threshold) {
                    offset_current = raw_current;
                }
                break;
            //flow detection infancy
            case FLOW_DETECTED:
                // A charge past charge_lo_thres moves on to FLOW_BLOWING. Without it, 0.45 L of
                // volume drops back to STDBY, and flow above 17 starts the too-hard timer; flow at
                // or below 8 L/min returns to STDBY.
                if (flow > flow_blowing_threshold) {
                    if (charge > deviceSettings.charge_lo_thres)
                        state = SelmetecState.FLOW_BLOWING;
                    else if (volume > enough_volume) {  //not enough charge, blew enough
                        state = SelmetecState.STDBY;
                    } else if (flow > flow_toohard_threshold) {
                        state = SelmetecState.FLOW_DETECTED_TOOHARD;
                        stateEnteredTime = time;    //too hard
                    }
                } else
                    state = SelmetecState.STDBY;
                break;
            //high flow fault during flow-detected state
            case FLOW_DETECTED_TOOHARD:
                // Flow back under 17 returns to FLOW_DETECTED. After more than 300 ms above it,
                // the test stops with ERR_TOOHARD if charge passed charge_lo_thres, and otherwise
                // returns to STDBY.
                if (flow < flow_toohard_threshold)
                    state = SelmetecState.FLOW_DETECTED;
                else if (time - stateEnteredTime > 300 /* ms */) {
                    if (charge > deviceSettings.charge_lo_thres) {  //enough charge, too hard
                        state = SelmetecState.STOP;
                        reportError(SelmetecError.ERR_TOOHARD);
                    }
                    else
                        state = SelmetecState.STDBY;
                }
                break;
            //too low flow fault in blowing state (wait 200ms before error)
            case FLOW_PAUSE:
                if (flow > flow_blowing_threshold) {
                    // Progress is volume over 0.45 L, capped at 100, so 0.225 L gives 50. It is
                    // put in a final local so the runnable sees this sample's value.
                    final double percent = Math.min(100, 100. * volume / enough_volume);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onBlowingPercent(percent);
                        }
                    });
                    state = SelmetecState.FLOW_BLOWING;
                } else if (time - stateEnteredTime > 200 /* ms */) {
                    // A pause longer than 200 ms, timed from when flow first fell to 8 L/min or
                    // below, ends the test as too short.
                    state = SelmetecState.STOP;
                    reportError(SelmetecError.ERR_TOOSHORT);
                }
                break;
            //normal blowing mode
            case FLOW_BLOWING:
                if (flow > flow_blowing_threshold) {
                    final double percent = Math.min(100, 100. * volume / enough_volume);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onBlowingPercent(percent);
                        }
                    });
                    // Reaching 0.45 L is checked before the too-hard test, so a sample that passes
                    // both goes to FLOW_ENOUGH.
                    if (volume > enough_volume) {  //if enough data, congrats! if not, too short
                        //LED on
                        state = SelmetecState.FLOW_ENOUGH;
                        if (vibrator != null)
                            vibrator.vibrate(250);
                        // Lights the torch only if FlashControl.open succeeded since start and
                        // nothing has turned it off since, because turnOff releases the camera.
                        FlashControl.turnOnTorch();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.onBlownEnough();
                            }
                        });
                    } else if (flow > flow_toohard_threshold) {
                        state = SelmetecState.FLOW_BLOWING_TOOHARD;
                        stateEnteredTime = time;    //too hard
                    }
                } else {
                    // A sample at or below 8 L/min starts the 200 ms pause timer instead of
                    // failing at once.
                    state = SelmetecState.FLOW_PAUSE;    //too low
                    stateEnteredTime = time;
                }
                break;
            //high flow fault in blowing state
            case FLOW_BLOWING_TOOHARD:
                // Entered from FLOW_BLOWING or FLOW_ENOUGH. Flow back under 17 always resumes
                // FLOW_BLOWING, which goes back to FLOW_ENOUGH on its next sample if volume is
                // still above 0.45 L.
                if (flow < flow_toohard_threshold) {
                    final double percent = Math.min(100, 100. * volume / enough_volume);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onBlowingPercent(percent);
                        }
                    });
                    state = SelmetecState.FLOW_BLOWING;
                }
                else {
                    if (time - stateEnteredTime > 300 /* ms */) {
                        state = SelmetecState.STOP;
                        reportError(SelmetecError.ERR_TOOHARD);
                    }
                }
                break;
            //blew 0.45 L, LED on
            case FLOW_ENOUGH:
                if (flow > flow_blowing_threshold) {
                    final double percent = Math.min(100, 100. * volume / enough_volume);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onBlowingPercent(percent);
                        }
                    });
                    // Over 1 L in total is reported as too long, and that ends the test.
                    if (volume > 1) {  //blew too long
                        state = SelmetecState.STOP;
                        reportError(SelmetecError.ERR_TOOLONG);
                    } else if (flow > flow_toohard_threshold) {
                        state = SelmetecState.FLOW_BLOWING_TOOHARD;
                        stateEnteredTime = time;    //too hard
                    }
                } else {
                    //LED off
                    //step directly into "watching derivative"
                    peak_current = current;
                    // Once flow drops after enough volume, peak tracking starts from this sample's
                    // current and the torch is released.
                    state = SelmetecState.PEAK_TRACKING;
                    FlashControl.turnOff();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onMeasuring();
                        }
                    });
                }
                break;
            //track peak current to set fall-off threshold
            case PEAK_TRACKING:
                if (current > peak_current)
                    peak_current = current;
                // Renewed flow above 9 L/min ends the test with ERR_REBLOW. The first negative
                // derivative moves on to INTEGRATING.
                if (flow > flow_detection_threshold) {
                    state = SelmetecState.STOP;
                    reportError(SelmetecError.ERR_REBLOW);
                } else if (derivative < 0) {
                    state = SelmetecState.INTEGRATING;    //clear to collect
                }
                break;
            //watch for current to fall to one fifth of peak current
            case INTEGRATING:
                // Progress reaches 100 when current falls to a fifth of the peak: at current = 0.2
                // × peak, (1 − 0.2) × 100 / 0.8 = 100. The value is clamped to 0..100.
                final double percent = Math.max(0, Math.min(100, (1 - current / peak_current) * 100 / .8));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onMeasuringPercent(percent);
                    }
                });
                // Finishes when current drops below a fifth of the peak or below curr_lo_thres.
                // Before that, a rising derivative ends the test with ERR_REBLOW.
                if (current < peak_current * .2 || current < deviceSettings.curr_lo_thres) {
                    state = SelmetecState.DONE;
                    // Volume is above 0.45 L here, since FLOW_ENOUGH was reached. Example: charge
                    // 90 and volume 0.5 give efficiency 180, then result = 180 × brac_gain × 1.1.
                    efficiency = charge / volume;
                    result = efficiency * deviceSettings.brac_gain * done_efficiency_adjust;
                } else if (derivative > 0) {
                    state = SelmetecState.STOP;
                    reportError(SelmetecError.ERR_REBLOW);
                }
                break;
            //reset state for next round and report result
            case DONE:
                // DONE lasts one sample. The next flow or current word caps the result at 1.2,
                // reports anything at or below 0.025 as 0, and stops.
                state = SelmetecState.STOP;
                result = Math.min(result, magnitude_saturation);
                reportMeasurement(result > min_result ? result : 0);
                break;
            //need to ignore all commands in ERROR state
            case STOP:
            default:
                // STOP and any other state stay in STOP, so later samples only update the filter
                // and the readings.
                state = SelmetecState.STOP;
                break;
        }

        // Saved after the switch so the next call's dT and derivative use this sample.
        lastSampleTime = time;
        last_raw_current = raw_current;
        last_derivative = derivative;
        // Only transitions made here are queued. Stop, init, deinit and disconnection set STOP
        // without an entry.
        if (state != old_state) {
            stateChanges.add(new SelmetecStateChange(time, state));
        }
    }

    /**
     * advanceState walks these states from START to DONE and then STOP, and every error path also
     * ends in STOP.
     */
    public enum SelmetecState {
        START,                    //Begin; connect to selmetec app
        RECOVERY,                    //Wait for transients to subside
        STDBY,                    //Wait for breath into Selmetec
        FLOW_DETECTED,                //Detect flow towards Selmetec
        FLOW_DETECTED_TOOHARD,        //Bad flow detected, warn user
        FLOW_PAUSE,                    //Flow has shuttered momentarily
        FLOW_BLOWING,                //Normal blowing mode
        FLOW_BLOWING_TOOHARD,        //Bad blowing mode detected, warn user
        FLOW_ENOUGH,                //Blew into selmetec enough
        PEAK_TRACKING,                //Sampling peak current
        INTEGRATING,                //Sampling current and volume
        DONE,                        //Report result
        STOP,                        //shutdown
    }

    /**
     * Calibration set by start. While it is null, onData drops flow, current, battery and
     * temperature words.
     */
    private SelmetecDeviceSettings deviceSettings;
    private SelmetecState state;
    /**
     * The latest current word scaled by adc_gain and current_gain, before the offset is removed.
     */
    private double raw_current = 0;
    private double last_raw_current = 0;
    private double offset_current = 0;
    private double current = 0;
    /**
     * The largest current seen since flow ended; the end-of-measurement threshold is a fifth of
     * it.
     */
    private double peak_current = 0;
    private double last_derivative = 0;
    private double derivative = 0;

    /**
     * The latest flow in L/min. Parameter words and replayed lines that are neither flow nor
     * current reset it to 0.
     */
    private double flow = 0;
    private double volume = 0;
    private double charge = 0;
    private double efficiency = 0;
    private double result = 0;
    private double temperature = 0;
    private double vbatt = 0;
    /**
     * Timestamp of the previous advanceState call, in ms.
     */
    private long lastSampleTime = 0;
    private long dT = 0;
    private byte verboseLevel;
    private short lotId = 0;
    private short serialId = 0;
    private Vibrator vibrator;

    /**
     * Private; the only instance comes from getInstance.
     */
    private SelmetecMachine(Activity context) {
        activity = context;
    }

    /**
     * Creates one shared instance on first use. The Activity passed on later calls is ignored, so
     * callbacks keep going through the first one.
     */
    public static SelmetecMachine getInstance(Activity context) {
        if (instance == null)
            instance = new SelmetecMachine(context);

        return instance;
    }

    private static SelmetecMachine instance;

    /**
     * Static holder for the camera whose torch signals enough volume. Each method is synchronized
     * on the class, and turnOff releases the camera, so the torch can light again only after
     * another open.
     */
    private static class FlashControl {
        private static Camera camera;

        /**
         * If opening fails, the failure is only logged and camera keeps its previous value, which
         * is null after turnOff; the torch methods then do nothing.
         */
        public static synchronized void open() {
            try {
                camera = Camera.open();
            } catch (RuntimeException runtimeException) {
                Log.d("Selmetec", "Unable to init flash!");
            }
        }

        public static synchronized void turnOnTorch() {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            }
        }

        /**
         * Does nothing once the camera is released, so the many callers may call it repeatedly.
         */
        public static synchronized void turnOff() {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }


    private boolean connected;
    /**
     * Time when a too-hard or pause state was entered, compared against the 300 ms and 200 ms
     * limits.
     */
    private long stateEnteredTime = 0;
    /**
     * Public so the app can set it. Each call on it is posted to the UI thread and skipped while
     * it is null.
     */
    public SelmetecMachineListener listener;
    private Activity activity;
    /**
     * Time of the last keep-alive with both IDs known. It is 0 until the first one, and no
     * disconnection is detected before then.
     */
    private long lastDataTime = 0;

    /**
     * Begins a test with fresh queues, cleared readings and integrals, state START and an opened
     * camera for the torch. It leaves the connection flag and IDs as onData set them.
     */
    public void start(SelmetecDeviceSettings device_settings) {
        // Because the queues are replaced, any collection taken from getLog or getStateChanges
        // before this call no longer sees new entries.
        samples = new ConcurrentLinkedQueue<SelmetecSample>();
        stateChanges = new ConcurrentLinkedQueue<SelmetecStateChange>();
        deviceSettings = device_settings;
        stateEnteredTime = 0;
        lastDataTime = 0;
        startTime = 0;
        raw_current = 0;
        last_raw_current = 0;
        offset_current = 0;
        current = 0;
        derivative = 0.1;
        last_derivative = 0.1;
        peak_current = 0;
        flow = 0;
        volume = 0;
        charge = 0;
        efficiency = 0;
        result = 0;
        temperature = 0;
        vbatt = 0;
        lastSampleTime = 0;
        dT = 0;
        state = SelmetecState.START;

        FlashControl.open();
    }

    /**
     * Reports ERR_STOPPED only if a test was still running, so repeated calls report at most once.
     * It is synchronized with advanceState, so the decoder thread cannot undo the stop.
     */
    public synchronized void stop() {
        FlashControl.turnOff();
        if (state != SelmetecState.STOP) {
            state = SelmetecState.STOP;
            reportError(SelmetecError.ERR_STOPPED);
        }
    }

    /**
     * Tags for logged samples; runLog matches line types against these names.
     */
    public enum SelmetecSampleType {
        SMP_LOT,
        SMP_SER,
        SMP_T,
        SMP_Vb,
        SMP_FLOW,
        SMP_CURR,
    }

    /**
     * Releases the torch and posts the result with ERR_NONE.
     */
    private void reportMeasurement(final double res) {
        FlashControl.turnOff();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onMeasurementResult(SelmetecError.ERR_NONE, res);
            }
        });
    }

    /**
     * Each failure turns off the torch, vibrates for 250 ms when a vibrator exists, and posts the
     * error with a result of 0.
     */
    private void reportError(final SelmetecError error) {
        FlashControl.turnOff();
        if (vibrator != null)
            vibrator.vibrate(250);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onMeasurementResult(error, 0);
            }
        });
    }

    /**
     * advanceState writes this queue on the decoder thread and the app reads it, hence the
     * concurrent queue; start and init replace it.
     */
    private Queue<SelmetecStateChange> stateChanges = new ConcurrentLinkedQueue<SelmetecStateChange>();
    /**
     * Every decoded reading in arrival order. It grows until start or init replaces it.
     */
    private Queue<SelmetecSample> samples = new ConcurrentLinkedQueue<SelmetecSample>();
    private long startTime;

    /**
     * The ID prints as two 3-digit hex fields, so lot 5 and serial 0x12 give 005012.
     */
    public String getStateSummary() {
        return "State: " + state + " F=" + String.format("%.1f", flow) + "L/min I=" + String.format("%.0f", current) + "uA ID=" + String.format("%03X%03X", lotId, serialId) + " T=" + String.format("%.1f",temperature) + "\u00b0C Vb=" + String.format("%.2f",vbatt) + "V";

    }

    /**
     * Needs init or start first, since state is null before then and ordinal() would throw.
     */
    public String getMessage() {
        return STATE_MESSAGES[state.ordinal()];
    }

    /**
     * Renders each sample in the one-line format that runLog reads back.
     */
    public synchronized String getLogString() {
        StringBuilder sb = new StringBuilder();
        for (SelmetecSample sample : samples) {
            sb.append(sample.toString()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Replays a text log through the state machine. Each line must be "time TYPE value", with time
     * in HH:mm:ss.SSS, so only the time of day is kept. Types other than flow and current reset
     * flow to 0 and do not advance the state, as live data does.
     */
    public void runLog(SelmetecDeviceSettings settings, Scanner s) {
        // Resets everything through the live path, so a replay also starts the decoder thread if
        // none is alive.
        init((byte) 0);
        start(settings);

        while (s.hasNextLine()) {
            // Reads the time and type tokens. The value is read only for flow and current, and
            // nextLine then skips the hex packet text that toString appends.
            String timestr = s.next();
            String typestr = s.next();
            if (typestr.equals(SelmetecSampleType.SMP_FLOW.name()))
                flow = s.nextFloat();
            else if (typestr.equals(SelmetecSampleType.SMP_CURR.name()))
                raw_current = s.nextFloat();
            else {
                flow = 0;
                s.nextLine();
                continue;
            }
            s.nextLine();
            // parse returns null for a bad time, and getTime then throws a NullPointerException.
            advanceState(SelmetecSample.timeFormat.parse(timestr, new ParsePosition(0)).getTime());
        }
        stop();
        deinit();
    }

    /**
     * Returns the live queue, not a copy.
     */
    public Collection<SelmetecSample> getLog() {
        return samples;
    }

    /**
     * Runs on the decoder thread for each word. Only words with isParity set are decoded and can
     * keep the link up; other words only drive the disconnect timeout.
     */
    @Override
    public void onData(short value, long timestamp, boolean isParity) {

        if (isParity) {
            // The top two bits choose the kind: 1 is an ID or housekeeping parameter, 2 is flow
            // and 3 is current. Kind 0 decodes nothing.
            switch ((byte) (((value) & 0xC000) >> 14)) {
            case 1:
                short param = (short) (value & 0x0FFF);

                // Bits 13-12 choose the parameter and bits 11-0 carry it: 0 is lot, 1 serial, 2
                // battery, 3 temperature. Example: 0x5005 is kind 1, sub 1, param 5, so serialId
                // becomes 5.
                switch ((short) ((value & 0x3000) >> 12)) {
                case 0:
                    lotId = param;
                    samples.add(new SelmetecSample(timestamp, SelmetecSampleType.SMP_LOT, param, lotId));
                    break;
                case 1:
                    serialId = param;
                    samples.add(new SelmetecSample(timestamp, SelmetecSampleType.SMP_SER, param, serialId));
                    break;
                case 2:
                    if (deviceSettings != null) {
                        // Battery volts from a 12-bit reading: param 2048 with adc_gain 3 gives 2
                        // × 3 × 0.5 = 3.0.
                        vbatt = 2 * deviceSettings.adc_gain * param / 4096.;
                        samples.add(new SelmetecSample(timestamp, SelmetecSampleType.SMP_Vb, param, vbatt));
                    }
                    break;
                case 3:
                    if (deviceSettings != null) {
                        // Turns the 12-bit fraction t into u = ntc_r0 × t / (1 − t). It then
                        // converts u to degrees Celsius with ntc_beta / ln(u / ntc_A) minus
                        // 273.15.
                        double t = param / 4096.;
                        double u = deviceSettings.ntc_r0 * t / (1 - t);
                        temperature = deviceSettings.ntc_beta / Math.log(u / deviceSettings.ntc_A) - 273.15;
                        samples.add(new SelmetecSample(timestamp, SelmetecSampleType.SMP_T, param, temperature));
                    }
                    break;
                }
                // Parameter words zero the flow.
                flow = 0;
                break;
            case 2:
                // flow raw
                param = (short) (value & 0x3FFF);
                if (deviceSettings != null) {
                    // The flow formula depends on lotId. Lot 0, before any lot word arrives, uses
                    // the first branch.
                    if (lotId <= 4) {
                        // Sign-extends the 14-bit value: with bit 13 set, OR with 0xE000 makes the
                        // short negative, so 0x3FFF becomes -1 and the range is -8192..8191.
                        if ((param & 0x2000) != 0)
                            param |= 0xE000;
                        // With param in -8192..8191, the acos argument −0.5 × param / 4096 stays
                        // within −1..1.
                        flow = (Math.acos(-.5 * param / 4096) * 4096 / (2 * Math.PI)) * deviceSettings.flow_gain;
                    } else if (lotId <= 5) {
                        // Uses the raw 14-bit value and the latest battery reading, so flow stays
                        // 0 until a battery word arrives after start.
                        flow = vbatt * Math.sqrt(param / 4096.) * deviceSettings.flow_gain + deviceSettings.flow_offset;
                    } else if (lotId <= 6) {
                        if ((param & 0x2000) != 0)
                            param |= 0xE000;
                        flow = Math.acos(-.5 * param / 4096) * 8192 / (2 * Math.PI) * deviceSettings.flow_gain + deviceSettings.flow_offset;
                    } else {
                        flow = param / 256. * 4096 * deviceSettings.flow_gain + deviceSettings.flow_offset;
                    }
                    // The state advances before the sample is logged.
                    advanceState(timestamp);
                    samples.add(new SelmetecSample(timestamp, SelmetecSampleType.SMP_FLOW, param, flow));
                }
                break;
            case 3:
                // current raw
                param = (short) (value & 0x3FFF);
                if (deviceSettings != null) {
                    // The fraction of the 14-bit range times both gains: param 8192 gives half of
                    // adc_gain × current_gain.
                    raw_current = (double) param / (1 << 14) * (deviceSettings.adc_gain * deviceSettings.current_gain);
                    advanceState(timestamp);
                    samples.add(new SelmetecSample(timestamp, SelmetecSampleType.SMP_CURR, param, raw_current));
                }
                break;
            }

            // Logs after every decoded word when init got a verbose level above 0.
            if (verboseLevel > 0)
                Log.d("Selmetec", getStateSummary());
        }

        // Any word without isParity, or with an ID still 0, counts as no link here.
        boolean newConnect = isParity/*Keep-allive*/ && lotId != 0 && serialId != 0;

        if(newConnect)
            lastDataTime = timestamp;

        // update connected state
        if (connected != newConnect) {
            // A connect is reported at once. A disconnect is reported only when a later word
            // arrives more than 1000 ms after the last keep-alive, and only if a keep-alive was
            // ever seen.
            if(newConnect) {
                // connection detected immediately!
                connected = newConnect;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onConnectionChange(connected, String.format("%03X%03X", lotId, serialId));
                    }
                });
            } else if (lastDataTime != 0 && timestamp - lastDataTime > 1000.f) {
                //detect disconnection carefully
                connected = newConnect;
                // The name is taken now, before the IDs are cleared below.
                final String name = String.format("%03X%03X", lotId, serialId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onConnectionChange(connected, name);
                    }
                });
                // Clearing the IDs means both must be received again before the next connect.
                lotId = serialId = 0;
                // A running test ends with ERR_DISCONNECTED; an idle one ends without a report.
                if (state != SelmetecState.STOP) {
                    state = SelmetecState.STOP;
                    reportError(SelmetecError.ERR_DISCONNECTED);
                }
            }
        }
    }

    public double getOffset_current() {
        return offset_current;
    }

    public double getVolume() {
        return volume;
    }

    public double getCharge() {
        return charge;
    }

    public double getCurrent() {
        return peak_current;
    }

    /**
     * The live queue of transitions from advanceState; the caller may poll it to consume them.
     */
    public Queue<SelmetecStateChange> getStateChanges() {
        return stateChanges;
    }

    /**
     * One transition: the sample time and the state entered.
     */
    public static class SelmetecStateChange {
        public long time;
        public SelmetecState nextState;

        public SelmetecStateChange(long time, SelmetecState state) {
            this.time = time;
            nextState = state;
        }
    }

    /**
     * One decoded word: packet keeps the raw field, sign-extended for some flow formulas, and
     * value holds the converted reading.
     */
    public static class SelmetecSample {
        /**
         * Shared by toString and runLog; times print as local time of day only.
         */
        private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        public long time;
        public SelmetecSampleType type;
        public short packet;
        public double value;

        public SelmetecSample(long time, SelmetecSampleType type, short packet, double value) {
            this.time = time;
            this.type = type;
            this.packet = packet;
            this.value = value;
        }

        @Override
        public String toString() {
            // Types not listed give an empty string.
            String s = "";
            switch (type) {
            case SMP_T:
                s = timeFormat.format(time) + String.format(" SMP_T %.1f (%04x)", value, packet);
                break;
            case SMP_Vb:
                s = timeFormat.format(time) + String.format(" SMP_Vb %.2f (%04x)", value, packet);
                break;
            case SMP_CURR:
                s = timeFormat.format(time) + String.format(" SMP_CURR %.4f (%04x)", value, packet);
                break;
            case SMP_FLOW:
                s = timeFormat.format(time) + String.format(" SMP_FLOW %.4f (%04x)", value, packet);
                break;
            case SMP_LOT:
                s = timeFormat.format(time) + String.format(" SMP_LOT %03X (%04x)", (int)value, packet);
                break;
            case SMP_SER:
                s = timeFormat.format(time) + String.format(" SMP_SER %03X (%04x)", (int)value, packet);
                break;
            default:
                break;
            }
            return s;
        }
    }

    /**
     * ERR_NONE comes with a real result; each other value comes with a result of 0.
     */
    public enum SelmetecError {
        ERR_NONE,
        ERR_TOOSOFT,
        ERR_TOOSHORT,
        ERR_TOOHARD,
        ERR_TOOLONG,
        ERR_REBLOW,
        ERR_DISCONNECTED,
        ERR_STOPPED
    }

    /**
     * Fetches calibration for one device using the SELMETEC_API_KEY meta-data from the app manifest.
     * It returns null if the response has no "name", the JSON is malformed, or the package lookup
     * fails.
     */
    public SelmetecDeviceSettings getDeviceSettings(String device_id) throws IOException, LicenceException, PeripheralNotFoundException{
        SelmetecDeviceSettings settings = null;
        HttpURLConnection c = null;
        try {
            String apiKey = null;
            // With no manifest meta-data, metaData is null and this throws a NullPointerException,
            // caught below, so the method returns null rather than throwing a LicenceException.
            apiKey = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("SELMETEC_API_KEY");

            if(apiKey == null)
                throw new LicenceException(LicenceException.Error.MISSING_APIKEY);

            URL request = new URL("https://api.example/peripheral?name=" + URLEncoder.encode(String.valueOf(device_id), "UTF-8") + "&apiKey=" + URLEncoder.encode(apiKey, "UTF-8"));
            c = (HttpURLConnection) request.openConnection();
            try {
                // For HTTP error statuses, reading the input stream throws IOException, which the
                // catch below maps.
                BufferedInputStream bip = new BufferedInputStream(c.getInputStream());
                BufferedReader in = new BufferedReader(new InputStreamReader(bip));

                StringBuilder sb = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine);
                }

                c.disconnect();

                String response = sb.toString();

                JSONObject resp = new JSONObject(response);
                // A missing number makes getDouble throw a JSONException, caught below, so the
                // result stays null.
                if(resp.has("name")) {
                    resp.getString("name");
                    double bac_gain = resp.getDouble("bac_gain");
                    double adc_gain = resp.getDouble("adc_gain");
                    double current_gain = resp.getDouble("current_gain");
                    double flow_gain = resp.getDouble("flow_gain");
                    double flow_offset = resp.getDouble("flow_offset");
                    double ntc_r0 = resp.getDouble("ntc_r0");
                    double ntc_A = resp.getDouble("ntc_A");
                    double ntc_beta = resp.getDouble("ntc_Beta");
                    // A badly formatted calibration_date leaves date null instead of failing.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = null;
                    try {
                        date = format.parse(resp.getString("calibration_date"));
                    } catch (ParseException ignored) {
                    }

                    settings = new SelmetecDeviceSettings(bac_gain, adc_gain, current_gain, flow_gain, flow_offset, ntc_r0, ntc_A, ntc_beta, date);
                }
            } catch (JSONException ignored) {
            } catch (IOException networkException) {
                // Error bodies are JSON with an errorCode. For 404, code 1 means an invalid key
                // and 4 an unknown device; for 401, code 2 means too many devices and 3 an expired
                // licence. Other statuses rethrow the original IOException, and an unmatched code
                // or unreadable body returns null.
                InputStream err = c.getErrorStream();
                if(err != null) {

                    BufferedReader error = new BufferedReader(new InputStreamReader(err));
                    StringBuilder errb = new StringBuilder();

                    String inputLine2;
                    while ((inputLine2 = error.readLine()) != null) {
                        errb.append(inputLine2);
                    }

                    try {
                        JSONObject resp_err = new JSONObject(errb.toString());
                        if(c.getResponseCode() == 404) {
                            if(resp_err.getInt("errorCode") == 1)
                                throw new LicenceException(LicenceException.Error.APIKEY_INVALID);
                            else if(resp_err.getInt("errorCode") == 4)
                                throw new PeripheralNotFoundException("Perihperal not found");
                        } else if(c.getResponseCode() == 401) {
                            if(resp_err.getInt("errorCode") == 2)
                                throw new LicenceException(LicenceException.Error.TOO_MANY_DEVICES);
                            else if(resp_err.getInt("errorCode") == 3)
                                throw new LicenceException(LicenceException.Error.LICENCE_EXPIRED);
                        } else {
                            throw networkException;
                        }
                    } catch (JSONException ignored) {
                    }
                } else {
                    throw networkException;
                }
            } finally {
                // Disconnects on every path, including after the disconnect above.
                c.disconnect();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * Every method is called on the UI thread through runOnUiThread.
     */
    public interface SelmetecMachineListener {
        public void onMeasuring();

        public void onMeasuringPercent(double percent);

        public void onReadyToBlow();

        public void onBlowingPercent(double percent);

        public void onBlownEnough();

        /**
         * result carries a value only with ERR_NONE; every error is sent with 0.
         */
        public void onMeasurementResult(SelmetecError error, double result);

        /**
         * serial is the 6-hex-digit lot and serial ID, and 000000 when both are unknown.
         */
        public void onConnectionChange(boolean connected, String serial);
    }
}
