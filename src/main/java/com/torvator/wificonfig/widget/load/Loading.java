/*
 * Draws a 270-degree arc that a self-reposting Runnable rotates on the UI thread. start posts the
 * first step, and each step advances the angle, redraws and reposts itself. stop removes the
 * pending step.
 */
package com.torvator.wificonfig.widget.load;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small spinner: an arc that turns once a second, stepped every FRAME_DURATION while running.
 */
public class Loading extends View implements Animatable {

  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF mBounds = new RectF();
  private float mAngle;
  private boolean mRunning;

  private final Runnable mStep = new Runnable() {
    @Override
    public void run() {
      // Each frame adds 360 * FRAME_DURATION / 1000 degrees, one turn per second; the modulo keeps
      // the angle below 360.
      mAngle = (mAngle + 360f * FRAME_DURATION / 1000) % 360;
      invalidate();
      postDelayed(this, FRAME_DURATION);
    }
  };

  public Loading(Context context) {
    this(context, null);
  }

  public Loading(Context context, AttributeSet attrs) {
    super(context, attrs);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
  }

  @Override
  public void start() {
    // Keeps a second start from posting a second, doubled chain of steps.
    if (!mRunning) {
      mRunning = true;
      postDelayed(mStep, FRAME_DURATION);
    }
  }

  @Override
  public void stop() {
    mRunning = false;
    removeCallbacks(mStep);
  }

  @Override
  public boolean isRunning() {
    return mRunning;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The stroke is an eighth of the smaller side and the arc box is inset by it: a 64 by 64 view
    // gives stroke 8 and a box from 8 to 56.
    float stroke = Math.min(getWidth(), getHeight()) / 8f;
    mPaint.setStrokeWidth(stroke);
    mBounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
    canvas.drawArc(mBounds, mAngle, 270, false, mPaint);
  }
}
