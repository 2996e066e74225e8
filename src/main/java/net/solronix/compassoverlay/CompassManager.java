/*
 * Turns a processed heading from the sensor library into the angle shared through Manager.
 * subscribe starts the sensor with a listener that converts each event's first value from radians
 * to degrees and passes it to setAngle, and unsubscribe stops the sensor.
 */
package net.solronix.compassoverlay;

import android.content.Context;

import com.hoan.dsensor_master.DSensorEvent;
import com.hoan.dsensor_master.DSensorManager;
import com.hoan.dsensor_master.interfaces.DProcessedEventListener;

public class CompassManager extends Manager {

   private CompassManager(Context context) {
      super(context);
   }

   @Override
   public void subscribe() {
      DSensorManager.startDProcessedSensor(getContext(),
            3, new DProcessedEventListener() {
         @Override
         public void onProcessedValueChanged(DSensorEvent event) {
            float value = event.values[0];
            setAngle(Math.toDegrees(value));
         }
      });
   }

   @Override
   public void unsubscribe() {
      DSensorManager.stopDSensor();
   }

   private static CompassManager Instance_;
   static void init(Context context) {
      // Only the first call creates the instance and keeps its context; instance() returns null
      // until init has run.
      if (Instance_ != null) {
         return;
      }
      Instance_ = new CompassManager(context);
   }
   static CompassManager instance() {
      return Instance_;
   }
}
