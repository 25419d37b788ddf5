/*
 * Turns a failed network request into an on-screen error dialog and, on most paths, a non-fatal
 * exception hit on the default analytics Tracker. handleError decides in three stages: first by
 * the type of the thrown error, then by the CustomErrorCode and Message that parseJSON reads from
 * a non-empty response body, and finally a generic dialog when neither applies. Every path builds
 * a DialogFragment whose Bundle carries the title and message under the
 * CONNECTING_ACTIVITY_DIALOG_* keys. It hands that fragment to showErrorDialog, which can display
 * it only when the context is a FragmentActivity.
 */
package com.syvolin.mobileapp.network;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.syvolin.mobileapp.network.Errors.NoConnectivityError;
import com.syvolin.mobileapp.utils.Utils;
import com.syvolin.mobileapp.utils.dialogs.AccountExistsDialog;
import com.syvolin.mobileapp.utils.dialogs.ErrorDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so it is used without an instance; the nested HttpResponseError is
 * the parsed form of a server error body.
 */
public class GlobalNetworkErrorHandler {

    /**
     * Log tag for showErrorDialog's messages; at 23 characters it sits at the tag length limit
     * that older Android versions enforce in Log.isLoggable.
     */
    public static final String TAG = "GlobalNetworkErrHandler";

    /**
     * Each call makes exactly one call to showErrorDialog and returns as soon as one branch has
     * handled the error. statusCode and headers are never read, so the choice rests on error and
     * responseBody alone. context must be non-null, because its application context is fetched for
     * the tracker before anything else.
     */
    public static void handleError(Context context, int statusCode, Header[] headers, byte[] responseBody, Throwable error){
        /*
        Check if specific Error obj is present
         */
        Tracker analyticsTracker = Utils.getDefaultTracker(context.getApplicationContext());
        // A null error skips the type checks and goes straight to the response body; an error of
        // any other type falls through the same way.
        if(error != null){
            // Each of the three recognised error types gets a fixed title and message and returns
            // at once, so the response body is never examined for them.
            if ( error instanceof NoConnectivityError ) {
                DialogFragment noConnectionDialog = new ErrorDialogFragment();
                Bundle args = new Bundle();
                args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", "No Internet Connection");
                args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", "Please check your internet connection. Make sure that wifi or mobile data is enabled on your device.");
                // Only this branch sets the SHOWDIAG flag; the two timeout dialogs leave it out of
                // their arguments.
                args.putBoolean("CONNECTING_ACTIVITY_DIALOG_SHOWDIAG", true);
                noConnectionDialog.setArguments(args);
                showErrorDialog(context, noConnectionDialog);
                // The hit is recorded as non-fatal, with the exception class name as its
                // description; unlike the unknown-code branch below, this send is not wrapped in a
                // try.
                analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription("NoConnectivityError").setFatal(false).build());
                return;
            } else if(error instanceof SocketTimeoutException) {
                DialogFragment dfrag = new ErrorDialogFragment();

                Bundle args = new Bundle();
                args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", "Connection Timeout");
                args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", "Your connection to the server has timed out.");
                dfrag.setArguments(args);
                showErrorDialog(context, dfrag);
                analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription("SocketTimeoutException").setFatal(false).build());
                return;
            } else if (error instanceof ConnectTimeoutException){
                DialogFragment dfrag = new ErrorDialogFragment();

                Bundle args = new Bundle();
                args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", "Connection Unavailable");
                args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", "Could not connect to remote server. Please check your devices internet connection.");
                dfrag.setArguments(args);
                showErrorDialog(context, dfrag);
                analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription("ConnectTimeoutException").setFatal(false).build());
                return;
            }
        }

        // A null or empty body skips parsing and ends in the generic Unknown Error dialog at the
        // bottom. For a non-empty body, parseJSON returns an object, so every such call ends in
        // one of the code branches below.
        if(responseBody != null && responseBody.length > 0){
            /*
            Check if server has sent an error back within response body
             */
            HttpResponseError httpResponseError = parseJSON(new String(responseBody));
            String title = null;
            String message = null;
            DialogFragment dfrag = null;

            // Always true here, because parseJSON returns null only for a null string. Even an
            // unparsable body yields an object with code 0, which takes the unknown-code branch.
            // Example: a plain-text or HTML body throws JSONException, leaves code 0 and shows
            // Unknown Error Received.
            if(httpResponseError != null){
                // Codes 40, 41, 42, 409, 45, 33 and 10 are checked in turn; the values are
                // distinct, so their order does not change which branch runs. Example: a body with
                // Message "Wrong code" and CustomErrorCode 41 selects the second branch, which
                // shows the title Error Code 41 and the message Wrong code.
                if(40 == httpResponseError.customerErrorCode){
                    dfrag = new ErrorDialogFragment();

                    Bundle args = new Bundle();
                    // With the non-null error passed here, getTitle returns Error Code 40 and
                    // getMessage returns the server's message, so the literal defaults given are
                    // not what the dialog shows.
                    title = getTitle(httpResponseError, "Incorrect Login Details");
                    message = getMessage(httpResponseError, "Incorrect MiRhino account details where provided.");
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);
                    dfrag.setArguments(args);
                    // The analytics description joins the numeric code with a label, for example
                    // 40:IncorrectLoginDetails.
                    analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription(httpResponseError.customerErrorCode + ":IncorrectLoginDetails").setFatal(false).build());
                }else if(41 == httpResponseError.customerErrorCode){
                    dfrag = new ErrorDialogFragment();

                    Bundle args = new Bundle();
                    title = getTitle(httpResponseError, "Incorrect Panel Code");
                    message = getMessage(httpResponseError, "Incorrect panel code was provided, please correct it and try again.");
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);
                    dfrag.setArguments(args);
                    analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription(httpResponseError.customerErrorCode + ":IncorrectPanelCode").setFatal(false).build());
                }else if(42 == httpResponseError.customerErrorCode){
                    dfrag = new ErrorDialogFragment();

                    Bundle args = new Bundle();
                    title = getTitle(httpResponseError, "User already logged in");
                    message = getMessage(httpResponseError, "Another user is already logged into the panel");
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);
                    dfrag.setArguments(args);
                    analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription(httpResponseError.customerErrorCode + ":AnotherUserAlreadyLoggedIn").setFatal(false).build());
                }else if(409 == httpResponseError.customerErrorCode){
                    Bundle args = new Bundle();
                    dfrag = new AccountExistsDialog();
                    title = "Account Exists";
                    message = getMessage(httpResponseError, "");
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);
                    dfrag.setArguments(args);
                }else if(45 == httpResponseError.customerErrorCode){
                    dfrag = new ErrorDialogFragment();

                    Bundle args = new Bundle();
                    title = getTitle(httpResponseError, "Token Error");
                    message = getMessage(httpResponseError, "");
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);
                    dfrag.setArguments(args);
                    analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription(httpResponseError.customerErrorCode + ":TokenError").setFatal(false).build());
                } else if (33 == httpResponseError.customerErrorCode) {
                    dfrag = new ErrorDialogFragment();

                    Bundle args = new Bundle();
                    title = getTitle(httpResponseError, "Connection Timeout");
                    message = getMessage(httpResponseError, "The server timed out while trying to make a connection to your device.\n This could be due to priority alarms being sent or bad gsm network.");
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);
                    dfrag.setArguments(args);
                    analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription(httpResponseError.customerErrorCode + ":ConnectionTimeout").setFatal(false).build());
                } else if (10 == httpResponseError.customerErrorCode) {
                    dfrag = new ErrorDialogFragment();

                    Bundle args = new Bundle();
                    title = getTitle(httpResponseError, "Communication Timeout");
                    message = getMessage(httpResponseError, "Your connection to the server has timed out.");
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);
                    dfrag.setArguments(args);
                    analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription(httpResponseError.customerErrorCode + ":CommunicationTimeout").setFatal(false).build());
                } else{
                    //Default
                    dfrag = new ErrorDialogFragment();

                    // Reached for any code not listed, including 0 from a body that failed to
                    // parse. The server's message is not shown here, only a fixed title and text.
                    Bundle args = new Bundle();
                    title = "Unknown Error Received";
                    message = "An unknown error has been received from the server";
                    args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", title);
                    args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", message);
                    dfrag.setArguments(args);
                    // Only this send is guarded; an exception from building or sending the hit is
                    // swallowed, and the dialog is still shown afterwards.
                    try {
                        // Concatenating httpResponseError uses Object.toString, since
                        // HttpResponseError defines none, so the description holds the class name
                        // and hash code rather than the code or message.
                        analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription("UnknownError:" + httpResponseError).setFatal(false).build());
                    }catch (Exception e){
                        // analytics failures are ignored
                    }
                }
                // A single show and return serves all the code branches, so once a body has been
                // parsed the generic dialog below is never reached.
                showErrorDialog(context, dfrag);
                return;
            }
        }
        //Default
        DialogFragment dfrag = new ErrorDialogFragment();

        // Reached only when the body is null or empty and error is null or not one of the three
        // handled types; no analytics hit is sent on this path.
        Bundle args = new Bundle();
        args.putString("CONNECTING_ACTIVITY_DIALOG_TITLE", "Unknown Error");
        args.putString("CONNECTING_ACTIVITY_DIALOG_MESSAGE", "An unknown error has occurred");
        dfrag.setArguments(args);
        showErrorDialog(context, dfrag);
    }

    /**
     * Displays the dialog only when context is a FragmentActivity. Otherwise the cast fails, the
     * exception is logged, fm stays null and nothing is shown. Neither a wrong context type nor an
     * IllegalStateException from show escapes to the caller.
     */
    private static void showErrorDialog(Context context, DialogFragment dialogFragment){
        try {
            FragmentManager fm = null;
            try{
                // Any exception from the cast or from getSupportFragmentManager is caught by the
                // inner handler, not the outer one.
                fm = ((FragmentActivity)context).getSupportFragmentManager();
            }catch(Exception ex){
                Log.e(TAG, ex.getMessage());
            }
            if (fm != null) {
                // The tag ErrorDialog names the fragment in the FragmentManager. show throws
                // IllegalStateException, caught below, when the activity has already saved its
                // state.
                dialogFragment.show(fm, "ErrorDialog");
            }
        }catch (IllegalStateException ex){
            Log.d(TAG, "Failed to display error message as the screen / context is not longer valid");
        }
    }

    /**
     * Whenever httpResponseError is non-null, the server's message wins over the default, even if
     * that message is null. The default, or an empty string when the default is null, is used only
     * for a null error.
     */
    private static String getMessage(HttpResponseError httpResponseError, String defaultmessage){
        if(httpResponseError != null){
            return httpResponseError.message;
        }

        if(defaultmessage != null){
            return defaultmessage;
        }else{
            return "";
        }
    }

    /**
     * For a non-null error the title is built from the numeric code, so code 45 gives Error Code
     * 45. The default title, or an empty string for a null default, is returned only when the
     * error is null.
     */
    private static String getTitle(HttpResponseError httpResponseError, String defaultTitle){
        if(httpResponseError != null){
            return  "Error Code " + httpResponseError.customerErrorCode;
        }

        if(defaultTitle != null){
            return defaultTitle;
        }else{
            return "";
        }
    }

    /**
     * For non-null input this returns a non-null object. A JSONException from bad JSON or a
     * missing key, or a NumberFormatException from a code that is not a whole number, is caught,
     * leaving the fields as set so far. If "Message" is absent, message is null and code is 0. If
     * only "CustomErrorCode" is absent, null or not a whole number, the message is kept and code
     * is 0.
     */
    private static HttpResponseError parseJSON(String json){
        if(json == null){
            return null;
        }
        // The code starts at the int default 0, which matches none of the codes handleError
        // checks, so a body without a usable code reaches the unknown-error branch.
        HttpResponseError errorResponse = new HttpResponseError();
        try {
            JSONObject jsonObj = new JSONObject(json);
            // A JSON null value comes back as JSONObject.NULL, so message becomes the text null
            // rather than a null reference.
            errorResponse.message = jsonObj.get("Message").toString();

            // The code is read as text and then parsed, so both 41 and "41" work. A non-numeric
            // value, such as null, throws NumberFormatException, caught below.
            errorResponse.customerErrorCode = Integer.parseInt(jsonObj.get("CustomErrorCode").toString());
        } catch (JSONException | NumberFormatException e) {
            // Parse failures are only printed; the caller learns of them solely through the code
            // left at 0.
            e.printStackTrace();
        }
        return errorResponse;
    }

    /**
     * Plain holder filled by parseJSON; customerErrorCode carries the server's CustomErrorCode and
     * message carries its Message.
     */
    public static class HttpResponseError{
        public String message;
        public int customerErrorCode;
    }
}
