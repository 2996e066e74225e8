/*
 * Keeps a small compass in a window drawn over other apps for as long as the service lives.
 * onCreate makes sure both managers exist, builds the overlay view, adds it to the window manager
 * and starts its updates, and onDestroy undoes those steps in reverse order. The window takes
 * neither focus nor touches, so input passes through to the apps beneath it.
 */
package net.solronix.compassoverlay;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Holds the overlay compass in a window over other apps while the service runs.
 */
public class OverlayService extends Service {
   private CompassView view_;

   @Override
   public void onCreate() {
      super.onCreate();
      // No-ops when MainActivity has already made the managers.
      CompassManager.init(this);
      GPSManager.init(this);
      view_ = CompassView.createForOverlay(this);
      WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT);
      // Pins the window to the top corner at the end of the reading direction, which is the right
      // in left-to-right layouts.
      params.gravity = Gravity.TOP | Gravity.END;
      getWindowManager().addView(view_, params);
      view_.startUpdating();
   }

   @Override
   public void onDestroy() {
      view_.stopUpdating();
      getWindowManager().removeView(view_);
      super.onDestroy();
   }

   private WindowManager getWindowManager() {
      return (WindowManager) getSystemService(WINDOW_SERVICE);
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Binding gives null, so the service runs from startService until stopService.
      return null;
   }
}
