/*
 * Shows this device's push registration state, a list of the user's other registered devices and
 * an entry to the alert preference screen, and lets the user register or deregister devices. A
 * button or list action opens a confirmation dialog, which may carry an SMS checkbox. Confirming
 * calls PushNotifManager, and the outcome returns as a local broadcast to
 * broadcastReceiverMyDeviceReg, which updates the screen and saves the SMS choice. The
 * SLEnvironment flag islocalDeregister tells the receiver whether the action concerned this device
 * or the device held in deletedDevice. smsSubscribedTemp carries the checkbox choice from the
 * dialog to the receiver.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.PushNotifManager;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.ProfileInfo;

import app.network.ResponseCallback;
import app.ui.table.MenuContainerFragment;
import app.core.WatchListItem;
import app.core.LanguageManager;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class SLPushNotifDeviceListViewController extends MenuContainerFragment{
	private TextView tv_mydevicename, tv_mydevicetype, tv_notifPref;
	private ImageView iv_notifPref;
	private RelativeLayout rl_otherDeviceHeader;
	private ListView lv_otherDevices;
	private Button btnSettingMyDevice;
	private DeviceListAdapter adapter;
	/**
	 * smsSubscribedTemp holds the "Y"/"N" SMS value that is saved once the broadcast arrives;
	 * actionType holds the register or deregister label that the open dialog stands for, and
	 * checkBoxClicked reads it.
	 */
	private String myDeviceTitle, smsSubscribedTemp, actionType;
	private Boolean currentDeviceIsRegistered;
    private SLAlertPreferenceViewController alertPrefVC;
	/**
	 * Profiles from the user settings whose account number differs from this device's push token.
	 * The adapter shares this list, so removals show up after reloadTable.
	 */
	protected ArrayList<ProfileInfo> userDeviceList;
	/**
	 * These header views belong to the host activity, not to this fragment. They are looked up
	 * when the fragment object is constructed, so the activity must already be in WatchListItem by
	 * then.
	 */
	final ImageButton backButton = (ImageButton) WatchListItem.getInstance().getActivity().findViewById(R.id.main_button_back);
	final ImageButton menuButton = (ImageButton) WatchListItem.getInstance().getActivity().findViewById(R.id.main_button_menu);
	final TextView titleView = (TextView) WatchListItem.getInstance().getActivity().findViewById(R.id.main_textview_menuheader);
	/**
	 * The other device picked in goSettingForOtherDevices; unregistration removes it from both the
	 * profiles and the list once the broadcast confirms the action.
	 */
	private ProfileInfo deletedDevice;
	private int deletedIndex;

    /**
     * Receiving Local Broadcast for Register/UnRegister
     */
    public BroadcastReceiver broadcastReceiverMyDeviceReg = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent inIntent){
			// islocalDeregister is true only on the this-device path, so the button label and
			// title are refreshed only when this device's state may have changed.
			if(SLEnvironment.getInstance().islocalDeregister()){
				changeBtnTitle();
			}

			if (inIntent.getBooleanExtra("isRegistered",false)){
                registration();
				// Saves the SMS choice only after the server outcome arrives; smsSubscribedTemp
				// still equals the stored value when the user never touched the checkbox.
				SLEnvironment.getInstance().getUserSettings().setSmsSubscribed(smsSubscribedTemp);
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PUSH_NOTIF_REG_SUCCESS"), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),null,null);
            }

            if (inIntent.getBooleanExtra("isUnRegistered",false)){
                unregistration();
				SLEnvironment.getInstance().getUserSettings().setSmsSubscribed(smsSubscribedTemp);
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PUSH_NOTIF_UNREG_SUCCESS"), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),null,null);
            }
			// The receiver removes itself after one broadcast, so each action registers it again
			// before sending its request.
			LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiverMyDeviceReg);
        }
    };

	/**
	 * The button text doubles as state: goSettingForMyDevice compares it with the
	 * register/deregister strings, so it must always be set to exactly one of them here.
	 */
	private void changeBtnTitle(){
		if (SLEnvironment.getInstance().isPushNotifRegistered()){
			tv_mydevicename.setText(myDeviceTitle + "(Registered)");
			btnSettingMyDevice.setText(getResources().getString(R.string.label_deregister));
			currentDeviceIsRegistered = true;
		}else{
			tv_mydevicename.setText(myDeviceTitle);
			btnSettingMyDevice.setText(getResources().getString(R.string.label_register));
			currentDeviceIsRegistered = false;
		}
		// The type line is built from brand and model, for example "SAMSUNG-SM-G991B".
		tv_mydevicetype.setText(Build.BRAND.toUpperCase() + "-" + Build.MODEL);
	}

	/**
	 * The checkbox asks for the opposite of the current SMS setting: "DEREGISTER_SMS" on register,
	 * "REGISTER_SMS" on deregister. Ticked while registering gives "N", ticked while deregistering
	 * gives "Y", and unticking reverses each. Any other string leaves smsSubscribedTemp unchanged.
	 */
	private void checkBoxClicked(String isMarkedByUser){
		if (isMarkedByUser.equals("true") && actionType.equals(getResources().getString(R.string.label_register))) {
			smsSubscribedTemp = "N";
		}else if (isMarkedByUser.equals("true") && actionType.equals(getResources().getString(R.string.label_deregister))){
			smsSubscribedTemp = "Y";
		}else if (isMarkedByUser.equals("false") && actionType.equals(getResources().getString(R.string.label_register))) {
			smsSubscribedTemp = "Y";
		}else if (isMarkedByUser.equals("false") && actionType.equals(getResources().getString(R.string.label_deregister))){
			smsSubscribedTemp = "N";
		}
	}

	/**
     * Control the enable/disable of tv_notifPref 
     * tv_notifPref will be disable in following scenario
     *     A) First time enter
     *     B) Current Device is NOT registered AND No other devices
     */
    private void disableNotificationPreference(){
        tv_notifPref.setEnabled(false);
        tv_notifPref.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.color9));
        iv_notifPref.setVisibility(View.GONE);
    }

    /**
     * The counterpart of disableNotificationPreference: re-enables the entry, restores the normal
     * text color and shows its arrow.
     */
    private void enableNotificationPreference(){
        tv_notifPref.setEnabled(true);
        tv_notifPref.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorF));
        iv_notifPref.setVisibility(View.VISIBLE);
    }

	/**
	 * Marks the action as local so the receiver handles this device, and copies the stored SMS
	 * value so that an untouched checkbox saves the same value.
	 */
	private void goSettingForMyDevice(){
		SLEnvironment.getInstance().setIslocalDeregister(true);
		smsSubscribedTemp = SLEnvironment.getInstance().getUserSettings().getSmsSubscribed();
		IntentFilter inFilter = new IntentFilter("sg.com.sollab.mobile.push.notif.reg");
		LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiverMyDeviceReg,inFilter);
		// The action is chosen by comparing the button's current label with the two string
		// resources.
		if (btnSettingMyDevice.getText().equals(getResources().getString(R.string.label_register))){
			actionType = getResources().getString(R.string.label_register);
			//check: from userSetting
			if (SLEnvironment.getInstance().getUserSettings().getSmsSubscribed().equalsIgnoreCase("Y")){
				AlertViewDialog.getInstance().showTwoButtonsWithCheckbox(LanguageManager.getInstance().translate("PUSH_CONFIRM_REGISTER"), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no), null, null, WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes), new Runnable() {
					@Override
					public void run() {
						// smsSubscribedTemp is read when Yes is pressed, so it reflects any
						// checkbox changes made by checkBoxClicked.
						onClickRegister(smsSubscribedTemp);
					}
				}, WatchListItem.getWorkerHandler(), true, LanguageManager.getInstance().translate("DEREGISTER_SMS"), new ResponseCallback() {
					@Override
					public void run(String isMarkedByUser) {
						checkBoxClicked(isMarkedByUser);
					}
				}, WatchListItem.getWorkerHandler());
			}else{
				AlertViewDialog.getInstance().showTwoButtonsWithCheckbox(LanguageManager.getInstance().translate("PUSH_CONFIRM_REGISTER"), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no), null, null, WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes), new Runnable() {
					@Override
					public void run() {
						onClickRegister();
					}
				}, WatchListItem.getWorkerHandler(), false, null, null, null);
			}
		}else if (btnSettingMyDevice.getText().equals(getResources().getString(R.string.label_deregister))){
			actionType = getResources().getString(R.string.label_deregister);
			// The SMS opt-in checkbox is offered only when SMS is off and no other device is
			// listed.
			if (SLEnvironment.getInstance().getUserSettings().getSmsSubscribed().equalsIgnoreCase("N") && userDeviceList.size() == 0) {
				AlertViewDialog.getInstance().showTwoButtonsWithCheckbox(LanguageManager.getInstance().translate("PUSH_CONFIRM_DEREGISTER"), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no), null, null, WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes), new Runnable() {
					@Override
					public void run() {
						onClickDeregister(true, smsSubscribedTemp);
					}
				}, WatchListItem.getWorkerHandler(), true, LanguageManager.getInstance().translate("REGISTER_SMS"), new ResponseCallback() {
					@Override
					public void run(String isMarkedByUser) {
						checkBoxClicked(isMarkedByUser);
					}
				}, WatchListItem.getWorkerHandler());
			}else {
				AlertViewDialog.getInstance().showTwoButtonsWithCheckbox(LanguageManager.getInstance().translate("PUSH_CONFIRM_DEREGISTER"), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no), null, null, WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes), new Runnable() {
					@Override
					public void run() {
						onClickDeregister(true);
					}
				}, WatchListItem.getWorkerHandler(), false, null, null, null);
			}
		}
	}

	/**
	 * Deregisters with the stored SMS setting, leaving the SMS subscription unchanged.
	 */
	private void onClickDeregister(boolean thisDevice){
		onClickDeregister(thisDevice, SLEnvironment.getInstance().getUserSettings().getSmsSubscribed());
	}

	private void onClickDeregister(boolean thisDevice, String smsSubscribed){
		// Closes the confirmation dialog before sending, so any error alert below is not stacked
		// on it.
		if(AlertViewDialog.getInstance().isShowing())
			AlertViewDialog.getInstance().dismissOnUiThread();
		if(thisDevice){
			// This device is identified by its own push token as the account number.
			ProfileInfo info = new ProfileInfo();
			info.setAccountNo(SLEnvironment.getInstance().getPushNotif_tokenID());
			info.setAddress("G");
			// A false return means no request went out, so no broadcast will follow; the error
			// alert is the only feedback.
			if(!PushNotifManager.getInstance().sendSmsIfContact(info, smsSubscribed)) {
				AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PUSH_NOTIF_ERR"), "OK", null, null);
			}
		}else{
			// The other-device path registers the receiver here, because goSettingForOtherDevices
			// does not.
			IntentFilter inFilter = new IntentFilter("sg.com.sollab.mobile.push.notif.reg");
			LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiverMyDeviceReg,inFilter);
			// The flag is cleared before sending, so when the broadcast arrives unregistration
			// removes deletedDevice rather than deleting this device's stored token.
			SLEnvironment.getInstance().setIslocalDeregister(false);
			if(!PushNotifManager.getInstance().sendSmsIfContact(deletedDevice, smsSubscribed)) {
				AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PUSH_NOTIF_ERR"), "OK", null, null);
			}
		}
	}

	private void onClickRegister(){
		onClickRegister(SLEnvironment.getInstance().getUserSettings().getSmsSubscribed());
	}

	private void onClickRegister(String smsSubscribed){
		if(AlertViewDialog.getInstance().isShowing())
			AlertViewDialog.getInstance().dismissOnUiThread();
		// Stops early when notifications are turned off, so no token is registered and no
		// broadcast will follow.
		if(!PushNotifManager.getInstance().areNotificationsEnabled2()){
			AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PUSH_NOTIF_SETTING_OFF"), "OK", null, null);
			return;
		}

		if(!PushNotifManager.getInstance().registerToken(smsSubscribed)){
			AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PUSH_NOTIF_ERR"), "OK", null, null);
		}
	}

	/**
	 * Called from the receiver on success; marks this device registered and enables the preference
	 * entry, while changeBtnTitle in the receiver updates the label.
	 */
	private void registration(){
		ProfileInfo info = new ProfileInfo();
		info.setAccountNo(SLEnvironment.getInstance().getPushNotif_tokenID());
		info.setEmail(Build.BRAND.toUpperCase() + "-" + Build.MODEL);
		info.setPhone(Settings.System.getString(WatchListItem.getInstance().getAppContext().getContentResolver(), "device_name"));
		currentDeviceIsRegistered = true;
		enableNotificationPreference();
	}

	/**
	 * The local flag picks the branch: this device drops its stored token, another device is
	 * removed from the profiles and from the shared list.
	 */
	private void unregistration(){
		if(SLEnvironment.getInstance().islocalDeregister()){
			PushNotifManager.getInstance().deleteStoredToken("token_id");
			currentDeviceIsRegistered = false;
		}

		if(!SLEnvironment.getInstance().islocalDeregister()){
			SLEnvironment.getInstance().getUserSettings().getProfiles().remove(deletedDevice);
			userDeviceList.remove(deletedDevice);
			// When the last other device is removed, the list and its header are hidden instead of
			// refreshed.
			if (userDeviceList.size()>0){
				reloadTable();
			}else{
				lv_otherDevices.setVisibility(View.GONE);
				rl_otherDeviceHeader.setVisibility(View.GONE);
			}
		}

		// The preference entry stays enabled while at least one device can receive alerts. For
		// example, with this device unregistered and its last other device just removed, the size
		// is 0 and the entry is disabled.
		if (!currentDeviceIsRegistered && userDeviceList.size() <= 0){
            disableNotificationPreference();
        }else{
            enableNotificationPreference();
        }
	}

	/**
	 * Starts deregistering another device: it stores the device and forces the deregister meaning
	 * for checkBoxClicked. The SMS checkbox appears only when SMS is off, this device is
	 * unregistered and this is the last listed device (size 1).
	 */
	public void goSettingForOtherDevices(int position, ProfileInfo device){
		deletedIndex = position;
		deletedDevice = device;
		actionType = getResources().getString(R.string.label_deregister);
		smsSubscribedTemp = SLEnvironment.getInstance().getUserSettings().getSmsSubscribed();
		if (SLEnvironment.getInstance().getUserSettings().getSmsSubscribed().equalsIgnoreCase("N") && !SLEnvironment.getInstance().isPushNotifRegistered() && userDeviceList.size() == 1){
			AlertViewDialog.getInstance().showTwoButtonsWithCheckbox(LanguageManager.getInstance().translate("PUSH_CONFIRM_DEREGISTER"), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no), null, null, WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes), new Runnable() {
				@Override
				public void run() {
					onClickDeregister(false, smsSubscribedTemp);
				}
			}, WatchListItem.getWorkerHandler(), true, LanguageManager.getInstance().translate("REGISTER_SMS"), new ResponseCallback() {
				@Override
				public void run(String isMarkedByUser) {
					checkBoxClicked(isMarkedByUser);
				}
			}, WatchListItem.getWorkerHandler());
		}else {
			AlertViewDialog.getInstance().showTwoButtonsWithCheckbox(LanguageManager.getInstance().translate("PUSH_CONFIRM_DEREGISTER"), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no), null, null, WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes), new Runnable() {
				@Override
				public void run() {
					onClickDeregister(false);
				}
			}, WatchListItem.getWorkerHandler(), false, null, null, null);					
		}			
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout ID is assigned before super.onCreateView, and the views below are looked up
		// in the view it returns.
		layoutID = R.layout.fragment_pushnotif_devicelist_container;

		View v = super.onCreateView(inflater, container, savedInstanceState);
		rl_otherDeviceHeader = (RelativeLayout)v.findViewById(R.id.rl_otherDeviceHeader);
		tv_mydevicename = (TextView)v.findViewById(R.id.tv_mydevicename);
		tv_mydevicetype = (TextView)v.findViewById(R.id.tv_mydevicetype);
		btnSettingMyDevice = (Button)v.findViewById(R.id.actionBtn);
		lv_otherDevices = (ListView)v.findViewById(R.id.lv_otherdevice);
		tv_notifPref = (TextView) v.findViewById(R.id.tv_notifPref);
        iv_notifPref = (ImageView) v.findViewById(R.id.iv_notifPrefArrow);

		//multilingual
		tv_notifPref.setText(LanguageManager.getInstance().translate("<S_H_ALERTPREFERENCE>"));

		// disable on first time enter
        disableNotificationPreference();
        // Starts as false; changeBtnTitle then sets it from the stored push registration state.
        currentDeviceIsRegistered = false;

		//get mydevicename from system settings
		myDeviceTitle = Settings.System.getString(WatchListItem.getInstance().getAppContext().getContentResolver(), "device_name");
		// Falls back to the upper-cased brand when the system has no device name.
		if ((myDeviceTitle == null)||(myDeviceTitle.length() == 0)){
			myDeviceTitle = Build.BRAND.toUpperCase();
		}
		// Sets the label, the title and currentDeviceIsRegistered together, before the button is
		// possibly disabled for a missing public key.
		changeBtnTitle();
		// disable Reg/DeReg btn if there is no public key
		if(SLEnvironment.getInstance().getPublicKey()==null || SLEnvironment.getInstance().getPublicKey().length()==0)
			btnSettingMyDevice.setEnabled(false);
		
		btnSettingMyDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goSettingForMyDevice();
			}
		});

		// Opening the preferences swaps the host header from the menu button to the back button
		// and saves the current title. The back listener restores both and removes the child
		// fragment. The preference controller is created once and reused on later clicks.
		tv_notifPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                final String previousTitle = (String)titleView.getText();
                titleView.setText(LanguageManager.getInstance().translate("<S_H_ALERTPREFERENCE>"));
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuButton.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.INVISIBLE);
                        titleView.setText(previousTitle);
                        alertPrefVC.removeFromFragment();
                    }
                });
                if(alertPrefVC == null)
                    alertPrefVC = new SLAlertPreferenceViewController();
                

                alertPrefVC.addToFragment(((FragmentActivity)WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.fragment_pushnotif_devicelist_container);
            }
        });

		//get profileinfo from settings
		userDeviceList = new ArrayList<ProfileInfo>();
		// This device's own profile, matched by push token, is left out, so the list holds only
		// other devices.
		for (ProfileInfo device:SLEnvironment.getInstance().getUserSettings().getProfiles()){
			if (!device.getAccountNo().equals(SLEnvironment.getInstance().getPushNotif_tokenID())){
				userDeviceList.add(device);
			}
		}
		lv_otherDevices.setClickable(true);
		// During onCreateView the fragment is not yet visible, so reloadTable returns at once; the
		// list is filled by the adapter set below.
		if (userDeviceList.size()>0){
			reloadTable();
		}else{
			lv_otherDevices.setVisibility(View.GONE);
			rl_otherDeviceHeader.setVisibility(View.GONE);
		}

		// The same availability rule as in unregistration, now using the state set by
		// changeBtnTitle.
		if (!currentDeviceIsRegistered && userDeviceList.size() <= 0){
            disableNotificationPreference();
        }else{
            enableNotificationPreference();
        }

		adapter = new DeviceListAdapter(getActivity(), userDeviceList);
		// Gives the adapter a reference back to this fragment.
		adapter.deviceListViewController = this;
		lv_otherDevices.setAdapter(adapter);

		// Resets the pending SMS choice to the stored value.
		smsSubscribedTemp = SLEnvironment.getInstance().getUserSettings().getSmsSubscribed();
		return v;
    }

    @Override
    public void onDetach() {
        // Removes the child preference screen if it is still attached, then unregisters the
        // receiver; LocalBroadcastManager ignores a receiver that is not registered.
        if(alertPrefVC != null && alertPrefVC.isAdded())
            alertPrefVC.removeFromFragment();

        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiverMyDeviceReg);
        super.onDetach();
    }

	protected void reloadTable()
    {
        // Skips the refresh while the fragment is not visible.
        if (!isVisible())
            return;

        adapter.notifyDataSetChanged();
        lv_otherDevices.invalidateViews();
        lv_otherDevices.refreshDrawableState();
    }
}
