/*
 * Holds output states as a list of Boolean wrappers; the list is null until assigned.
 */
package com.syvolin.mobileapp.models.deviceModels.rhino;

import java.util.List;

public class RhinoRemoteOutputStatusResponseObject
{
    public List<Boolean> OutputStatus;
}
