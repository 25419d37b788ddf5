/*
 * Wraps a list of devices as an event payload; the constructor stores the given list itself, not a
 * copy.
 */
package com.syvolin.mobileapp.services.EventBus.events;

import com.syvolin.mobileapp.models.MyDevice;

import java.util.ArrayList;

public class DevicesUpdatedEvent {

    public ArrayList<MyDevice> Devices;
    public DevicesUpdatedEvent(ArrayList<MyDevice> devices){
        this.Devices = devices;
    }
}
