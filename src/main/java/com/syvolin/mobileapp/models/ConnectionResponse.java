/*
 * Adds a nullable HasPanic flag to the shared response status fields.
 */
package com.syvolin.mobileapp.models;

import java.io.Serializable;

public class ConnectionResponse  extends ModelTypeResponseModel implements Serializable {
    public Boolean HasPanic;
}
