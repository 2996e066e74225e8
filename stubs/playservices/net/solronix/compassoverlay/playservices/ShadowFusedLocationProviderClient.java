/*
 * Stand-in for the Google Play services host under Robolectric: the fused location client's updates
 * come from Android's LocationManager GPS provider, which ShadowLocationManager feeds.
 */
package net.solronix.compassoverlay.playservices;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient extends ShadowGoogleApi {
   private final Map<LocationCallback, LocationListener> listeners_ = new HashMap<>();

   @Implementation
   protected Task<Void> requestLocationUpdates(LocationRequest request,
         final LocationCallback callback, Looper looper) {
      LocationListener listener = location ->
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
      listeners_.put(callback, listener);
      // Unlike the real client, this ignores the LocationRequest's interval and priority and
      // always reads the GPS provider, with no minimum time or distance.
      locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
            0, 0, listener, looper != null ? looper : Looper.myLooper());
      return Tasks.forResult(null);
   }

   @Implementation
   protected Task<Void> removeLocationUpdates(LocationCallback callback) {
      LocationListener listener = listeners_.remove(callback);
      if (listener != null) {
         locationManager().removeUpdates(listener);
      }
      return Tasks.forResult(null);
   }

   static LocationManager locationManager() {
      return (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);
   }
}
