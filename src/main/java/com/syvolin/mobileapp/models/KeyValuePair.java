/*
 * Plain mutable pair of an integer key and a string value.
 */
package com.syvolin.mobileapp.models;

public class KeyValuePair {
    public int Key;
    public String Value;
}
