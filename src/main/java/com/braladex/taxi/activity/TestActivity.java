/*
 * Shows a test compass screen: the activity listens to the accelerometer and magnetometer while
 * resumed, combines the latest reading of each into an azimuth, and redraws the inner CompassView
 * on every sensor event. The view reads the activity's azimuth field directly, so the two share
 * that state, and it draws a fixed green crosshair plus a blue crosshair turned by the azimuth.
 */
package com.braladex.taxi.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;

import app.util.Dialogs;

public class TestActivity extends Activity implements SensorEventListener {

    private SensorManager sensorManager;
    Sensor accelerometer;
    Sensor magnetometer;

    CompassView compassView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        compassView = new CompassView(this);
        setContentView(compassView);

        sensorManager =  (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Both sensors are looked up once here; registering in onResume and unregistering in
        // onPause keeps the listener running only while the screen is in front.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }



    /**
     * Latest readings of each sensor; both stay null until the first event of their type, and
     * azimuth, in radians, stays null until a rotation matrix has been computed.
     */
    float[] gravity;
    float[] geomagnetic;
    Float azimuth;

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                gravity = event.values;

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                geomagnetic = event.values;

            // An azimuth is computed only once both readings exist; when getRotationMatrix reports
            // failure, azimuth keeps its previous value.
            if (gravity != null && geomagnetic != null) {
                float R[] = new float[9];
                float I[] = new float[9];
                boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);
                    azimuth = orientation[0];
                }
            }
            // The view is redrawn on every event, even when only one reading has arrived so far.
            compassView.invalidate();
        } catch (Exception e) {
            Dialogs.showMessage(e.getMessage());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public class CompassView extends View {

        Paint paint;

        public CompassView(Context context)
        {
            super(context);
            paint = new Paint();
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            int metrix_x = getWidth();
            int metrix_y = getHeight();
            int center_x = metrix_x / 2;
            int center_y = metrix_y / 2;

            canvas.drawLine(center_x, 0, center_x, metrix_y, paint);
            canvas.drawLine(0, center_y, metrix_x, center_y, paint);
            // Converts radians to degrees and rotates the opposite way about the centre, so the
            // blue N line turns against the heading: an azimuth of 1.5708 gives 1.5708*360/6.28318
            // ≈ 90, so the canvas turns by -90 degrees. With no azimuth yet, the blue lines lie on
            // top of the green ones.
            if (azimuth != null) canvas.rotate(-(azimuth * 360) / (2 * 3.14159f),center_x,center_y);

            paint.setColor(Color.BLUE);

            canvas.drawLine(center_x, -1000, center_x, 1000, paint);
            canvas.drawLine(-1000, center_y, 1000, center_y, paint);
            canvas.drawText("N", center_x + 5, center_y - 10, paint);
            canvas.drawText("S", center_x - 10, center_y + 15, paint);

            // Resets the shared paint so the next frame's fixed crosshair is green again.
            paint.setColor(Color.GREEN);
        }
    }
}
