/*
 * Lists other registered push-notification devices, each row showing a name and a model with a
 * deregister button. A click passes the row's position and profile to a
 * SLPushNotifDeviceListViewController that the adapter creates itself. Rows reuse inflated views
 * through a holder stored in the view tag.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.gartador.stocktrader.user.ProfileInfo;

import app.core.WatchListItem;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

class DeviceListAdapter extends ArrayAdapter<ProfileInfo> {
    /**
     * Created in the constructor rather than supplied by the caller, so every deregistration goes
     * through this instance.
     */
    public SLPushNotifDeviceListViewController deviceListViewController;

    public DeviceListAdapter(Context context, ArrayList<ProfileInfo> deviceList) {
        super(context, 0, deviceList);
        deviceListViewController = new SLPushNotifDeviceListViewController();
    }


    private void deRegisterOtherDevices(final int position, ProfileInfo userInfo) {
        deviceListViewController.goSettingForOtherDevices(position, userInfo);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ProfileInfo device = getItem(position);
        // Caches the three child views so that recycled rows skip findViewById.
        class ViewHolder {
            public TextView tv_otherDeviceName;
            public TextView tv_otherDeviceType;
            public Button btnOtherDevice;
        }

        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.fragment_pushnotif_devicelist_cell, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.tv_otherDeviceName = (TextView) convertView.findViewById(R.id.tv_devicename);
            viewHolder.tv_otherDeviceType = (TextView) convertView.findViewById(R.id.tv_devicetype);
            viewHolder.btnOtherDevice = (Button) convertView.findViewById(R.id.btnSetting);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The profile's phone field fills the name view. Its email field, passed through
        // resolveDeviceModel, fills the type view.
        viewHolder.tv_otherDeviceName.setText(device.getPhone());
        viewHolder.tv_otherDeviceType.setText(WatchListItem.getInstance().resolveDeviceModel(device.getEmail()));

        viewHolder.btnOtherDevice.setText(R.string.label_deregister);
        // The listener is set again on each bind, so a recycled button acts on the row it now
        // shows.
        viewHolder.btnOtherDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deRegisterOtherDevices(position, device);
            }
        });
        return convertView;
    }


}
