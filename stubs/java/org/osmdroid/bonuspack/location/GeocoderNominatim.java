/*
 * Stand-in for osmbonuspack's GeocoderNominatim, which no registry here serves: written from
 * this app's calls. The app's subclasses make the request; this turns the answer into an Address.
 */
package org.osmdroid.bonuspack.location;

import android.content.Context;
import android.location.Address;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/** A reverse geocoder on a Nominatim service. */
public abstract class GeocoderNominatim {
    protected Locale mLocale;
    protected String mServiceUrl;

    public GeocoderNominatim(Context context, Locale locale) {
        mLocale = locale;
    }

    /** The app asks for no options; this stand-in has none to switch. */
    public void setOptions(boolean options) {
    }

    public void setService(String serviceUrl) {
        mServiceUrl = serviceUrl;
    }

    public abstract List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException;

    /**
     * An Address from a Nominatim reverse answer. Its lines: 0 the road and house number, 1 the
     * postcode, 2 the city (or town, or village), 3 the country.
     */
    protected Address buildAndroidAddress(JsonObject jResult) {
        Address address = new Address(mLocale);
        JsonObject parts = jResult.getAsJsonObject("address");
        if (parts == null) return address;
        String road = text(parts, "road"), house = text(parts, "house_number");
        String city = text(parts, "city");
        if (city == null) city = text(parts, "town");
        if (city == null) city = text(parts, "village");
        if (road != null) address.setAddressLine(0, house == null ? road : road + " " + house);
        if (text(parts, "postcode") != null) address.setAddressLine(1, text(parts, "postcode"));
        if (city != null) address.setAddressLine(2, city);
        if (text(parts, "country") != null) address.setAddressLine(3, text(parts, "country"));
        return address;
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null ? null : element.getAsString();
    }
}
