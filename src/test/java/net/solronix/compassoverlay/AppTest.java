/*
 * Drives the whole app under Robolectric through MainActivity. Each test resets the manager
 * singletons and starts the activity, then clicks menu items and checks the services or activities
 * recorded as started, the overlay window, and the bearing shown by the large view. The tests
 * cover the screen following the angle only while in front, showing and hiding the overlay, the
 * system permission screen, and the switch to GPS mode through settings.
 */
package net.solronix.compassoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
   private final ActivityController<MainActivity> main =
         Robolectric.buildActivity(MainActivity.class);

   @Before
   public void setUp() throws Exception {
      // The reset comes before setup so that the activity's onCreate creates fresh managers bound
      // to this test's context.
      CompassTest.resetManagers();
      main.setup();
   }

   @Test
   public void screenFollowsTheCompassWhileInFront() throws Exception {
      // "-" is the text for angle -1, the value held before any reading.
      assertEquals("-", CompassTest.shown(main.get()));
      CompassManager.instance().setAngle(90);
      assertEquals("E", CompassTest.shown(main.get()));
      // After the pause the view has stopped updating, so the new angle of 180 still shows E.
      main.pause();
      CompassManager.instance().setAngle(180);
      assertEquals("E", CompassTest.shown(main.get()));
   }

   @Test
   public void overlayIsShownAndHidden() {
      ShadowSettings.setCanDrawOverlays(true);
      // With permission granted, the click goes through onOptionsItemSelected to startService,
      // which Robolectric records but does not run.
      shadowOf(main.get()).clickMenuItem(R.id.show_overlay);
      Intent intent = shadowOf(main.get()).getNextStartedService();
      assertEquals(OverlayService.class.getName(), intent.getComponent().getClassName());
      // Because the start was only recorded, the service is built by hand from the recorded
      // intent.
      ServiceController<OverlayService> service =
            Robolectric.buildService(OverlayService.class, intent).create();
      ShadowWindowManagerImpl windows =
            Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
      // Idling the main looper lets the added view lay out, so that it has a measured width and
      // height.
      shadowOf(Looper.getMainLooper()).idle();
      // The activity's window was added first, so the overlay is the second view in the list.
      View overlay = windows.getViews().get(1);
      // The overlay is expected to be 0.45 inch square: 0.45 times the horizontal dots per inch,
      // rounded. At 160 dpi that is 72 pixels.
      int size = Math.round(0.45f * main.get().getResources().getDisplayMetrics().xdpi);
      assertEquals(size, overlay.getWidth());
      assertEquals(size, overlay.getHeight());

      shadowOf(main.get()).clickMenuItem(R.id.hide_overlay);
      assertEquals(intent.getComponent(),
            shadowOf(main.get()).getNextStoppedService().getComponent());
      // stopService is only recorded as well, so destroy is what runs onDestroy, which has to
      // remove the view from the window.
      service.destroy();
      assertFalse(windows.getViews().contains(overlay));
   }

   @Test
   public void overlayWithoutPermissionOpensTheSystemScreen() {
      ShadowSettings.setCanDrawOverlays(false);
      shadowOf(main.get()).clickMenuItem(R.id.show_overlay);
      Intent intent = shadowOf(main.get()).getNextStartedActivity();
      assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
      // The URI names this app's package, so the system screen opens for this app.
      assertEquals(Uri.parse("package:net.solronix.compassoverlay"), intent.getData());
      // Without permission, no service start is recorded.
      assertNull(shadowOf(main.get()).getNextStartedService());
   }

   @Test
   public void gpsChosenInSettingsFeedsTheNextView() throws Exception {
      shadowOf(main.get()).clickMenuItem(R.id.settings);
      Intent intent = shadowOf(main.get()).getNextStartedActivity();
      // The main activity is paused while the settings screen is in front and is resumed
      // afterwards, so onResume builds a new view that reads the GPS mode.
      main.pause();
      SettingsActivity settings =
            Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
      ((ListPreference) settings.findPreference("mode")).setValue("GPS");
      main.resume();
      // The test expects the new view's start in GPS mode to ask first for fine location
      // permission.
      assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
      // 270 degrees falls in the W sector.
      GPSManager.instance().setAngle(270);
      assertEquals("W", CompassTest.shown(main.get()));
   }
}
