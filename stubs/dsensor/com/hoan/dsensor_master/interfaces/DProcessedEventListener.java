/*
 * Stand-in for the DSensor library (com.hoan.dsensor_master), which no registry serves: receives
 * processed sensor readings.
 */
package com.hoan.dsensor_master.interfaces;

import com.hoan.dsensor_master.DSensorEvent;

public interface DProcessedEventListener {
   void onProcessedValueChanged(DSensorEvent event);
}
