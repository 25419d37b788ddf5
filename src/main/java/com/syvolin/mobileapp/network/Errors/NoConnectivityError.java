/*
 * Throwable type for a lost connection, carrying a fixed title and message text for display.
 */
package com.syvolin.mobileapp.network.Errors;

public class NoConnectivityError extends Throwable {
    public static final String Message = "Please check your internet connection. Make sure that wifi or mobile data is enabled on your device.";
    public static final String Title = "No Internet Connection";
}
