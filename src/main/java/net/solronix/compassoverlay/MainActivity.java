package net.solronix.compassoverlay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher screen. It shows the large compass while it is in front, and its menu shows or hides
 * the overlay and opens the settings.
 */
public class MainActivity extends Activity {
   private CompassView view_;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // GPSManager keeps this Activity to ask for permission and to show the settings dialog.
      CompassManager.init(this);
      GPSManager.init(this);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // A view takes the settings when it is made, so a new one is made each time.
      view_ = CompassView.createForLargeView(this);
      setContentView(view_);
      view_.startUpdating();
   }

   @Override
   protected void onPause() {
      view_.stopUpdating();
      super.onPause();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.main, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent overlay = new Intent(this, OverlayService.class);
      switch (item.getItemId()) {
         case R.id.show_overlay:
            if (Settings.canDrawOverlays(this)) {
               startService(overlay);
            } else {
               startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                     Uri.parse("package:" + getPackageName())));
            }
            return true;
         case R.id.hide_overlay:
            stopService(overlay);
            return true;
         case R.id.settings:
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onRequestPermissionsResult(
         int requestCode, String[] permissions, int[] grantResults) {
      GPSManager.instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
   }
}
