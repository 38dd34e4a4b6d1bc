/*
 * Drives the customer app through checkout, location, payment polling and purchase history against
 * the in-process test server. Each test builds its state by tapping through the screens with the
 * AppCase helpers. It then checks what the test server recorded and which settings the app saved.
 * Many steps advance the main looper clock or wait for text, because replies arrive on a worker
 * thread and are handed back on the main looper.
 */
package kg.tezal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import kg.tezal.core.Api;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends AppCase {
  static final String PHONE = "+996 700 123 456";

  @Test public void checkoutValidatesPricesDeliveryAndSendsOrder() throws Exception {
    // Two earlier orders under another phone, so the promotion check reports that phone's free
    // deliveries as used up while PHONE still has free ones.
    for (int i = 0; i < 2; i++)
      server.orders.put("old" + i, new JSONObject().put("storeId", "s2").put("customer", new JSONObject().put("phone", "0555 000 111")));
    cart();
    assertTrue(screen().contains("Молоко 1 л × 2\n160 сом") && screen().contains("Итого: 160 сом"));
    // Each row leaves the name empty, leaves the address empty, or gives a short phone, and each
    // must be rejected with the same toast.
    String[][] bad = {{"", PHONE, "улица Киева 10"}, {"Айгуль", PHONE, ""}, {"Айгуль", "12-34-56", "улица Киева 10"}};
    for (String[] f : bad) {
      fill(f[0], f[1], f[2]);
      tap("Оплатить через MBank");
      assertEquals("Заполните имя, телефон и адрес доставки", ShadowToast.getTextOfLatestToast());
    }
    // Advances the main looper clock so the delivery line can update. With the invalid phone still
    // in the field, it asks for a phone and the total stays at the goods price, 160.
    wait(600);
    assertTrue(screen().contains("укажите телефон, проверим акцию.\nИтого: 160 сом"));
    field("Например: +996 700 123 456").setText("0555 000 111");
    // For the seeded phone, delivery costs 100, so the total is 160 + 100 = 260.
    wait(600); until("Доставка курьером: 100 сом (бесплатные по акции закончились)\nИтого: 260 сом");
    field("Например: +996 700 123 456").setText(PHONE);
    wait(600); until("бесплатно по акции (осталось бесплатных: 2, курьеру платит Tezal)\nИтого: 160 сом");
    // The price checks created no order, so only the two seeded ones exist.
    assertEquals(2, server.orders.size());
    field("Например: позвонить у подъезда, код 123 (необязательно)").setText("код 12");
    tap("Оплатить через MBank");
    until("Сумма: 160 сом");
    Api api = new Api(app);
    JSONObject o = server.orders.get(api.get("lastOrder"));
    assertEquals("p2", o.getJSONArray("items").getJSONObject(0).getString("productId"));
    assertEquals(2, o.getJSONArray("items").getJSONObject(0).getInt("qty"));
    assertEquals("Айгуль", o.getJSONObject("customer").getString("name"));
    assertEquals("код 12", o.getString("instruction"));
    // The placed order's access token is saved as orderToken, so later requests without a token
    // carry it.
    assertEquals(o.getString("accessToken"), api.get("orderToken"));
    assertEquals(o.getString("id"), new JSONArray(api.get("historyOrders")).getJSONObject(0).getString("id"));
  }

  @Test public void locationAsksThenFillsOrReportsOff() throws Exception {
    launch();
    // Launching alone asks for location with request code 77, the code used by
    // Loc.requestPermission.
    assertEquals(77, shadowOf(a).getLastRequestedPermission().requestCode);
    cart();
    // -1 is PackageManager.PERMISSION_DENIED; a denial leaves a note that the address can be typed
    // by hand.
    a.onRequestPermissionsResult(77, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {-1});
    assertTrue(screen().contains("📍 Локация выключена. Адрес доставки можно ввести руками."));
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    // With both providers off, Loc.fetch reports location off instead of waiting.
    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    tap("📍 Определить мою локацию");
    assertTrue(screen().contains("📍 Геолокация выключена. Адрес доставки введите руками."));
    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    // Stamped with the current time so the fix counts as recent.
    fix.setLatitude(42.874621); fix.setLongitude(74.569768); fix.setTime(System.currentTimeMillis());
    lm.simulateLocation(fix);
    // 0 is PackageManager.PERMISSION_GRANTED, which lets the screen fetch and show the simulated
    // fix.
    a.onRequestPermissionsResult(77, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
    // Shows five decimal places, as formatted by Loc.fmt.
    assertTrue(screen().contains("📍 Ваша локация: 42.87462, 74.56977"));
    fill("Айгуль", PHONE, "улица Киева 10");
    tap("Оплатить через MBank");
    until("Сумма: 160 сом");
    JSONObject o = server.orders.get(new Api(app).get("lastOrder"));
    // The order itself carries the full-precision coordinates, not the rounded text.
    assertEquals(42.874621, o.getDouble("customerLat"), 1e-9);
    assertEquals(74.569768, o.getDouble("customerLng"), 1e-9);
  }

  @Test public void paymentPollsUntilPaidOrFailed() throws Exception {
    JSONObject o = order(PHONE);
    assertTrue(screen().contains("160 сом") && screen().contains("Оплатите заказ " + o.getString("id") + " в приложении MBank."));
    tap("Оплатить в MBank");
    assertEquals("Тест-режим: договор с MBank ещё не подписан. Деньги не спишутся.", ShadowToast.getTextOfLatestToast());
    // Each 3000 ms step lets one more payment check run against the test server.
    wait(3000); until("Ожидаем оплату MBank… 160 сом");
    server.payments.get(o.getString("id")).put("status", "paid");
    wait(3000); until("Статус: оплачен, магазин собирает заказ");
    assertTrue(screen().contains("Оплата: MBank — оплачено"));
    tap("К магазинам");
    JSONObject second = order(PHONE);
    server.payments.get(second.getString("id")).put("status", "failed");
    wait(3000); until("❌ Оплата MBank не прошла. Попробуйте оплатить ещё раз.");
    // After a failed payment no poll is left scheduled.
    assertNull(a.pollR);
    // A check still in flight when the user leaves schedules no more polling.
    server.payments.get(second.getString("id")).put("status", "pending");
    // Starts a check and leaves the screen before its reply arrives.
    find("Проверить оплату", 0).performClick(); tap("Статус заказа");
    // The sleep lets the pending reply come back; moving the clock 3 s on then shows that no new
    // poll was scheduled.
    until("К магазинам"); Thread.sleep(300); wait(3000);
    assertNull(a.pollR);
    tap("К магазинам"); order(PHONE);
    // Destroying the activity while a payment is still pending also leaves no poll scheduled.
    ctl.pause().stop().destroy();
    assertNull(a.pollR);
  }

  @Test public void lastOrderAndHistory() throws Exception {
    launch();
    tap("🧾 История покупок");
    assertTrue(screen().contains("Покупок пока нет. Сделайте первый заказ — он появится здесь."));
    tap("← Магазины");
    JSONObject first = order(PHONE);
    tap("Статус заказа"); until("Статус: ждёт оплаты"); tap("К магазинам");
    JSONObject second = order(PHONE);
    tap("Статус заказа"); until("Статус: ждёт оплаты"); tap("К магазинам");
    until("Мой последний заказ"); tap("Мой последний заказ");
    until("Заказ " + second.getString("id") + "\n");
    tap("К магазинам"); tap("🧾 История покупок");
    until("2 покупки на 320 сом");
    String s = screen(), card1 = "Заказ " + first.getString("id") + " · Гастроном Ала-Тоо";
    // History lists the newer order above the older one.
    assertTrue(s.indexOf("Заказ " + second.getString("id") + " · ") < s.indexOf(card1));
    tap(card1);
    assertTrue(screen().startsWith("Заказ " + first.getString("id") + "\n") || screen().contains("\nЗаказ " + first.getString("id") + "\nМагазин"));
    Api api = new Api(app);
    // Opening an order from history switches orderToken to that order's token.
    assertEquals(first.getString("accessToken"), api.get("orderToken"));
    JSONArray many = new JSONArray();
    // 250 entries with "X" at index 5, more than the 200 that are kept.
    for (int i = 0; i < 250; i++) many.put(new JSONObject().put("id", i == 5 ? "X" : "o" + i).put("token", "t"));
    api.put("historyOrders", many.toString());
    a.rememberOrder("X", "new");
    JSONArray kept = new JSONArray(api.get("historyOrders"));
    assertEquals(200, kept.length());
    assertEquals("new", kept.getJSONObject(0).getString("token"));
    // "X" is removed from index 5 and put first with the new token, so o0 to o4 move to indexes 1
    // to 5 and o6 stays at index 6; the list of 250 is cut to 200.
    assertEquals("o6", kept.getJSONObject(6).getString("id"));
  }
}
