/*
 * The app's one way to its server and its saved settings. Settings are plain texts in
 * SharedPreferences; requests are JSON over HTTP to the address in the "server" setting, run off
 * the main thread, with every callback handed back on the main thread.
 */
package kg.tezal.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the app's saved text settings and makes its JSON calls over HTTP. getObj, getArr and post
 * all go through send. send builds the URL from server(), attaches a token, runs the blocking
 * request on a new thread, and hands the outcome back through Ui.post, so callbacks run on the
 * main looper. A status of 400 or more becomes errorText's message, and any exception during the
 * exchange becomes OFFLINE. Otherwise the body goes to the caller's Parse, and a JSONException
 * there is reported through the error callback. The server address and the saved order token both
 * live in the one preferences file, "tezal".
 */
public class Api {
  public interface Cb { void ok(JSONObject o); void err(String e); }
  public interface CbArr { void ok(JSONArray a); void err(String e); }

  /** This machine by name; the "server" setting replaces it. */
  public static final String DEFAULT_SERVER = "http://localhost:8080";
  /**
   * Reported for every exception during connect, write or read, timeouts included, so a wrong
   * address and a lost network look the same to the user.
   */
  static final String OFFLINE = "Нет связи с сервером. Проверьте интернет и адрес сервера.";

  final SharedPreferences prefs;

  public Api(Context ctx) { prefs = ctx.getSharedPreferences("tezal", Context.MODE_PRIVATE); }

  public String get(String key) { return prefs.getString(key, null); }

  public void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

  /**
   * An unset or empty "server" setting falls back to DEFAULT_SERVER, so saving an empty server
   * field resets the address.
   */
  String server() { String s = get("server"); return s == null || s.isEmpty() ? DEFAULT_SERVER : s; }

  public static JSONObject json(Object... keyValues) {
    JSONObject o = new JSONObject();
    // Arguments are read as key, value pairs, and the i + 1 bound drops an unpaired trailing key:
    // json("a", 1, "b") gives {"a":1}. A key that is not a String fails the cast.
    try { for (int i = 0; i + 1 < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]); }
    catch (JSONException e) { throw new IllegalArgumentException(e); }
    return o;
  }

  public void getObj(String path, String x, Cb cb) {
    send("GET", path, null, x, body -> cb.ok(new JSONObject(body)), cb::err);
  }

  public void getArr(String path, String x, CbArr cb) {
    send("GET", path, null, x, body -> cb.ok(new JSONArray(body)), cb::err);
  }

  public void post(String path, JSONObject body, String x, Cb cb) {
    send("POST", path, body, x, r -> cb.ok(new JSONObject(r)), cb::err);
  }

  interface Parse { void ok(String body) throws JSONException; }
  interface Fail { void err(String e); }

  /**
   * x is the caller's access token; without one the saved orderToken goes with the request.
   */
  void send(String method, String path, JSONObject body, String x, Parse ok, Fail err) {
    String url = server().replaceAll("/+$", "") + path;
    // Settings are read on the calling thread, before the worker starts, so a later change does
    // not affect a request already sent.
    String token = x != null ? x : get("orderToken");
    new Thread(() -> {
      int code; String text;
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(20000);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) c.setRequestProperty("X-Token", token);
        if (body != null) {
          c.setDoOutput(true);
          c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        code = c.getResponseCode();
        // Error statuses are read from the error stream; read turns a null stream into an empty
        // body, which errorText then maps to the generic message.
        text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
      } catch (Exception e) { Ui.post(() -> err.err(OFFLINE)); return; }
      // The lambda below can only capture effectively final locals, hence these copies.
      final int status = code; final String reply = text;
      Ui.post(() -> {
        if (status >= 400) { err.err(errorText(status, reply)); return; }
        try { ok.ok(reply); } catch (JSONException e) { err.err("Сервер прислал непонятный ответ."); }
      });
    }).start();
  }

  static String errorText(int status, String reply) {
    // A server JSON body with a non-empty "error" field is shown as is; a body that is not JSON or
    // has no such field falls through to the status text, e.g. "Ошибка сервера (502).".
    try { String e = new JSONObject(reply).optString("error"); if (!e.isEmpty()) return e; } catch (Exception ig) { }
    return "Ошибка сервера (" + status + ").";
  }

  static String read(InputStream in) throws java.io.IOException {
    if (in == null) return "";
    try (InputStream s = in) {
      ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
      while ((n = s.read(buf)) > 0) b.write(buf, 0, n);
      return b.toString(StandardCharsets.UTF_8.name());
    }
  }
}
