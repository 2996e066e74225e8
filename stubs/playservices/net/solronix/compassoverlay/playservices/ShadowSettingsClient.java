/*
 * Stand-in for the Google Play services host under Robolectric: the location settings check passes
 * while the GPS provider is on, else asks for the location settings screen to be resolved.
 */
package net.solronix.compassoverlay.playservices;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SettingsClient.class)
public class ShadowSettingsClient extends ShadowGoogleApi {
   @Implementation
   protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
      // Unlike the real client, this ignores the request: only whether the GPS provider is on
      // decides the answer.
      if (ShadowFusedLocationProviderClient.locationManager()
            .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         return Tasks.forResult(new LocationSettingsResponse());
      }
      PendingIntent intent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
      return Tasks.forException(new ResolvableApiException(
            new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, intent)));
   }
}
