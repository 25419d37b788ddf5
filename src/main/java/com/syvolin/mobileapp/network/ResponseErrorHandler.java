/*
 * Turns a failed HTTP call into an error dialog for the user. The raw response body is decoded as
 * ASCII and parsed as JSON into an HttpResponseError. That result is kept in the public
 * httpResponseError field and then picks the dialog's title and message. When a body parses, its
 * custom error code chooses the case; with no body, the thrown error's type decides instead. Every
 * dialog is an ErrorDialogFragment whose text travels in a Bundle under the same two argument
 * keys.
 */
package com.syvolin.mobileapp.network;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.syvolin.mobileapp.utils.dialogs.ErrorDialogFragment;

import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseErrorHandler {

    /**
     * Each call overwrites httpResponseError, so the field reflects the latest call only. Any
     * non-null body, even one that is not JSON, yields a non-null object and sends control to the
     * server branch, where the throwable is not looked at.
     */
    public DialogFragment HandelError(Throwable error, byte[] responseBody) {
        String bodyString = decodeAscii(responseBody);
        httpResponseError = parseJSON(bodyString);
        return buildErrorDialog(httpResponseError,error);
    }

    /**
     * Result of the last parse, or null when the last body was null; readable by callers after
     * HandelError returns.
     */
    public HttpResponseError httpResponseError;

    /**
     * Returns null only for a null body. If a key is missing, the code is not a whole number (null,
     * a decimal) or the text is not JSON, the partly filled object is still returned: message may
     * be null and customerErrorCode stays 0, which reaches the default case.
     */
    private HttpResponseError parseJSON(String bodyString) {
        HttpResponseError httpResponseError = null;
        if (bodyString != null) {
            httpResponseError = new HttpResponseError();
            try {
                JSONObject jObject = new JSONObject(bodyString);
                // Message is read first, so a body that lacks it throws before CustomErrorCode is
                // read, and the code stays 0 even when present.
                httpResponseError.message = jObject.get("Message").toString();
                httpResponseError.customerErrorCode = Integer.parseInt(jObject.get("CustomErrorCode").toString());
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return httpResponseError;
    }

    private String decodeAscii(byte[] responseBody) {
        String strBody = null;
        if (responseBody != null) {
            try {
                // US-ASCII decoding replaces each byte above 127 with the replacement character
                // instead of failing; any exception leaves null, which parseJSON treats as no
                // body.
                strBody = new String(responseBody, "US-ASCII");
            } catch (Exception ignored) {
            }
        }
        return strBody;
    }

    private DialogFragment buildErrorDialog(HttpResponseError httpResponseError, Throwable error) {
        DialogFragment errorDialog;
        // error reported by the server
        if ((httpResponseError != null)) {
            // Only the custom code from the body selects a case; a body without a usable code
            // arrives as 0 and lands in default.
            switch (httpResponseError.customerErrorCode) {

                // httpResponseError is non-null in this branch, so getTitle and getMessage return
                // the server's values, e.g. code 10 gives the title "Error Code 10" and the
                // server's message.
                case 10:
                    errorDialog = new ErrorDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", getTitle(httpResponseError, "Communication Timeout"));
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", getMessage(httpResponseError, "Your connection to the server has timed out."));
                    errorDialog.setArguments(args);
                    break;
                case 40: //user credantials not correct
                    errorDialog = new ErrorDialogFragment();
                    args = new Bundle();
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", getTitle(httpResponseError, "Incorrect Login Details"));
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", getMessage(httpResponseError, "Incorrect fsk network account details where provided."));
                    errorDialog.setArguments(args);
                    break;
                case 41:
                    errorDialog = new ErrorDialogFragment();
                    args = new Bundle();
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", getTitle(httpResponseError, "Incorrect Panel Code"));
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", getMessage(httpResponseError, "Incorrect panel code was provided, please correct it and try again."));
                    errorDialog.setArguments(args);
                    break;
                case 42:
                    errorDialog = new ErrorDialogFragment();
                    args = new Bundle();
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", getTitle(httpResponseError, "User already logged in"));
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", getMessage(httpResponseError, "Another user is already logged into the panel"));
                    errorDialog.setArguments(args);
                    break;
                case 33:
                    errorDialog = new ErrorDialogFragment();
                    args = new Bundle();
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", getTitle(httpResponseError, "Connection Timeout"));
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", getMessage(httpResponseError, "The server timed out while trying to make a connection to your device.\n This could be due to priority alarms being sent or bad gsm network."));
                    errorDialog.setArguments(args);
                    break;
                case 45:
                    errorDialog = new ErrorDialogFragment();
                    args = new Bundle();
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", getTitle(httpResponseError, "Token Error"));
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", getMessage(httpResponseError, ""));
                    errorDialog.setArguments(args);
                    break;
                // Unlike the other cases the title is fixed, while the message is still the
                // server's own text.
                case 409:
                    errorDialog = new ErrorDialogFragment();
                    args = new Bundle();
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", "Account Exists");
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", getMessage(httpResponseError, httpResponseError.message));
                    errorDialog.setArguments(args);
                    break;
                default:
                    errorDialog = new ErrorDialogFragment();
                    args = new Bundle();
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", getTitle(httpResponseError, "Unknown Error"));
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", getMessage(httpResponseError, "An unknown error has occurred"));
                    errorDialog.setArguments(args);
                    break;

            }
        } else { //throwable based config
            // Neither a body nor a throwable: a generic dialog with fixed text.
            if (error == null) {
                errorDialog = new ErrorDialogFragment();
                Bundle args = new Bundle();
                args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", "Unknown Error");
                args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", "A unknown error has occurred");
                errorDialog.setArguments(args);
            } else {
                try {
                    // Rethrowing lets the catch clauses below dispatch on the error's runtime
                    // type; nothing escapes, since the last clause catches every Throwable.
                    throw error;
                } catch (SocketTimeoutException e) {
                    errorDialog = new ErrorDialogFragment();
                    Bundle args = new Bundle();
                    // httpResponseError is null on this path, so both helpers fall back to the
                    // timeout texts given here.
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", getTitle(httpResponseError, "Communication Timeout"));
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", getMessage(httpResponseError, "Your connection to the server has timed out."));
                    errorDialog.setArguments(args);
                } catch (Throwable e2) {
                    errorDialog = new ErrorDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", "Internal Error");
                    // Concatenating with an empty string turns a null message into the text "null"
                    // rather than passing null on.
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", "" + e2.getMessage());
                    errorDialog.setArguments(args);

                }
            }

        }
        return errorDialog;
    }

    /**
     * Returns the server message whenever an error object exists, even if that message is null;
     * without one, the default is used, or an empty string if it too is null.
     */
    private String getMessage(HttpResponseError error, String defaultString) {
        if (error != null) {
            return error.message;
        }
        return defaultString != null ? defaultString : "";
    }

    /**
     * With an error object the title comes from its code, e.g. 42 gives "Error Code 42" and an
     * unparsed code gives "Error Code 0"; otherwise the default, or an empty string if that is
     * null.
     */
    private String getTitle(HttpResponseError error, String defaultString) {
        if (error != null) {
            return "Error Code " + error.customerErrorCode;
        }
        return defaultString != null ? defaultString : "";
    }


    /**
     * Filled from the JSON keys "Message" and "CustomErrorCode". The code stays 0 when it is
     * absent or not a whole number.
     */
    public class HttpResponseError {

        public String message;
        public int customerErrorCode;
    }
}
