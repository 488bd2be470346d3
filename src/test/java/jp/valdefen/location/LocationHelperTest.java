/*
 * Checks that LocationHelper gives the game a position only when a provider is enabled,
 * fine-location permission is granted and a last known fix exists; otherwise it sends the result
 * false message. Both providers start disabled, then GPS and the permission are switched on, then
 * a fix is set, and each getMyLocation call is judged by the messages the game receives. end()
 * leaves the helper disabled.
 */
package jp.valdefen.location;

import static jp.valdefen.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.valdefen.app.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    private static final String NO_LOCATION = "NativeReceiver.OnReceivedMyLocation({ \"result\":\"false\" })";

    @Test
    public void myLocationReachesTheGameOnlyWhenEnabledAndKnown() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        assertTrue(LocationHelper.init(activity));
        assertFalse(LocationHelper.isProviderEnabled());
        assertFalse(LocationHelper.isGrantedPermission());
        // With no provider and no permission getMyLocation returns false, but it still sends the
        // false message.
        assertFalse(LocationHelper.getMyLocation());
        assertTrue(unityMessages().contains(NO_LOCATION));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(LocationHelper.isEnable());
        // With a provider and the permission but no fix, the call returns true yet sends the false
        // message again, which makes two in total.
        assertTrue(LocationHelper.getMyLocation());
        assertEquals(2, unityMessages().stream().filter(NO_LOCATION::equals).count());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.681236);
        fix.setLongitude(139.767125);
        fix.setTime(1000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A comma-decimal locale still sends dots.
        Locale locale = Locale.getDefault();
        // The coordinates are checked as six-decimal strings such as 35.681236, and the old
        // default locale is put back in finally so other tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(LocationHelper.getMyLocation());
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(unityMessages().contains("NativeReceiver.OnReceivedMyLocation("
                + "{ \"result\":\"true\", \"latitude\":\"35.681236\", \"longitude\":\"139.767125\" })"));

        LocationHelper.end();
        assertFalse(LocationHelper.isEnable());
    }
}
