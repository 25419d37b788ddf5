/*
 * Adds a nullable ShowPlayStore flag to the shared response status fields.
 */
package com.syvolin.mobileapp.models;

import java.io.Serializable;

public class DeviceLinkModel extends ModelTypeResponseModel implements Serializable {
    public Boolean ShowPlayStore;
}
