/*
 * Hosts a local radar web page in a full-screen WebView and drives it from a TV remote. Panel
 * buttons, the edge-pushing cursor and media keys all become short command words that run passes
 * to the page's app.cmd. The page calls back through the Native bridge to read and write string
 * preferences, fetch allowed HTTPS URLs, change the play button's label and show toasts. The
 * cursor view is added last, so it draws above the page and the panel.
 */
package work.ashikari.tvradar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import work.ashikari.tvcommon.TvCursor;
import work.ashikari.tvcommon.TvUi;

public class MainActivity extends Activity {

  private WebView web;
  private View panel;
  private TextView playButton;
  private SharedPreferences prefs;
  private TvCursor cursor;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the display on while this window is visible, even when no keys are pressed.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    prefs = getSharedPreferences("tvradar", MODE_PRIVATE);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);

    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    web.setWebViewClient(new WebViewClient());
    web.setWebChromeClient(new WebChromeClient());
    // Page script reaches the Bridge methods as window.Native. The bridge is registered before
    // loadUrl so the first page load can see it.
    web.addJavascriptInterface(new Bridge(), "Native");
    root.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    panel = buildPanel();
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.END | Gravity.CENTER_VERTICAL);
    lp.rightMargin = TvUi.dp(this, 28);
    root.addView(panel, lp);

    // カーソルが画面端を押したら地図をその方向へ動かす
    cursor = new TvCursor(this, root);
    cursor.setListener(new TvCursor.Listener() {
      @Override
      public void onEdgePush(int dx, int dy) {
        // Each axis is checked on its own, so a corner push sends two commands with the horizontal
        // one first: dx=-1, dy=1 runs left, then down.
        if (dx < 0) MainActivity.this.run("left");
        if (dx > 0) MainActivity.this.run("right");
        if (dy < 0) MainActivity.this.run("up");
        if (dy > 0) MainActivity.this.run("down");
      }
    });
    cursor.setHoverInterval(80);
    root.addView(cursor, cursor.layoutParams());

    setContentView(root);
    // Until the page defines window.app, commands sent by run do nothing.
    web.loadUrl("file:///android_asset/radar.html");
  }

  private View buildPanel() {
    LinearLayout p = TvUi.panel(this);

    // Besides its tap action home, this cell takes sethome as its fifth argument, which the hint
    // row describes as the long-press action.
    TextView center = TvUi.cell(this, "◎", cmd("home"), false, cmd("sethome"));
    // Kept in a field so Bridge.setPlaying can swap its label.
    playButton = TvUi.wide(this, "▶", 3, cmd("play"), false);

    p.addView(TvUi.row(this,
        TvUi.spacer(this), TvUi.cell(this, "▲", cmd("up"), true, null), TvUi.spacer(this)));
    p.addView(TvUi.row(this,
        TvUi.cell(this, "◀", cmd("left"), true, null), center,
        TvUi.cell(this, "▶", cmd("right"), true, null)));
    p.addView(TvUi.row(this,
        TvUi.spacer(this), TvUi.cell(this, "▼", cmd("down"), true, null), TvUi.spacer(this)));

    p.addView(TvUi.row(this,
        TvUi.wide(this, "＋", 2, cmd("zoomin"), true),
        TvUi.wide(this, "－", 2, cmd("zoomout"), true)));
    p.addView(TvUi.row(this,
        TvUi.wide(this, "≪", 3, cmd("prev"), true), playButton,
        TvUi.wide(this, "≫", 3, cmd("next"), true)));
    p.addView(TvUi.row(this, TvUi.wide(this, "最新に戻る", 1, cmd("latest"), false)));
    p.addView(TvUi.hint(this, "◎長押し：ホーム登録"));
    return p;
  }

  private Runnable cmd(final String c) {
    return new Runnable() { @Override public void run() { MainActivity.this.run(c); } };
  }

  private void run(String cmd) {
    // The command is pasted inside single quotes with no escaping, and every caller here passes a
    // fixed lowercase word. The window.app guard turns a call made before the page script sets app
    // into a no-op.
    web.evaluateJavascript("window.app && app.cmd('" + cmd + "');", null);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    // Only key-down is intercepted here, so the key-up of MENU or a media key still goes on to the
    // cursor and the default dispatch.
    if (e.getAction() == KeyEvent.ACTION_DOWN) {
      switch (e.getKeyCode()) {
        case KeyEvent.KEYCODE_MENU:
          // MENU でパネルの表示／非表示を切り替える
          panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
          return true;
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_PLAY:
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
          run("play"); return true;
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
          run("zoomin"); return true;
        case KeyEvent.KEYCODE_MEDIA_REWIND:
          run("zoomout"); return true;
      }
    }
    // Keys not consumed above go to the cursor first, and default handling runs only when it
    // returns false.
    if (cursor.handleKey(e)) return true;
    return super.dispatchKeyEvent(e);
  }

  @Override protected void onResume() { super.onResume(); web.onResume(); }
  /**
   * The WebView is paused before the activity and resumed after it.
   */
  @Override protected void onPause() { web.onPause(); super.onPause(); }
  @Override protected void onDestroy() { web.destroy(); super.onDestroy(); }

  private class Bridge {
    @JavascriptInterface
    public String getPref(String key) {
      // A missing key and a stored empty value return the same result.
      return prefs.getString(key, "");
    }

    @JavascriptInterface
    public void setPref(String key, String value) {
      // apply updates the in-memory preferences at once and writes to disk in the background.
      prefs.edit().putString(key, value).apply();
    }

    @JavascriptInterface
    public String get(String apiUrl) {
      // 気象庁 bosai の URL だけ取得する。失敗時は空文字列を返す。
      if (apiUrl == null || !apiUrl.startsWith("https://www.jma.go.jp/bosai/")) return "";
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(apiUrl).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setUseCaches(false);
        // Any status other than 200, and any exception below, gives an empty string, so the page
        // must treat empty as failure.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        // Always decoded as UTF-8, whatever charset the response declares.
        return out.toString("UTF-8");
      } catch (Exception e) {
        return "";
      } finally {
        if (c != null) c.disconnect();
      }
    }

    @JavascriptInterface
    public void setPlaying(final boolean playing) {
      // Bridge methods run on a WebView background thread, so changes to views are posted to the
      // UI thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          playButton.setText(playing ? "■" : "▶");
        }
      });
    }

    @JavascriptInterface
    public void toast(final String msg) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }
}
