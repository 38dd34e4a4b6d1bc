package kg.tezal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import kg.tezal.stub.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StoresTest extends AppCase {
  @Test public void storeListShowsStoresEmptyListAndOfflineError() throws Exception {
    launch();
    until("проспект Чуй 120\n★ 4.5 (2 оценки)");
    assertTrue(screen().contains("улица Токтогула 45\nпока нет оценок"));
    // Emptying the list changes the next response; stopping the server afterwards makes the
    // following refresh fail to connect.
    server.stores = new JSONArray();
    tap("Обновить магазины");
    until("Магазины скоро появятся.");
    server.stop();
    tap("Обновить магазины");
    // Waits up to about 2 s for any toast to appear.
    for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) { Thread.sleep(20); wait(0); }
    assertEquals("Нет связи с сервером. Проверьте интернет и адрес сервера.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void savedServerAddressServesTheStoreList() throws Exception {
    StubServer other = new StubServer(0);
    other.stores.getJSONObject(0).put("name", "Другой магазин");
    launch();
    until("Гастроном Ала-Тоо");
    // The spaces around the address must not stop it from being used.
    field("http://localhost:8080").setText(" http://localhost:" + other.port() + " ");
    tap("Сохранить сервер");
    // a is re-read from the controller, so the wait looks at the activity the controller holds
    // after saving.
    a = ctl.get();
    // finally stops the second server even when the wait fails.
    try { until("Другой магазин"); } finally { other.stop(); }
  }

  @Test public void catalogueFiltersByCategoryAndSearch() throws Exception {
    launch();
    until("Гастроном Ала-Тоо"); tap("Гастроном Ала-Тоо");
    until("Хлеб Боорсок");
    assertTrue(screen().contains("Яблоки 1 кг\nФрукты\n120 сом"));
    tap("Молочное");
    assertTrue(find("Молочное", 0).isSelected() && !find("Все", 0).isSelected());
    assertTrue(screen().contains("Молоко 1 л") && screen().contains("Кефир"));
    assertFalse(screen().contains("Хлеб Боорсок"));
    // No product matches this text, so the empty-result hint must show.
    field("🔍 Поиск товара").setText("торт");
    assertTrue(screen().contains("Ничего не найдено. Попробуйте другой поиск или категорию."));
  }

  @Test public void cartAddsStepsAndCapsQuantity() throws Exception {
    launch();
    until("Гастроном Ала-Тоо"); tap("Гастроном Ала-Тоо");
    until("Кефир");
    assertTrue(screen().contains("🛒  Корзина пустая"));
    tapIn("Кефир", "В корзину");
    tapIn("Кефир", "+");
    assertTrue(screen().contains("Кефир\nМолочное\n70 сом\n−\n2\n+"));
    tapIn("Хлеб Боорсок", "В корзину");
    // Two kefir at 70 and one bread at 35 make 3 items and 140 + 35 = 175 сом.
    assertTrue(screen().contains("🛒  Корзина · 3 тов.      175 сом"));
    tapIn("Хлеб Боорсок", "−");
    // Going below one removes the item and brings back its add button.
    assertTrue(screen().contains("Хлеб Боорсок\nВыпечка\n35 сом\nВ корзину"));
    // 100 more taps from 2 would reach 102, but the quantity must stop at 99, giving 99 × 70 =
    // 6930 сом.
    for (int i = 0; i < 100; i++) tapIn("Кефир", "+");
    assertTrue(screen().contains("−\n99\n+\n") && screen().contains("99 тов.      6930 сом"));
  }

  @Test public void inviteOpensShareChooser() throws Exception {
    launch();
    tap("Пригласить друга");
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Первые 2 доставки бесплатно"));
  }

  @Test public void supportFromStoreListRefusesEmptyAndSends() throws Exception {
    kg.tezal.core.Api api = new kg.tezal.core.Api(app);
    // The saved name, phone and last order are expected to prefill the support form.
    api.put("name", "Бакыт"); api.put("phone", "0700 111 222"); api.put("lastOrder", "1001");
    launch();
    until("Гастроном Ала-Тоо");
    tap("Техподдержка");
    assertTrue(screen().contains("Техподдержка\nИмя\nБакыт\nТелефон\n0700 111 222\nЗаказ 1001"));
    tap("Отправить");
    assertEquals("Напишите сообщение", ShadowToast.getTextOfLatestToast());
    assertEquals(0, server.support.length());
    field("Опишите, что случилось").setText("Не приходит курьер");
    tap("Отправить");
    until("Обращение №1 отправлено. Мы перезвоним.");
    assertEquals("Не приходит курьер", server.support.getJSONObject(0).getString("message"));
    assertEquals("customer", server.support.getJSONObject(0).getString("role"));
    tap("← Назад");
    until("Магазины рядом");
  }
}
