package ua.jalnedex.rush.gpstrackeronline;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * List rows for vehicles: name, status, time or speed, a highlight colour and a command result
 * icon.
 */
public class VehicleListAdapter extends ArrayAdapter<Vehicle> {
    private Context context;
    private List<Vehicle> veh;

    public VehicleListAdapter(Context context, List<Vehicle> vehicles) { // конструктор
        super(context, R.layout.vehicle_list, vehicles);
        this.context = context;
        this.veh = vehicles;
    }

    /**
     * Positions index DNS.vehicles here but veh in getView, so both must hold the same vehicles in
     * the same order.
     */
    @Override
    public Vehicle getItem(final int position) {
        return DNS.vehicles.get(position);
    }

    /**
     * The id is the vehicle's hashCode, so it stays stable only as long as that hash does.
     */
    @Override
    public long getItemId(final int position) {
        return DNS.vehicles.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not used, so anything not set
        // below keeps its layout default.
        final View rowView = inflater.inflate(R.layout.vehicle_list, parent, false); // магия для отображения записи

        ImageView cmdStatus = rowView.findViewById(R.id.cmdStatus); // небольшой регион для отображения успешности/процесса/ошибки команды
        TextView vehName = rowView.findViewById(R.id.vehName); // имя машины над статусом
        TextView vehStat = rowView.findViewById(R.id.vehStat); // статус машины
        TextView vehStatInfo = rowView.findViewById(R.id.vehStatInfo); // время\скорость (справа от статуса)
        LinearLayout vehListLayout = rowView.findViewById(R.id.vehListItem); // для заливки каждого отдельного элемента цветом

        vehName.setTextColor(Color.BLUE); // во всех элементах имя машины синее
        vehStat.setTextColor(veh.get(position).getColor()); // цвет статуса
        vehStatInfo.setTextColor(veh.get(position).getColor()); // и цвет справакоторый
        vehName.setText(veh.get(position).getName()); // имя машины
        // getStatus must not be null. Parked and offline rows show the time, and moving rows show
        // the speed with its unit.
        if (veh.get(position).getStatus().equals("park")) {
            vehStat.setText(context.getString(R.string.vehicle_status_park));
            vehStatInfo.setText(veh.get(position).getTimeString());
        } else if (veh.get(position).getStatus().equals("move")) {
            vehStat.setText(context.getString(R.string.vehicle_status_move));
            vehStatInfo.setText(veh.get(position).getSpeed() + " " + context.getString(R.string.vehicle_speed_m));
        } else {
            vehStat.setText(context.getString(R.string.vehicle_status_offline));
            vehStatInfo.setText(veh.get(position).getTimeString());
        } // расшифровали имя и статус
        // далее выбираем цвет заливки
        if (veh.get(position).isChosen() && veh.get(position).isWatched()) { // и наша машинка и цель - зеленоватая
            vehListLayout.setBackgroundColor(Color.parseColor("#daf696"));
        } else if (veh.get(position).isChosen()) { // наша машинка  - светло-голубая
            // Alpha 75 of 255 makes the cyan about 29% opaque.
            vehListLayout.setBackgroundColor(Color.argb(75, 0, 255, 255));
        } else if (veh.get(position).isWatched()) { // цель - желтая
            vehListLayout.setBackgroundColor(Color.YELLOW);
        } // далее выбираем иконку команды (результат выполнения\процесс\ничего не делается)
        // Codes other than 0, 1, 2 and -1 leave the icon as inflated.
        switch (veh.get(position).cmdStatus) {
            case 0: // ничего
                cmdStatus.setVisibility(View.INVISIBLE); // невидимо
                break;
            case 2: // выполняется
                cmdStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.count)); // песочные часики
                cmdStatus.setVisibility(View.VISIBLE);
                break;
            case 1: // успешно
                cmdStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ok)); // зеленая галочка
                cmdStatus.setVisibility(View.VISIBLE);
                break;
            case -1: // неуспешно
                cmdStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.fail)); // красный крестик
                cmdStatus.setVisibility(View.VISIBLE);
                break;
        }
        return rowView; // и возвращаем вью со всем этим шоу
    }
}
