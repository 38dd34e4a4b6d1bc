/*
 * Runs the customer side of a delivery ordering app as a single activity that swaps whole screens
 * by rebuilding root and calling setContentView: store list, store catalogue, cart with checkout,
 * bank payment, order history and order status. Shared fields carry state between screens: the
 * chosen store and its products, the cart map of product id to quantity, the category and search
 * filter, and the customer's location. Server calls go through Api with ok/err callbacks, and
 * values such as name, phone, address, lastOrder and orderToken are kept through api.get and
 * api.put. One main-thread Handler drives payment polling and the debounced promo check, and
 * stopPoll cancels a pending payment check before most screen changes, since a "paid" result would
 * otherwise open the status screen. Location is fetched and reverse-geocoded in the background to
 * prefill the delivery address.
 */
package kg.tezal.customer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kg.tezal.core.Api;
import kg.tezal.core.History;
import kg.tezal.core.Loc;
import kg.tezal.core.Support;
import kg.tezal.core.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  Api api;
  LinearLayout root;
  /**
   * Handler on the main looper; both the payment poll (pollR) and the cart screen's promo debounce
   * post to it, but stopPoll only removes pollR.
   */
  Handler pollH = new Handler(Looper.getMainLooper());
  /**
   * The single pending payment check, or null when no poll is scheduled.
   */
  Runnable pollR;
  JSONObject store;
  JSONArray products = new JSONArray();
  /**
   * Product id to quantity, in insertion order. Entries only hold positive quantities, because the
   * stepper removes an entry instead of storing zero.
   */
  Map<String, Integer> cart = new LinkedHashMap<>();
  /**
   * "Все" is the all-categories value; renderProducts skips the category test while it is
   * selected.
   */
  String category = "Все";
  String query = "";
  /**
   * Null until a location fix arrives; checkout only sends coordinates when both are set.
   */
  Double custLat = null, custLng = null;
  String autoAddress = null;
  /**
   * addrField and locText point at the cart screen's views once it has been built and are never
   * reset, so later location callbacks keep writing into those views after the user has moved on.
   * locWanted keeps the forceAsk flag across a permission request.
   */
  EditText addrField = null;
  TextView locText = null;
  boolean locWanted = false;

  /**
   * The store list is built before detection starts, so locText is still null here and the first
   * fix only sets the coordinates and autoAddress.
   */
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    api = new Api(this);
    showStores();
    detectLocation(false);
  }

  @Override protected void onDestroy() { stopPoll(); super.onDestroy(); }

  @Override public void onRequestPermissionsResult(int rc, String[] p, int[] g) {
    super.onRequestPermissionsResult(rc, p, g);
    // Only request code 77 with the permission now held restarts detection, passing the flag saved
    // before the request; any other outcome just updates the location line if the cart screen has
    // created it.
    if (rc == 77 && Loc.hasPermission(this)) detectLocation(locWanted);
    else if (locText != null) locText.setText("📍 Локация выключена. Адрес доставки можно ввести руками.");
  }

  /**
   * Saves forceAsk in locWanted, then either asks for permission and returns, leaving the rest to
   * onRequestPermissionsResult, or fetches a location through Loc. A fix stores the coordinates
   * and starts reverse geocoding; a failure only changes the status text and keeps any earlier
   * coordinates.
   */
  void detectLocation(boolean forceAsk) {
    locWanted = forceAsk;
    if (!Loc.hasPermission(this)) { Loc.requestPermission(this); return; }
    if (locText != null) locText.setText("📍 Определяем вашу локацию…");
    Loc.fetch(this, new Loc.Cb() {
      public void ok(Location loc) {
        custLat = loc.getLatitude(); custLng = loc.getLongitude();
        if (locText != null) locText.setText("📍 Ваша локация: " + Loc.fmt(loc));
        reverseGeocode(loc);
      }
      public void err(String why) {
        if (locText != null) locText.setText("📍 " + why + " Адрес доставки введите руками.");
      }
    });
  }

  void reverseGeocode(Location loc) {
    // The Geocoder lookup blocks, so it runs on a plain thread and hands its result to Ui.post for
    // the view updates; any exception leaves res null, which changes nothing.
    new Thread(() -> {
      String res = null;
      try {
        List<Address> list = new Geocoder(MainActivity.this, java.util.Locale.forLanguageTag("ru"))
            .getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        if (list != null && !list.isEmpty()) {
          // Builds "street, number, locality" from the parts that exist: street S, number 17,
          // locality L gives "S, 17, L", and locality L alone gives "L"; with none of them the
          // first full address line is used instead.
          Address a = list.get(0); StringBuilder s = new StringBuilder();
          if (a.getThoroughfare() != null) s.append(a.getThoroughfare());
          if (a.getSubThoroughfare() != null) s.append(", ").append(a.getSubThoroughfare());
          if (a.getLocality() != null) s.append(s.length()>0 ? ", " : "").append(a.getLocality());
          res = s.length()>0 ? s.toString() : a.getAddressLine(0);
        }
      } catch (Exception e) { }
      final String out = res;
      Ui.post(() -> {
        // Empty results are dropped, so autoAddress keeps any earlier value.
        if (out == null || out.isEmpty()) return;
        autoAddress = out;
        if (addrField != null) {
          String cur = addrField.getText().toString().trim();
          // Overwrites the address field only when it is empty or still equals the saved address,
          // so text the user typed by hand survives.
          if (cur.isEmpty() || cur.equals(api.get("address"))) addrField.setText(out);
        }
        if (locText != null) locText.setText("📍 Ваша локация определена. Адрес: " + out);
      });
    }).start();
  }

  /**
   * Cancels the pending payment check, if any, and forgets it; with nothing scheduled it does
   * nothing.
   */
  void stopPoll() { if (pollR != null) pollH.removeCallbacks(pollR); pollR = null; }

  /**
   * Opens the system share chooser with a plain-text invitation; if no chooser can start, a toast
   * reports it.
   */
  void inviteFriend() {
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("text/plain"); i.putExtra(Intent.EXTRA_SUBJECT, "Tezal");
    i.putExtra(Intent.EXTRA_TEXT, "Tezal — доставка продуктов из магазинов Кыргызстана. Первые 2 доставки бесплатно! https://delivery.example");
    try { startActivity(Intent.createChooser(i, "Пригласить друга")); }
    catch (Exception e) { Ui.toast(this, "Не удалось открыть «Поделиться»"); }
  }

  // STORES
  Button cartBar = null;

  /**
   * Builds the store list screen. stopPoll ends payment polling, and cartBar is cleared so
   * updateCartBar does nothing until a shop screen creates a new bar. The screen is shown at once
   * with an empty list container that the /api/stores callback fills; the last-order button
   * appears only when an order id is stored. The refresh button repeats the whole build and the
   * request.
   */
  void showStores() {
    stopPoll(); cartBar = null;
    root = Ui.col(this);
    root.addView(Ui.title(this, "Tezal — доставка продуктов"));
    LinearLayout promo = Ui.card(this);
    promo.addView(Ui.bold(this, "🎁 Первые 2 доставки бесплатно!", 15));
    promo.addView(Ui.muted(this, "Курьеру платит Tezal. Минимального заказа нет — хоть на 1 сом, оплата только через MBank.", 13.5f));
    root.addView(promo);
    root.addView(Ui.ghostBtn(this, "Пригласить друга", v -> inviteFriend()));
    Ui.serverField(this, root, api);
    root.addView(Ui.bold(this, "Магазины рядом", 18));
    LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
    root.addView(list);
    if (api.get("lastOrder") != null) root.addView(Ui.btn(this, "Мой последний заказ", v ->
      api.getObj("/api/orders/" + api.get("lastOrder"), null, new Api.Cb() { public void ok(JSONObject o) {showStatus(o);} public void err(String e){Ui.toast(MainActivity.this,e);} })));
    root.addView(Ui.btn(this, "🧾 История покупок", v -> showHistory()));
    root.addView(Ui.ghostBtn(this, "Обновить магазины", v -> showStores()));
    root.addView(Ui.ghostBtn(this, "Техподдержка", this::supportClicked));
    setContentView(Ui.scroll(this, root));
    api.getArr("/api/stores", null, new Api.CbArr() {
      public void ok(JSONArray arr) {
        // Cleared before filling, so a repeated response replaces the cards instead of appending;
        // each store becomes a tappable card with an avatar built from its name, and an empty
        // array shows a placeholder line.
        list.removeAllViews();
        if (arr.length()==0) list.addView(Ui.muted(MainActivity.this, "Магазины скоро появятся.", 14));
        for (int i=0;i<arr.length();i++){ JSONObject s = arr.optJSONObject(i);
          LinearLayout info = Ui.card(MainActivity.this); info.setPadding(Ui.dp(MainActivity.this,16),Ui.dp(MainActivity.this,16),Ui.dp(MainActivity.this,16),Ui.dp(MainActivity.this,16));
          LinearLayout row = new LinearLayout(MainActivity.this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
          row.addView(Ui.avatar(MainActivity.this, s.optString("name"), 56, Color.BLACK, Color.WHITE));
          LinearLayout txt = new LinearLayout(MainActivity.this); txt.setOrientation(LinearLayout.VERTICAL);
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
          lp.setMargins(Ui.dp(MainActivity.this,13),0,0,0); txt.setLayoutParams(lp);
          txt.addView(Ui.bold(MainActivity.this, s.optString("name"), 19));
          txt.addView(Ui.muted(MainActivity.this, s.optString("address") + "\n" + Ui.ratingRu(s,""), 13.5f));
          row.addView(txt);
          row.addView(Ui.muted(MainActivity.this, "›", 24));
          info.addView(row);
          info.setOnClickListener(v -> openStore(s));
          list.addView(info);
        }
      }
      public void err(String e){ Ui.toast(MainActivity.this,e); }
    });
  }

  /**
   * Opens support with the stored name, phone and last order id; the final argument returns the
   * user to the store list.
   */
  private void supportClicked(View v) {
    Support.show(this, api, "customer", null, api.get("name"), api.get("phone"), api.get("lastOrder"), this::showStores);
  }

  /**
   * Cart, category and query are reset before the products load, so items from different stores
   * never mix; on a failed load the cart is already empty and the current screen stays.
   */
  void openStore(JSONObject s) { store = s; cart.clear(); category="Все"; query="";
    api.getArr("/api/stores/" + s.optString("id") + "/products", null, new Api.CbArr() {
      public void ok(JSONArray arr){ products = arr; showShop(); }
      public void err(String e){ Ui.toast(MainActivity.this,e); } }); }

  /**
   * Rebuilds the whole shop screen from products, category and query. Chip taps call it again,
   * while typing only re-renders the grid through renderProducts, which keeps the search field and
   * its focus.
   */
  void showShop() {
    root = Ui.col(this);
    root.addView(Ui.backBtn(this, "← Все магазины", v -> showStores()));
    root.addView(Ui.title(this, store.optString("name")));
    if (!store.optString("address").isEmpty()) root.addView(Ui.muted(this, store.optString("address") + "  ·  " + Ui.ratingRu(store,""), 13.5f));
    EditText search = Ui.field(this, "🔍 Поиск товара");
    // The saved query is restored before the watcher is attached, so this setText does not trigger
    // a render.
    search.setText(query);
    root.addView(search);
    search.addTextChangedListener(new android.text.TextWatcher(){
      public void beforeTextChanged(CharSequence s,int a,int b,int c){}
      public void onTextChanged(CharSequence s,int a,int b,int c){}
      public void afterTextChanged(android.text.Editable s){ query = s.toString().toLowerCase(); renderProducts(); } });
    // category chips wrapped in rows (no horizontal scroll)
    java.util.Set<String> cats = new java.util.LinkedHashSet<>();
    // A LinkedHashSet keeps categories unique in the order first seen, with "Все" always first.
    cats.add("Все"); for (int i=0;i<products.length();i++) cats.add(products.optJSONObject(i).optString("category"));
    LinearLayout chips = new LinearLayout(this); chips.setOrientation(LinearLayout.VERTICAL);
    // Usable row width: screen width minus 32 dp.
    int maxW = getResources().getDisplayMetrics().widthPixels - Ui.dp(this,32);
    LinearLayout lineRow = null; int lineW = 0;
    for (String c : cats) {
      // Chip width is estimated from text length, not measured: "Все" has 3 characters, so 3 × 8.5
      // + 30 = 55.5 dp plus a 7 dp gap. When adding a chip would pass maxW a new row starts, and
      // the first chip always opens a row.
      int chipW = Ui.dp(this, c.length()*8.5f + 30) + Ui.dp(this,7);
      if (lineRow == null || lineW + chipW > maxW) {
        lineRow = new LinearLayout(this); lineRow.setOrientation(LinearLayout.HORIZONTAL);
        chips.addView(lineRow); lineW = 0;
      }
      lineRow.addView(Ui.chip(this, c, c.equals(category), v -> { category = c; showShop(); }));
      lineW += chipW;
    }
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); clp.setMargins(0,Ui.dp(this,8),0,Ui.dp(this,6)); chips.setLayoutParams(clp);
    root.addView(chips);
    // The "list" tag lets renderProducts find this container from root later.
    LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); grid.setTag("list");
    root.addView(grid);

    // Bottom spacer so the last tiles can scroll clear of the floating cart bar, which is at least
    // 62 dp tall with a 12 dp bottom margin.
    View spacer = new View(this); spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,92)));
    root.addView(spacer);

    // floating cart bar over the scroll view
    FrameLayout wrap = new FrameLayout(this);
    // The bar is added after the scroll view in the same FrameLayout, so it draws on top, pinned
    // to the bottom.
    wrap.addView(Ui.scroll(this, root));
    cartBar = Ui.btn(this, "", v -> showCart());
    cartBar.setMinHeight(Ui.dp(this,62)); cartBar.setTextSize(17);
    cartBar.setElevation(Ui.dp(this,8));
    FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    fp.gravity = Gravity.BOTTOM; fp.setMargins(Ui.dp(this,16),0,Ui.dp(this,16),Ui.dp(this,12));
    cartBar.setLayoutParams(fp);
    wrap.addView(cartBar);
    setContentView(wrap);
    // Runs after the bar exists, so updateCartBar can fill in its text.
    renderProducts();
  }

  /**
   * Recomputes count and sum from the current products and the cart, so cart ids missing from
   * products are not counted. Two of a 50 som item and one of a 120 som item give "3 тов." and 220
   * som. Returns early when no shop bar exists.
   */
  void updateCartBar() {
    if (cartBar == null) return;
    int cnt=0, sum=0;
    for (int i=0;i<products.length();i++){ JSONObject p=products.optJSONObject(i);
      int n = cart.getOrDefault(p.optString("id"),0); cnt+=n; sum+=p.optInt("price")*n; }
    if (cnt == 0) {
      cartBar.setText("🛒  Корзина пустая");
      cartBar.setBackground(Ui.rounded(Color.rgb(238,238,238), Ui.dp(this,12)));
      cartBar.setTextColor(Color.rgb(84,84,84));
    } else {
      cartBar.setText("🛒  Корзина · " + cnt + " тов.      " + sum + " сом");
      cartBar.setBackground(Ui.rounded(Color.BLACK, Ui.dp(this,12)));
      cartBar.setTextColor(Color.WHITE);
    }
  }

  /**
   * Filters products by category and by lowercase name substring, then lays them out two per row.
   * It needs root to be the shop screen; if the "list" tag is missing it returns without changes.
   * Each cart change re-runs the whole grid, which also refreshes the cart bar.
   */
  void renderProducts() {
    LinearLayout grid = root.findViewWithTag("list");
    if (grid == null) return;
    grid.removeAllViews();
    updateCartBar();
    java.util.List<JSONObject> shown = new java.util.ArrayList<>();
    for (int i=0;i<products.length();i++){ JSONObject p = products.optJSONObject(i);
      if (!(category.equals("Все") || p.optString("category").equals(category))) continue;
      if (!query.isEmpty() && !p.optString("name").toLowerCase().contains(query)) continue;
      shown.add(p); }
    if (shown.isEmpty()) { grid.addView(Ui.muted(this, "Ничего не найдено. Попробуйте другой поиск или категорию.", 14)); return; }
    for (int k=0;k<shown.size();k+=2) {
      LinearLayout rowL = new LinearLayout(this); rowL.setOrientation(LinearLayout.HORIZONTAL);
      for (int j=k;j<Math.min(k+2, shown.size());j++) {
        JSONObject p = shown.get(j);
        int qty = cart.getOrDefault(p.optString("id"),0);
        LinearLayout tile = Ui.card(this);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The left tile gets a 5 dp right margin and the right tile a 5 dp left margin, leaving a
        // 10 dp gutter between them.
        tl.setMargins(j==k?0:Ui.dp(this,5), 0, j==k?Ui.dp(this,5):0, Ui.dp(this,10)); tile.setLayoutParams(tl);
        View av = Ui.avatar(this, p.optString("name"), 72, Color.rgb(238,238,238), Color.BLACK);
        av.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,72)));
        tile.addView(av);
        TextView nm = Ui.bold(this, p.optString("name"), 15); nm.setMinLines(2);
        nm.setPadding(0,Ui.dp(this,10),0,0); tile.addView(nm);
        tile.addView(Ui.muted(this, p.optString("category"), 12.5f));
        TextView pr = Ui.bold(this, p.optInt("price") + " сом", 16.5f);
        pr.setPadding(0,Ui.dp(this,6),0,Ui.dp(this,8)); tile.addView(pr);
        // Quantity zero shows an add button; otherwise a stepper whose minus removes the entry at
        // zero, bringing the add button back, and whose plus stops at 99.
        if (qty == 0) {
          // The first tap stores quantity 1; later changes go through the stepper.
          Button add = Ui.ghostBtn(this, "В корзину", v -> { cart.put(p.optString("id"), 1); renderProducts(); });
          add.setMinHeight(Ui.dp(this,48)); add.setTextSize(14);
          add.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,48)));
          tile.addView(add);
        } else tile.addView(Ui.stepper(this, qty,
          v -> { int n = cart.getOrDefault(p.optString("id"),0)-1; if (n<=0) cart.remove(p.optString("id")); else cart.put(p.optString("id"), n); renderProducts(); },
          v -> { cart.put(p.optString("id"), Math.min(99, cart.getOrDefault(p.optString("id"),0)+1)); renderProducts(); }));
        rowL.addView(tile);
      }
      // With an odd count the last row holds one tile; a weighted empty view fills the second
      // slot, so that tile keeps half width instead of stretching.
      if (shown.size()-k == 1) { View sp = new View(this); rowL.addView(sp, new LinearLayout.LayoutParams(0,1,1)); }
      grid.addView(rowL);
    }
  }

  /**
   * Builds the checkout screen. Line items and the goods total are computed once here from the
   * cart and products, and items is the list later sent with the order. Clearing cartBar stops
   * updateCartBar from touching the shop bar while this screen is shown.
   */
  void showCart() {
    root = Ui.col(this);
    cartBar = null;
    root.addView(Ui.backBtn(this, "← Назад в магазин", v -> showShop()));
    root.addView(Ui.title(this, "Корзина"));
    LinearLayout info = Ui.card(this); root.addView(info);
    int total=0; JSONArray items = new JSONArray();
    for (int i=0;i<products.length();i++){ JSONObject p = products.optJSONObject(i);
      int qty = cart.getOrDefault(p.optString("id"),0); if (qty==0) continue;
      total += p.optInt("price") * qty;
      LinearLayout line = new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL); line.setGravity(Gravity.CENTER_VERTICAL);
      TextView nm = Ui.text(this, p.optString("name") + " × " + qty);
      nm.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      line.addView(nm); line.addView(Ui.bold(this, (p.optInt("price")*qty) + " сом", 15));
      info.addView(line);
      // Each entry carries only the product id and quantity; prices are shown here but not sent.
      items.put(Api.json("productId", p.optString("id"), "qty", qty));
    }
    TextView sums = Ui.text(this, "Минимального заказа нет — можно хоть на 1 сом.\nТовары: " + total + " сом\n🎁 Первые 2 доставки бесплатно — укажите телефон, проверим акцию.");
    root.addView(sums);
    TextView totalLbl = Ui.title(this, "Итого: " + total + " сом");
    root.addView(totalLbl);

    final EditText nm = Ui.field(this, "Например: Шурик");
    final EditText ph = Ui.field(this, "Например: +996 700 123 456"); ph.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
    final EditText ad = Ui.field(this, "Например: улица Осмонова 17");
    // Fields start from the values saved at the last checkout.
    nm.setText(api.get("name")); ph.setText(api.get("phone")); ad.setText(api.get("address"));
    // Gives reverseGeocode a field to prefill.
    addrField = ad;
    Ui.addLabeled(this, root, "Имя", nm);
    Ui.addLabeled(this, root, "Телефон", ph);
    Ui.addLabeled(this, root, "Адрес", ad);

    final int goodsTotal = total;
    // A one-element array lets the lambda be referenced after it is created, so the phone watcher
    // can remove and repost the same Runnable.
    final Runnable[] promoCheck = new Runnable[1];
    promoCheck[0] = () -> {
      String phone = ph.getText().toString().trim();
      int digits = phone.replaceAll("\\D","").length();
      // Fewer than 9 digits after stripping non-digits (for example "12-34-56" has 6) resets the
      // text to the default without a request.
      if (digits < 9) { sums.setText("Минимального заказа нет — можно хоть на 1 сом.\nТовары: " + goodsTotal + " сом\n🎁 Первые 2 доставки бесплатно — укажите телефон, проверим акцию."); totalLbl.setText("Итого: " + goodsTotal + " сом"); return; }
      api.post("/api/promo/status", Api.json("phone", phone), null, new Api.Cb() {
        public void ok(JSONObject r) {
          // Drops a reply whose phone no longer matches the field, so a slow response for an older
          // number cannot overwrite newer text.
          if (!phone.equals(ph.getText().toString().trim())) return;
          // Delivery charge defaults to 100 when the field is absent; the total line adds dc in
          // both branches.
          int dc = r.optInt("deliveryChargeNext", 100);
          if (r.optBoolean("nextDeliveryFree", false)) {
            sums.setText("Минимального заказа нет — можно хоть на 1 сом.\nТовары: " + goodsTotal + " сом\n🎁 Доставка: бесплатно по акции (осталось бесплатных: " + r.optInt("promoRemaining") + ", курьеру платит Tezal)");
          } else {
            sums.setText("Минимального заказа нет — можно хоть на 1 сом.\nТовары: " + goodsTotal + " сом\nДоставка курьером: " + dc + " сом (бесплатные по акции закончились)");
          }
          totalLbl.setText("Итого: " + (goodsTotal + dc) + " сом");
        }
        // A failed check leaves the text as it was.
        public void err(String e) { }
      });
    };
    ph.addTextChangedListener(new android.text.TextWatcher() {
      public void beforeTextChanged(CharSequence s,int a,int b,int c){}
      public void onTextChanged(CharSequence s,int a,int b,int c){}
      // Debounce: each edit cancels the pending check and schedules a new one 500 ms later, so
      // only a pause in typing sends a request.
      public void afterTextChanged(android.text.Editable s) { pollH.removeCallbacks(promoCheck[0]); pollH.postDelayed(promoCheck[0], 500); }
    });
    // Runs once right away for the prefilled phone.
    promoCheck[0].run();

    // The text depends on whether coordinates and an address are already known.
    locText = Ui.text(this, custLat != null ? "📍 Ваша локация определена автоматически" + (autoAddress != null ? ". Адрес: " + autoAddress : "") : "📍 Локация определится автоматически, адрес подставится сам (можно исправить руками).");
    root.addView(locText);
    root.addView(Ui.btn(this, "📍 Определить мою локацию", v -> detectLocation(true)));
    // Detection is retried only when no fix exists yet.
    if (custLat == null) detectLocation(false);

    final EditText instr = Ui.field(this, "Например: позвонить у подъезда, код 123 (необязательно)");
    instr.setSingleLine(false); instr.setMinLines(2);
    Ui.addLabeled(this, root, "Инструкция", instr);

    root.addView(Ui.title(this, "Оплата"));
    root.addView(Ui.text(this, "💳 Только через MBank. Магазин начнёт собирать заказ после оплаты."));
    root.addView(Ui.btn(this, "Оплатить через MBank", v -> {
      // items was built when the screen opened, so this catches a cart that was empty then.
      if (items.length()==0) { Ui.toast(this, "Корзина пустая"); return; }
      String n=nm.getText().toString().trim(), p=ph.getText().toString().trim(), a=ad.getText().toString().trim();
      // Same digit rule as the promo check, plus non-empty name and address.
      if (n.isEmpty()||a.isEmpty()||p.replaceAll("\\D","").length()<9) { Ui.toast(this, "Заполните имя, телефон и адрес доставки"); return; }
      // Disabled until the server answers, so repeated taps do not send several orders; each tap
      // builds a new random idempotencyKey, and the error path re-enables the button.
      v.setEnabled(false);
      // Raw field text is saved for next time, while the order gets the trimmed values.
      api.put("name", nm.getText().toString()); api.put("phone", ph.getText().toString()); api.put("address", ad.getText().toString());
      JSONObject order = Api.json("storeId", store.optString("id"),
        "customer", Api.json("name", n, "phone", p, "address", a),
        "instruction", instr.getText().toString().trim(), "items", items, "idempotencyKey", java.util.UUID.randomUUID().toString(),
        "paymentMethod", "mbank");
      // Coordinates are added only when both are known.
      if (custLat != null && custLng != null) { try { order.put("customerLat", custLat); order.put("customerLng", custLng); } catch (Exception ig) {} }
      api.post("/api/orders", order, null, new Api.Cb() {
        // On success the id becomes lastOrder, the access token is saved only when non-empty, the
        // order goes to the top of history, and the cart is cleared before the payment screen
        // opens.
        public void ok(JSONObject r){ api.put("lastOrder", r.optString("id"));
          if (!r.optString("accessToken").isEmpty()) api.put("orderToken", r.optString("accessToken"));
          rememberOrder(r.optString("id"), r.optString("accessToken"));
          cart.clear(); showMbankPayment(r); }
        public void err(String e){ v.setEnabled(true); Ui.toast(MainActivity.this, e); } });
    }));
    setContentView(Ui.scroll(this, root));
  }

  /**
   * Shows the payment screen, then asks the server to create a payment. The reply fills the
   * instructions, may give the pay button a deep link, and either shows paid at once or starts
   * polling every 3 seconds through checkPayment.
   */
  void showMbankPayment(JSONObject order) {
    stopPoll(); cartBar = null;
    root = Ui.col(this);
    root.addView(Ui.title(this, "Оплата MBank"));
    root.addView(Ui.text(this, "Заказ " + order.optString("id") + " • " + order.optString("storeName")));
    root.addView(Ui.title(this, order.optInt("total") + " сом"));
    TextView qr = new TextView(this);
    qr.setText("▦\nQR MBank\n(появится после\nдоговора с банком)");
    qr.setGravity(Gravity.CENTER); qr.setTextSize(20);
    qr.setBackgroundColor(Color.rgb(246,246,246));
    qr.setTextColor(Color.BLACK);
    qr.setPadding(40,80,40,80);
    root.addView(qr);
    final TextView info = Ui.text(this, "Создаём оплату…"); root.addView(info);
    Button payBtn = Ui.btn(this, "Оплатить в MBank", v ->
      Ui.toast(this, "Тест-режим: договор с MBank ещё не подписан. Деньги не спишутся."));
    root.addView(payBtn);
    // A manual check runs now; if the payment is still pending it reschedules through startPoll,
    // which first cancels any pending check, so only one stays queued.
    root.addView(Ui.btn(this, "Проверить оплату", v -> checkPayment(order, info)));
    root.addView(Ui.btn(this, "Статус заказа", v -> {
      // Polling stops before leaving for the status screen.
      stopPoll(); api.getObj("/api/orders/" + order.optString("id"), null,
        new Api.Cb() { public void ok(JSONObject o){ showStatus(o); } public void err(String e){ Ui.toast(MainActivity.this,e); } });
    }));
    setContentView(Ui.scroll(this, root));

    api.post("/api/orders/" + order.optString("id") + "/payment/mbank", Api.json(), null, new Api.Cb() {
      public void ok(JSONObject p) {
        info.setText(p.optString("instructions") + "\nСумма: " + p.optInt("amount") + " сом • Заказ " + p.optString("orderId"));
        String deep = p.optString("deepLink");
        // optString turns a JSON null into the text "null", hence the extra check; without a link
        // the button keeps its default toast.
        if (deep != null && !deep.isEmpty() && !"null".equals(deep))
          payBtn.setOnClickListener(v -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deep))); }
            catch (Exception e) { Ui.toast(MainActivity.this, "Не удалось открыть MBank"); }
          });
        if ("paid".equals(p.optString("status"))) info.setText("✅ Оплачено MBank");
        else startPoll(order, info);
      }
      // On failure only the message is shown and no polling starts.
      public void err(String e){ info.setText(e); }
    });
  }

  /**
   * Replaces any pending check with a new one 3000 ms later while the payment screen is shown;
   * nothing limits the number of repeats.
   */
  void startPoll(JSONObject order, TextView info) {
    stopPoll();
    if (!info.isAttachedToWindow()) return;
    pollR = () -> checkPayment(order, info);
    pollH.postDelayed(pollR, 3000);
  }

  /**
   * One poll step: "paid" stops polling, loads the order and shows its status; "failed" stops
   * polling and shows an error; any other status, or a request error, shows the state and
   * schedules another check, so polling goes on until an end state or a screen change calls
   * stopPoll. A reply that comes after the payment screen is left is dropped.
   */
  void checkPayment(JSONObject order, TextView info) {
    api.getObj("/api/orders/" + order.optString("id") + "/payment", null, new Api.Cb() {
      public void ok(JSONObject p) {
        if (!info.isAttachedToWindow()) return;
        if ("paid".equals(p.optString("status"))) {
          stopPoll(); Ui.toast(MainActivity.this, "✅ Оплачено MBank");
          api.getObj("/api/orders/" + order.optString("id"), null, new Api.Cb() {
            public void ok(JSONObject o){ showStatus(o); } public void err(String e){ Ui.toast(MainActivity.this,e); } });
        } else if ("failed".equals(p.optString("status"))) {
          stopPoll(); info.setText("❌ Оплата MBank не прошла. Попробуйте оплатить ещё раз.");
        } else { info.setText("Ожидаем оплату MBank… " + p.optInt("amount") + " сом"); startPoll(order, info); }
      }
      public void err(String e){ info.setText(e); startPoll(order, info); }
    });
  }

  /**
   * Reads the stored list of {id, token} objects; empty or unreadable storage falls back to one
   * entry built from lastOrder and orderToken (empty string when there is no token), or an empty
   * array when neither exists.
   */
  JSONArray historyRefs() {
    JSONArray arr = new JSONArray();
    try { String h = api.get("historyOrders"); if (h != null && !h.isEmpty()) arr = new JSONArray(h); } catch (Exception e) {}
    if (arr.length()==0 && api.get("lastOrder") != null) {
      try { arr.put(Api.json("id", api.get("lastOrder"), "token", api.get("orderToken")==null?"":api.get("orderToken"))); } catch (Exception ig) {}
    }
    return arr;
  }

  /**
   * Puts the new order first, then copies older entries except one with the same id, so the newest
   * distinct orders are kept; a null or empty id leaves storage untouched.
   */
  void rememberOrder(String id, String token) {
    if (id == null || id.isEmpty()) return;
    JSONArray arr = historyRefs(), out = new JSONArray();
    try {
      out.put(Api.json("id", id, "token", token == null ? "" : token));
      // The bound is checked before each copy: with 250 older refs, only 199 follow the new one,
      // for 200 in all.
      for (int i=0; i<arr.length() && out.length()<200; i++) {
        JSONObject o = arr.optJSONObject(i);
        if (o != null && !id.equals(o.optString("id"))) out.put(o);
      }
    } catch (Exception e) {}
    api.put("historyOrders", out.toString());
  }

  /**
   * Lists past orders by sending the stored refs to /api/customer/history; with no refs it shows a
   * message and sends nothing. Tapping an order saves its token (when non-empty) as orderToken and
   * its id as lastOrder before showing the status.
   */
  void showHistory() {
    stopPoll(); cartBar = null;
    root = Ui.col(this);
    root.addView(Ui.backBtn(this, "← Магазины", v -> showStores()));
    root.addView(Ui.title(this, "🧾 История покупок"));
    root.addView(Ui.muted(this, "Ваши заказы с этого телефона. Нажмите заказ, чтобы открыть статус.", 13.5f));
    LinearLayout box = Ui.col(this);
    box.addView(Ui.text(this, "Загружаем…"));
    root.addView(box);
    root.addView(Ui.btn(this, "Обновить", v -> showHistory()));
    setContentView(Ui.scroll(this, root));
    JSONArray refs = historyRefs();
    if (refs.length()==0) { box.removeAllViews(); box.addView(Ui.text(this, "Покупок пока нет. Сделайте первый заказ — он появится здесь.")); return; }
    Map<String,String> tokenById = new HashMap<>();
    // Maps each id to its token for the click handlers below.
    for (int i=0; i<refs.length(); i++) { JSONObject o=refs.optJSONObject(i); if (o != null) tokenById.put(o.optString("id"), o.optString("token")); }
    JSONObject body = Api.json();
    try { body.put("orders", refs); } catch (Exception e) {}
    api.post("/api/customer/history", body, null, new Api.Cb() {
      public void ok(JSONObject r) {
        box.removeAllViews();
        JSONArray orders = r.optJSONArray("orders");
        if (orders == null || orders.length()==0) { box.addView(Ui.text(MainActivity.this, "Покупок пока нет.")); return; }
        // The summary line is built by History.summaryRu from the whole reply.
        box.addView(Ui.bold(MainActivity.this, History.summaryRu(r, "customer"), 16));
        for (int i=0; i<orders.length(); i++) {
          JSONObject o = orders.optJSONObject(i); if (o == null) continue;
          LinearLayout row = History.card(MainActivity.this, o, "customer");
          row.setOnClickListener(v -> {
            String token = tokenById.get(o.optString("id"));
            if (token != null && !token.isEmpty()) api.put("orderToken", token);
            api.put("lastOrder", o.optString("id"));
            showStatus(o);
          });
          box.addView(row);
        }
      }
      public void err(String e) { box.removeAllViews(); box.addView(Ui.warn(MainActivity.this, e)); }
    });
  }

  // STATUS
  void showStatus(JSONObject o) {
    // Renders one order from its JSON; refresh and rating replies re-enter this method with the
    // new order object. Polling stops first, since this screen makes no payment checks.
    stopPoll();
    root = Ui.col(this);
    root.addView(Ui.title(this, "Заказ " + o.optString("id")));
    root.addView(Ui.text(this, "Магазин: " + o.optString("storeName")));
    root.addView(Ui.text(this, "Статус: " + Ui.statusRu(o.optString("status"))));
    root.addView(Ui.text(this, Ui.orderSumsRu(o)));
    root.addView(Ui.text(this, Ui.paymentRu(o) + Ui.instructionRu(o)));
    root.addView(Ui.text(this, "Магазин: " + Ui.ratingRu(o, "store")));
    // The courier rating line appears only when courierName is present and not the text "null".
    if (o.optString("courierName") != null && !o.optString("courierName").isEmpty() && !"null".equals(o.optString("courierName")))
      root.addView(Ui.text(this, "Курьер: " + Ui.ratingRu(o, "courier")));
    // The rating form appears only once the order is delivered; it posts the customer phone from
    // the order with both votes and redraws from the order in the reply.
    if (o.optString("status").equals("delivered")) {
      root.addView(Ui.text(this, "✅ Доставлено. Курьер сфотографировал пакеты у вашей двери."));
      Ui.ratingForm(this, root, "Магазин", "Курьер", Ui.myRating(o,"store"), Ui.myRating(o,"courier"),
        (storeVote, courierVote) -> {
          api.post("/api/orders/" + o.optString("id") + "/ratings",
            Api.json("phone", o.optJSONObject("customer").optString("phone"), "storeVote", storeVote, "courierVote", courierVote), null,
            new Api.Cb() { public void ok(JSONObject r){ Ui.toast(MainActivity.this, "Спасибо за оценку"); showStatus(r.optJSONObject("order")); }
              public void err(String e){ Ui.toast(MainActivity.this,e); } });
        });
    }
    Ui.deliveryPhoto(this, root, api, o, null);
    if (o.optString("courierName") != null && !o.optString("courierName").isEmpty()
        && !"null".equals(o.optString("courierName"))) {
      root.addView(Ui.text(this, "Курьер: " + o.optString("courierName")));
    }
    final String cphone = o.optString("courierPhone");
    // Call and SMS buttons appear only while the status is "accepted" or "picked_up" and a courier
    // phone is known.
    if (cphone != null && !cphone.isEmpty() && !"null".equals(cphone)
        && ("accepted".equals(o.optString("status")) || "picked_up".equals(o.optString("status")))) {
      root.addView(Ui.text(this, "📞 Телефон курьера: " + cphone));
      root.addView(Ui.btn(this, "📞 Позвонить курьеру", v -> {
        try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cphone))); }
        catch (Exception e) { Ui.toast(MainActivity.this, "Не удалось открыть звонок"); }
      }));
      root.addView(Ui.btn(this, "💬 Написать SMS курьеру", v -> {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + cphone))); }
        catch (Exception e) { Ui.toast(MainActivity.this, "Не удалось открыть SMS"); }
      }));
    }
    // Distance is shown only when the key exists and is not JSON null.
    if (o.has("courierDistanceKm") && !o.isNull("courierDistanceKm"))
      root.addView(Ui.text(this, "📍 Курьер примерно в " + o.optDouble("courierDistanceKm") + " км от вас"));
    root.addView(Ui.btn(this, "Обновить статус", v -> api.getObj("/api/orders/" + o.optString("id"), null,
      new Api.Cb() { public void ok(JSONObject r){ showStatus(r); } public void err(String e){ Ui.toast(MainActivity.this,e); } })));
    root.addView(Ui.btn(this, "Пригласить друга", v -> inviteFriend()));
    // Support returns to this same order object, not a refreshed one.
    root.addView(Ui.btn(this, "Техподдержка", v -> Support.show(this, api, "customer", null,
      api.get("name"), api.get("phone"), o.optString("id"), () -> showStatus(o))));
    root.addView(Ui.btn(this, "К магазинам", v -> showStores()));
    setContentView(Ui.scroll(this, root));
  }
}
