/*
 * Static helper that hands the device's last known location to Unity. init stores the activity and
 * gets the LocationManager and fused location client, and end clears them. Every check returns
 * false unless all three are set. getMyLocation answers asynchronously: the NativeReceiver
 * object's OnReceivedMyLocation method gets a small JSON string, and the coordinates are also
 * cached in mLastLocation.
 */
package jp.valdefen.location;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import jp.valdefen.util.LogUtil;

public class LocationHelper {
    static String TAG = "LocationHelper";

    /**
     * Shared static state; end clears the first three fields, but mLastLocation keeps the last
     * reported coordinates.
     */
    static Activity mActivity = null;
    static LocationManager mLocationManager = null;
    static FusedLocationProviderClient mLocationClient = null;
    static Coordinates mLastLocation = new Coordinates();
    /**
     * Only checked by isGrantedPermission; nothing in this class requests it.
     */
    static String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    static class Coordinates {
        public double latitude;
        public double longitude;
    }

    /**
     * Must succeed before the other methods do anything. It returns false when the location
     * service is missing or the fused client cannot be created.
     */
    public static boolean init(@NonNull Activity activity) {
        mActivity = activity;

        mLocationManager = (LocationManager) mActivity.getSystemService(mActivity.LOCATION_SERVICE);
        if (mLocationManager == null) {
            LogUtil.e(TAG, "getSystemService(mActivity.LOCATION_SERVICE) ,failed");
            return false;
        }

        // Any exception from creating the client is printed and reported as a false result rather
        // than thrown.
        try {
            mLocationClient = LocationServices.getFusedLocationProviderClient(mActivity);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * After this, every check and getMyLocation report disabled until init is called again.
     */
    public static void end() {
        mActivity = null;
        mLocationManager = null;
        mLocationClient = null;
    }

    public static boolean isInit() {
        if (mActivity == null || mLocationManager == null || mLocationClient == null) {
            return false;
        }
        return true;
    }

    /**
     * Either the network or the GPS provider is enough; the result is false only when both are
     * off.
     */
    public static boolean isProviderEnabled() {
        if (isInit() == false) {
            return false;
        }
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false &&
            mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
            return false;
        }
        return true;
    }
    
    public static boolean isGrantedPermission() {
        if (isInit() == false) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(mActivity, PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * The result is true only when init has run, a provider is on and fine location permission is
     * granted.
     */
    public static boolean isEnable() {
        if (isInit() == false) {
            return false;
        }
        if (isProviderEnabled() == false || isGrantedPermission() == false) {
            return false;
        }
        return true;
    }

    /**
     * True only means the request was started. The result reaches Unity later as an
     * OnReceivedMyLocation message, "false" when the request fails; when disabled, the "false"
     * message is sent at once.
     */
    public static boolean getMyLocation() {
        if (isEnable() == false) {
            LogUtil.e(TAG, "getMyLocation disable");
            UnityPlayer.UnitySendMessage("NativeReceiver", "OnReceivedMyLocation", "{ \"result\":\"false\" }");
            return false;
        }
        // getLastLocation may give a cached fix or null. Both listeners are tied to
        // UnityPlayer.currentActivity, so the Tasks API drops them when that activity stops.
        mLocationClient.getLastLocation()
            .addOnSuccessListener(UnityPlayer.currentActivity, new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    handleLocation((Location)o);
                }

                // The cache is updated before the message is sent. A null location, for example
                // when no fix is known yet, is reported as "false".
                public void handleLocation(Location location) {
                    if (location != null) {
                        mLastLocation.latitude = location.getLatitude();
                        mLastLocation.longitude = location.getLongitude();
                        // Coordinates are sent as quoted strings with six decimals and a dot,
                        // whatever the device's locale, e.g. "35.681236".
                        UnityPlayer.UnitySendMessage("NativeReceiver", "OnReceivedMyLocation",
                            String.format(Locale.US, "{ \"result\":\"true\", \"latitude\":\"%f\", \"longitude\":\"%f\" }",
                                mLastLocation.latitude, mLastLocation.longitude));
                    }
                    else {
                        LogUtil.d(TAG, "getMyLocation location is NULL");
                        UnityPlayer.UnitySendMessage("NativeReceiver", "OnReceivedMyLocation", "{ \"result\":\"false\" }");
                    }
                }
            })
            .addOnFailureListener(UnityPlayer.currentActivity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // The exception itself is not logged or passed on; Unity only sees "false".
                    UnityPlayer.UnitySendMessage("NativeReceiver", "OnReceivedMyLocation", "{ \"result\":\"false\" }");
                }
            });
        // Returned before either listener runs.
        return true;
    }
}
