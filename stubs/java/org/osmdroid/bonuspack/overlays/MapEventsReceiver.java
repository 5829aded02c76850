/*
 * Stand-in for osmbonuspack's MapEventsReceiver, which no registry here serves: written from
 * this app's calls.
 */
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.util.GeoPoint;

/** Gets the taps and long presses that no other overlay took, with where they fell. */
public interface MapEventsReceiver {
    boolean singleTapConfirmedHelper(GeoPoint p);

    boolean longPressHelper(GeoPoint p);
}
