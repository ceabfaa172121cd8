package hotspot;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import java.security.SecureRandom;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the device's Wi-Fi local-only hotspot, which Robolectric leaves without an answer.
 * Named in robolectric.properties, so it is active for every Robolectric run. Starting the hotspot
 * makes up an SSID and a WPA2 passphrase and calls onStarted on the given handler with a
 * reservation carrying them; while it is up, a second start shares it, and closing the reservation
 * stops it. Everything else is Robolectric's ShadowWifiManager.
 */
@Implements(WifiManager.class)
public class ShadowLocalOnlyHotspot extends ShadowWifiManager {
  private static final SecureRandom RANDOM = new SecureRandom();

  @RealObject private WifiManager wifiManager;
  private SoftApConfiguration active;

  @Implementation
  protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
    if (active == null) {
      active = new SoftApConfiguration.Builder()
          .setSsid(String.format("DIRECT-%04x-Velbevia", RANDOM.nextInt(0x10000)))
          .setPassphrase(String.format("%016x", RANDOM.nextLong()), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
          .build();
    }
    WifiManager.LocalOnlyHotspotReservation reservation = wifiManager.new LocalOnlyHotspotReservation(active);
    handler.post(() -> callback.onStarted(reservation));
  }

  /** Called by LocalOnlyHotspotReservation.close(). */
  @Implementation
  protected void stopLocalOnlyHotspot() {
    active = null;
  }
}
