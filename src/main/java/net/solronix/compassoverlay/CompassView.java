/*
 * Draws a round compass badge: a filled disc, a ring, a marker dot on the ring at the current
 * angle, and the bearing label in the centre. Colours, transparency and the choice between the
 * compass and GPS managers are read from Storage once, in init. startUpdating registers the view
 * with the chosen manager and starts a 250 ms loop that copies the manager's angle into angle_ and
 * redraws. stopUpdating unregisters the view and lets the loop end at its next tick. Static
 * helpers turn an angle into one of eight labels and pick one label from several angles by
 * weighted vote.
 */
package net.solronix.compassoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class CompassView extends View implements Listener {
   private Paint ringPaint_ = new Paint();
   private Paint backgroundPaint_ = new Paint();
   private Paint markerPaint_ = new Paint();
   private TextPaint textPaint_ = new TextPaint();
   /**
    * True when the stored mode is COMPASS; it picks CompassManager, otherwise GPSManager, in
    * updateNow, startUpdating and stopUpdating.
    */
   private boolean compassMode_;
   private RectF rect_ = new RectF();
   /**
    * Starts at -1, so the label reads "-" until the first update copies in a manager angle.
    */
   private int angle_ = -1;
   private Context context_;
   /**
    * Checked by each posted tick; clearing it ends the polling loop.
    */
   private boolean updating_;
   private boolean inActivity_;

   private CompassView(Context context, boolean inActivity) {
      super(context);
      inActivity_ = inActivity;
      init(context);
   }

   public static CompassView createForOverlay(Context context) {
      return new CompassView(context, false);
   }

   public static CompassView createForLargeView(Context context) {
      return new CompassView(context, true);
   }

   private void init(Context context) {
      context_ = context;
      int alpha;
      Storage storage = new Storage(context);
      compassMode_ = (storage.getMode() == Storage.Mode.COMPASS);
      // The opacity sits in the top byte and is ORed onto 24-bit RGB values, e.g. 0xAA000000 |
      // 0x33AA33 = 0xAA33AA33. Text colours ignore it and stay fully opaque.
      if (storage.getSemiTransparent()) {
         alpha = 0xAA000000;
      } else {
         alpha = 0xFF000000;
      }
      int ringColor = 0;
      int backgroundColor = 0;
      int markerColor = 0;
      int textColor = 0;
      int colorSet = storage.getColorSet();
      // Any colour set other than 1 or 2 falls through to the same palette as 0.
      switch (colorSet) {
         case 1:
            ringColor = alpha | 0x33AA33;
            backgroundColor = alpha | 0xFFFFFF;
            markerColor = alpha | 0xFF0000;
            textColor = 0xFF007711;
            break;
         case 2:
            ringColor = alpha | 0x2277CC;
            backgroundColor = alpha | 0x222211;
            markerColor = alpha | 0xFF0000;
            textColor = 0xFF4477FF;
            break;
         case 0:
         default:
            ringColor = alpha | 0x33AA33;
            backgroundColor = alpha | 0x000000;
            markerColor = alpha | 0xFFFFFF;
            textColor = 0xFF44FF55;
            break;
      }
      ringPaint_.setColor(ringColor);
      ringPaint_.setStyle(Paint.Style.STROKE);
      ringPaint_.setAntiAlias(true);
      backgroundPaint_.setColor(backgroundColor);
      backgroundPaint_.setAntiAlias(true);
      markerPaint_.setColor(markerColor);
      markerPaint_.setAntiAlias(true);
      textPaint_.setColor(textColor);
      textPaint_.setTextAlign(Paint.Align.CENTER);
      textPaint_.setTypeface(Typeface.DEFAULT_BOLD);
      textPaint_.setAntiAlias(true);
   }

   @Override
   protected void onMeasure(int w, int h) {
      super.onMeasure(w, h);
      // The overlay is a fixed 0.45 inch square. The large view is a square whose side is the
      // smaller of the two spec sizes, e.g. 1080x1920 gives 1080x1080.
      if (!inActivity_) {
         int size45 = inchesToPx(0.45);
         setMeasuredDimension(size45, size45);
      } else {
         int w_ = MeasureSpec.getSize(w);
         int h_ = MeasureSpec.getSize(h);
         w_ = w_ < h_ ? w_ : h_;
         setMeasuredDimension(w_, w_);
      }
   }

   private int inchesToPx(double inches) {
      // Uses the horizontal dpi, e.g. 0.45 inch at 420 dpi rounds to 189 px.
      double dpi = context_.getResources().getDisplayMetrics().xdpi;
      return (int) Math.round(inches * dpi);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      int w = canvas.getWidth();
      int h = canvas.getHeight();
      rect_.set(0, 0, w, h);
      ringPaint_.setStrokeWidth(w / 20f);
      // w / 2 is integer division, so an odd width of 201 gives a radius of 100.
      float outerRadius = w / 2;
      float circleRadius = 0.85f * outerRadius;
      float cx = rect_.centerX();
      float cy = rect_.centerY();
      canvas.drawCircle(cx, cy, outerRadius, backgroundPaint_);
      canvas.drawCircle(cx, cy, circleRadius, ringPaint_);
      String s = getBearingTextForAngle(angle_);
      float textSize = 0.4f * h;
      textPaint_.setTextSize(textSize);
      // Lowering the baseline by 2/5 of the text size places the glyphs roughly at the vertical
      // centre.
      canvas.drawText(s, cx, cy + textSize * 2 / 5, textPaint_);
      // Converts a compass bearing (0 at the top, clockwise) into a math angle (0 on the right,
      // counterclockwise) in radians. The y offset is subtracted because canvas y grows downward,
      // so a bearing of 90 gives angle 0 and the marker sits at (cx + r, cy).
      double angle = 90 - angle_;
      angle = angle * Math.PI * 2 / 360;
      float markerOffsetX = (float) (circleRadius * Math.cos(angle));
      float markerOffsetY = (float) (circleRadius * Math.sin(angle));
      canvas.drawCircle(cx + markerOffsetX, cy - markerOffsetY, w / 15f, markerPaint_);
   }

   /**
    * Each angle adds the weight 1 + 0.23 * i to its label, so later angles count more. The label
    * with the highest total wins, and an empty input gives "-". For example, [10, 50, 60] gives N
    * 1 and NE 1.23 + 1.46 = 2.69, so the result is NE. Equal totals go to whichever label the
    * HashMap iterates first.
    */
   public static String getBearingTextForAngles(int... angles) {
      HashMap<String, Double> counters = new HashMap<String, Double>();
      for (int i = 0; i < angles.length; ++i) {
         String text = getBearingTextForAngle(angles[i]);
         double value = 1 + 0.23 * i;
         if (counters.containsKey(text)) {
            value += counters.get(text);
         }
         counters.put(text, value);
      }
      String text = null;
      double max = -1;
      for (Map.Entry<String, Double> e : counters.entrySet()) {
         double value = e.getValue();
         if (value > max) {
            max = value;
            text = e.getKey();
         }
      }
      if (text == null) {
         text = "-";
      }
      return text;
   }

   /**
    * Pulls the current angle from the selected manager and requests a redraw; that manager's init
    * must already have run.
    */
   public void updateNow() {
      if (compassMode_) {
         CompassManager manager = CompassManager.instance();
         angle_ = manager.getAngle();
      } else {
         GPSManager manager = GPSManager.instance();
         angle_ = manager.getAngle();
      }
      invalidate();
   }

   /**
    * updating_ is set before reschedule so the first tick does not exit at once.
    */
   public void startUpdating() {
      if (compassMode_) {
         CompassManager manager = CompassManager.instance();
         manager.addListener(this);
      } else {
         GPSManager manager = GPSManager.instance();
         manager.addListener(this);
      }
      updating_ = true;
      reschedule();
   }

   /**
    * The pending tick is not removed; it sees updating_ false and returns without posting another.
    */
   public void stopUpdating() {
      if (compassMode_) {
         CompassManager manager = CompassManager.instance();
         manager.removeListener(this);
      } else {
         GPSManager manager = GPSManager.instance();
         manager.removeListener(this);
      }
      updating_ = false;
   }

   private void reschedule() {
      // Each tick runs on the view's thread 250 ms after it is posted, refreshes the angle, then
      // posts the next tick.
      postDelayed(new Runnable() {
         @Override
         public void run() {
            if (!updating_) {
               return;
            }
            updateNow();
            reschedule();
         }
      }, 250);
   }

   /**
    * Splits the circle into eight 45-degree sectors centred on N, NE, E and so on; negative angles
    * give "-". For example, 100 gives E, 300 gives NW, and 360 gives N.
    */
   public static String getBearingTextForAngle(int angle) {
      String text = "-";
      if (angle < 0) {
         text = "-";
      } else if (337.5 <= angle || angle < 22.5) {
         text = "N";
      } else if (22.5 <= angle && angle < 67.5) {
         text = "NE";
      } else if (67.5 <= angle && angle < 112.5) {
         text = "E";
      } else if (112.5 <= angle && angle < 157.5) {
         text = "SE";
      } else if (157.5 <= angle && angle < 202.5) {
         text = "S";
      } else if (202.5 <= angle && angle < 247.5) {
         text = "SW";
      } else if (247.5 <= angle && angle < 292.5) {
         text = "W";
      } else {
         text = "NW";
      }
      return text;
   }
}
