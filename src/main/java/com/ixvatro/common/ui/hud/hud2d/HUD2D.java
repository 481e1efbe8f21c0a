/*
 * Android view that overlays direction markers, a small radar and a navigation instruction bar. A
 * heartbeat copies the global current position into one shared Odv, hands it to every marker and
 * schedules a redraw. onDraw then places each marker by its smoothed rotation relative to the
 * device bearing, draws the radar in the top-right corner and draws the instruction bar at the
 * bottom. The markers list is the lock both for the marker collection and for updates of the
 * shared position, and touches are passed to every marker so each can test its own clickable area.
 */
package com.ixvatro.common.ui.hud.hud2d;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.ui.hud.RotationRunningAverage;
import com.ixvatro.common.util.ARHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.util.MathHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HUD2D extends View implements MainLoop.HeartbeatListener {

  /**
   * Values accepted as pointingDirection by setInstruction; each selects one of the static nav
   * icons.
   */
  public static final int DIRECTION_LEFT = 1;
  public static final int DIRECTION_RIGHT = 2;
  public static final int DIRECTION_STRAIGHT = 0;
  /**
   * Shared by every HUD2D instance; a null icon is simply not drawn.
   */
  private static Bitmap navLeft = null;
  private static Bitmap navRight = null;
  private static Bitmap navStraight = null;
  /**
   * Horizontal and vertical fields of view in degrees, also read by markers to turn angles into
   * pixels.
   */
  public static float FIELD_OF_VIEW_X = 50;
  public static float FIELD_OF_VIEW_Y = 35;
  
  public static void setNavDirectionIcons(Bitmap navLeft, Bitmap navStraight, Bitmap navRight) {
    HUD2D.navLeft = navLeft;
    HUD2D.navRight = navRight;
    HUD2D.navStraight = navStraight;
  }
  /**
   * Also serves as the lock guarding the marker collection and changes to currentOdv.
   */
  private final ArrayList<HUDMarker> markers = new ArrayList<HUDMarker>();
  private Paint radarPaint;
  private Paint normalPaint;
  private Paint backPaint;
  private Paint borderPaint;
  private Paint instructionPaint;
  private String instruction;
  private int pointingDirection;
  private TextToSpeechEngine textToSpeechEngine;
  private int remainingDistance;
  private int remainingDuration;
  private int instructionDuration;
  private Odv currentOdv;
  /**
   * One smoothed rotation per marker ODV, created on first use by updateRotation.
   */
  private final HashMap<Odv, RunningAverage> yRotations = new HashMap<Odv, RunningAverage>();


  public HUD2D(Context context) {
    super(context);
    initPaints();
  }

  public HUD2D(Context context, AttributeSet attr) {
    super(context, attr);
    initPaints();
  }

  /**
   * The duplicate check relies on HUDMarker.equals, so two markers whose ODVs match ignoring name
   * count as the same, and only the first is kept.
   */
  public void addMarker(HUDMarker marker) {
    synchronized (markers) {
      if (!markers.contains(marker)) {
        markers.add(marker);
      }
    }
  }

  protected void drawInstructions(Canvas canvas) {
    // The bar spans the full canvas width in an 80 px strip at the bottom and is drawn only while
    // an instruction is set.
    int textHeight = (int) (instructionPaint.descent() - instructionPaint.ascent());
    int width = canvas.getWidth();
    int leftX = (canvas.getWidth() - width) / 2;
    int topY = canvas.getHeight() - 80;
    if (instruction != null) {
      canvas.drawRect(leftX, topY, leftX + width, canvas.getHeight(), backPaint);
      canvas.drawRect(leftX, topY, leftX + width, canvas.getHeight(), borderPaint);
      // The icon sits 2 px from the left edge; an unknown direction value or a missing icon draws
      // no icon.
      if (pointingDirection == DIRECTION_LEFT && navLeft != null) {
        canvas.drawBitmap(navLeft, 2, canvas.getHeight() - 78, instructionPaint);
      } else if (pointingDirection == DIRECTION_RIGHT && navRight != null) {
        canvas.drawBitmap(navRight, 2, canvas.getHeight() - 78, instructionPaint);
      } else if (pointingDirection == DIRECTION_STRAIGHT && navStraight != null) {
        canvas.drawBitmap(navStraight, 2, canvas.getHeight() - 78, instructionPaint);
      }
      canvas.drawText(instruction, leftX + width / 2, topY + textHeight, instructionPaint);
      // Distance and duration end 10 px from the right edge because normalPaint aligns text to the
      // right.
      canvas.drawText(I18n.get("Distance") + " " + remainingDistance + "m", canvas.getWidth() - 10, canvas.getHeight() - 55, normalPaint);
      canvas.drawText(I18n.get("Duration") + " " + remainingDuration + "min", canvas.getWidth() - 10, canvas.getHeight() - 30, normalPaint);


    }
  }

  protected void drawMarker(Canvas canvas, HUDMarker marker) {
    // No markers are drawn until a heartbeat or updateCurrentOdv has set the viewer position.
    if (currentOdv == null) {
      return;
    }
    Odv odv = marker.getOdv();
    // The raw rotation is first fed into the marker's running average, and the smoothed value
    // positions the marker.
    updateRotation(odv, MathHelper.getRotation(GlobalDataManager.getInstance().getBearing(), currentOdv, odv));
    float rotation = (float) yRotations.get(odv).get();

      // pixels to the left or right of the middle of the screen
      // if this is == 0 it renders the marker right in the middle of the screen
      // if this is == width/2 it renders the marker at the right or left edge
    int moveToLeftOrRightOfScreen = ARHelper.getPixelOffset(FIELD_OF_VIEW_X, canvas.getWidth(), rotation);

      // The compass is only 180 degrees, if we are facing rotations like 170, -175 we would get
      // marker positions to weird places ...
    float rel = Math.abs(rotation);
    // With the default 50 degree field of view, anything beyond 155 degrees either way is behind
    // and drawn as a down marker, and below -25 or above 25 it points left or right. Inside that
    // range, a roll above 72.5 degrees draws it on screen, otherwise as an up marker.
    if (rel > 180 - FIELD_OF_VIEW_X / 2) {
      marker.drawDownMarker(canvas, moveToLeftOrRightOfScreen);
    } else if (rotation < -FIELD_OF_VIEW_X / 2) {
      marker.drawLeftMarker(canvas, rotation);
    } else if (rotation > FIELD_OF_VIEW_X / 2) {
      marker.drawRightMarker(canvas, rotation);
    } else {
      if (GlobalDataManager.getInstance().getRoll() > 90d - FIELD_OF_VIEW_Y / 2) {
        marker.drawOnscreenMarker(canvas, moveToLeftOrRightOfScreen);
      } else {
        marker.drawUpMarker(canvas, moveToLeftOrRightOfScreen);
      }
    }
  }

  protected void drawRadar(Canvas canvas, int x, int y, int radius) {
    canvas.drawCircle(x, y, radius, radarPaint);

    // draw the angle lines
    double angleInRads = FIELD_OF_VIEW_X * Math.PI / 180d;
    // Two lines leaning half the field of view either side of straight up mark the visible sector,
    // 25 degrees each by default.
    canvas.drawLine(x, y, (int) (x - Math.sin(angleInRads / 2) * (radius)), (int) (y - Math.cos(angleInRads / 2) * (radius)), normalPaint);
    canvas.drawLine(x, y, (int) (x + Math.sin(angleInRads / 2) * (radius)), (int) (y - Math.cos(angleInRads / 2) * (radius)), normalPaint);

    synchronized (markers) {
      int valueX;
      int valueY;

      float angle = GlobalDataManager.getInstance().getBearing();
      // Without a viewer position, the radar shows only its circle and sector lines.
      if (currentOdv == null) {
        return;
      }

      for (HUDMarker marker : markers) {
        float a = MathHelper.getRotation(angle, currentOdv, marker.getOdv());
        // In landscape, shifted by 90 degrees and wrapped, so -120 becomes -210 and then 150.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          a = a - 90;
          if (a < -180) {
            a += 360;
          }
        }
        float relAngle = (float) (a * Math.PI / 180d);
        int distanceToCurrentPosition = currentOdv.distanceTo(marker.getOdv());

        // Distances are scaled by 1/10 to radar pixels, so with radius 50 only markers closer than
        // 500 units get a dot; y is subtracted so points ahead appear above the centre.
        valueX = (int) (distanceToCurrentPosition * Math.sin(relAngle));
        valueY = (int) (distanceToCurrentPosition * Math.cos(relAngle));

          if (distanceToCurrentPosition / 10 < radius) { // only draw what fits on the radar, roughly
              canvas.drawCircle(x + valueX / 10, y - valueY / 10, 2, normalPaint);
          }
      }
    }
  }

  /**
   * Text alignment differs by paint: normalPaint is right-aligned and instructionPaint centred,
   * which the x positions in drawInstructions depend on.
   */
  protected void initPaints() {
    radarPaint = new Paint();
    radarPaint.setStyle(Paint.Style.FILL);
    radarPaint.setColor(Color.GRAY);
    radarPaint.setTextAlign(Paint.Align.CENTER);
    radarPaint.setAntiAlias(true);
    radarPaint.setAlpha(128);
    radarPaint.setTextSize(16);

    normalPaint = new Paint();
    normalPaint.setStyle(Paint.Style.FILL);
    normalPaint.setColor(Color.WHITE);
    normalPaint.setTextAlign(Paint.Align.RIGHT);
    normalPaint.setAntiAlias(true);
    normalPaint.setShadowLayer(2, 1, 1, Color.BLACK);
    normalPaint.setTextSize(24);

    backPaint = new Paint();
    backPaint.setStyle(Paint.Style.FILL);
    backPaint.setColor(Color.GRAY);
    backPaint.setAlpha(196);
    backPaint.setTextAlign(Paint.Align.CENTER);
    backPaint.setAntiAlias(true);
    backPaint.setTextSize(16);

    borderPaint = new Paint();
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setColor(Color.WHITE);
    borderPaint.setTextAlign(Paint.Align.CENTER);
    borderPaint.setAntiAlias(true);
    borderPaint.setTextSize(36);

    instructionPaint = new Paint();
    instructionPaint.setStyle(Paint.Style.STROKE);
    instructionPaint.setColor(Color.WHITE);
    instructionPaint.setTextAlign(Paint.Align.CENTER);
    instructionPaint.setAntiAlias(true);
    instructionPaint.setShadowLayer(2, 1, 1, Color.BLACK);
    instructionPaint.setTextSize(48);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Drawing under the list lock keeps updateMarkers and addMarker from changing the list
    // mid-iteration.
    synchronized (markers) {
      for (HUDMarker marker : markers) {
        drawMarker(canvas, marker);
      }
    }

    // A radar centre 55 px from the top and right edges with radius 50 leaves a 5 px margin.
    drawRadar(canvas, canvas.getWidth() - 55, 55, 50);

    drawInstructions(canvas);

    super.onDraw(canvas);
  }

  @Override
  public void onHeartbeat(long time) {
    // The position is copied field by field into one Odv that the markers hold, so they see new
    // coordinates without getting a new object.
    synchronized (markers) {
      if (currentOdv == null) {
        currentOdv = new Odv();
        currentOdv.setType("coord");
      }
      currentOdv.setCoordX(GlobalDataManager.getInstance().getCurrentOdv().getCoordX());
      currentOdv.setCoordY(GlobalDataManager.getInstance().getCurrentOdv().getCoordY());
      currentOdv.setMapName(GlobalDataManager.getInstance().getCurrentOdv().getMapName());
    }

    // Writes the same coordinates again and also hands the shared Odv to every marker, including
    // ones added since the last heartbeat.
    updateCurrentOdv(GlobalDataManager.getInstance().getCurrentOdv().getCoordX(),
        GlobalDataManager.getInstance().getCurrentOdv().getCoordY(),
        GlobalDataManager.getInstance().getCurrentOdv().getMapName());

    // postInvalidate may be called off the UI thread and schedules onDraw.
    postInvalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every marker receives the touch even after one has handled it, and the event still goes on
    // to the default View handling.
    synchronized (markers) {
      for (HUDMarker marker : markers) {
        marker.handleTouch((int)event.getX(), (int) event.getY());
      }
    }
    return super.onTouchEvent(event);
  }

  /**
   * Values are only stored; they appear on the next draw, which the next heartbeat schedules.
   */
  public void setInstruction(String instruction, int instructionDuration, int remainingDuration, int remainingDistance, int pointingDirection) {
    this.instruction = instruction;
    this.instructionDuration = instructionDuration;
    this.remainingDuration = remainingDuration;
    this.remainingDistance = remainingDistance;
    this.pointingDirection = pointingDirection;
  }

  public void setTextToSpeechEngine(TextToSpeechEngine textToSpeechEngine) {
    this.textToSpeechEngine = textToSpeechEngine;
  }

  public void updateCurrentOdv(double x, double y, String map) {
    synchronized (markers) {
      if (currentOdv == null) {
        currentOdv = new Odv();
        currentOdv.setType("coord");
      }
      currentOdv.setCoords(x, y);
      currentOdv.setMapName(map);
      for (HUDMarker marker : markers) {
        marker.setCurrentOdv(currentOdv);
      }
    }
  }

  /**
   * The new markers get the current position only on the next updateCurrentOdv or heartbeat.
   */
  public void updateMarkers(ArrayList<HUDMarker> newMarkers) {
    synchronized (markers) {
      markers.clear();
      markers.addAll(newMarkers);
    }
  }

  protected void updateRotation(Odv odv, float newValue) {
    // Same landscape shift as the radar: a rotation of 30 becomes -60, and -100 becomes -190 and
    // then 170.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      newValue -= 90;
      if (newValue < -180) {
        newValue += 360;
      }
    }
    if (!yRotations.containsKey(odv)) {
      // Window of 10 samples; RotationRunningAverage restarts when a new value jumps more than 180
      // degrees from the average, so going from 179 to -179 does not average towards 0.
      RunningAverage runningAverage = new RotationRunningAverage(10);

      yRotations.put(odv, runningAverage);
    }
    yRotations.get(odv).addValue(newValue);
  }
}
