/*
 * Flattened, serializable view of a device built from a MyDeviceConfigExt. It copies the identity
 * fields and gets the display name from the parsed configuration, so a custom name wins over the
 * "My <type>" default.
 */
package com.syvolin.mobileapp.models;

import java.io.Serializable;
import java.util.List;

public class MyDevice implements Serializable {
    public long deviceId;
    public String name;
    public String serialNo;
    public String deviceTypeName;
    public int deviceTypeId;
    public boolean enabled;
    public int maxNumberOfPartitions;
    public List<MyDeviceConfig.PartitionAccessRole> partitionAccessRoleList;
    public boolean hasPanic;

    public MyDevice(MyDeviceConfigExt deviceConfigExt){
        deviceId = deviceConfigExt.deviceId;
        name = deviceConfigExt.getName();
        serialNo = deviceConfigExt.serialNo;
        deviceTypeName = deviceConfigExt.deviceTypeName;
        deviceTypeId = deviceConfigExt.deviceTypeId;
        enabled = deviceConfigExt.enabled;
        maxNumberOfPartitions = deviceConfigExt.MaxNumberOfPartitions;
        // The partition list reference is shared rather than copied, so changes made through
        // either object show in both.
        partitionAccessRoleList = deviceConfigExt.PartitionAccess;
        // Starts false, because nothing is read from the source for it.
        hasPanic = false;
    }

}
