/*
 * Reads the three settings with a fallback for each when unset: compass mode, no semi-transparency
 * and colour set 0.
 */
package net.solronix.compassoverlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the settings that res/xml/settings.xml writes to the default SharedPreferences.
 */
class Storage {
   enum Mode {
      COMPASS, GPS
   }

   private final SharedPreferences preferences_;

   Storage(Context context) {
      preferences_ = PreferenceManager.getDefaultSharedPreferences(context);
   }

   Mode getMode() {
      // valueOf needs the stored text to match an enum name exactly, so "GPS" gives GPS and any
      // other text throws IllegalArgumentException.
      return Mode.valueOf(preferences_.getString("mode", Mode.COMPASS.name()));
   }

   boolean getSemiTransparent() {
      return preferences_.getBoolean("semi_transparent", false);
   }

   int getColorSet() {
      // The colour set is kept as text and parsed here, so a non-numeric value throws
      // NumberFormatException.
      return Integer.parseInt(preferences_.getString("color_set", "0"));
   }
}
