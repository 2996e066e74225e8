package net.solronix.compassoverlay;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user pick the mode, the colour set and semi-transparency, which Storage reads.
 */
public class SettingsActivity extends PreferenceActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.settings);
   }
}
