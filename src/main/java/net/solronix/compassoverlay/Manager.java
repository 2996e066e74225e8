package net.solronix.compassoverlay;

import android.content.Context;

import java.util.ArrayList;

/**
 * Base of the angle sources. Listeners only count who is watching: the first one added subscribes
 * the source, and removing the last one unsubscribes it.
 */
abstract class Manager {
   private final Context context_;
   private final ArrayList<Listener> listeners_ = new ArrayList<Listener>();
   /**
    * Degrees in 0..359, or -1 before the first reading.
    */
   private int angle_ = -1;

   Manager(Context context) {
      context_ = context;
   }

   Context getContext() {
      return context_;
   }

   public abstract void subscribe();

   public abstract void unsubscribe();

   /**
    * Takes any angle in degrees. For example, -90 is kept as 270.
    */
   void setAngle(double angle) {
      angle_ = (int) ((Math.round(angle) % 360 + 360) % 360);
   }

   int getAngle() {
      return angle_;
   }

   void addListener(Listener listener) {
      // A view may call startUpdating again, so a listener is counted once.
      if (listeners_.contains(listener)) {
         return;
      }
      listeners_.add(listener);
      if (listeners_.size() == 1) {
         subscribe();
      }
   }

   void removeListener(Listener listener) {
      if (listeners_.remove(listener) && listeners_.isEmpty()) {
         unsubscribe();
      }
   }
}
