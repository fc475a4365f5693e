/* The remote's button panel, built in code: rows of cells sized in dp. */
package work.ashikari.tvcommon;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TvUi {
  /**
   * Base cell size in dp, used for widths and for every cell's height.
   */
  private static final int CELL = 60;

  public static int dp(Context c, int dp) {
    // Converts dp to pixels with rounding; 24 dp at density 1.5 gives 36 px.
    return Math.round(dp * c.getResources().getDisplayMetrics().density);
  }

  public static LinearLayout panel(Context c) {
    // A row with no children, turned vertical and given a translucent black background.
    LinearLayout p = row(c);
    p.setOrientation(LinearLayout.VERTICAL);
    p.setBackgroundColor(0xB0000000);
    return p;
  }

  /**
   * Default horizontal orientation; the views are added in the order given.
   */
  public static LinearLayout row(Context c, View... views) {
    LinearLayout r = new LinearLayout(c);
    for (View v : views) r.addView(v);
    return r;
  }

  /**
   * action runs on click, longAction, when not null, on long click, and repeat adds auto-repeat
   * while held.
   */
  public static TextView cell(Context c, String label, Runnable action, boolean repeat,
      Runnable longAction) {
    TextView b = hint(c, label);
    b.setTextSize(20);
    b.setGravity(Gravity.CENTER);
    b.setBackgroundColor(0xFF404040);
    b.setLayoutParams(size(c, CELL));
    b.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { action.run(); }
    });
    if (longAction != null) b.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) { longAction.run(); return true; }
    });
    // Held past the long-press timeout, it repeats until the touch ends.
    if (repeat) b.setOnTouchListener(new View.OnTouchListener() {
      final Runnable tick = new Runnable() {
        // After the long-press timeout the action runs, then again every 150 ms, since each tick
        // reposts itself.
        @Override public void run() { action.run(); b.postDelayed(this, 150); }
      };
      @Override public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
          b.postDelayed(tick, ViewConfiguration.getLongPressTimeout());
        } else if (e.getAction() != MotionEvent.ACTION_MOVE) b.removeCallbacks(tick);
        // Returning false leaves the view's own touch handling, and so its click and long-click
        // listeners, in effect.
        return false;
      }
    });
    return b;
  }

  public static TextView wide(Context c, String label, int perRow, Runnable action,
      boolean repeat) {
    TextView b = cell(c, label, action, repeat, null);
    // Width is three cells shared by perRow buttons: perRow 2 gives two 90 dp cells, the width of
    // three 60 dp cells.
    b.setLayoutParams(size(c, CELL * 3 / perRow));
    return b;
  }

  public static View spacer(Context c) {
    View v = new View(c);
    // Takes the same space as a cell, to leave a gap in a row.
    v.setLayoutParams(size(c, CELL));
    return v;
  }

  public static TextView hint(Context c, String text) {
    TextView t = new TextView(c);
    t.setText(text);
    return t;
  }

  private static LinearLayout.LayoutParams size(Context c, int width) {
    // Shrinking by 4 px and adding 2 px margins on each side makes each view take dp(width) px in
    // all, with 4 px between neighbours.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(c, width) - 4, dp(c, CELL) - 4);
    lp.setMargins(2, 2, 2, 2);
    return lp;
  }
}
