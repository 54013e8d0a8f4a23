/*
 * Shows text cut to a line limit with "..." appended, keeping the untruncated text in fullText and
 * recomputing lazily. User text changes and setMaxLines mark the view stale, and the next onDraw
 * measures the text with StaticLayout at the current width, sets the shortened text and clears the
 * flag. programmaticChange stops the view's own setText from replacing fullText with the truncated
 * copy. Listeners in ellipsizeListeners hear only when the truncated or full state flips.
 */
package com.lornelio.moviebox.customize;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends AppCompatTextView {

  private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();
  private boolean isEllipsized;
  private boolean isStale;
  private boolean programmaticChange;
  private String fullText;
  /**
   * -1 means no limit, and resetText then shows fullText unmeasured.
   */
  private int maxLines = -1;
  private float lineSpacingMultiplier = 1.0f;
  private float lineAdditionalVerticalPadding = 0.0f;

  public EllipsizingTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.maxLines});
    // Falls back to two lines when the layout gives no maxLines attribute.
    setMaxLines(a.getInt(0, 2)); // Default to two lines
  }

  @Override
  public int getMaxLines() {
    return maxLines;
  }

  /**
   * Measures with the view's paint, line spacing and content width, so getWidth must already be
   * laid out, which is why measuring waits for onDraw.
   */
  private Layout createWorkingLayout(String workingText) {
    return new StaticLayout(
        workingText,
        getPaint(),
        getWidth() - getPaddingLeft() - getPaddingRight(),
        Layout.Alignment.ALIGN_NORMAL,
        lineSpacingMultiplier,
        lineAdditionalVerticalPadding,
        false /* includepad */);
  }

  private void resetText() {
    int maxLines = getMaxLines();
    String workingText = fullText;
    boolean ellipsized = false;
    if (maxLines != -1) {
      Layout layout = createWorkingLayout(workingText);

      if (layout.getLineCount() > maxLines) {
        // getLineEnd(maxLines - 1) is the offset just past the last allowed line; with maxLines 2
        // and five measured lines, only lines one and two are kept.
        workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();

        // Drop two characters at a time until the text with "..." fits
        while (workingText.length() > 0
            && createWorkingLayout(workingText + "...").getLineCount() > maxLines) {
          // Math.max keeps the end index at 0 or more, so a one-character string becomes empty and
          // the loop stops.
          workingText = workingText.substring(0, Math.max(0, workingText.length() - 2));
        }
        workingText = workingText + "...";
        ellipsized = true;
      }
    }
    // Skipping an equal text avoids a needless setText and the text-change callback it raises.
    if (!workingText.contentEquals(getText())) {
      programmaticChange = true;
      try {
        setText(workingText);
      } finally {
        // The flag is cleared in finally so a failing setText cannot leave later user edits
        // ignored.
        programmaticChange = false;
      }
    }
    isStale = false;
    if (ellipsized != isEllipsized) {
      isEllipsized = ellipsized;
      for (EllipsizeListener listener : ellipsizeListeners) {
        listener.onEllipsizeChanged(ellipsized);
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (isStale) {
      // Calls the superclass directly because this class's setEllipsize does nothing, turning off
      // the framework's own ellipsizing.
      super.setEllipsize(null);
      resetText();
    }
    super.onDraw(canvas);
  }

  @Override
  public void setEllipsize(TextUtils.TruncateAt ellipsis) {
    // Ellipsize is never allowed thus no op here
  }

  @Override
  public void setLineSpacing(float add, float mult) {
    this.lineAdditionalVerticalPadding = add;
    this.lineSpacingMultiplier = mult;
    super.setLineSpacing(add, mult);
  }

  @Override
  protected void onTextChanged(final CharSequence text, final int start,
      final int before, final int after) {
    super.onTextChanged(text, start, before, after);
    if (!programmaticChange) {
      fullText = text.toString();
      isStale = true;
    }
  }

  @Override
  public void setMaxLines(int maxlines) {
    super.setMaxLines(maxlines);
    // getMaxLines returns this copy, which resetText reads.
    maxLines = maxlines;
    isStale = true;
  }

  public interface EllipsizeListener {
    void onEllipsizeChanged(boolean ellipsized);
  }
}
