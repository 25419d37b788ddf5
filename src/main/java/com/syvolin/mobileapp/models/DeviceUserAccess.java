/*
 * Describes one user's access to a device and turns its role code and partition list into display
 * text.
 */
package com.syvolin.mobileapp.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class DeviceUserAccess implements Serializable {
    public long DeviceId;
    public int UserId;
    public int Role;
    public String Email;
    public List<Integer> Partitions;

    public String Role(){
        switch (Role) {
            case 1:
                return "Owner";
            case 2:
                return "Additional User";
        }
        return "";
    }
    public String Partition(){
        // Null or empty gives blank text, a -1 entry means all partitions, and otherwise the
        // numbers are joined, so [1, 3] gives "1, 3".
        if (Partitions == null || Partitions.size() <= 0){
            return "";
        }else if (Partitions.contains(-1)){
            return "All";
        }else {
            return TextUtils.join(", ",Partitions);
        }
    }
}
