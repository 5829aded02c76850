/*
 * Reverse-geocodes a marker's position on a background thread with a Nominatim geocoder and joins
 * every returned address into one multi-line string. An IOException yields an empty string.
 */
package ua.jalnedex.rush.gpstrackeronline;

import android.content.res.Resources;
import android.location.Address;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import org.osmdroid.bonuspack.overlays.Marker;

public class AddressRequest extends AsyncTask<Marker, Void, String> {

    /**
     * The locale comes from the system resources, not from the app's configuration.
     */
    Nominatim geocoderNominatim = new Nominatim(AppContextProvider.getContext(), Resources.getSystem().getConfiguration().locale);

    @Override
    protected String doInBackground(Marker... markers) {
        List<Address> addressList;
        String resultText = "";
        try{
            addressList = geocoderNominatim.getFromLocation(markers[0].getPosition().getLatitude(), markers[0].getPosition().getLongitude(), 0);
            for (Address addr : addressList) {
                if (addr.getAddressLine(2) != null) {
                    resultText += addr.getAddressLine(2);
                }
                if (addr.getAddressLine(0) != null) {
                    String[] parts = addr.getAddressLine(0).split(" ");
                    resultText += ",\n";
                    resultText += parts[parts.length-1] + "\n";
                    for (int i = 0 ; i < parts.length - 1 ; i++) {
                        resultText += parts[i] + " ";
                    }
                    resultText = resultText.trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Discards any text built before the failure, so the caller gets "" on error.
            resultText = "";
        }
        return resultText;
    }
}
