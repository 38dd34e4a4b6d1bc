/*
 * The views every screen is built from, made in code, and the Russian texts for orders, payments
 * and ratings read from the server's order JSON.
 */
package kg.tezal.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Builds every view in code and supplies the Russian texts shown for orders, payments and ratings.
 * The small builders layer on one another: text sets the base size, colour and padding; bold,
 * muted, warn and title adjust it; button gives btn, ghostBtn and backBtn a full-width rounded
 * shape. MAIN is the main-thread Handler behind post, which Api uses to deliver callbacks on the
 * UI thread. The order text helpers read fields with opt getters, so a missing field gives 0 or ""
 * instead of an exception.
 */
public class Ui {
  public interface RatingCb { void send(int storeVote, int courierVote); }

  /**
   * Colour ints shared by every builder: near-black text, light and card greys, a muted grey and a
   * red for warnings.
   */
  static final int DARK = Color.BLACK, LIGHT = Color.rgb(238, 238, 238), GREY = Color.rgb(110, 110, 110),
      CARD = Color.rgb(246, 246, 246), WARN = Color.rgb(190, 30, 30);
  static final Handler MAIN = new Handler(Looper.getMainLooper());

  /**
   * Converts dp to pixels with rounding; at density 2.75, 16 dp gives 44 px.
   */
  public static int dp(Context ctx, float value) {
    return Math.round(value * ctx.getResources().getDisplayMetrics().density);
  }

  public static GradientDrawable rounded(int color, float radiusPx) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color); d.setCornerRadius(radiusPx);
    return d;
  }

  public static LinearLayout col(Context ctx) {
    LinearLayout l = new LinearLayout(ctx);
    l.setOrientation(LinearLayout.VERTICAL);
    l.setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16));
    return l;
  }

  public static TextView text(Context ctx, String s) {
    TextView t = new TextView(ctx);
    t.setText(s); t.setTextSize(15); t.setTextColor(DARK);
    t.setPadding(0, dp(ctx, 4), 0, dp(ctx, 4));
    return t;
  }

  public static TextView title(Context ctx, String s) {
    TextView t = bold(ctx, s, 22);
    t.setPadding(0, dp(ctx, 8), 0, dp(ctx, 8));
    return t;
  }

  public static TextView bold(Context ctx, String s, float sizeSp) {
    TextView t = text(ctx, s);
    t.setTextSize(sizeSp); t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  public static TextView muted(Context ctx, String s, float sizeSp) {
    TextView t = text(ctx, s);
    t.setTextSize(sizeSp); t.setTextColor(GREY);
    return t;
  }

  public static TextView warn(Context ctx, String s) {
    TextView t = text(ctx, s);
    t.setTextColor(WARN);
    return t;
  }

  public static LinearLayout card(Context ctx) {
    LinearLayout l = new LinearLayout(ctx);
    l.setOrientation(LinearLayout.VERTICAL);
    l.setBackground(rounded(CARD, dp(ctx, 12)));
    l.setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, 0, 0, dp(ctx, 10));
    l.setLayoutParams(lp);
    return l;
  }

  static Button button(Context ctx, String s, int bg, int fg, View.OnClickListener listener) {
    Button b = new Button(ctx);
    b.setText(s); b.setAllCaps(false); b.setTextColor(fg);
    // A transparent button gets a plain background colour instead of the rounded drawable, which
    // clears the platform's default button frame for backBtn.
    if (bg != Color.TRANSPARENT) b.setBackground(rounded(bg, dp(ctx, 12)));
    else b.setBackgroundColor(bg);
    b.setOnClickListener(listener);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(ctx, 4), 0, dp(ctx, 4));
    b.setLayoutParams(lp);
    return b;
  }

  public static Button btn(Context ctx, String s, View.OnClickListener listener) {
    return button(ctx, s, DARK, Color.WHITE, listener);
  }

  public static Button ghostBtn(Context ctx, String s, View.OnClickListener listener) {
    return button(ctx, s, LIGHT, DARK, listener);
  }

  public static Button backBtn(Context ctx, String s, View.OnClickListener listener) {
    Button b = button(ctx, s, Color.TRANSPARENT, DARK, listener);
    b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    return b;
  }

  public static TextView chip(Context ctx, String s, boolean selected, View.OnClickListener listener) {
    TextView t = text(ctx, s);
    t.setTextColor(selected ? Color.WHITE : DARK);
    t.setBackground(rounded(selected ? DARK : LIGHT, dp(ctx, 16)));
    t.setPadding(dp(ctx, 14), dp(ctx, 7), dp(ctx, 14), dp(ctx, 7));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, 0, dp(ctx, 7), dp(ctx, 7));
    t.setLayoutParams(lp);
    t.setSelected(selected);
    t.setOnClickListener(listener);
    return t;
  }

  public static LinearLayout stepper(Context ctx, int qty, View.OnClickListener minus, View.OnClickListener plus) {
    LinearLayout row = new LinearLayout(ctx);
    row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
    Button m = ghostBtn(ctx, "−", minus), p = btn(ctx, "+", plus);
    // Zero widths with weight 1 split the row into three equal parts for minus, count and plus.
    m.setLayoutParams(new LinearLayout.LayoutParams(0, dp(ctx, 48), 1));
    p.setLayoutParams(new LinearLayout.LayoutParams(0, dp(ctx, 48), 1));
    TextView n = bold(ctx, String.valueOf(qty), 16);
    n.setGravity(Gravity.CENTER);
    n.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    row.addView(m); row.addView(n); row.addView(p);
    return row;
  }

  public static EditText field(Context ctx, String hint) {
    EditText e = new EditText(ctx);
    // Fields default to a single line; callers such as the support message switch this off for
    // multi-line text.
    e.setHint(hint); e.setSingleLine(true); e.setTextColor(DARK);
    return e;
  }

  public static void addLabeled(Context ctx, LinearLayout root, String label, View view) {
    TextView l = muted(ctx, label, 13);
    l.setPadding(0, dp(ctx, 8), 0, 0);
    root.addView(l); root.addView(view);
  }

  public static ScrollView scroll(Context ctx, View view) {
    ScrollView s = new ScrollView(ctx);
    s.setFillViewport(true); s.setBackgroundColor(Color.WHITE);
    s.addView(view);
    return s;
  }

  /** The placeholder picture: a rounded square in bg with the name's first letter in fg. */
  public static View avatar(Context ctx, String name, int sizeDp, int bg, int fg) {
    TextView t = new TextView(ctx);
    // A null or blank name shows "?"; otherwise the trimmed name's first character, upper-cased in
    // the root locale.
    String s = name == null ? "" : name.trim();
    t.setText(s.isEmpty() ? "?" : s.substring(0, 1).toUpperCase(Locale.ROOT));
    // Sizes scale with the side: for 48, the letter is 19.2 sp and the corner radius 12 dp.
    t.setTextColor(fg); t.setTextSize(sizeDp * 0.4f); t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setGravity(Gravity.CENTER);
    t.setBackground(rounded(bg, dp(ctx, sizeDp / 4f)));
    t.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp)));
    return t;
  }

  public static void toast(Context ctx, String msg) { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show(); }

  /**
   * The runnable is queued on the main looper even when called from the main thread, so it runs
   * after the current work finishes.
   */
  public static void post(Runnable r) { MAIN.post(r); }

  public static String statusRu(String status) {
    switch (status) {
      case "pending_payment": return "ждёт оплаты";
      case "paid": return "оплачен, магазин собирает заказ";
      case "accepted": return "курьер принял заказ";
      case "picked_up": return "курьер забрал заказ и едет к вам";
      case "delivered": return "доставлен";
      case "cancelled": return "отменён";
      // Statuses not listed here are shown exactly as the server sent them.
      default: return status;
    }
  }

  public static String orderSumsRu(JSONObject o) {
    int dc = o.optInt("deliveryCharge");
    // A zero delivery charge, including a missing field, adds the free-by-promotion note.
    return "Товары: " + o.optInt("goodsTotal") + " сом\nДоставка: " + dc + " сом"
        + (dc == 0 ? " (бесплатно по акции)" : "") + "\nИтого: " + o.optInt("total") + " сом";
  }

  public static String paymentRu(JSONObject o) {
    String p = o.optString("paymentStatus");
    // Any payment status other than "paid" or "failed", including a missing one, reads as still
    // waiting.
    return "Оплата: MBank — " + ("paid".equals(p) ? "оплачено" : "failed".equals(p) ? "не прошла" : "ждём оплату");
  }

  public static String instructionRu(JSONObject o) {
    String i = o.optString("instruction").trim();
    return i.isEmpty() ? "" : "\nИнструкция: " + i;
  }

  /** Russian plural: 1 оценка, 2 оценки, 5 оценок. */
  static String plural(int n, String one, String few, String many) {
    // Rule traced: 21 gives d=1, h=21, so one; 11 gives h=11, so many; 22 gives few; 12 and 112
    // give h=12, so many; 5 and 0 give many.
    int d = n % 10, h = n % 100;
    if (d == 1 && h != 11) return one;
    if (d >= 2 && d <= 4 && (h < 12 || h > 14)) return few;
    return many;
  }

  public static String ratingRu(JSONObject o, String kind) {
    // An empty kind reads "ratingCount" and "rating"; kind "store" reads "storeRatingCount" and
    // "storeRating".
    int count = o.optInt(kind.isEmpty() ? "ratingCount" : kind + "RatingCount");
    // With no votes the average is not shown at all, even if the server sends one.
    if (count == 0) return "пока нет оценок";
    double r = o.optDouble(kind.isEmpty() ? "rating" : kind + "Rating", 0);
    return String.format(Locale.US, "★ %.1f (%d %s)", r, count, plural(count, "оценка", "оценки", "оценок"));
  }

  public static int myRating(JSONObject o, String kind) {
    // Any kind other than "store" reads the courier vote; a missing vote gives 0.
    return o.optInt("store".equals(kind) ? "myStoreVote" : "myCourierVote", 0);
  }

  public static void ratingForm(Context ctx, LinearLayout root, String storeLabel, String courierLabel,
                                int storeVote, int courierVote, RatingCb cb) {
    // These arrays hold the current picks for store and courier and are changed by chip taps; a
    // starting vote of 0 selects no chip.
    int[] votes = {storeVote, courierVote};
    String[] labels = {storeLabel, courierLabel};
    for (int k = 0; k < 2; k++) {
      final int which = k;
      root.addView(bold(ctx, labels[k], 15));
      LinearLayout row = new LinearLayout(ctx);
      row.setOrientation(LinearLayout.HORIZONTAL);
      // The one-slot holder lets the redraw lambda call itself from the chips it creates.
      Runnable[] draw = new Runnable[1];
      draw[0] = () -> {
        row.removeAllViews();
        for (int n = 1; n <= 5; n++) {
          final int vote = n;
          // Each tap stores the new vote and rebuilds the whole row, so exactly one chip shows as
          // selected.
          row.addView(chip(ctx, n + "★", n == votes[which], v -> { votes[which] = vote; draw[0].run(); }));
        }
      };
      draw[0].run();
      root.addView(row);
    }
    // Sends the picks as they are at tap time; a side never picked is sent as 0.
    root.addView(btn(ctx, "Отправить оценку", v -> cb.send(votes[0], votes[1])));
  }

  public static void deliveryPhoto(Context ctx, LinearLayout root, Api api, JSONObject o, String emptyText) {
    // Without a photo, only emptyText is shown, and nothing at all when emptyText is null.
    if (!o.optBoolean("hasPhoto")) {
      if (emptyText != null) root.addView(muted(ctx, emptyText, 13.5f));
      return;
    }
    root.addView(muted(ctx, "Фото доставки", 13.5f));
    ImageView img = new ImageView(ctx);
    img.setAdjustViewBounds(true);
    img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    root.addView(img);
    // A null token here makes Api.send attach the saved orderToken.
    api.getObj("/api/orders/" + o.optString("id") + "/photo", null, new Api.Cb() {
      public void ok(JSONObject r) {
        try {
          // Base64.decode throws IllegalArgumentException on bad input, which becomes a toast;
          // bytes that are not an image give a null bitmap and leave the view empty.
          byte[] b = Base64.decode(r.optString("photo"), Base64.DEFAULT);
          Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
          if (bm != null) img.setImageBitmap(bm);
        } catch (IllegalArgumentException e) { toast(ctx, "Не удалось показать фото"); }
      }
      public void err(String e) { toast(ctx, e); }
    });
  }

  public static void serverField(Activity activity, LinearLayout root, Api api) {
    EditText f = field(activity, Api.DEFAULT_SERVER);
    // Shows the effective address, so an unset setting displays DEFAULT_SERVER as text and not
    // only as the hint.
    f.setText(api.server());
    addLabeled(activity, root, "Сервер", f);
    root.addView(ghostBtn(activity, "Сохранить сервер", v -> {
      api.put("server", f.getText().toString().trim());
      // Recreating the activity rebuilds the screen, so its next requests use the saved address.
      activity.recreate();
    }));
  }
}
