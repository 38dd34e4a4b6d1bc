/*
 * The start: Robolectric hosts the app. AppCase starts the server stand-in on this machine and
 * points the "server" setting at it; this launches the manifest's launcher activity, lets the
 * store list load, prints the screen's texts and saves target/tezal-stores.png. Not part of the
 * default test run.
 */
package kg.tezal.customer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppCase {
  @Test public void start() throws Exception {
    launch();
    until(server.stores.getJSONObject(0).getString("name"));
    System.out.println(screen());
    View v = a.getWindow().getDecorView();
    v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (FileOutputStream out = new FileOutputStream("target/tezal-stores.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Screen saved: target/tezal-stores.png");
  }
}
