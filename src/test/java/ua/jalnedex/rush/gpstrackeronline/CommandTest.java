/*
 * Drives vehicle commands and the mileage request through the map screen's dialogs, each opened
 * from a long tap on the vehicle's list row. fromDeviceMenu opens the device menu and presses one
 * of its buttons, send fills and submits the command dialog, and alertText waits for the alert
 * that carries an answer. The tests then wait on Vehicle.cmdStatus and check toasts and row icons.
 * The assertions show cmdStatus as 2 while a command is pending, 1 on success, -1 on failure and 0
 * after a send that never got through.
 */
package ua.jalnedex.rush.gpstrackeronline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CommandTest extends AppTestBase {

    /** A long tap on the vehicle's row, then a button of the device menu. */
    static Dialog fromDeviceMenu(MapActivity activity, Vehicle vehicle, int button) {
        ListView list = activity.findViewById(R.id.vehicleList);
        // The listener is called directly with a null view, so only the position, taken from the
        // vehicle's index in DNS.vehicles, picks the row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, DNS.vehicles.indexOf(vehicle), 0);
        // The button opens a second dialog, so the latest dialog is read again to return that one.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Sends a command from the command dialog: type 0 position, 1 fuel off, 2 fuel on. */
    static void send(MapActivity activity, Vehicle vehicle, int type, String password) {
        Dialog dialog = fromDeviceMenu(activity, vehicle, R.id.commandButton);
        RadioGroup group = dialog.findViewById(R.id.cmdRadioGroup);
        // The type is the radio button's child index, so the group's child order decides which
        // command goes out.
        group.check(group.getChildAt(type).getId());
        ((TextView) dialog.findViewById(R.id.cmdPassword)).setText(password);
        dialog.findViewById(R.id.sendCmdButton).performClick();
    }

    /** Waits for the alert, then reads its message. */
    static String alertText() {
        // Polls until the latest dialog holds a cancelMessage view, so a request still in flight
        // is waited out before its text is read.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.cancelMessage) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.cancelMessage)).getText().toString();
    }

    @Test
    public void mileageSendsTheChosenDatesAndTheAlertCanBeShared() {
        MapActivity activity = openMap().get();
        Vehicle truck = vehicle("Truck 7");
        fromDeviceMenu(activity, truck, R.id.mileageButton).findViewById(R.id.sendReqButton).performClick();
        String wholeDay = alertText();
        assertTrue(wholeDay, wholeDay.matches("\\d+\\.\\d\\d km"));

        Dialog mileage = fromDeviceMenu(activity, truck, R.id.mileageButton);
        mileage.findViewById(R.id.fromDateButton).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.MINUTE, -25); // the last three points of the track
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DATE));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(from.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(from.get(Calendar.MINUTE));
        picker.findViewById(R.id.okButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sendReqButton).performClick();
        String lastPart = alertText();
        // A shorter span must give a smaller distance; the number is the text before the space,
        // e.g. 12.34 from "12.34 km".
        assertTrue(lastPart + " < " + wholeDay, Double.parseDouble(lastPart.split(" ")[0]) < Double.parseDouble(wholeDay.split(" ")[0]));

        ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).performClick();
        // Sharing starts a chooser; the share intent it wraps carries the vehicle name, then the
        // last alert's text on the next line.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Truck 7\n" + lastPart, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPositionCommandIsSentAwaitedAndItsAnswerShared() throws Exception {
        MapActivity activity = openMap().get();
        Vehicle truck = vehicle("Truck 7");
        send(activity, truck, 0, "4321");
        waitFor(() -> truck.cmdStatus == 2);
        assertTrue(ShadowToast.showedToast("Truck 7 - " + activity.getString(R.string.cmd_sended)));
        ListView list = activity.findViewById(R.id.vehicleList);
        // Row 0 is Truck 7; while its command is pending, its status icon is the count drawable.
        assertEquals(R.drawable.count, iconInRow(list, 0));

        fromDeviceMenu(activity, truck, R.id.commandButton); // refused while one is pending
        // No command dialog opens, so the latest dialog has no radio group.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.cmdRadioGroup));
        assertTrue(ShadowToast.showedToast("Truck 7 - " + activity.getString(R.string.cmd_sended_already)));

        waitFor(() -> truck.cmdStatus == 1);
        // A position answer gives latitude, longitude and speed on three lines; the speed matches
        // the 54 km/h shown in the list.
        assertTrue(alertText(), alertText().matches("Lat: 50\\.\\d+\nLon: 30\\.\\d+\nSpeed: 54 km/h"));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).getVisibility());
        waitFor(() -> ShadowToast.showedToast("Truck 7 - " + activity.getString(R.string.cmd_success)));
        assertEquals(R.drawable.ok, iconInRow(list, 0));
    }

    @Test
    public void fuelOffIsDoneUnsharedAndTheFuelStateFollows() {
        MapActivity activity = openMap().get();
        Vehicle truck = vehicle("Truck 7");
        assertEquals(activity.getString(R.string.fuel_supply_on), truck.getFuel());
        send(activity, truck, 1, "4321");
        waitFor(() -> truck.cmdStatus == 1);
        // Fuel off answers with a fixed text and no share button, unlike the position answer.
        assertEquals(activity.getString(R.string.cmd_fuel_off), alertText());
        assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).getVisibility());
        // The fuel state is awaited rather than asserted at once, since it changes only after the
        // command's alert.
        waitFor(() -> activity.getString(R.string.fuel_supply_off).equals(truck.getFuel()));
        send(activity, truck, 2, "4321");
        waitFor(() -> truck.cmdStatus == 1 && activity.getString(R.string.fuel_supply_on).equals(truck.getFuel()));
    }

    @Test
    public void refusedSendsAndAFailedCommand() throws Exception {
        MapActivity activity = openMap().get();
        Vehicle car = vehicle("Car 12");
        // A wrong command password is refused with its own toast.
        send(activity, car, 0, "wrong");
        waitFor(() -> ShadowToast.showedToast("Car 12 - " + activity.getString(R.string.cmd_wrong_pass)));
        String password = DNS.password;
        // A wrong account password gets the request itself refused, with a different toast; the
        // real password is put back right after.
        DNS.password = "wrong";
        send(activity, car, 0, "4321");
        waitFor(() -> ShadowToast.showedToast("Car 12 - " + activity.getString(R.string.error_wrong_auth)));
        DNS.password = password;
        // The backlog of 50 lets connections queue while nothing is read, so the request waits
        // instead of failing at once.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) { // never answers
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            // Closing the socket after 3 s ends that wait, so the no-connection toast arrives
            // within the test's time.
            Executors.newSingleThreadScheduledExecutor().schedule(() -> {
                silent.close();
                return null;
            }, 3, TimeUnit.SECONDS);
            long start = System.currentTimeMillis();
            send(activity, car, 0, "4321");
            assertTrue(System.currentTimeMillis() - start < 2000); // the screen is not held while it waits
            waitFor(() -> ShadowToast.showedToast("Car 12 - " + activity.getString(R.string.error_no_connection)));
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        // A send that never reached the tracker leaves the status at 0, not pending.
        assertEquals(0, car.cmdStatus);

        send(activity, car, 0, "4321"); // Car 12 is offline: its tracker never answers
        waitFor(() -> car.cmdStatus == -1); // set after the toast is posted
        assertTrue(ShadowToast.showedToast("Car 12 - " + activity.getString(R.string.cmd_fail)));
        // Row 2 is Car 12; its status icon turns to fail.
        assertEquals(R.drawable.fail, iconInRow(activity.findViewById(R.id.vehicleList), 2));
    }

    static int iconInRow(ListView list, int position) {
        // A fresh row is built from the adapter on each call, so it shows the status at that
        // moment.
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.cmdStatus)).getDrawable()).getCreatedFromResId();
    }
}
