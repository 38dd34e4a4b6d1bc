package kg.tezal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StatusTest extends AppCase {
  /**
   * Shared setup for a finished order: the status is set before the screen opens, so the first
   * load already reads "доставлен".
   */
  JSONObject delivered() throws Exception {
    JSONObject o = order("+996 700 123 456");
    o.put("status", "delivered").put("courierName", "Эрлан");
    tap("Статус заказа");
    until("Статус: доставлен");
    return o;
  }

  @Test public void statusShowsTextsCourierContactsAndRefreshes() throws Exception {
    JSONObject o = order("+996 700 123 456");
    o.put("status", "accepted").put("courierName", "Эрлан").put("courierPhone", "+996555123456")
        .put("customerLat", 42.87).put("customerLng", 74.59).put("courierLat", 42.88).put("courierLng", 74.59);
    tap("Статус заказа");
    until("Статус: курьер принял заказ");
    // No delivery charge fits a first order for this phone, which falls within the two free
    // deliveries.
    assertTrue(screen().contains("Товары: 160 сом\nДоставка: 0 сом (бесплатно по акции)\nИтого: 160 сом\n"
        + "Оплата: MBank — ждём оплату\nИнструкция: код 12\nМагазин: ★ 4.5 (2 оценки)\nКурьер: пока нет оценок"));
    assertTrue(screen().contains("📍 Курьер примерно в 1.1 км от вас"));
    tap("📞 Позвонить курьеру");
    Intent call = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, call.getAction());
    assertEquals("tel:+996555123456", call.getDataString());
    tap("💬 Написать SMS курьеру");
    assertEquals("sms:+996555123456", shadowOf(a).getNextStartedActivity().getDataString());
    o.put("status", "picked_up");
    tap("Обновить статус");
    until("Статус: курьер забрал заказ и едет к вам");
    tap("К магазинам");
    until("Гастроном Ала-Тоо");
  }

  @Test public void ratingIsSentAfterDeliveryOnly() throws Exception {
    JSONObject o = delivered();
    // The index picks the occurrence: 0 is the store row and 1 the courier row, as the results
    // below confirm.
    tap("4★", 0); tap("5★", 1);
    o.put("status", "picked_up");
    tap("Отправить оценку");
    // Polls up to 100 times at 20 ms each, about 2 s.
    for (int i = 0; i < 100 && !"Оценить можно после доставки".equals(ShadowToast.getTextOfLatestToast()); i++) { Thread.sleep(20); wait(0); }
    assertEquals("Оценить можно после доставки", ShadowToast.getTextOfLatestToast());
    o.put("status", "delivered");
    tap("Отправить оценку");
    // The store's two earlier votes average 4.5, so they sum to 9; adding 4 gives 13 / 3 = 4.33,
    // shown as 4.3. The courier has one vote of 5.
    until("Магазин: ★ 4.3 (3 оценки)\nКурьер: ★ 5.0 (1 оценка)");
    assertEquals("Спасибо за оценку", ShadowToast.getTextOfLatestToast());
    assertTrue(find("4★", 0).isSelected() && find("5★", 1).isSelected());
    assertFalse(find("5★", 0).isSelected());
  }

  @Test public void deliveredPhotoShows() throws Exception {
    JSONObject o = order("+996 700 123 456");
    o.put("status", "delivered").put("photo",
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    tap("Статус заказа");
    until("Фото доставки");
    android.view.View label = find("Фото доставки", 0);
    android.view.ViewGroup box = (android.view.ViewGroup) label.getParent();
    // The image is expected to be the view right after the label in the same parent; it fills in
    // after the label appears, hence the wait for a drawable.
    ImageView img = (ImageView) box.getChildAt(box.indexOfChild(label) + 1);
    for (int i = 0; i < 100 && img.getDrawable() == null; i++) { Thread.sleep(20); wait(0); }
    assertNotNull(img.getDrawable());
  }

  @Test public void supportFromStatusSendsWithOrderAndReturns() throws Exception {
    JSONObject o = delivered();
    tap("Техподдержка");
    assertTrue(screen().contains("Телефон\n+996 700 123 456\nЗаказ " + o.getString("id")));
    field("Опишите, что случилось").setText("Пакет порван");
    tap("Отправить");
    until("отправлено. Мы перезвоним.");
    // The support request must carry the id of the order it was opened from.
    assertEquals(o.getString("id"), server.support.getJSONObject(0).getString("orderId"));
    tap("← Назад");
    until("Статус: доставлен");
  }
}
