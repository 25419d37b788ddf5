/*
 * Wraps a MyDeviceConfig and parses its JSON configuration string once with Gson during
 * construction into a private object of custom names. Each name getter returns the configured name
 * if its map has the key, and otherwise a generated default such as "Zone 3" or the button's
 * default label. The parsed object is not refreshed if deviceConfigObject changes later.
 */
package com.syvolin.mobileapp.models;

import com.google.gson.Gson;

import java.util.HashMap;

public class MyDeviceConfigExt extends MyDeviceConfig {
    private DeviceConfigObject obj;

    public MyDeviceConfigExt(MyDeviceConfig deviceConfig){
        // All fields go through the parent constructor, which shares the partition list reference;
        // parsing must come after this so that deviceConfigObject is already set.
        super(deviceConfig.deviceId,deviceConfig.serialNo,deviceConfig.deviceTypeName,deviceConfig.deviceTypeId,deviceConfig.enabled,deviceConfig.deviceConfigObject,deviceConfig.MaxNumberOfPartitions,deviceConfig.PartitionAccess);
        ParseDeviceConfig();
    }

    public String getName(){
        if (obj != null && obj.DeviceName != null){
            return obj.DeviceName;
        }
        // With no parsed name, a type of "Panel" gives "My Panel".
        return "My "+ deviceTypeName;
    }
    public String getZoneName(int id){
        if (obj != null && obj.ZoneNames != null && obj.ZoneNames.containsKey(id)){
            return obj.ZoneNames.get(id);
        }
        return "Zone " + id;
    }
    public String getInputName(int id){
        if (obj != null && obj.InputNames != null && obj.InputNames.containsKey(id)){
            return obj.InputNames.get(id);
        }
        return "Input " + id;
    }
    public String getOutputName(int id){
        if (obj != null && obj.OutputNames != null && obj.OutputNames.containsKey(id)){
            return obj.OutputNames.get(id);
        }
        return "Output " + id;
    }
    public String getPartitionName(int id){
        if (obj != null && obj.PartitionNames != null && obj.PartitionNames.containsKey(id)){
            return obj.PartitionNames.get(id);
        }
        return "Area " + id;
    }
    public String getButtonName(ButtonTypeEnum type){
        if (obj != null && obj.ButtonNames != null && obj.ButtonNames.containsKey(type)){
            return obj.ButtonNames.get(type);
        }
        return type.GetDefaultName();
    }

    public int GetNumberOfPartitions(){
        return -1;
    }

    private void ParseDeviceConfig(){
        // A null or empty string leaves obj null, and every getter handles that by falling back to
        // defaults; malformed JSON throws out of the constructor.
        obj = new Gson().fromJson(deviceConfigObject,DeviceConfigObject.class);
    }

    private class DeviceConfigObject{
        public String DeviceName;
        public HashMap<Integer,String> ZoneNames;
        public HashMap<Integer,String> InputNames;
        public HashMap<Integer,String> OutputNames;
        public HashMap<Integer,String> PartitionNames;
        public HashMap<ButtonTypeEnum,String> ButtonNames;
    }
}
