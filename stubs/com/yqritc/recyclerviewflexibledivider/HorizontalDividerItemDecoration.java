package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * STAND-IN for the divider library of this name, which no registry here serves: only the members
 * that the app calls. It draws a line of the given colour and size below each row of a vertical
 * RecyclerView, below the last row too when showLastDivider was asked for.
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

  private final Paint mPaint = new Paint();
  private final int mSize;
  private final boolean mShowLastDivider;

  private HorizontalDividerItemDecoration(Builder builder) {
    mPaint.setColor(ContextCompat.getColor(builder.mContext, builder.mColorResId));
    mSize = builder.mContext.getResources().getDimensionPixelSize(builder.mSizeResId);
    mShowLastDivider = builder.mShowLastDivider;
  }

  private boolean hasDivider(View child, RecyclerView parent, RecyclerView.State state) {
    return mShowLastDivider || parent.getChildAdapterPosition(child) < state.getItemCount() - 1;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    outRect.set(0, 0, 0, hasDivider(view, parent, state) ? mSize : 0);
  }

  @Override
  public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      if (hasDivider(child, parent, state)) {
        int top = child.getBottom();
        canvas.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
            top + mSize, mPaint);
      }
    }
  }

  public static class Builder {
    private final Context mContext;
    private int mColorResId;
    private int mSizeResId;
    private boolean mShowLastDivider;

    public Builder(Context context) {
      mContext = context;
    }

    public Builder colorResId(int colorResId) {
      mColorResId = colorResId;
      return this;
    }

    public Builder sizeResId(int sizeResId) {
      mSizeResId = sizeResId;
      return this;
    }

    public Builder showLastDivider() {
      mShowLastDivider = true;
      return this;
    }

    public HorizontalDividerItemDecoration build() {
      return new HorizontalDividerItemDecoration(this);
    }
  }
}
