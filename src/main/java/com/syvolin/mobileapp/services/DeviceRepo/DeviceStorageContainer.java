/*
 * Declares an empty public class with no fields or methods.
 */
package com.syvolin.mobileapp.services.DeviceRepo;

public class DeviceStorageContainer {
}
