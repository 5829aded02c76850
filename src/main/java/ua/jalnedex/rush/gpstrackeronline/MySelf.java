/*
 * Map marker for the device's own position, holding its provider, accuracy, speed and address for
 * the info window, plus flags for whether that window is open and whether the marker is watched.
 */
package ua.jalnedex.rush.gpstrackeronline;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

public class MySelf extends Marker {
    private String provider;
    private float accuracy;
    private String address;
    private float speed;
    private boolean infoShow = false;
    private boolean isWatched = false;

    public MySelf(MapView mapView) {
        super(mapView);
        // Centers the icon on the position.
        setAnchor(0.5f, 0.5f);
    }

    public void renewAddress() {
        address = new AddressRequest().doInBackground(this);
    }

    public String getAddress() {
        return address;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        // Stores speed times 3.6, the factor from m/s to km/h, so 10 becomes 36; getSpeed returns
        // the converted value.
        this.speed = speed * 3.6f;
    }

    public boolean isInfoShow() {
        return infoShow;
    }

    public void setInfoShow(boolean b) {
        infoShow = b;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public boolean isWatched() {
        return isWatched;
    }

    /**
     * Only one target is watched at a time. Turning this on clears each watched vehicle and
     * reopens its info window if open, so the window shows the change. Turning it off touches no
     * vehicle.
     */
    public void setIsWatched(boolean watched) {
        if (watched && (DNS.vehicles != null)) {
            for (Vehicle vehicle : DNS.vehicles) {
                if (vehicle.isWatched()) {
                    vehicle.setIsWatched(false);
                    if (vehicle.isInfoShow()) MapActivity.reopenInfoWindow(vehicle);
                }
            }
        }
        isWatched = watched;
    }
}
