/*
 * User profile fields, with nullable flags for whether the phone number and email are confirmed.
 */
package com.syvolin.mobileapp.models;

public class ProfileModel {
    public String Email;
    public String FirstName;
    public String LastName;
    public String PhoneNumber;
    public Boolean PhoneNumberConfirmed;
    public Boolean EmailConfirmed;
}
