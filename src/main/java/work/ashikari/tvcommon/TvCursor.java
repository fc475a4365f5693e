/* A pointer over the root, moved by the D-pad; its touches reach the views under it. */
package work.ashikari.tvcommon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A full-screen view that draws a dot at (x, y) and turns D-pad keys passed to handleKey into
 * touch and hover events at that point, dispatched to root so the views under the dot react as if
 * touched.
 */
public class TvCursor extends View {

  /**
   * Called instead of moving when the dot already sits on the edge it is pushed toward; exactly
   * one of dx and dy is -1 or 1, the other 0.
   */
  public interface Listener {
    void onEdgePush(int dx, int dy);
  }

  private final ViewGroup root;
  private final Paint paint = new Paint();
  private Listener listener;
  private int hoverInterval;
  /**
   * downTime is kept between the DOWN and the later UP so both events carry the same gesture
   * start; lastHover throttles hover events.
   */
  private long lastHover, downTime;
  /**
   * x of -1 means not yet placed; onSizeChanged centres the dot on first layout.
   */
  private float x = -1, y;

  public TvCursor(Context c, ViewGroup root) {
    super(c);
    this.root = root;
    paint.setColor(Color.RED);
  }

  public void setListener(Listener l) { listener = l; }

  public void setHoverInterval(int ms) { hoverInterval = ms; }

  public ViewGroup.LayoutParams layoutParams() {
    int fill = ViewGroup.LayoutParams.MATCH_PARENT;
    return new ViewGroup.LayoutParams(fill, fill);
  }

  public boolean handleKey(KeyEvent e) {
    // w and h are the last pixel indexes, so the dot stays within 0..w and 0..h.
    int dx = 0, dy = 0, w = getWidth() - 1, h = getHeight() - 1;
    switch (e.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_LEFT: dx = -1; break;
      case KeyEvent.KEYCODE_DPAD_RIGHT: dx = 1; break;
      case KeyEvent.KEYCODE_DPAD_UP: dy = -1; break;
      case KeyEvent.KEYCODE_DPAD_DOWN: dy = 1; break;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
        // Down on the first key-down, up on the key-up: a held OK long-presses.
        if (e.getAction() == KeyEvent.ACTION_UP) send(MotionEvent.ACTION_UP);
        else if (e.getRepeatCount() == 0) send(MotionEvent.ACTION_DOWN);
        return true;
      default: return false;
    }
    if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
    // At x = 0 a LEFT press calls onEdgePush(-1, 0) and leaves the dot where it is.
    if (dx < 0 && x <= 0 || dx > 0 && x >= w || dy < 0 && y <= 0 || dy > 0 && y >= h) {
      listener.onEdgePush(dx, dy);
      return true;
    }
    // Each step is 24 dp, clamped; at density 2, x = 20 and LEFT gives max(0, 20 - 48) = 0, so the
    // next LEFT is an edge push.
    x = Math.max(0, Math.min(w, x + dx * TvUi.dp(getContext(), 24)));
    y = Math.max(0, Math.min(h, y + dy * TvUi.dp(getContext(), 24)));
    invalidate();
    // With hoverInterval left at 0, every move sends a hover.
    if (SystemClock.uptimeMillis() - lastHover >= hoverInterval) send(MotionEvent.ACTION_HOVER_MOVE);
    return true;
  }

  private void send(int action) {
    long now = SystemClock.uptimeMillis();
    if (action == MotionEvent.ACTION_DOWN) downTime = now;
    MotionEvent m = MotionEvent.obtain(downTime, now, action, x, y, 0);
    // Hover events go through the generic-motion path with a mouse source; DOWN and UP go through
    // touch dispatch.
    if (action == MotionEvent.ACTION_HOVER_MOVE) {
      lastHover = now;
      m.setSource(InputDevice.SOURCE_MOUSE);
      root.dispatchGenericMotionEvent(m);
    } else root.dispatchTouchEvent(m);
    m.recycle();
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Later size changes keep the old position.
    if (x < 0) { x = w / 2f; y = h / 2f; }
  }

  @Override protected void onDraw(Canvas canvas) {
    canvas.drawCircle(x, y, TvUi.dp(getContext(), 10), paint);
  }
}
