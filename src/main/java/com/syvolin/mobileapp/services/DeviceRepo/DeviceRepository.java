/*
 * Keeps the user's device configurations in memory as MyDeviceConfigExt entries, mirrored as one
 * JSON array in private SharedPreferences so they survive restarts. The constructor and
 * reinitialize load that saved copy; getUsersDevices reloads it before answering, while the
 * per-device lookups read the in-memory list and return fixed fallback text when the id is not
 * found. SyncDevicesWithServer fetches the list over the network, replaces and saves the cache,
 * clears the must-update flag kept in default preferences and posts a DevicesUpdatedEvent on the
 * EventBus.
 */
package com.syvolin.mobileapp.services.DeviceRepo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syvolin.mobileapp.models.ButtonTypeEnum;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.models.MyDeviceConfig;
import com.syvolin.mobileapp.models.MyDeviceConfigExt;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.services.EventBus.events.DevicesUpdatedEvent;
import com.syvolin.mobileapp.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceRepository {
    public static final String TAG = "DeviceRepo";

    private Context mContext;
    /**
     * Device cache read by every lookup; GetDevicesFromFlash replaces it with a new list, while
     * UpdateDevices clears and refills it in place.
     */
    private List<MyDeviceConfigExt> DevicesList;
    private Gson gson;

    public DeviceRepository(Context context) {
        mContext = context;
        gson = new Gson();
        DevicesList = new ArrayList<>();
        // Loads the saved list at once so lookups work before any server sync.
        GetDevicesFromFlash();
    }

    public void reinitialize() {
        DevicesList = new ArrayList<>();
        GetDevicesFromFlash();
    }

    public ArrayList<MyDevice> getUsersDevices(){
        // Reloads from preferences on every call, so the result reflects the last saved list
        // rather than only this instance's memory; each MyDevice is built fresh from its config.
        GetDevicesFromFlash();
        ArrayList<MyDevice> devices = new ArrayList<MyDevice>();
        if (!DevicesList.isEmpty()){
            for (int i = 0; i < DevicesList.size(); i++) {
                devices.add(new MyDevice(DevicesList.get(i)));
            }
        }
        return devices;
    }

    /**
     * Linear search by deviceId; returns null when the id is absent or the loop throws, so callers
     * must check for null.
     */
    public MyDevice getUsersDevice(long DeviceId){
        try{
            for (int i = 0; i < DevicesList.size(); i++) {
                if (DevicesList.get(i).deviceId == DeviceId){
                    return new MyDevice(DevicesList.get(i));
                }
            }
        }catch(Exception e){
            return null;
        }
        return null;
    }

    /**
     * Falls back to the text "Device Name" when no device matches, so a missing device looks like
     * one with that name.
     */
    public String getDeviceUserName(long DeviceId){
        try{
            for (int i = 0; i < DevicesList.size(); i++) {
                if (DevicesList.get(i).deviceId == DeviceId){
                    return DevicesList.get(i).getName();
                }
            }
        }catch(Exception e){
            return "Device Name";
        }
        return "Device Name";
    }

    public String getDeviceSerialNumber(long DeviceId){
        try{
            for (int i = 0; i < DevicesList.size(); i++) {
                if (DevicesList.get(i).deviceId == DeviceId){
                    // Three outcomes: the stored serial, "None" when the device exists but its
                    // serial is null or empty, and "Serial Number" when no device matches or an
                    // error occurs.
                    String serialNo = DevicesList.get(i).serialNo;
                    if (serialNo != null && !serialNo.isEmpty()) {
                        return serialNo;
                    } else {
                        return "None";
                    }
                }
            }
        }catch(Exception e){
            return "Serial Number";
        }
        return "Serial Number";
    }

    public String getDeviceTypeName(long DeviceId){
        try{
            for (int i = 0; i < DevicesList.size(); i++) {
                if (DevicesList.get(i).deviceId == DeviceId){
                    return DevicesList.get(i).deviceTypeName;
                }
            }
        }catch(Exception e){
            return "Device Type Name";
        }
        return "Device Type Name";
    }

    /**
     * The zone, output, partition, button and input lookups share this pattern: find the device,
     * delegate to MyDeviceConfigExt, and return an empty string when the id is unknown or the call
     * throws.
     */
    public String getDeviceZoneName(long DeviceId, int zoneNo){
        try{
            for (int i = 0; i < DevicesList.size(); i++) {
                if (DevicesList.get(i).deviceId == DeviceId){
                    return DevicesList.get(i).getZoneName(zoneNo);
                }
            }
        }catch(Exception e){
            return "";
        }
        return "";
    }

    public String getOutputName(long DeviceId, int outputNumber){
        try{
            for (int i = 0; i < DevicesList.size(); i++) {
                if (DevicesList.get(i).deviceId == DeviceId){
                    return DevicesList.get(i).getOutputName(outputNumber);
                }
            }
        }catch(Exception e){
            return "";
        }
        return "";
    }

    public String getPartitionName(long DeviceId, int partitionNumber){
        try{
            for (int i = 0; i < DevicesList.size(); i++) {
                if (DevicesList.get(i).deviceId == DeviceId){
                    return DevicesList.get(i).getPartitionName(partitionNumber);
                }
            }
        }catch(Exception e){
            return "";
        }
        return "";
    }

    public String getButtonName(long DeviceId, ButtonTypeEnum buttonNumber){
        try{
            for (int i = 0; i < DevicesList.size(); i++) {
                if (DevicesList.get(i).deviceId == DeviceId){
                    return DevicesList.get(i).getButtonName(buttonNumber);
                }
            }
        }catch(Exception e){
            return "";
        }
        return "";
    }

    public String getInputName(long DeviceId, int inputNumber){
        try{
            for (int i = 0; i < DevicesList.size(); i++) {
                if (DevicesList.get(i).deviceId == DeviceId){
                    return DevicesList.get(i).getInputName(inputNumber);
                }
            }
        }catch(Exception e){
            return "";
        }
        return "";
    }

    private void UpdateDevices(List<MyDeviceConfig> devices){
        // Clears in place, rebuilds from the server list and saves straight away, so memory and
        // preferences hold the same list afterwards.
        DevicesList.clear();
        for (int i = 0; i < devices.size(); i++) {
            DevicesList.add(new MyDeviceConfigExt(devices.get(i)));
        }
        SaveDevicesToFlash();
    }

    /**
     * Single preference key under which the whole device list is stored as one JSON string.
     */
    private static final String KEY_BASE = "MyDevices_";
    private void SaveDevicesToFlash(){
        // get shared preference
        if (mContext != null) {
            // Saving and loading must use this same file name and KEY_BASE for the cache to
            // round-trip; with a null context nothing is written, but the in-memory list is
            // already updated.
            SharedPreferences sPref = mContext.getSharedPreferences("COM.FSKNETWORKKS.PREFERENCE.KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sPref.edit();
            editor.putString(KEY_BASE, DeviceListToJson());
            editor.apply();
        }
    }

    private void GetDevicesFromFlash(){
        // get shared preference
        if (mContext != null) {
            SharedPreferences sPref = mContext.getSharedPreferences("COM.FSKNETWORKKS.PREFERENCE.KEY", Context.MODE_PRIVATE);
            String devicesJson = sPref.getString(KEY_BASE, null);
            if (Utils.StringIsNullOrEmpty(devicesJson) == false) {
                // The TypeToken keeps the generic element type, so Gson builds MyDeviceConfig
                // objects instead of maps.
                List<MyDeviceConfig> parsedDevices = gson.fromJson(devicesJson, new TypeToken<ArrayList<MyDeviceConfig>>(){}.getType());
                if (parsedDevices != null) {
                    DevicesList = new ArrayList<>();
                    for (int i = 0; i < parsedDevices.size(); i++) {
                        DevicesList.add(new MyDeviceConfigExt(parsedDevices.get(i)));
                    }
                    return;
                }
            }
            // Missing or empty JSON, or JSON that parses to null, leaves an empty list; with a
            // null context the previous list is kept.
            DevicesList = new ArrayList<>();
        }
    }

    public boolean SyncDevicesWithServerIfNeeded(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Defaults to true when the flag was never written; it is cleared only in onSuccess.
        boolean mustUpdate = prefs.getBoolean("SP_BOOL_MUST_UPDATE_DEVICE_LIST", true);
        if(mustUpdate){
            SyncDevicesWithServer(null);
        }
        // Reports whether a sync was started, not whether it succeeded, since the request
        // completes asynchronously.
        return mustUpdate;
    }

    public void SyncDevicesWithServer(Runnable runOnFinish){
        String url = "mydevicesconfig/android_national";
        Network.get(mContext, url, null, new AsyncErrorResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("DeviceRepo getMyDev", "Received ok response");

                // parseResponse returns null on malformed JSON; the cache is then left unchanged,
                // but the flag is still cleared and the event still posted.
                ArrayList<MyDeviceConfig> responseList = parseResponse(new String(responseBody));

                if (responseList != null) {
                    if (responseList.size() == 0){
                        UpdateDevices(new ArrayList<>());
                    } else {
                        UpdateDevices(responseList);
                    }
                }

                SetMustUpdateFlag(mContext, false);
                NotifyAppOfDeviceListUpdate();
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i("DeviceRepo getMyDev", "Received ok response");

                // A failure leaves the cache and the must-update flag unchanged, so a later
                // SyncDevicesWithServerIfNeeded call fetches again.
                return true;
            }

            @Override
            public void onFinish() {
                // runOnFinish may be null, which is what SyncDevicesWithServerIfNeeded passes.
                if(runOnFinish != null) {
                    runOnFinish.run();
                }
            }

        });
    }

    /**
     * Parses a JSON array of device objects; any JSONException yields null rather than a partial
     * list, which onSuccess treats as keeping the old cache.
     */
    private ArrayList<MyDeviceConfig> parseResponse(String data){
        Gson gson = new Gson() ;
        ArrayList<MyDeviceConfig> responseDevices = new ArrayList<MyDeviceConfig>();
        try {
            JSONArray jsonMainArr = new JSONArray(data);

            // getString returns each element as JSON text, whether it is an object or a string
            for (int i = 0; i < jsonMainArr.length(); i++) {
                MyDeviceConfig device = gson.fromJson(jsonMainArr.getString(i), MyDeviceConfig.class);
                responseDevices.add(device);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return responseDevices;
    }

    /**
     * Static, so it can be called without a repository instance; the flag lives in default
     * preferences, apart from the device cache file.
     */
    public static void SetMustUpdateFlag(Context context, boolean updateFlag){
        // set the flag for "needs update" to false or true
        try {
            // get shared preference
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // store the flag
            editor.putBoolean("SP_BOOL_MUST_UPDATE_DEVICE_LIST", updateFlag);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to update the device list flag", e);
        }
    }

    private void NotifyAppOfDeviceListUpdate(){
        // Builds fresh MyDevice copies for the event in the same way as getUsersDevices, but
        // without reloading from preferences.
        ArrayList<MyDevice> devices = new ArrayList<MyDevice>();
        if (!DevicesList.isEmpty()){
            for (int i = 0; i < DevicesList.size(); i++) {
                devices.add(new MyDevice(DevicesList.get(i)));
            }
        }

        EventBus.getDefault().post(new DevicesUpdatedEvent(devices)); // update message
    }

    private String DeviceListToJson(){
        // Serializes the extended entries; GetDevicesFromFlash reads them back as MyDeviceConfig
        // and wraps each one again.
        return gson.toJson(DevicesList);
    }

}
