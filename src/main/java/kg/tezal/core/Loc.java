/*
 * The customer's location for the delivery address: the permission, one fix through
 * LocationManager, and its text form.
 */
package kg.tezal.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Finds the device location once. fetch first takes a fix no older than RECENT_MS from any enabled
 * provider, GPS before network. Failing that, it listens on the first enabled provider until a fix
 * arrives or TIMEOUT_MS passes. A shared done flag lets the callback fire at most once between the
 * listener and the timeout. A SecurityException from the manager becomes an error callback instead
 * of being thrown.
 */
public class Loc {
  public interface Cb { void ok(Location loc); void err(String why); }

  /**
   * Two minutes and twenty seconds, both in milliseconds.
   */
  static final long RECENT_MS = 2 * 60 * 1000, TIMEOUT_MS = 20 * 1000;

  public static boolean hasPermission(Activity activity) {
    return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  public static void requestPermission(Activity activity) {
    activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION}, 77);
  }

  public static void fetch(Context ctx, Cb cb) {
    LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    String provider = null;
    try {
      // Each enabled provider is checked for a recent cached fix, while only the first enabled one
      // is kept for live updates, so a fresh network fix still wins over waiting for GPS.
      for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
        if (!lm.isProviderEnabled(p)) continue;
        if (provider == null) provider = p;
        Location last = lm.getLastKnownLocation(p);
        if (last != null && System.currentTimeMillis() - last.getTime() <= RECENT_MS) { cb.ok(last); return; }
      }
      if (provider == null) { cb.err("Геолокация выключена."); return; }
      Handler h = new Handler(Looper.getMainLooper());
      // A one-element array lets the listener and the delayed timeout share and flip one flag;
      // both run on the main looper, so they never race.
      boolean[] done = {false};
      LocationListener l = new LocationListener() {
        public void onLocationChanged(Location loc) {
          if (done[0]) return;
          done[0] = true; lm.removeUpdates(this); cb.ok(loc);
        }
        public void onStatusChanged(String p, int s, Bundle b) { }
        public void onProviderEnabled(String p) { }
        public void onProviderDisabled(String p) { }
      };
      lm.requestLocationUpdates(provider, 0, 0, l, Looper.getMainLooper());
      // The timeout is not removed when a fix arrives; the done check makes it do nothing in that
      // case.
      h.postDelayed(() -> {
        if (done[0]) return;
        done[0] = true; lm.removeUpdates(l); cb.err("Не удалось определить локацию.");
      }, TIMEOUT_MS);
    } catch (SecurityException e) { cb.err("Нет доступа к геолокации."); }
  }

  public static String fmt(Location loc) {
    // Locale.US keeps a dot as the decimal sign, and five places round 42.874621 to 42.87462.
    return String.format(Locale.US, "%.5f, %.5f", loc.getLatitude(), loc.getLongitude());
  }
}
