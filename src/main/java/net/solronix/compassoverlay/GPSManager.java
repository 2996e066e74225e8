/*
 * Derives a heading from successive location fixes and publishes it through Manager's shared
 * angle. subscribe checks fine-location permission. If it is missing, subscribe asks for it, or
 * retries later if a dialog was shown in the last five seconds. Once permission is present, the
 * code checks the location settings and then requests fused location updates every second. Fixes
 * at least 10 m apart are kept, up to the last five, and calcAngle votes over the bearings between
 * consecutive fixes and snaps the result to a multiple of 45 degrees. unsubscribe cancels a
 * pending retry and removes updates, and subscribed_ stops late asynchronous results from
 * restarting them.
 */
package net.solronix.compassoverlay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

class GPSManager extends Manager {
   private FusedLocationProviderClient fusedLocationClient_;
   private MyLocationCallback locationCallback_;
   private LocationRequest locationRequest_;
   /**
    * Set first in subscribe and cleared in unsubscribe. The settings success listener and
    * startListeningUpdates check it, so results that arrive after unsubscribe start nothing.
    */
   private boolean subscribed_;
   /**
    * At most one delayed permission retry is pending; null means none.
    */
   private Runnable permissionAskingTask_;
   /**
    * A Handler built without a Looper binds to the looper of the thread that constructs this
    * object.
    */
   private final Handler handler_ = new Handler();
   /**
    * Accepted fixes, oldest first; calcAngle trims the list to five.
    */
   private ArrayList<Location> lastLocations_ = new ArrayList<Location>();
   /**
    * Starts at 0, so the first permission request is shown at once.
    */
   private long lastPermissionDialogTime_;

   /**
    * Used both for the permission request and for the settings resolution dialog.
    */
   private static final int MY_LOCATIONS_PERMISSION_REQUEST = 101;
   private static final String LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

   private GPSManager(Context context) {
      super(context);
   }

   @Override
   public void subscribe() {
      subscribed_ = true;
      if (!isPermissible()) {
         needToAskForPermissions();
      } else {
         permissionedGoRequestSettings();
      }
   }

   /**
    * Builds a one-second, high-accuracy request, kept in locationRequest_ for
    * startListeningUpdates, and checks the device settings against it asynchronously.
    */
   private void permissionedGoRequestSettings() {
      locationRequest_ = new LocationRequest();
      locationRequest_.setInterval(1000);
      locationRequest_.setFastestInterval(1000);
      locationRequest_.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      SettingsClient client = LocationServices.getSettingsClient(getContext());
      LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
      builder.addLocationRequest(locationRequest_);
      Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
      task.addOnFailureListener(new MyLocationSettingsFailureListener());
      task.addOnSuccessListener(new MyLocationSettingsSuccessListener());
   }

   private class MyLocationSettingsFailureListener implements OnFailureListener {
      @Override
      public void onFailure(Exception e) {
         ApiException ex = (ApiException) e;
         // Only two status codes act here. A resolvable problem shows the system dialog. If
         // settings cannot be changed, updates are requested with the current settings. Any other
         // code leaves updates unstarted.
         switch (ex.getStatusCode()) {
            case CommonStatusCodes.RESOLUTION_REQUIRED:
               try {
                  ResolvableApiException resolvable = (ResolvableApiException) e;
                  resolvable.startResolutionForResult(getContextAsActivity(), MY_LOCATIONS_PERMISSION_REQUEST);
               } catch (IntentSender.SendIntentException sendEx) {
                  // Ignore the error.
               }
               break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
               startListeningUpdates();
               break;
         }
      }
   }

   private class MyLocationSettingsSuccessListener implements OnSuccessListener<LocationSettingsResponse> {
      @Override
      public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
         if (!subscribed_) {
            return;
         }
         startListeningUpdates();
      }
   }

   private class MyLocationCallback extends LocationCallback {
      @Override
      public void onLocationResult(LocationResult locationResult) {
         // One result can carry several batched fixes, and each goes through the distance filter.
         for (Location location : locationResult.getLocations()) {
            addNewLocation(location);
         }
      }
   }

   /**
    * Null fixes are ignored. A fix closer than 10 m to the last kept fix is dropped, e.g. 4 m away
    * is skipped while 12 m away is appended and triggers calcAngle.
    */
   private void addNewLocation(Location location) {
      if (location == null) {
         return;
      }
      if (lastLocations_.size() > 0) {
         Location last = lastLocations_.get(lastLocations_.size() - 1);
         double distance = last.distanceTo(location);
         if (distance < 10) {
            return;
         }
      }
      lastLocations_.add(location);
      calcAngle();
   }

   private boolean isPermissible() {
      int result = ActivityCompat.checkSelfPermission(getContext(), LOCATION_PERMISSION);
      return (result == PackageManager.PERMISSION_GRANTED);
   }

   /**
    * If more than 5000 ms have passed since the last dialog, the dialog is shown now; otherwise a
    * retry is posted for 10 s later. A dialog at t=0 and a subscribe at t=3000 therefore give a
    * retry at t=13000.
    */
   private void needToAskForPermissions() {
      long currentTime = System.currentTimeMillis();
      // dialog was shown recently, ask again later
      if (currentTime - lastPermissionDialogTime_ > 5000) {
         askUserForLocationPermission();
      } else {
         schedulePermissionAskTask();
      }
   }

   /**
    * Needs an Activity context; with any other context nothing is asked. The time is recorded
    * before the request so that quick repeats are throttled.
    */
   private void askUserForLocationPermission() {
      final Activity activity = getContextAsActivity();
      if (activity == null) {
         return;
      }
      lastPermissionDialogTime_ = System.currentTimeMillis();
      ActivityCompat.requestPermissions(activity,
            new String[] {LOCATION_PERMISSION},
            MY_LOCATIONS_PERMISSION_REQUEST);
   }

   private void schedulePermissionAskTask() {
      final Activity activity = getContextAsActivity();
      if (activity == null) {
         return;
      }
      // While a retry is pending, further calls add nothing.
      if (permissionAskingTask_ == null) {
         permissionAskingTask_ = new Runnable() {
            @Override
            public void run() {
               // Clearing the field first lets a later call schedule a new retry. The request
               // itself is moved onto the activity's UI thread.
               permissionAskingTask_ = null;
               activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     askUserForLocationPermission();
                  }
               });
            }
         };
         handler_.postDelayed(permissionAskingTask_, 10000);
      }
   }

   @Override
   public void unsubscribe() {
      // The retry is cancelled before the flag is cleared, so no dialog follows an unsubscribe.
      cancelPermissionAskingTask();
      stopListeningUpdates();
      subscribed_ = false;
   }

   /**
    * Updates are removed only when both the client and the callback exist; the client reference is
    * dropped either way.
    */
   private void stopListeningUpdates() {
      if (fusedLocationClient_ != null && locationCallback_ != null) {
         fusedLocationClient_.removeLocationUpdates(locationCallback_);
         locationCallback_ = null;
      }
      fusedLocationClient_ = null;
   }

   private void cancelPermissionAskingTask() {
      if (permissionAskingTask_ != null) {
         handler_.removeCallbacks(permissionAskingTask_);
         permissionAskingTask_ = null;
      }
   }

   /**
    * Any earlier registration is removed first, so repeated settings successes never leave two
    * callbacks. A SecurityException here leaves no updates registered.
    */
   private void startListeningUpdates() {
      try {
         stopListeningUpdates();
         if (subscribed_) {
            locationCallback_ = new MyLocationCallback();
            fusedLocationClient_ = LocationServices.getFusedLocationProviderClient(getContext());
            fusedLocationClient_.requestLocationUpdates(locationRequest_,
                  locationCallback_, null /* Looper */);
         }
      } catch (SecurityException e) {
      }
   }

   /**
    * Returns the stored context only when it is an Activity, otherwise null.
    */
   private Activity getContextAsActivity() {
      final Activity activity;
      Context c = getContext();
      if (c instanceof Activity) {
         activity = (Activity) c;
      } else {
         activity = null;
      }
      return activity;
   }

   void onRequestPermissionsResult(
         int requestCode, String[] permissions, int[] grantResults) {
      // For this request code, the code goes on only when exactly the fine-location permission was
      // granted. Results with other request codes are not filtered and also lead to the settings
      // check.
      if (requestCode == MY_LOCATIONS_PERMISSION_REQUEST
            && (permissions.length != 1
                  || !LOCATION_PERMISSION.equals(permissions[0])
                  || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
         return;
      }
      permissionedGoRequestSettings();
   }

   ///////////
   /// Math

   private void calcAngle() {
      // Keeping five fixes yields at most four bearings.
      while (lastLocations_.size() > 5) {
         lastLocations_.remove(0);
      }
      if (lastLocations_.size() < 2) {
         return;
      }
      int[] angles = new int[lastLocations_.size() - 1];
      for (int i = 0; i < angles.length; ++i) {
         Location l1 = lastLocations_.get(i);
         Location l2 = lastLocations_.get(i + 1);
         double angle = angleFromCoordinate(l1, l2);
         // Each bearing goes through setAngle and is read back with getAngle, so the vote uses the
         // integer form the manager stores.
         this.setAngle(angle);
         angles[i] = this.getAngle();
      }
      // Later pairs weigh more in the vote. For example, bearings [80, 100, 130, 140] give E 1 +
      // 1.23 = 2.23 and SE 1.46 + 1.69 = 3.15, so the angle becomes 135.
      String bearing = CompassView.getBearingTextForAngles(angles);
      int angle;
      // The winning label snaps to the centre of its sector, and "-" maps to 0 like N.
      if ("-".equals(bearing) || "N".equals(bearing)) {
         angle = 0;
      } else if ("NE".equals(bearing)) {
         angle = 45;
      } else if ("E".equals(bearing)) {
         angle = 90;
      } else if ("SE".equals(bearing)) {
         angle = 135;
      } else if ("S".equals(bearing)) {
         angle = 180;
      } else if ("SW".equals(bearing)) {
         angle = 225;
      } else if ("W".equals(bearing)) {
         angle = 270;
      } else {
         angle = 315;
      }
      setAngle(angle);
   }

   // 0 = north 90 = east, 180 = south, 270 = west
   static double angleFromCoordinate(Location from, Location to) {
      // bearingTo gives values from -180 to 180; adding 360 and reducing moves the result into 0
      // to 360, so -90 becomes 270.
      double angle = from.bearingTo(to);
      angle += 360;
      while (angle >= 360) {
         angle -= 360;
      }
      return angle;
   }

   private static GPSManager Instance_;
   /**
    * Only the first call creates the instance; instance() returns null before it.
    */
   static void init(Context context) {
      if (Instance_ != null) {
         return;
      }
      Instance_ = new GPSManager(context);
   }
   static GPSManager instance() {
      return Instance_;
   }
}
