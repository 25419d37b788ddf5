/*
 * Serializable device configuration record holding identity, limits and partition access roles.
 * The configuration object is kept as a raw JSON string, which MyDeviceConfigExt parses.
 */
package com.syvolin.mobileapp.models;

import java.io.Serializable;
import java.util.List;

public class MyDeviceConfig implements Serializable {
    public int deviceId;
    public String deviceConfigObject;
    public String serialNo;
    public String deviceTypeName;
    public int deviceTypeId;
    public boolean enabled;
    public int MaxNumberOfPartitions;
    public List<PartitionAccessRole> PartitionAccess;
    /**
     * This is a non-static inner class, so each instance needs an enclosing MyDeviceConfig; it
     * pairs a partition number with a role code.
     */
    public class PartitionAccessRole implements Serializable{
        public int Partition;
        public int Role;
    }

    /**
     * Leaves every field at its Java default: zero, false or null.
     */
    public MyDeviceConfig(){}
    public MyDeviceConfig(int deviceId, String serialNo,String deviceTypeName,int deviceTypeId,boolean enabled, String deviceConfigObject,int maxNumberOfPartitions, List<PartitionAccessRole> partitionAccessRoles){
        this.deviceId = deviceId;
        this.deviceConfigObject = deviceConfigObject;
        this.serialNo = serialNo;
        this.deviceTypeName = deviceTypeName;
        this.deviceTypeId = deviceTypeId;
        this.enabled = enabled;
        MaxNumberOfPartitions = maxNumberOfPartitions;
        PartitionAccess = partitionAccessRoles;
    }
}
