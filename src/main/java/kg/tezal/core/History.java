/*
 * The purchase history's summary line and order cards.
 */
package kg.tezal.core;

import android.content.Context;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class History {
  /** "2 покупки на 460 сом" from the reply's orders; role is "customer" in this app. */
  public static String summaryRu(JSONObject reply, String role) {
    JSONArray orders = reply.optJSONArray("orders");
    int n = orders == null ? 0 : orders.length(), sum = 0;
    for (int i = 0; i < n; i++) { JSONObject o = orders.optJSONObject(i); if (o != null) sum += o.optInt("total"); }
    return n + " " + Ui.plural(n, "покупка", "покупки", "покупок") + " на " + sum + " сом";
  }

  public static LinearLayout card(Context ctx, JSONObject o, String role) {
    LinearLayout c = Ui.card(ctx);
    c.addView(Ui.bold(ctx, "Заказ " + o.optString("id") + " · " + o.optString("storeName"), 16));
    c.addView(Ui.muted(ctx, o.optString("createdAt"), 13));
    c.addView(Ui.text(ctx, Ui.statusRu(o.optString("status"))));
    c.addView(Ui.bold(ctx, o.optInt("total") + " сом", 15));
    return c;
  }
}
