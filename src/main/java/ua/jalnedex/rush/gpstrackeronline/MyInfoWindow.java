/*
 * Fills and handles the pop-up for the MySelf marker. onOpen stores the marker and marks its info
 * as shown. It wires the close button and the watch checkbox, then writes provider, accuracy,
 * coordinates, speed and address into the layout. onClose clears the shown flag on that stored
 * marker, so it relies on onOpen having run first.
 */
package ua.jalnedex.rush.gpstrackeronline;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.views.MapView;

public class MyInfoWindow extends InfoWindow {

    private MySelf mySelf;
    private Context context = AppContextProvider.getContext();

    public MyInfoWindow(int layoutResId, MapView mapview) {
        super(layoutResId, mapview);
    }

    @Override
    public void onClose() {
        mySelf.setInfoShow(false);
    }

    @Override
    public void onOpen(Object item) {
        // Kept for onClose and the click listeners, which act on the last opened marker.
        mySelf = (MySelf) item;
        mySelf.setInfoShow(true);
        TextView provider = mView.findViewById(R.id.provider_d);
        TextView accuracy = mView.findViewById(R.id.accuracy_d);
        TextView longitude = mView.findViewById(R.id.longitude_d);
        TextView latitude = mView.findViewById(R.id.latitude_d);
        TextView speed = mView.findViewById(R.id.speed_d);
        TextView address = mView.findViewById(R.id.address_d);
        ImageButton closeWindowButton = mView.findViewById(R.id.closeMyWindow);
        closeWindowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
        final CheckBox watch = mView.findViewById(R.id.watchBox);
        // Toggles watching; turning it on also clears the watch flag on every watched vehicle
        // through MySelf.setIsWatched.
        watch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mySelf.isWatched()) {
                    mySelf.setIsWatched(false);

                } else {
                    mySelf.setIsWatched(true);
                }
            }
        });
        String providerD = mySelf.getProvider();
        // Known provider names get localized labels, and any other name is shown as it is.
        switch (providerD) {
            case "network":
                provider.setText(context.getString(R.string.prov_net));
                break;
            case "gps":
                provider.setText(context.getString(R.string.prov_gps));
                break;
            default:
                provider.setText(providerD);
                break;
        }
        // Accuracy and speed are rounded to whole numbers, e.g. 12.6 shows as 13 followed by the
        // meters label; coordinates keep seven decimals.
        accuracy.setText(String.format("%.0f %s", mySelf.getAccuracy(), context.getString(R.string.meters)));
        longitude.setText(String.format("%.7f", mySelf.getPosition().getLongitude()));
        latitude.setText(String.format("%.7f", mySelf.getPosition().getLatitude()));
        speed.setText(String.format("%.0f %s", mySelf.getSpeed(), context.getString(R.string.vehicle_speed_m)));
        address.setText(mySelf.getAddress());
        // The checkbox mirrors the stored flag each time the window opens.
        if (mySelf.isWatched()) {
            watch.setChecked(true);
        } else {
            watch.setChecked(false);
        }
    }
}
