package com.syvolin.mobileapp.models;

import com.google.gson.Gson;

import java.util.HashMap;

public class MyDeviceConfigExt extends MyDeviceConfig {
    private DeviceConfigObject configObject;

    /**
     * Copies every base field, then parses deviceConfigObject once; if it is null, configObject stays null
     * and each getter falls back to its default.
     */
    public MyDeviceConfigExt(MyDeviceConfig deviceConfig){
        super(deviceConfig.deviceId,deviceConfig.serialNo,deviceConfig.deviceTypeName,deviceConfig.deviceTypeId,deviceConfig.enabled,deviceConfig.deviceConfigObject,deviceConfig.MaxNumberOfPartitions,deviceConfig.PartitionAccess);
        ParseDeviceConfig();
    }

    public String getName(){
        if (configObject != null && configObject.DeviceName != null){
            return configObject.DeviceName;
        }
        return "My "+ deviceTypeName;
    }
    /**
     * With no stored name the label comes from the id, e.g. 3 gives "Zone 3".
     */
    public String getZoneName(int id){
        if (configObject != null && configObject.ZoneNames != null && configObject.ZoneNames.containsKey(id)){
            return configObject.ZoneNames.get(id);
        }
        return "Zone " + id;
    }
    public String getInputName(int id){
        if (configObject != null && configObject.InputNames != null && configObject.InputNames.containsKey(id)){
            return configObject.InputNames.get(id);
        }
        return "Input " + id;
    }
    public String getOutputName(int id){
        if (configObject != null && configObject.OutputNames != null && configObject.OutputNames.containsKey(id)){
            return configObject.OutputNames.get(id);
        }
        return "Output " + id;
    }
    public String getPartitionName(int id){
        if (configObject != null && configObject.PartitionNames != null && configObject.PartitionNames.containsKey(id)){
            return configObject.PartitionNames.get(id);
        }
        // Partitions get "Area" labels by default, e.g. id 2 gives "Area 2".
        return "Area " + id;
    }
    public String getButtonName(ButtonTypeEnum type){
        // Keys are enum constants, so stored names must use constant names such as StayArm1, not
        // the display labels.
        if (configObject != null && configObject.ButtonNames != null && configObject.ButtonNames.containsKey(type)){
            return configObject.ButtonNames.get(type);
        }
        return type.GetDefaultName();
    }

    public int GetNumberOfPartitions(){
        return -1;
    }

    /**
     * Gson throws on malformed JSON here, which aborts the constructor.
     */
    private void ParseDeviceConfig(){
        configObject = new Gson().fromJson(deviceConfigObject,DeviceConfigObject.class);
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
