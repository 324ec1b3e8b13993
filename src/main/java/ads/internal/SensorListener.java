/*
 * Adapts SensorEventListener to two abstract hooks: subclasses implement the handlers, and the
 * final callbacks forward to them.
 */
package ads.internal;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public abstract class SensorListener implements SensorEventListener {
  public abstract void handleAccuracyChanged(Sensor sensor);

  public abstract void handleSensorChanged(SensorEvent sensorEvent);

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    // The accuracy value is dropped, so handlers see only the sensor.
    handleAccuracyChanged(sensor);
  }

  @Override
  public final void onSensorChanged(SensorEvent sensorEvent) {
    // Each sensor event is forwarded unchanged.
    handleSensorChanged(sensorEvent);
  }
}
