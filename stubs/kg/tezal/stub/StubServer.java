/*
 * Stand-in for the shop's server, which can't be had: a small HTTP server on this machine's
 * loopback that serves what the customer app calls, computed from seed.json and the requests.
 * MBank payment is a plain stand-in that stays pending; order states after payment (courier,
 * position, photo) belong to the store's and courier's apps, so test code sets them on `orders`.
 * Start alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=kg.tezal.stub.StubServer [-Dexec.args=PORT]
 */
package kg.tezal.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
  static final int FREE_DELIVERIES = 2, DELIVERY_CHARGE = 100;

  /** Seed stores with their products and earlier votes. */
  public JSONArray stores;
  /** Orders by id, oldest first, with internal fields (accessToken, photo, votes). */
  public final Map<String, JSONObject> orders = new LinkedHashMap<>();
  /** Payments by order id; only test code turns a status to paid or failed. */
  public final Map<String, JSONObject> payments = new LinkedHashMap<>();
  public final JSONArray support = new JSONArray();
  final HttpServer http;

  static class Fail extends Exception {
    final int code;
    Fail(int code, String msg) { super(msg); this.code = code; }
  }

  public StubServer(int port) throws IOException, JSONException {
    try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
      stores = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("stores");
    }
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public int port() { return http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  public static void main(String[] args) throws IOException, JSONException {
    StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Server stand-in on http://localhost:" + s.port());
  }

  void handle(HttpExchange ex) throws IOException {
    int code = 200; String out;
    try {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
      synchronized (this) {
        Object r = route(ex.getRequestMethod(), ex.getRequestURI().getPath().split("/"), in,
            ex.getRequestHeaders().getFirst("X-Token"));
        out = r.toString();
      }
    } catch (Fail f) { code = f.code; out = "{\"error\":" + JSONObject.quote(f.getMessage()) + "}"; }
    catch (JSONException e) { code = 400; out = "{\"error\":\"Неверный запрос\"}"; }
    byte[] b = out.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, b.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(b); }
  }

  /** p is the path split at "/": p[1] is "api". */
  Object route(String method, String[] p, JSONObject in, String token) throws Fail, JSONException {
    String route = method + " " + String.join("/", List.of(p).subList(2, p.length).stream()
        .map(s -> s.matches("api|stores|products|promo|status|orders|payment|mbank|customer|history|ratings|support|photo") ? s : "*")
        .toArray(String[]::new));
    switch (route) {
      case "GET stores": {
        JSONArray a = new JSONArray();
        for (int i = 0; i < stores.length(); i++) {
          JSONObject s = stores.getJSONObject(i);
          JSONObject v = new JSONObject().put("id", s.get("id")).put("name", s.get("name")).put("address", s.get("address"));
          rating(v, "", storeVotes(s.getString("id")));
          a.put(v);
        }
        return a;
      }
      case "GET stores/*/products": return store(p[3]).getJSONArray("products");
      case "POST promo/status": {
        int left = Math.max(0, FREE_DELIVERIES - ordersOf(digits(in.optString("phone"))));
        return new JSONObject().put("nextDeliveryFree", left > 0).put("promoRemaining", left)
            .put("deliveryChargeNext", left > 0 ? 0 : DELIVERY_CHARGE);
      }
      case "POST orders": { JSONObject o = placeOrder(in); return view(o).put("accessToken", o.get("accessToken")); }
      case "GET orders/*": return view(order(p[3], token));
      case "POST orders/*/payment/mbank": case "GET orders/*/payment": {
        JSONObject o = order(p[3], token);
        JSONObject pay = payments.get(o.getString("id"));
        if (pay == null && method.equals("GET")) throw new Fail(404, "Оплата не создана");
        if (pay == null) {
          pay = new JSONObject().put("orderId", o.getString("id")).put("amount", o.getInt("total"))
              .put("status", "pending").put("deepLink", JSONObject.NULL)
              .put("instructions", "Оплатите заказ " + o.getString("id") + " в приложении MBank.");
          payments.put(o.getString("id"), pay);
        }
        return pay;
      }
      case "GET orders/*/photo": {
        JSONObject o = order(p[3], token);
        if (o.optString("photo").isEmpty()) throw new Fail(404, "Фото доставки пока нет");
        return new JSONObject().put("photo", o.getString("photo"));
      }
      case "POST customer/history": {
        Map<String, String> refs = new LinkedHashMap<>();
        JSONArray r = in.optJSONArray("orders");
        for (int i = 0; r != null && i < r.length(); i++)
          refs.put(r.getJSONObject(i).optString("id"), r.getJSONObject(i).optString("token"));
        List<JSONObject> all = new ArrayList<>(orders.values());
        JSONArray a = new JSONArray();
        for (int i = all.size() - 1; i >= 0; i--) {
          JSONObject o = all.get(i);
          if (o.getString("accessToken").equals(refs.get(o.getString("id")))) a.put(view(o));
        }
        return new JSONObject().put("orders", a);
      }
      case "POST orders/*/ratings": {
        JSONObject o = order(p[3], token);
        if (!digits(in.optString("phone")).equals(digits(o.getJSONObject("customer").getString("phone"))))
          throw new Fail(403, "Оценить заказ может только его получатель");
        if (!"delivered".equals(o.getString("status"))) throw new Fail(400, "Оценить можно после доставки");
        int sv = in.optInt("storeVote"), cv = in.optInt("courierVote");
        if (sv < 1 || sv > 5 || cv < 1 || cv > 5) throw new Fail(400, "Оценка — от 1 до 5 звёзд");
        o.put("myStoreVote", sv).put("myCourierVote", cv);
        return new JSONObject().put("order", view(o));
      }
      case "POST support": {
        if (in.optString("message").trim().isEmpty()) throw new Fail(400, "Напишите сообщение");
        if (in.optString("phone").trim().isEmpty()) throw new Fail(400, "Укажите телефон, чтобы мы перезвонили");
        int id = support.length() + 1;
        support.put(new JSONObject(in.toString()).put("id", id));
        return new JSONObject().put("id", id);
      }
      default: throw new Fail(404, "Нет такого адреса: " + method + " " + String.join("/", p));
    }
  }

  JSONObject placeOrder(JSONObject in) throws Fail, JSONException {
    String key = in.optString("idempotencyKey");
    for (JSONObject o : orders.values()) if (!key.isEmpty() && key.equals(o.optString("idempotencyKey"))) return o;
    JSONObject s = store(in.optString("storeId"));
    JSONObject c = in.optJSONObject("customer");
    if (c == null || c.optString("name").trim().isEmpty() || c.optString("address").trim().isEmpty()
        || digits(c.optString("phone")).length() < 9) throw new Fail(400, "Укажите имя, телефон и адрес доставки");
    JSONArray items = in.optJSONArray("items"), lines = new JSONArray();
    if (items == null || items.length() == 0) throw new Fail(400, "Корзина пустая");
    int goods = 0;
    for (int i = 0; i < items.length(); i++) {
      JSONObject it = items.getJSONObject(i), prod = null;
      JSONArray ps = s.getJSONArray("products");
      for (int j = 0; j < ps.length(); j++) if (ps.getJSONObject(j).getString("id").equals(it.optString("productId"))) prod = ps.getJSONObject(j);
      if (prod == null) throw new Fail(400, "Товар не найден: " + it.optString("productId"));
      if (it.optInt("qty") <= 0) throw new Fail(400, "Количество должно быть больше нуля");
      goods += prod.getInt("price") * it.getInt("qty");
      lines.put(new JSONObject().put("productId", prod.get("id")).put("name", prod.get("name"))
          .put("price", prod.get("price")).put("qty", it.getInt("qty")));
    }
    int charge = ordersOf(digits(c.getString("phone"))) < FREE_DELIVERIES ? 0 : DELIVERY_CHARGE;
    String id = String.valueOf(1001 + orders.size());
    JSONObject o = new JSONObject().put("id", id).put("accessToken", UUID.randomUUID().toString())
        .put("storeId", s.get("id")).put("storeName", s.get("name")).put("customer", c).put("items", lines)
        .put("instruction", in.optString("instruction")).put("idempotencyKey", key)
        .put("goodsTotal", goods).put("deliveryCharge", charge).put("total", goods + charge)
        .put("status", "pending_payment").put("createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
    if (in.has("customerLat") && in.has("customerLng"))
      o.put("customerLat", in.getDouble("customerLat")).put("customerLng", in.getDouble("customerLng"));
    orders.put(id, o);
    return o;
  }

  /** What the app sees of an order: no token or photo data, with its payment, ratings and distance. */
  JSONObject view(JSONObject o) throws Fail, JSONException {
    JSONObject pay = payments.get(o.getString("id"));
    String ps = pay == null ? "pending" : pay.getString("status");
    if ("paid".equals(ps) && "pending_payment".equals(o.getString("status"))) o.put("status", "paid");
    JSONObject v = new JSONObject(o.toString());
    v.remove("accessToken"); v.remove("photo"); v.remove("idempotencyKey");
    v.put("hasPhoto", !o.optString("photo").isEmpty()).put("paymentStatus", ps);
    rating(v, "store", storeVotes(o.getString("storeId")));
    if (!o.optString("courierName").isEmpty()) {
      List<Integer> cv = new ArrayList<>();
      for (JSONObject x : orders.values())
        if (o.getString("courierName").equals(x.optString("courierName")) && x.has("myCourierVote")) cv.add(x.getInt("myCourierVote"));
      rating(v, "courier", cv);
    }
    if (o.has("courierLat") && o.has("courierLng") && o.has("customerLat") && o.has("customerLng")) {
      double la1 = Math.toRadians(o.getDouble("courierLat")), la2 = Math.toRadians(o.getDouble("customerLat"));
      double dLa = la2 - la1, dLo = Math.toRadians(o.getDouble("customerLng") - o.getDouble("courierLng"));
      double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
      v.put("courierDistanceKm", Math.round(2 * 6371.0 * Math.asin(Math.sqrt(h)) * 10) / 10.0);
    }
    return v;
  }

  static void rating(JSONObject v, String kind, List<Integer> votes) throws JSONException {
    double sum = 0; for (int x : votes) sum += x;
    v.put(kind.isEmpty() ? "rating" : kind + "Rating", votes.isEmpty() ? 0 : Math.round(sum / votes.size() * 10) / 10.0);
    v.put(kind.isEmpty() ? "ratingCount" : kind + "RatingCount", votes.size());
  }

  List<Integer> storeVotes(String storeId) throws Fail, JSONException {
    List<Integer> votes = new ArrayList<>();
    JSONArray seed = store(storeId).getJSONArray("votes");
    for (int i = 0; i < seed.length(); i++) votes.add(seed.getInt(i));
    for (JSONObject o : orders.values()) if (storeId.equals(o.getString("storeId")) && o.has("myStoreVote")) votes.add(o.getInt("myStoreVote"));
    return votes;
  }

  JSONObject store(String id) throws Fail, JSONException {
    for (int i = 0; i < stores.length(); i++) if (stores.getJSONObject(i).getString("id").equals(id)) return stores.getJSONObject(i);
    throw new Fail(404, "Магазин не найден");
  }

  JSONObject order(String id, String token) throws Fail, JSONException {
    JSONObject o = orders.get(id);
    if (o == null) throw new Fail(404, "Заказ не найден");
    if (!o.getString("accessToken").equals(token)) throw new Fail(403, "Нет доступа к заказу");
    return o;
  }

  int ordersOf(String phoneDigits) throws JSONException {
    int n = 0;
    for (JSONObject o : orders.values()) if (digits(o.getJSONObject("customer").getString("phone")).equals(phoneDigits)) n++;
    return n;
  }

  static String digits(String s) { return s.replaceAll("\\D", ""); }
}
