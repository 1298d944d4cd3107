/*
 * Builds an IPv4 address entry from four equal-width numeric boxes with dot labels between them.
 * getText joins the boxes only when every one has text, setText spreads a dotted string across
 * them, and setEnabled reaches the boxes as well as the row.
 */
package com.torvator.wificonfig.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An IPv4 address field: four number boxes of up to three digits, joined by dots.
 */
public class IpEditText extends LinearLayout {

  private final EditText[] mParts = new EditText[4];

  public IpEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    for (int i = 0; i < mParts.length; i++) {
      if (i > 0) {
        TextView dot = new TextView(context);
        dot.setText(".");
        addView(dot);
      }
      mParts[i] = new EditText(context);
      mParts[i].setInputType(InputType.TYPE_CLASS_NUMBER);
      mParts[i].setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
      mParts[i].setGravity(Gravity.CENTER);
      // Zero width with weight 1 makes the four boxes share the row equally, while the dots keep
      // their natural width.
      addView(mParts[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
  }

  /** "a.b.c.d", or "" while a part is empty. */
  public String getText() {
    StringBuilder ip = new StringBuilder();
    for (EditText part : mParts) {
      String text = part.getText().toString().trim();
      // One empty box empties the whole result: "192", "168", "", "1" gives "".
      if (text.isEmpty()) {
        return "";
      }
      ip.append(ip.length() == 0 ? "" : ".").append(text);
    }
    return ip.toString();
  }

  /** Takes "a.b.c.d". */
  public void setText(String ip) {
    // The -1 limit keeps trailing empty parts, so "10.10.100" fills three boxes and clears the
    // fourth; parts past the fourth are ignored.
    String[] parts = ip.split("\\.", -1);
    for (int i = 0; i < mParts.length; i++) {
      mParts[i].setText(i < parts.length ? parts[i] : "");
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // A layout's own setEnabled does not reach its children, so each box is set here.
    for (EditText part : mParts) {
      part.setEnabled(enabled);
    }
  }
}
