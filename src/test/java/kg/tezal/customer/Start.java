/*
 * The start: Robolectric hosts the app. Starts the server stand-in on this machine, points the
 * "server" setting at it, launches the manifest's launcher activity, lets the store list load,
 * prints the screen's texts and saves target/tezal-stores.png. Not part of the default test run.
 */
package kg.tezal.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.FileOutputStream;

import kg.tezal.core.Api;
import kg.tezal.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test public void start() throws Exception {
    StubServer server = new StubServer(0);
    Application app = RuntimeEnvironment.getApplication();
    new Api(app).put("server", "http://localhost:" + server.port());
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    String first = server.stores.getJSONObject(0).getString("name");
    StringBuilder texts = new StringBuilder();
    for (int i = 0; i < 200 && texts.indexOf(first) < 0; i++) {
      Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle();
      texts.setLength(0); collect(a.getWindow().getDecorView(), texts);
    }
    System.out.println(texts);
    View v = a.getWindow().getDecorView();
    v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (FileOutputStream out = new FileOutputStream("target/tezal-stores.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Screen saved: target/tezal-stores.png");
    server.stop();
  }

  static void collect(View v, StringBuilder out) {
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }
}
