/*
 * Stand-in for the DSensor library (com.hoan.dsensor_master), which no registry serves: a processed
 * sensor reading.
 */
package com.hoan.dsensor_master;

public class DSensorEvent {
   /**
    * values[0] holds the processed value, such as the azimuth in radians.
    */
   public final float[] values;

   public DSensorEvent(float... values) {
      this.values = values;
   }
}
