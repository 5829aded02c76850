/*
 * Reverse geocoding against a fixed Nominatim endpoint. The constructor points the parent geocoder
 * at SERVICE_URL, and getFromLocation requests reverse.php as JSON in the locale's language. It
 * parses the reply with Gson and turns it into at most one Android Address through the parent's
 * buildAndroidAddress. A failed request and malformed JSON both surface as IOException, so callers
 * handle a single exception type.
 */
package ua.jalnedex.rush.gpstrackeronline;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.bonuspack.location.GeocoderNominatim;
import org.osmdroid.bonuspack.utils.BonusPackHelper;

public class GpsOnlineNominatim extends GeocoderNominatim {

    public static final String SERVICE_URL = "http://tracking-service.example/nominatim/";

    public GpsOnlineNominatim(Context context, Locale locale) {
        super(context, locale);
        mLocale = locale;
        setOptions(false);
        setService(SERVICE_URL);
    }

    @Override
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException {
        //TODO: use maxResults
        String url = mServiceUrl + "reverse.php?format=json&accept-language=" + mLocale.getLanguage()
                + "&lat=" + latitude + "&lon=" + longitude;
        Log.d("BONUSPACK", "GeocoderNominatim::getFromLocation:" + url);

        // A null string means the HTTP request produced no body, and it is reported through the
        // method's declared IOException.
        String result = BonusPackHelper.requestStringFromUrl(url);
        if (result == null)
            throw new IOException();
        try {
            JsonParser parser = new JsonParser();
            JsonElement root = parser.parse(result);
            JsonObject jResult = root.getAsJsonObject();
            Address gAddress = buildAndroidAddress(jResult);
            // The list holds zero or one entry, so an unresolvable point yields an empty list
            // rather than null.
            ArrayList<Address> list = new ArrayList<>(1);
            if (gAddress != null) list.add(gAddress);
            return list;
        } catch (JsonSyntaxException e) {
            throw new IOException();
        }
    }
}
