/*
 * Tests the compass path and the shared helpers that the other test classes call. resetManagers
 * clears each manager's singleton field by reflection, and shown advances the main looper by 250
 * ms and reads the view's private angle to turn it into bearing text. The tests feed fake
 * accelerometer and magnetometer readings, check listener counting against sensor registration,
 * and pin down the bearing rules.
 */
package net.solronix.compassoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
   private final Context context = RuntimeEnvironment.getApplication();
   private final SensorManager sensors =
         (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
   private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
   private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

   /** The managers are single instances that outlive a test's context: each test makes its own. */
   static void resetManagers() throws Exception {
      for (Class<?> type : new Class<?>[] {CompassManager.class, GPSManager.class}) {
         // Reflection ties this to the field name Instance_, so renaming the field makes
         // getDeclaredField throw NoSuchFieldException.
         Field instance = type.getDeclaredField("Instance_");
         instance.setAccessible(true);
         // A null static field lets the next init build a manager for the current test's context.
         instance.set(null, null);
      }
   }

   /** The bearing that the view shows after its next 250 ms tick. */
   static String shown(CompassView view) throws Exception {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
      Field angle = CompassView.class.getDeclaredField("angle_");
      angle.setAccessible(true);
      // Reads the private angle rather than the drawn pixels, so the check does not depend on
      // colours or layout.
      return CompassView.getBearingTextForAngle(angle.getInt(view));
   }

   static String shown(Activity activity) throws Exception {
      ViewGroup content = activity.findViewById(android.R.id.content);
      // The compass view is the first child of the content frame because MainActivity sets it as
      // the content view.
      return shown((CompassView) content.getChildAt(0));
   }

   @Before
   public void setUp() throws Exception {
      resetManagers();
      // Both sensors must be present before a manager subscribes, or the DSensor stub finds no
      // default sensor to register.
      shadowOf(sensors).addSensor(accelerometer);
      shadowOf(sensors).addSensor(magnetometer);
   }

   /** The phone lies flat; (x, y) is the horizontal magnetic field, pointing north. */
   private void lieFlat(float x, float y) {
      // Gravity lying straight along z means the device is flat, so the heading depends only on
      // the magnetic x and y.
      shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
      shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(magnetometer, new float[] {x, y, -40}).build());
   }

   @Test
   public void compassModeShowsTheSensorHeading() throws Exception {
      ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
      assertEquals("-", shown(main.get()));
      // With the device flat, a field of -20 on x gives the stub an azimuth of +π/2, hence E. A
      // field of +20 gives -π/2, which as -90 degrees is kept as 270, hence W.
      lieFlat(-20, 0);
      assertEquals("E", shown(main.get()));
      lieFlat(20, 0);
      assertEquals("W", shown(main.get()));
      main.pause();
      // Pausing removes the view's listener, which is the last one, so the sensor listeners are
      // unregistered.
      assertTrue(shadowOf(sensors).getListeners().isEmpty());
   }

   @Test
   public void firstListenerSubscribesAndLastUnsubscribes() {
      CompassManager.init(context);
      Manager manager = CompassManager.instance();
      // Empty anonymous listeners are enough, because Manager only counts them.
      Listener first = new Listener() {};
      Listener second = new Listener() {};
      manager.addListener(first);
      // Adding the same listener again is ignored, so a single removal of it is enough later.
      manager.addListener(first);
      manager.addListener(second);
      manager.removeListener(second);
      // One listener remains, so the sensors stay registered.
      assertFalse(shadowOf(sensors).getListeners().isEmpty());
      manager.removeListener(first);
      assertTrue(shadowOf(sensors).getListeners().isEmpty());
   }

   @Test
   public void bearingRules() {
      // Sectors are 45 degrees wide and centred on each bearing: 22 rounds to N, 23 starts NE, 360
      // wraps to N, and -1 means no reading.
      assertEquals("N", CompassView.getBearingTextForAngle(22));
      assertEquals("NE", CompassView.getBearingTextForAngle(23));
      assertEquals("N", CompassView.getBearingTextForAngle(360));
      assertEquals("-", CompassView.getBearingTextForAngle(-1));
      // Later angles weigh more, and two earlier ones outweigh a later one.
      assertEquals("E", CompassView.getBearingTextForAngles(0, 90));
      assertEquals("N", CompassView.getBearingTextForAngles(0, 0, 90));
      // An empty list of angles gives the no-reading text.
      assertEquals("-", CompassView.getBearingTextForAngles());
      Location from = new Location("gps");
      Location to = new Location("gps");
      to.setLongitude(-0.001);
      // A step due west from (0, 0) has to give a bearing of 270, within half a degree.
      assertEquals(270, GPSManager.angleFromCoordinate(from, to), 0.5);
   }
}
