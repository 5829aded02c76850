/*
 * Fills a map info window with the details of one Vehicle and lets the user act on it. onOpen
 * casts the opened item to Vehicle, keeps it in the field v and marks it as shown. It then fills
 * the name, fuel, status, time, satellite, device and address fields and wires the close, watch
 * and renew-address controls. Those click handlers read the shared field v, so they act on the
 * vehicle of the latest open. onClose clears the flags that onOpen and the renew button set, so it
 * depends on onOpen having assigned v first.
 */
package ua.jalnedex.rush.gpstrackeronline;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.views.MapView;

public class VehicleInfoWindow extends InfoWindow {
    /**
     * Assigned only in onOpen; the click listeners and onClose all read this field rather than a
     * local copy.
     */
    private Vehicle v;
    /**
     * Taken once when the window is created and used for every drawable and string lookup below.
     */
    private Context context = AppContextProvider.getContext();

    public VehicleInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }

    @Override
    public void onClose() {
        v.setInfoShown(false);
        // Withdraws any address request raised by the renew button, so a closed window leaves no
        // request pending.
        v.isNeedToGetAddress = false;
        if (MapActivity.panel.isDrawerOpen(Gravity.LEFT)) { // если открыто боковое меню и закрыто инфо окно, обновляем в меню адрес
            MapActivity.refreshVehicleListData();
        }
    }

    @Override
    public void onOpen(Object item) {
        // The item must be a Vehicle; any other type throws ClassCastException here.
        v = (Vehicle) item;
        v.setInfoShown(true);
        TextView vehicleName = mView.findViewById(R.id.name_d);
        TextView vehicleStatus = mView.findViewById(R.id.status_d);
        TextView vehicleFuelD = mView.findViewById(R.id.fuel_d);
        TextView vehicleStatusTime = mView.findViewById(R.id.status_time_d);
        TextView vehicleSatellites = mView.findViewById(R.id.sats_d);
        TextView vehicleDevice = mView.findViewById(R.id.dev_d);
        final TextView vehicleAddress = mView.findViewById(R.id.address_d);
        final ImageButton renewAddressButton = mView.findViewById(R.id.renewAddress);
        // Reset on every open because the renew handler hides and disables this same button;
        // without this a reopened window would keep it hidden.
        renewAddressButton.setVisibility(View.VISIBLE);
        renewAddressButton.setEnabled(true);
        ImageButton closeWindowButton = mView.findViewById(R.id.closeWindow);
        closeWindowButton.setOnClickListener(new View.OnClickListener() { // клик по крестику для закрытия
            @Override
            public void onClick(View view) {
                close();
            }
        });
        CheckBox watch = mView.findViewById(R.id.watchBox);
        watch.setOnClickListener(new View.OnClickListener() { // клик по флажку - цель - вести или нет
            @Override
            public void onClick(View view) {
                // Toggles the watched state: unwatching restores the icon from the status, and
                // watching paints it yellow and moves the map.
                if (v.isWatched()) {
                    v.setIsWatched(false);
                    // Only "move" gets green and only "Offline" gets gray; "park" and any other
                    // status get blue.
                    switch (v.status) {
                        case "move": // движется - зеленая машинка
                            v.setIcon(context.getResources().getDrawable(R.drawable.car_green));
                            break;
                        case "park": // стоит
                            v.setIcon(context.getResources().getDrawable(R.drawable.car_blue)); // - синяя
                            break;
                        case "Offline": //неактивен
                            v.setIcon(context.getResources().getDrawable(R.drawable.car_gray)); // серая машинка
                            break;
                        default: // не знаю
                            v.setIcon(context.getResources().getDrawable(R.drawable.car_blue)); // пусть будет синя :)
                            break;
                    }
                    MapActivity.invalidate();
                } else {
                    v.setIsWatched(true);
                    // Animates the map so that the newly watched vehicle comes into view.
                    MapActivity.map.getController().animateTo(v.getPosition());
                    v.setIcon(context.getResources().getDrawable(R.drawable.car_yellow));
                    MapActivity.invalidate();
                }
            }
        });
        vehicleName.setText(v.getName());
        // Exact, case-sensitive match: only this device string shows the fuel value in green, and
        // every other device shows gray not-available text.
        if (v.getDevice().equals("GT06N")) { // у gt06 есть датчик топлива - покажем его
            vehicleFuelD.setTextColor(Color.GREEN);
            vehicleFuelD.setText(v.getFuel());
        } else {
            vehicleFuelD.setTextColor(Color.LTGRAY);
            vehicleFuelD.setText(context.getString(R.string.not_available));
        }
        // Unlike the icon choice, every status other than "park" or "move", including "Offline",
        // falls to the gray offline text here.
        switch (v.getStatus()) {
            case "park":
                vehicleStatus.setTextColor(Color.BLUE);
                vehicleStatus.setText(context.getString(R.string.vehicle_status_park));
                break;
            case "move":
                vehicleStatus.setTextColor(Color.RED);
                vehicleStatus.setText(context.getString(R.string.vehicle_status_move));
                break;
            default:
                vehicleStatus.setTextColor(Color.GRAY);
                vehicleStatus.setText(context.getString(R.string.vehicle_status_offline));
                break;
        }
        vehicleStatusTime.setText(v.getTimeString());
        // Concatenating with an empty string turns the count into a String, so the String overload
        // of setText is called.
        vehicleSatellites.setText("" + v.getSatellites());
        vehicleDevice.setText(v.getDevice());
        // Three states: null means no address has been asked for yet, an empty string means the
        // load failed, and any other value is shown as the address.
        if (v.getAddress() != null) { // если запросили адрес(или запрашивали), то
            if (!v.getAddress().equals("")) { // если поле не пустое
                vehicleAddress.setTextColor(Color.BLACK);
                vehicleAddress.setText(v.getAddress()); // выводим адрес
            } else {
                vehicleAddress.setTextColor(Color.RED);
                vehicleAddress.setText(R.string.load_error); // иначе выводим текст, что загрузка не удалась
            }
        } else {
            vehicleAddress.setTextColor(Color.LTGRAY); // иначе выводим, что адрес еще не запрашивался
            vehicleAddress.setText(R.string.getting_address);
        }
        renewAddressButton.setOnClickListener(new View.OnClickListener() { //клик по кнопке - обновить адрес
            @Override
            public void onClick(View view) {
                // Hiding and disabling the button blocks repeated requests until the next onOpen
                // enables it again.
                renewAddressButton.setVisibility(View.INVISIBLE);
                renewAddressButton.setEnabled(false);
                vehicleAddress.setTextColor(Color.LTGRAY); //говорим, что загрузка, и помечаем, что нужен запрос
                vehicleAddress.setText(R.string.loading_data);
                v.isNeedToGetAddress = true;
            }
        });
        // setChecked does not fire the OnClickListener set above, so syncing the box here does not
        // toggle the watched state.
        if (v.isWatched()) {
            watch.setChecked(true); // если в этом объекте цель, то отмечаем специальный флажок
        } else {
            watch.setChecked(false);
        }
    }
}
