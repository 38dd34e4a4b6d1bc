/*
 * The support form: a message with name, phone and order, sent to /api/support.
 */
package kg.tezal.core;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Builds the support screen in code and replaces the activity's content with it. Name and phone
 * come prefilled, and the order line appears only for a non-empty order id. Tapping send posts
 * role, name, phone, order id and message through Api.post with the caller's token x. A success
 * shows the returned ticket id both as a new line on the screen and as a toast; an error is only
 * toasted.
 */
public class Support {
  public static void show(Activity activity, Api api, String role, String x, String name, String phone,
                          String orderId, Runnable back) {
    LinearLayout root = Ui.col(activity);
    root.addView(Ui.backBtn(activity, "← Назад", v -> back.run()));
    root.addView(Ui.title(activity, "Техподдержка"));
    EditText nm = Ui.field(activity, "Имя"), ph = Ui.field(activity, "Телефон");
    nm.setText(name); ph.setText(phone);
    // The phone input type brings up a phone keypad for this field.
    ph.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
    Ui.addLabeled(activity, root, "Имя", nm);
    Ui.addLabeled(activity, root, "Телефон", ph);
    if (orderId != null && !orderId.isEmpty()) root.addView(Ui.text(activity, "Заказ " + orderId));
    EditText msg = Ui.field(activity, "Опишите, что случилось");
    msg.setSingleLine(false); msg.setMinLines(4);
    Ui.addLabeled(activity, root, "Сообщение", msg);
    root.addView(Ui.btn(activity, "Отправить", v -> {
      String m = msg.getText().toString().trim();
      // Only the message is required; a blank name or phone is sent as an empty string.
      if (m.isEmpty()) { Ui.toast(activity, "Напишите сообщение"); return; }
      // A null order id is sent as "" so the "orderId" key is always in the body; JSONObject.put
      // would drop the key for a null value.
      api.post("/api/support", Api.json("role", role, "name", nm.getText().toString().trim(),
          "phone", ph.getText().toString().trim(), "orderId", orderId == null ? "" : orderId, "message", m), x,
          new Api.Cb() {
            public void ok(JSONObject r) {
              // Each success adds one more line, so repeated sends stack their confirmations on
              // the screen.
              String done = "Обращение №" + r.optString("id") + " отправлено. Мы перезвоним.";
              root.addView(Ui.text(activity, done));
              Ui.toast(activity, done);
            }
            public void err(String e) { Ui.toast(activity, e); }
          });
    }));
    activity.setContentView(Ui.scroll(activity, root));
  }
}
