/*
 * Shared response status: a nullable success flag, a message and a string-keyed map of error
 * messages.
 */
package com.syvolin.mobileapp.models;

import java.io.Serializable;
import java.util.Map;

public class ModelTypeResponseModel implements Serializable {
    public Boolean Succeeded;
    public String Message;
    public Map<String, String> ModelErrors;
}
