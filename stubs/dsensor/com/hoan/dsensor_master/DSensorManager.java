/*
 * Stand-in for the DSensor library (com.hoan.dsensor_master), which no registry serves. It computes
 * the compass heading from the accelerometer and the magnetic-field sensor through Android's
 * SensorManager, and hands the azimuth in radians on in values[0].
 */
package com.hoan.dsensor_master;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.hoan.dsensor_master.interfaces.DProcessedEventListener;

public class DSensorManager {
   private static SensorManager sensorManager_;
   private static SensorEventListener sensorListener_;

   /**
    * Only one processed sensor runs at a time; the type (the app asks for the compass heading) is
    * not otherwise used.
    */
   public static void startDProcessedSensor(Context context, int processedSensorType,
         final DProcessedEventListener listener) {
      stopDSensor();
      sensorManager_ = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      sensorListener_ = new SensorEventListener() {
         private float[] gravity_;
         private float[] geomagnetic_;

         @Override
         public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
               gravity_ = event.values.clone();
            } else {
               geomagnetic_ = event.values.clone();
            }
            float[] rotation = new float[9];
            if (gravity_ == null || geomagnetic_ == null
                  || !SensorManager.getRotationMatrix(rotation, null, gravity_, geomagnetic_)) {
               return;
            }
            float[] orientation = SensorManager.getOrientation(rotation, new float[3]);
            listener.onProcessedValueChanged(new DSensorEvent(orientation[0]));
         }

         @Override
         public void onAccuracyChanged(Sensor sensor, int accuracy) {
         }
      };
      for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
         Sensor sensor = sensorManager_.getDefaultSensor(type);
         if (sensor != null) {
            sensorManager_.registerListener(sensorListener_, sensor,
                  SensorManager.SENSOR_DELAY_UI);
         }
      }
   }

   public static void stopDSensor() {
      if (sensorManager_ != null) {
         sensorManager_.unregisterListener(sensorListener_);
         sensorManager_ = null;
         sensorListener_ = null;
      }
   }
}
