/*
 * Tests GPS mode from end to end. setUp clears the managers and stores mode GPS before any
 * activity starts. start answers the activity's permission request, and move shifts the position
 * and sends it as a GPS fix through the shadow LocationManager, which the fused-client stub
 * relays. The tests check that fixes turn the heading, that small steps are dropped, and that
 * denied permission or GPS being off leaves no location listener.
 */
package net.solronix.compassoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
   private final Context context = RuntimeEnvironment.getApplication();
   private final LocationManager locations =
         (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
   private MainActivity activity;
   private double latitude = 10;
   private double longitude = 10;

   @Before
   public void setUp() throws Exception {
      CompassTest.resetManagers();
      // The mode is stored before setupActivity so that the first view already starts in GPS mode.
      PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("mode", "GPS").commit();
   }

   /** Starts the app in GPS mode and answers its permission request with the result given. */
   private void start(int result) {
      activity = Robolectric.setupActivity(MainActivity.class);
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (result == PackageManager.PERMISSION_GRANTED) {
         // Granting in the shadow application makes later permission checks pass, while the denied
         // path leaves the permission ungranted.
         shadowOf(RuntimeEnvironment.getApplication())
               .grantPermissions(request.requestedPermissions);
      }
      // Delivers the result straight to the activity, as the system would, with the chosen result
      // for the single requested permission.
      activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, new int[] {result});
      // Idling runs any work the result posted to the main looper before the test goes on.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Moves by the given degrees (0.001 is about 110 m) and sends the fix. */
   private String move(double north, double east) throws Exception {
      latitude += north;
      longitude += east;
      Location location = new Location(LocationManager.GPS_PROVIDER);
      location.setLatitude(latitude);
      location.setLongitude(longitude);
      shadowOf(locations).simulateLocation(location);
      return CompassTest.shown(activity);
   }

   @Test
   public void fixesTurnTheHeading() throws Exception {
      start(PackageManager.PERMISSION_GRANTED);
      // The first fix has no earlier one to compare against, so no bearing is shown yet.
      assertEquals("-", move(0, 0));
      move(0, 0.001);
      // Each 0.001 step of longitude is about 110 m due east, so each gives an angle of 90 against
      // the previous fix.
      assertEquals("E", move(0, 0.001));
      move(-0.001, 0);
      // After two steps south, S is shown despite the earlier eastward angles.
      assertEquals("S", move(-0.001, 0));
   }

   @Test
   public void fixUnder10mChangesNothing() throws Exception {
      start(PackageManager.PERMISSION_GRANTED);
      move(0, 0);
      // 0.00005 degrees of latitude is about 5.5 m, which is under 10 m, so the next fix must
      // leave the heading at E.
      assertEquals("E", move(0, 0.001));
      // Kept, this northward step would outvote the eastward one.
      assertEquals("E", move(0.00005, 0));
   }

   @Test
   public void deniedPermissionRequestsNoUpdates() {
      start(PackageManager.PERMISSION_DENIED);
      // With permission denied, no location updates are requested from the shadow LocationManager.
      assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
   }

   @Test
   public void gpsOffStartsTheSettingsResolution() {
      // Turning GPS off before start makes the settings stub fail with a resolvable exception.
      shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
      start(PackageManager.PERMISSION_GRANTED);
      // The test expects the resolution to be started for a result with request code 101.
      assertEquals(101, shadowOf(activity).getLastIntentSenderRequest().requestCode);
      assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
   }
}
