package ua.jalnedex.rush.gpstrackeronline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void logInOpensTheMapScreen() {
        openMap();
        assertEquals(1, DNS.interval);
        assertEquals(178, DNS.labelFontOpacity_a);
    }

    @Test
    public void wrongPasswordShowsItsError() {
        MainActivity main = startLogin();
        logIn(main, "demo", "wrong");
        assertEquals(main.getString(R.string.error_wrong_auth), main.error.getText().toString());
        assertTrue(MainActivity.username.isEnabled());
    }
}
