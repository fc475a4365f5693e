/*
 * Robolectric tests that drive MainActivity with dispatched key events and direct calls on the
 * bridge object registered as "Native" on its WebView, then check the script it evaluates, the
 * panel's visibility, toasts and fetched text. Every test gets a new activity from the field
 * initialisers. x and y track the cursor from the root's centre so pointAt can step it onto a
 * button by label. The helper sent idles the main looper before reading the last evaluated script,
 * so posted and delayed work such as long presses and repeats has run.
 */
package work.ashikari.tvradar;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.*;
import java.util.ArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final MainActivity a = Robolectric.setupActivity(MainActivity.class);
  private final ViewGroup root =
      (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  private final ShadowWebView web = shadowOf((WebView) root.getChildAt(0));
  private final Object bridge = web.getJavascriptInterface("Native");
  /**
   * pointAt assumes each D-pad press moves the cursor 24 pixels.
   */
  private int x = root.getWidth() / 2, y = root.getHeight() / 2;

  private void key(int action, int code) { a.dispatchKeyEvent(new KeyEvent(action, code)); }

  private void press(int code, int times) {
    for (int i = 0; i < times; i++) {
      key(ACTION_DOWN, code);
      key(ACTION_UP, code);
    }
  }

  private void sent(String word) {
    ShadowLooper.idleMainLooper(1000);
    assertEquals("window.app && app.cmd('" + word + "');", web.getLastEvaluatedJavascript());
  }

  private TextView button(String label) {
    ArrayList<View> found = new ArrayList<>();
    root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
    return (TextView) found.get(0);
  }

  private void pointAt(String label) {
    View b = button(label);
    int[] at = new int[2];
    b.getLocationInWindow(at);
    // Steps right or left until x lies within the button's horizontal bounds, then does the same
    // vertically.
    for (; x < at[0]; x += 24) press(KEYCODE_DPAD_RIGHT, 1);
    for (; x > at[0] + b.getWidth(); x -= 24) press(KEYCODE_DPAD_LEFT, 1);
    for (; y < at[1]; y += 24) press(KEYCODE_DPAD_DOWN, 1);
    for (; y > at[1] + b.getHeight(); y -= 24) press(KEYCODE_DPAD_UP, 1);
  }

  private Object call(String name, Object... args) throws Exception {
    // Invokes the first declared method with that name; null if none matches.
    for (Method m : bridge.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name)) return m.invoke(bridge, args);
    }
    return null;
  }

  @Test public void startLoadsThePageWithTheBridgeAndKeepsTheScreenOn() {
    assertEquals("file:///android_asset/radar.html", web.getLastLoadedUrl());
    assertNotNull(bridge);
    assertTrue(shadowOf(a.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
  }

  @Test public void cursorPansAtEdgesAndClicksLongPressesAndRepeatsButtons() {
    // Twenty LEFT presses reach the left edge, and the presses made there are edge pushes that
    // send "left"; x is then set to 0 to match.
    press(KEYCODE_DPAD_LEFT, 20);
    sent("left");
    x = 0;
    pointAt("◎");
    press(KEYCODE_DPAD_CENTER, 1);
    sent("home");
    // ENTER held down without a key-up becomes a long press once the looper idles past the
    // timeout, sending "sethome".
    key(ACTION_DOWN, KEYCODE_ENTER);
    sent("sethome");
    key(ACTION_UP, KEYCODE_ENTER);
    pointAt("▲");
    // A held DOWN on the repeating ▲ button sends "up" from a repeat tick while sent idles.
    key(ACTION_DOWN, KEYCODE_DPAD_CENTER);
    sent("up");
  }

  @Test public void menuTogglesThePanelAndMediaKeysRunWords() {
    press(KEYCODE_MENU, 1);
    assertEquals(View.GONE, root.getChildAt(1).getVisibility());
    press(KEYCODE_MENU, 1);
    assertEquals(View.VISIBLE, root.getChildAt(1).getVisibility());
    press(KEYCODE_MEDIA_PLAY_PAUSE, 1);
    sent("play");
    press(KEYCODE_MEDIA_FAST_FORWARD, 1);
    sent("zoomin");
    press(KEYCODE_MEDIA_REWIND, 1);
    sent("zoomout");
  }

  @Test public void bridgeKeepsPrefsShowsPlayingAndToasts() throws Exception {
    assertEquals("", call("getPref", "home"));
    call("setPref", "home", "5");
    assertEquals("5", call("getPref", "home"));
    call("setPlaying", true);
    // setPlaying(true) must relabel the play button ■, or button() finds nothing; false turns it
    // back to ▶.
    TextView play = button("■");
    call("setPlaying", false);
    assertEquals("▶", play.getText().toString());
    call("toast", "失敗");
    assertEquals("失敗", ShadowToast.getTextOfLatestToast());
  }

  @Test public void bridgeGetsOnlyBosaiUrlsAndGivesEmptyOnFailure() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/bosai/t", ex -> {
      // Length 3 is the UTF-8 byte count of the one character written.
      ex.sendResponseHeaders(200, 3);
      ex.getResponseBody().write("雨".getBytes("UTF-8"));
      ex.close();
    });
    server.start();
    int port = server.getAddress().getPort();
    // https goes to the loopback server, not the real host.
    URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL u) throws java.io.IOException {
        return new URL("http://127.0.0.1:" + port + u.getFile()).openConnection();
      }
    });
    assertEquals("雨", call("get", "https://www.jma.go.jp/bosai/t"));
    // An unknown path gets 404 from the server, and a foreign host, like null, must also yield an
    // empty string.
    assertEquals("", call("get", "https://www.jma.go.jp/bosai/x"));
    assertEquals("", call("get", "https://example.com/bosai/t"));
    assertEquals("", call("get", (Object) null));
    server.stop(0);
  }
}
