/*
 * Sends form-encoded login data to a URL by HTTP POST and returns the response body as a String,
 * or "" on any exception or non-2xx status. md5 hashes the password before it goes into the body,
 * and readStream collects the reply.
 */
package ua.jalnedex.rush.gpstrackeronline;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PostRequest extends AsyncTask<String, String, String> {

    private static final String LOG_TAG = "PostRequest";

    /**
     * Returns the MD5 of message as 32 lowercase hex digits; getBytes uses the platform default
     * charset, and if MD5 is unavailable the result is "".
     */
    public static final String md5(String message) {
        String digest = "";
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] bytes = md.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff"; a
                // small byte such as 10 gives "a", which the loop pads to "0a".
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2)
                    h = "0" + h;
                hex.append(h);
            }
            digest = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    @Override
    protected String doInBackground(String... param) {

        // params:
        // [0] - link
        // [1] - login
        // [2] - password
        // [3] - imei / sn
        // [4] - communication password

        HttpURLConnection con = null;
        String respStr = "";
        try {
            String urlParameters = "";
            // Three params send login and hashed pass; five also add sn and com_pass; any other
            // count posts an empty body. param[0] is needed in every case.
            if (param.length == 3)
                urlParameters = "login=" + URLEncoder.encode(param[1], "UTF-8") + "&pass=" + md5(param[2]);
            else if (param.length == 5)
                urlParameters = "login=" + URLEncoder.encode(param[1], "UTF-8") + "&pass=" + md5(param[2])
                        + "&sn=" + URLEncoder.encode(param[3], "UTF-8") + "&com_pass=" + URLEncoder.encode(param[4], "UTF-8");
            
            URL url = new URL(param[0]);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(3000);
            // With doOutput set, HttpURLConnection sends the request as a POST.
            con.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough because every value
            // is URL-encoded or hex.
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            // A non-2xx status leaves respStr as "", so callers cannot tell it apart from an empty
            // reply.
            if (responseCode >= 200 && responseCode < 300){
                respStr = readStream(con.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return respStr;
    }

    private String readStream(InputStream in) {
        BufferedReader reader = null;

        StringBuilder response = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            // readLine drops line terminators, so a multi-line reply is joined into one line, e.g.
            // "a\nb" becomes "ab".
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }
}
