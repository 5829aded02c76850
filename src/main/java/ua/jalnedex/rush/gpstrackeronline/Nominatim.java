/*
 * Reverse geocoding against a fixed Nominatim-style service. The constructor points the inherited
 * geocoder at SERVICE_URL. getFromLocation then builds a reverse.php query, fetches it through
 * BonusPackHelper, parses the reply with Gson and passes the JSON object to the inherited
 * buildAndroidAddress.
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

public class Nominatim extends GeocoderNominatim {

    public static final String SERVICE_URL = "http://gpstracker.example/nominatim/";

    public Nominatim(Context context, Locale locale) {
        super(context, locale);
        // The language code of this locale is sent as accept-language in every reverse query.
        mLocale = locale;
        setOptions(false);
        setService(SERVICE_URL);
    }

    /** {@inheritDoc} */
    @Override
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {

        // maxResults is not part of the query; the returned list holds zero or one address
        // whatever maxResults is.
        String url = mServiceUrl + "reverse.php?format=json&accept-language=" + mLocale.getLanguage()
                + "&lat=" + latitude + "&lon=" + longitude;
        Log.d("BONUSPACK", "GeocoderNominatim::getFromLocation:" + url);
        String result = BonusPackHelper.requestStringFromUrl(url);
        // A null body from the helper is reported as an IOException with no message.
        if (result == null)
            throw new IOException();
        try {
            JsonParser parser = new JsonParser();
            JsonElement json = parser.parse(result);
            // if no error, return is a JSONObject:
            JsonObject jResult = json.getAsJsonObject();
            Address gAddress = buildAndroidAddress(jResult);
            ArrayList<Address> list = new ArrayList<Address>(1);
            // A null address from buildAndroidAddress yields an empty list rather than null.
            if (gAddress != null) list.add(gAddress);
            return list;
        } catch (JsonSyntaxException ex) {
            throw new IOException();
        }
    }
}
