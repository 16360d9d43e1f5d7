/*
 * Buffers readings from a fixed set of Android motion, position and environment sensors and writes
 * them out in batches. The sensor listener appends each event, stamped with wall-clock time plus
 * timeOffset, to a synchronized list. Every 3 seconds a Handler task hands a copy of that list to
 * a single-thread executor that calls DataRecorder, then clears the list. start() registers the
 * sensors and starts flushing, and stop() unregisters them, queues a last write and waits up to 3
 * seconds.
 */
package com.baidu.wifiblecollector.collector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;

import com.baidu.wifiblecollector.model.SensorReading;
import com.baidu.wifiblecollector.net.DataRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SensorCollector {


    private static SensorCollector instance = null;

    public static SensorCollector getInstance(Context context) {
        if (instance == null) {
            instance = new SensorCollector(context);
        }
        return instance;
    }

    private SensorCollector(Context context) {
        this.context = context;
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        initSensorNames();
    }

    /**
     * Only sensors of these types are registered; start() skips all others from the device list.
     */
    private final int[] supportedTypes = {
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GRAVITY,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED,
            Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
            Sensor.TYPE_PRESSURE,
            Sensor.TYPE_ROTATION_VECTOR,
            Sensor.TYPE_ORIENTATION,
            Sensor.TYPE_GAME_ROTATION_VECTOR,
            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
            Sensor.TYPE_SIGNIFICANT_MOTION,
            Sensor.TYPE_STEP_COUNTER,
            Sensor.TYPE_STEP_DETECTOR,
            Sensor.TYPE_PROXIMITY
    };

    private boolean isSupportedSensor(int sensorType) {
        for (int type : supportedTypes) {
            if (type == sensorType)
                return true;
        }
        return false;
    }

    /**
     * Added to System.currentTimeMillis() for each reading; an offset of -1500 stamps a reading
     * taken at 10 000 ms as 8 500.
     */
    private long timeOffset = 0;
    private Context context;

    /**
     * The synchronized wrapper makes add, clear and the copy taken by SensorWriteTask each atomic.
     */
    private List<SensorReading> readings = Collections.synchronizedList(new ArrayList<SensorReading>());
    private ExecutorService executor;
    private SensorManager sensorManager;
    /**
     * Used for the type name only on platforms older than KITKAT_WATCH, where getStringType() is
     * not available.
     */
    private HashMap<Integer, String> sensorNames = new HashMap<Integer, String>();

    private void initSensorNames() {
        sensorNames.put(Sensor.TYPE_ACCELEROMETER, "accelerometer");
        sensorNames.put(Sensor.TYPE_GRAVITY, "gravity");
        sensorNames.put(Sensor.TYPE_GYROSCOPE, "gyroscope");
        sensorNames.put(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, "gyroscope_uncalibrated");
        sensorNames.put(Sensor.TYPE_LINEAR_ACCELERATION, "linear_acceleration");
        sensorNames.put(Sensor.TYPE_MAGNETIC_FIELD, "magnetic_field");
        sensorNames.put(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, "magnetic_field_uncalibrated");
        sensorNames.put(Sensor.TYPE_PRESSURE, "pressure");
        sensorNames.put(Sensor.TYPE_ROTATION_VECTOR, "rotation_vector");
        sensorNames.put(Sensor.TYPE_ORIENTATION, "orientation");
        sensorNames.put(Sensor.TYPE_GAME_ROTATION_VECTOR, "game_rotation_vector");
        sensorNames.put(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, "geomagnetic_rotation_vector");
        sensorNames.put(Sensor.TYPE_SIGNIFICANT_MOTION, "significant_motion");
        sensorNames.put(Sensor.TYPE_STEP_COUNTER, "step_counter");
        sensorNames.put(Sensor.TYPE_STEP_DETECTOR, "step_detector");
        sensorNames.put(Sensor.TYPE_PROXIMITY, "proximity");
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * Registers every supported sensor at SENSOR_DELAY_GAME. Returns false if
     * accelerometer, gyroscope, gravity or magnetic field is absent. Registration and flushing
     * still stay active in that case, so stop() is needed either way.
     */
    public boolean start() {
        // A new executor is made on each start, so stop() shuts down only the one from the latest
        // start.
        executor = Executors.newFixedThreadPool(1);
        handler.postDelayed(flushTask, 3000);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        HashMap<Integer, Boolean> sensorFlag = new HashMap<Integer, Boolean>();
        // Every device sensor of a supported type is registered, including several sensors of the
        // same type; sensorFlag only records which types were seen.
        for (Sensor sensor : sensors) {
            if (!isSupportedSensor(sensor.getType()))
                continue;

            sensorFlag.put(sensor.getType(), true);
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }

        if(sensorFlag.get(Sensor.TYPE_ACCELEROMETER)== null || sensorFlag.get(Sensor.TYPE_GYROSCOPE)==null||
                sensorFlag.get(Sensor.TYPE_GRAVITY)==null ||
                sensorFlag.get(Sensor.TYPE_MAGNETIC_FIELD)==null)
        {
            return false;
        }
        return true;
    }

    /**
     * Call only after start(), since the executor is created there. The readings since the last
     * flush are queued as a last write, and the queued writes are waited for, since callers close
     * the writers right after.
     */
    public void stop() {
        sensorManager.unregisterListener(sensorListener);
        // Queued before shutdown(), so this last batch still runs while no new tasks are accepted.
        executor.execute(new SensorWriteTask(readings));
        readings.clear();
        executor.shutdown();
        handler.removeCallbacks(flushTask);
        try {
            // The result is not checked; after 3 seconds the method returns even if a write is
            // still running.
            executor.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created at field initialization, so it posts to the Looper of the thread that first calls
     * getInstance.
     */
    private Handler handler = new Handler();
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            if (executor != null) {
                // The write task copies the list in its constructor before clear(), so the writer
                // thread works on its own snapshot. The single thread keeps writes in order.
                executor.execute(new SensorWriteTask(readings));
                readings.clear();
            }
            handler.postDelayed(this, 3000);
        }
    };

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            Sensor sensor = event.sensor;
            SensorReading sensorReading;
            // Each reading carries two times: wall clock plus offset, and the event's own sensor
            // timestamp in nanoseconds.
            long timestamp = System.currentTimeMillis() + timeOffset;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                sensorReading = new SensorReading(sensor.getStringType(), event.values, timestamp, event.timestamp);
            } else {
                sensorReading = new SensorReading(sensorNames.get(sensor.getType()), event.values, timestamp, event.timestamp);
            }
            readings.add(sensorReading);
        }
    };

    private class SensorWriteTask implements Runnable {

        private List<SensorReading> readings;

        public SensorWriteTask(List<SensorReading> readings) {
            this.readings = new ArrayList<SensorReading>(readings);
        }

        @Override
        public void run() {
                // Runs on the executor's only thread, so batches are written one at a time in the
                // order they were queued.
                DataRecorder.writeSensorRecords(readings);
        }
    }
}
