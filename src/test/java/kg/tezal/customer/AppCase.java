/*
 * Runs MainActivity as its launcher intent starts it, against the server stand-in in this process,
 * and reads or taps what the screen shows.
 */
package kg.tezal.customer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kg.tezal.core.Api;
import kg.tezal.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
  StubServer server;
  Application app;
  MainActivity a;
  ActivityController<MainActivity> ctl;

  @Before public void serve() throws Exception {
    server = new StubServer(0);
    app = RuntimeEnvironment.getApplication();
    new Api(app).put("server", "http://localhost:" + server.port());
  }

  @After public void close() { server.stop(); }

  void launch() {
    ctl = Robolectric.buildActivity(MainActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    a = ctl.get();
  }

  List<TextView> views(View v, List<TextView> out) {
    if (v instanceof TextView) out.add((TextView) v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    return out;
  }

  String screen() {
    StringBuilder s = new StringBuilder();
    for (TextView t : views(a.getWindow().getDecorView(), new ArrayList<>())) s.append(t.getText()).append('\n');
    return s.toString();
  }

  /** Lets the stand-in answer and the main thread run until the screen shows text. */
  void until(String text) throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (screen().contains(text)) return;
      Thread.sleep(20);
    }
    fail("not shown: " + text + "\n" + screen());
  }

  void wait(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  TextView find(String text, int nth) {
    for (TextView t : views(a.getWindow().getDecorView(), new ArrayList<>()))
      if (t.getText().toString().equals(text) && nth-- == 0) return t;
    throw new AssertionError("no view " + text + "\n" + screen());
  }

  /** Taps the nth view showing text, or its nearest tappable parent. */
  void tap(String text, int nth) {
    View v = find(text, nth);
    while (!v.isClickable()) v = (View) v.getParent();
    v.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  void tap(String text) { tap(text, 0); }

  /** Taps button in the product tile that shows name. */
  void tapIn(String name, String button) {
    for (TextView t : views((View) find(name, 0).getParent(), new ArrayList<>()))
      if (t.getText().toString().equals(button)) { t.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
    throw new AssertionError("no " + button + " by " + name);
  }

  EditText field(String hint) {
    for (TextView t : views(a.getWindow().getDecorView(), new ArrayList<>()))
      if (t instanceof EditText && hint.equals(String.valueOf(t.getHint()))) return (EditText) t;
    throw new AssertionError("no field " + hint);
  }

  /** Fills the cart screen's fields (null keeps a field empty). */
  void fill(String name, String phone, String address) {
    field("Например: Шурик").setText(name);
    field("Например: +996 700 123 456").setText(phone);
    field("Например: улица Осмонова 17").setText(address);
  }

  /** Opens the cart screen with two milks of the first store. */
  void cart() throws Exception {
    if (a == null) launch();
    until("Гастроном Ала-Тоо"); tap("Гастроном Ала-Тоо");
    until("Молоко 1 л"); tapIn("Молоко 1 л", "В корзину"); tapIn("Молоко 1 л", "+");
    tap("🛒  Корзина · 2 тов.      160 сом");
  }

  /** Places that order through the app, up to the payment screen. */
  JSONObject order(String phone) throws Exception {
    cart();
    fill("Айгуль", phone, "улица Киева 10");
    field("Например: позвонить у подъезда, код 123 (необязательно)").setText("код 12");
    tap("Оплатить через MBank");
    until("Сумма: ");
    return server.orders.get(new Api(app).get("lastOrder"));
  }
}
