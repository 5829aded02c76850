/*
 * Callback contract for status JSON, raw responses and counter updates.
 */
package ua.jalnedex.rush.gpstrackeronline;

public interface CallBack {
    void showStatus(String json, String type);
    void checkResponse(String str);
    void updateCount(int value);
}
