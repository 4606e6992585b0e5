/*
 * Sends panic or OK alerts, built from the stored profile and last saved location, to a list of
 * alert servers over HTTP, and manages the location fixes those alerts carry. runLocation must run
 * first: it clears and then sets the c_isGPSEnabled, c_isNetworkEnabled and
 * c_isLocationServiceEnabled flags that panicHandler reads to decide whether to wait for a fresh
 * fix. sendPanic resets the sent flag and calls panicHandler, which either sends at once or polls
 * once a second, sending a stale alert at the initial timeout and an update when the shared
 * location-updated flag turns true. Each send goes through startPanic, which reads the profile
 * from Database.c_database, and sendAmsPanic, which builds the URL and form data with buildUrl and
 * buildVars, tries each server for several rounds and broadcasts the result code. All text is
 * produced by replacing bracketed placeholders in string templates with String.replace.
 */
package com.teltavik.gem.libraries;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static, so all state is shared process-wide; PANIC_MODE and OK_MODE are not
 * declared here and are inherited through Constants.
 */
public class Panic implements Constants
{
    /**
     * Built anew on each setupServiceLocationRetrieval call and disconnected in
     * cancelLocationUpdate, which catches the exception thrown while it is still null.
     */
    public static GoogleApiClient c_locationclient;
    /**
     * Replaced each time a provider listener is registered, so cancelLocationUpdate removes only
     * the most recently registered one.
     */
    public static PanicLocationListener c_panicLocationListener;
    /**
     * Serves as both the connection callbacks and the connection-failure listener of
     * c_locationclient.
     */
    public static ServiceLocation c_serviceLocation;
    /**
     * One polling step of panicHandler. Each relaunch reads this field at that moment, so a later
     * panicHandler call replaces the step that any running chain continues with.
     */
    private static Runnable c_sendData;

    /**
     * Line break for the HTML templates; SMS_NEW_LINE is the plain-text line break used in the SMS
     * templates.
     */
    public static final String NEW_LINE = "<br>";
    public static final String SMS_NEW_LINE = "\n\r";

    /**
     * Red for panic and green for OK, in the CSS hex form that the HTML_ALERT_FONT_COLOR slot of
     * EMAIL_HTML takes.
     */
    public static final String PANIC_ALERT_COLOR = "#FF0000";
    public static final String OK_ALERT_COLOR = "#2BD21F";

    /**
     * Image sources for the HTML_ALERT_TYPE_ICON slot of EMAIL_HTML, one per alert kind.
     */
    public static final String PANIC_ALERT_ICON = "https://assets.example/wp-content/uploads/amPanicIcon.png";
    public static final String OK_ALERT_ICON = "https://assets.example/wp-content/uploads/amOkIcon.png";

    private static final String TAG = "GEMClient";

    /**
     * Placeholder tokens. A token left unreplaced stays in the output verbatim. MESSAGE and
     * TEMPLATE hold the same text as URL_MESSAGE and URL_TEMPLATE, so a replace with either pair
     * hits the same spots.
     */
    private static final String HTML_ALERT_TYPE_ICON = "[HTML_ALERT_TYPE_ICON]";
    private static final String HTML_ALERT_FONT_COLOR = "[HTML_ALERT_FONT_COLOR]";
    /**
     * Contains a space instead of an underscore; it still matches because EMAIL_HTML is assembled
     * from this same constant.
     */
    private static final String HTML_ALERT_TYPE = "[HTML_ALERT TYPE]";
    private static final String MESSAGE = "[MESSAGE]";
    private static final String HTML_ISSUED_DATE = "[HTML_ISSUED_DATE]";
    private static final String HTML_MESSAGE = "[HTML_MESSAGE_CONTENT]";
    private static final String HTML_MAP_IMAGE = "[HTML_MAP_IMAGE]";
    private static final String HTML_MAP_IMAGE_COORDS = "[HTML_MAP_IMAGE_COORDS]";
    private static final String TEMPLATE = "[TEMPLATE]";
    private static final String HTTP = "[HTTP]";
    /**
     * Chooses the wording for the location. OUT_OF_DATE marks the stored location as stale:
     * buildSMS picks SMS_STALE_MESSAGE and buildVars sends Strings.STALE as the location state.
     * UP_TO_DATE sends no stale label.
     */
    public static int MESSAGE_MODE_OUT_OF_DATE = 0;
    public static int MESSAGE_MODE_UP_TO_DATE = 1;

    /**
     * buildLocationLink puts the map URL into the href of this anchor.
     */
    public final static String LOCATION_LINK = "<a href='[LOCATION]'>" + Strings.LOCATION_LINK + "</a>";
    /**
     * HTML body. Each of the three location lines starts with a [URL_LOCATION_STATE] slot for a
     * stale label.
     */
    public final static String FULL_MESSAGE =  NEW_LINE + "<span style='font-weight:bold'>[MESSAGE][NAME].<br>"
                                               + Strings.PHONE + ": [NUMBER][HOME_NUMBER]</span>" + NEW_LINE + NEW_LINE
                                               + "[URL_LOCATION_STATE]" + Strings.LOCATION_UPDATE + ": [URL_LOCATION_UPDATE]" + NEW_LINE
                                               + "[URL_LOCATION_STATE]" + Strings.APPROX_LOCATION + ": [APPROX_LOCATION]" + NEW_LINE
                                               + "[URL_LOCATION_STATE]" + Strings.LOCATION + ": [LOCATION]" + NEW_LINE + NEW_LINE
                                               + Strings.EMERGENCY_CONTACT + ": [CONTACT_NAME] " + Strings.AT + " [CONTACT_NUMBER]" + NEW_LINE;
    /**
     * Same fields as SMS_MESSAGE, but each location line is prefixed with Strings.STALE. It begins
     * with the MESSAGE token so fillMessage can place the headline and any extra message first.
     */
    public final static String SMS_STALE_MESSAGE = MESSAGE + "[NAME]." + SMS_NEW_LINE + Strings.STALE + " " + Strings.LOCATION_UPDATE + ": [URL_LOCATION_UPDATE]" + SMS_NEW_LINE +
                                                       Strings.STALE + " " + Strings.APPROX_LOCATION + ": [APPROX_LOCATION]" + SMS_NEW_LINE +
                                                       Strings.STALE + " " + Strings.LOCATION + ": [LOCATION]" + SMS_NEW_LINE +
                                                       Strings.PHONE + ": [NUMBER]" + SMS_NEW_LINE +
                                                       Strings.SEC_PHONE + ": [HOME_NUMBER]" + SMS_NEW_LINE +
                                                       Strings.CONTACT + ": [CONTACT_NAME]" + SMS_NEW_LINE +
                                                       Strings.CONTACT_PHONE + ": [CONTACT_NUMBER]";
    /**
     * Plain-text SMS body. Lines are separated by SMS_NEW_LINE, and the placeholders are filled by
     * fillMessage.
     */
    public final static String SMS_MESSAGE = MESSAGE + "[NAME]." + SMS_NEW_LINE + Strings.LOCATION_UPDATE + ": [URL_LOCATION_UPDATE]" + SMS_NEW_LINE +
                                                        Strings.APPROX_LOCATION + ": [APPROX_LOCATION]" + SMS_NEW_LINE +
                                                        Strings.LOCATION + ": [LOCATION]" + SMS_NEW_LINE +
                                                        Strings.PHONE + ": [NUMBER]" + SMS_NEW_LINE +
                                                        Strings.SEC_PHONE + ": [HOME_NUMBER]" + SMS_NEW_LINE +
                                                        Strings.CONTACT + ": [CONTACT_NAME]" + SMS_NEW_LINE +
                                                        Strings.CONTACT_PHONE + ": [CONTACT_NUMBER]";


    /**
     * Static map image request. The coordinates token appears twice, as the center and as the
     * marker after %7C (an encoded '|'), so one replace fills both. For example, "1.5,2.5" yields
     * center=1.5,2.5 and a red marker at 1.5,2.5.
     */
    public final static String MAP_IMAGE_URL =  "http://maps.googleapis.com/maps/api/staticmap?" +
                                                "center=" + HTML_MAP_IMAGE_COORDS +
                                                "&scale=2&zoom=17&" +
                                                "size=800x400&maptype=hybrid" +
                                                "&markers=color:red%7C" + HTML_MAP_IMAGE_COORDS;

    /**
     * HTML email layout: an icon cell spanning the heading rows, a colored alert-type heading, the
     * MESSAGE and [NAME] line, the issue date, then the message body and the map image.
     * HTML_MAP_IMAGE appears twice, as the img source and as the enlarge link, so one replace
     * fills both.
     */
    public final static String EMAIL_HTML = "<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.0 Transitional//EN'>" +
                                            "<html>" +
                                                "<head>" +
                                                    "<meta http-equiv='Content-Type' content='text/html; charset=utf-8'>" +
                                                "</head>" +

                                                "<body style='padding:0px;margin:0px;'>" +
                                                    "<div style='min-height:324px;'>" +
                                                        "<div style='margin:10px 0 0 10px;'>" +
                                                            "<table>"+
                                                                "<tr>"+
                                                                    "<td rowspan='4'>"+
                                                                        "<div style='width:63px;height:64px;float:left;margin-top:15px;'>"+
                                                                            "<img style='width:63px;height:64px' src='" + HTML_ALERT_TYPE_ICON + "'>"+
                                                                        "</div>"+
                                                                    "</td>"+
                                                                    "<td height='8'></td>"+
                                                                "</tr>"+
                                                                "<tr>"+
                                                                    "<td>"+
                                                                        "<div style='float:left;width:;color:" + HTML_ALERT_FONT_COLOR + ";font-family:tahoma;font-weight:bold;font-size:26px;margin:0px 0 0px 5px;'>" + HTML_ALERT_TYPE + "</div>"+
                                                                    "</td>"+
                                                                "</tr>"+
                                                                "<tr>"+
                                                                    "<td>"+
                                                                        "<div style='float:left;width:;font-family:tahoma;font-size:13px;font-weight:bold;margin-left:5px;width:px;'>" + MESSAGE + "[NAME]</div>"+
                                                                    "</td>"+
                                                                "</tr>"+
                                                                "<tr>"+
                                                                    "<td>"+
                                                                        "<div style='float:left;width:;font-family:tahoma;font-size:12px;margin-left:5px;width:px;'>Issued:" + HTML_ISSUED_DATE + "</div>"+
                                                                    "</td>"+
                                                                "</tr>"+
                                                                "<tr>"+
                                                                    "<td height='5'></td>"+
                                                                "</tr>"+
                                                            "</table>"+
                                                        "</div>"+

                                                        "<div style='overflow:auto;margin-left:10px;border-top:0px solid #7f9db9'>"+
                                                            "<div style='margin: 5px 20px 5px 10px;font-family:tahoma;font-size:13px;'>" + HTML_MESSAGE + "</div>"+
                                                            "<br><div style='text-align:center;'><img width='600' src='" + HTML_MAP_IMAGE + "'/></div>"+
                                                            "<center><a href='" + HTML_MAP_IMAGE + "'>Click to enlarge</a></center>"+
                                                        "</div>"+

                                                    "</div>"+

                                                "</body>" +
                                            "</html>";

    /**
     * Form-encoded parameters with no leading '?' or '&'. They are appended to AMS_URL, which ends
     * in '?', for GET and sent as the body for POST. [TEMPLATE][MESSAGE] either vanish or become
     * the addtemplates and message parameters.
     */
    public final static String AMS_VARS = "state=[URL_STATE]" +   //panic vs update
                                                    "&user=[NAME]" +    //name
                                                    "&phone=[NUMBER]" +     //local number
                                                    "&homePhone=[HOME_NUMBER]" +      //alt number
                                                    "&contact=[CONTACT_NAME]" +
                                                    "&contactPhone=[CONTACT_NUMBER]" +
                                                    "[TEMPLATE][MESSAGE]" +
                                                    "&locationstate=[URL_LOCATION_STATE]" +
                                                    "&locationUpdate=[URL_LOCATION_UPDATE]" +
                                                     "&approxLocation=[APPROX_LOCATION]" +
                                                     "&location=[LOCATION]";

    /**
     * Scheme, server and request path, each filled by buildUrl. The trailing '?' lets GET append
     * the vars directly.
     */
    public final static String AMS_URL =    "[HTTP]" +
                                            "://[SERVER]/" +
                                            "[REQUEST_URL]?";

    private static final String URL_TEMPLATE = "[TEMPLATE]";
    /**
     * Parameter name that buildVars adds only when a template is used; URL_MESSAGE_VAR is paired
     * with it the same way.
     */
    private static final String URL_TEMPLATE_VAR = "addtemplates";

    /**
     * Same text as MESSAGE, so fillMessage and buildVars work on the same token through either
     * constant.
     */
    private static final String URL_MESSAGE = "[MESSAGE]";
    private static final String URL_MESSAGE_VAR = "message";

    private static final String URL_NAME = "[NAME]";
    private static final String URL_USER_VAR = "user";

    private static final String URL_NUMBER = "[NUMBER]";
    private static final String URL_PHONE_VAR = "phone";

    private static final String URL_HOME_NUMBER = "[HOME_NUMBER]";
    private static final String URL_HOME_PHONE_VAR = "homePhone";

    private static final String URL_CONTACT_NAME = "[CONTACT_NAME]";
    private static final String URL_CONTACT_VAR = "contact";

    private static final String URL_CONTACT_NUMBER = "[CONTACT_NUMBER]";
    private static final String URL_CONTACT_PHONE_VAR = "contactPhone";

    private static final String URL_STATE = "[URL_STATE]";
    private static final String URL_STATE_VAR = "state";

    private static final String URL_LOCATION_STATE = "[URL_LOCATION_STATE]";
    private static final String URL_LOCATION_STATE_VAR = "locationstate";

    private static final String URL_LOCATION_UPDATE = "[URL_LOCATION_UPDATE]";
    private static final String URL_LOCATION_UPDATE_VAR = "locationUpdate";

    private static final String URL_APPROX_LOCATION = "[APPROX_LOCATION]";
    private static final String URL_APPROX_LOCATION_VAR = "approxLocation";

    private static final String URL_LOCATION = "[LOCATION]";
    private static final String URL_LOCATION_VAR = "location";

    private static final String URL_SERVER = "[SERVER]"; //server address
    private static final String URL_REQUEST_URL  = "[REQUEST_URL]";  //request path on the server

    //Network connection constants
    private static final int CONNECTION_TIMEOUT = 3000;
    /**
     * Both values are milliseconds: 3 s to connect and 10 s to wait for response data. A slower
     * server ends in an exception, which counts as PANIC_RESULT_FAIL, and the next server is
     * tried.
     */
    private static final int SOCKET_TIMEOUT = 10000;

    /**
     * Returned by the send helpers on any exception and broadcast when no attempt ran. Only an
     * exact 200 counts as a pass, so other status codes such as 201 or 302 lead to more attempts.
     */
    static final int PANIC_RESULT_FAIL = -1;
    private static final int PANIC_RESULT_PASS = 200;

    /**
     * Cleared at the start of runLocation and set by whichever retrieval path it takes. The
     * service path sets only c_isLocationServiceEnabled.
     */
    public static boolean c_isGPSEnabled = false,
                          c_isNetworkEnabled = false,
                          c_isLocationServiceEnabled = false;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 3; //3 meters
    /**
     * Minimum time between updates in milliseconds, passed with the 3 m distance to
     * requestLocationUpdates.
     */
    private static final long MIN_TIME_BW_UPDATES = 3000;

    /**
     * Number of one-second polls done so far. It is reset to 0 each time panicHandler takes the
     * waiting path.
     */
    private static int c_timeoutCount = 0;
    /**
     * True from just before listener registration until cancelLocationUpdate. runLocation does
     * nothing new while it is true. Access it through the getter and setter, which hold
     * UPDATING_LOCATION_LOCK.
     */
    public static boolean c_updatingLocation = false;
    public static final Object UPDATING_LOCATION_LOCK = new Object();

    protected static final int MAX_AMS_ALERT_ATTEMPTS = 3;
    /**
     * Passed as isUpdate to mark a send as a first alert rather than an update.
     */
    public static boolean NOT_UPDATE_STATUS = false;
    /**
     * c_alertOnceSent decides whether a fresh-fix send is labelled an update. Only sendPanic
     * clears it; a direct panicHandler call keeps the previous value.
     */
    private static boolean c_alertOnceSent = false,
                           c_locationUpdated = false;
    /**
     * Guards c_locationUpdated, which location callbacks write and polling threads read.
     */
    public static Object LOCATIONUPDATE_LOCK = new Object();

    /**
     * Reading under the lock makes a value written on another thread visible here.
     */
    public static boolean getUpdatingLocation()
    {
        synchronized( UPDATING_LOCATION_LOCK )
        {
            return c_updatingLocation;
        }
    }

    public static void setUpdatingLocation( boolean toggle )
    {
        synchronized( UPDATING_LOCATION_LOCK )
        {
            c_updatingLocation = toggle;
        }
    }

    /**
     * Sends the alert with the current profile and the stored location
     *
     * @param messageMode MESSAGE_MODE_OUT_OF_DATE or MESSAGE_MODE_UP_TO_DATE
     *
     */
    private static void startPanic( boolean isUpdate, int messageMode, int mode, String extraMessage, String template )
    {
        Log.d( TAG, "Mode: " + getModeString(mode) );

        // The profile is re-read on every send, so an update sent later carries any profile edits
        // made after the first alert.
        String name = Database.c_database.getProfileName();
        String number = Database.c_database.getProfileNumber();
        String altnumber = Database.c_database.getAltProfileNumber();
        ArrayList<ContactItem> contacts = Database.c_database.getProfileContacts();
        ArrayList<EmailServerItem> emailServers = Database.c_database.getProfileEmailServers();
        LinkedHashMap<String, ExtraField> extraFields = Database.c_database.getProfileExtraFields();

        Info profile = new Info( name, number, altnumber, contacts, emailServers, extraFields);

        // The location is whatever the database holds at this moment, whether or not the polling
        // saw a fresh fix.
        sendAmsPanic( isUpdate, messageMode, profile, Database.c_database.getLocation(), mode, extraMessage, template );
    }

    /**
     * Starts a new alert, resetting the sent flag
     */
    public static void sendPanic( int mode, String extraMessage, String template )
    {
        // Clearing the flag first makes the first send of this alert a normal alert, even if an
        // earlier alert already went out.
        c_alertOnceSent = false;
        panicHandler( mode, extraMessage, template );
    }

    /**
     * Sends the alert, waiting for a location update when a location source is available
     */
    public static void panicHandler( int mode, String extraMessage, String template )
    {
        // The flags come from the last runLocation call. Any enabled source, including the
        // play-services path alone, makes the code wait for a fix instead of sending at once.
        if( (!c_isGPSEnabled && !c_isNetworkEnabled) && !c_isLocationServiceEnabled )
        {
            Log.d( TAG, "No location! Send alert without waiting for location update. GPS: " + c_isGPSEnabled + " and Network: " + c_isNetworkEnabled );
            // With no source to wait for, a single alert goes out right away, marked stale and not
            // as an update.
            startPanic( NOT_UPDATE_STATUS, MESSAGE_MODE_OUT_OF_DATE, mode, extraMessage, template );
        }
        else
        {
            Log.d( TAG, "Location available! GPS: " + c_isGPSEnabled + " and Network: " + c_isNetworkEnabled + ", Mode: " + getModeString(mode) );
            // Restarting the count gives each new alert its full wait.
            c_timeoutCount = 0;

            // Each run of this step only starts a worker thread and returns, so the sleeping and
            // sending happen off the caller's thread.
            c_sendData = () ->
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            // Trace with timeout 30 and initial timeout 5: polls at counts 0 to 4
                            // wait; at count 5 with no fix a stale alert goes out and waiting
                            // continues. A fix at count 12 sends an update and ends the chain.
                            // With no fix, count 31 fails this test and the wait ends.
                            if( c_timeoutCount <= Database.c_database.getLocationUpdateTimeout() )
                            {
                                Log.d( TAG, "Under location timeout: " +  c_timeoutCount );

                                // Once the flag is true this branch sends and does not relaunch,
                                // so the chain ends after one fresh-fix send.
                                if( getLocationUpdated() )
                                {
                                    Log.d( TAG, "Location Updated and ready to send."
                                            + " Message mode: " + ( c_alertOnceSent ? "Update" : "Normal" ) );

                                    // isUpdate equals c_alertOnceSent. If the stale alert already
                                    // went out, the fresh location is sent as an update; otherwise
                                    // this is the first alert.
                                    startPanic( c_alertOnceSent, MESSAGE_MODE_UP_TO_DATE, mode, extraMessage, template );
                                    c_alertOnceSent = true;
                                }
                                else
                                {
                                    // The test is for equality, so the stale alert is sent once,
                                    // at that exact count. An initial timeout of 0 sends it on the
                                    // first poll without a fix. One larger than the overall
                                    // timeout is never reached here, and the final branch sends
                                    // instead.
                                    if( c_timeoutCount == Database.c_database.getLocationUpdateInitialTimeout() )
                                    {
                                        Log.d( TAG, "Inital update location timeout! Sending old location info" );
                                        startPanic( NOT_UPDATE_STATUS, MESSAGE_MODE_OUT_OF_DATE, mode, extraMessage, template );
                                        c_alertOnceSent = true;
                                    }

                                    Log.d( TAG, "Location not updated yet, waiting... Timeout Count at: " + c_timeoutCount + " out of " + Database.c_database.getLocationUpdateTimeout() );
                                    // The sleep runs on the worker thread. Each later step runs on
                                    // a new thread, so the chain does not deepen any call stack.
                                    c_timeoutCount++;
                                    sleep( 1000 );
                                    new Thread( c_sendData ).start();
                                }
                            }
                            else
                            {
                                // Reached when the count exceeds the overall timeout. A stale
                                // alert is sent only if nothing has gone out for this alert yet.
                                if( !c_alertOnceSent )
                                {
                                    Log.d( TAG, "Location not updated yet, sending first alert. Timeout Count at : " + c_timeoutCount + " out of " + Database.c_database.getLocationUpdateTimeout() );
                                    startPanic( NOT_UPDATE_STATUS, MESSAGE_MODE_OUT_OF_DATE, mode, extraMessage, template );
                                    c_alertOnceSent = true;
                                }

                                // Removes the listener, disconnects the client and clears the
                                // updating flag, so a later runLocation can start again.
                                cancelLocationUpdate();
                                Log.d( TAG, "Location not updated yet, stopped waiting." );
                            }
                        }
                        catch (Exception e)
                        {
                            // An exception ends this chain with no further polls or sends.
                            e.printStackTrace();
                        }
                    }
                }.start();

            // The first step starts at once, so a fix already flagged is sent without the
            // one-second delay.
            new Thread( c_sendData ).start();
        }
    }

    /**
     * Strips tabs and carriage returns, then percent-encodes every reserved or non-ASCII character
     * as UTF-8, with a space as "%20". For example, "A&B (1)" becomes "A%26B%20%281%29".
     */
    private static String urlEncode( String s )
    {
        try
        {
            // Tabs and carriage returns are dropped instead of being encoded as %09 and %0D.
            s = s.replaceAll( "\t", "" );
            s = s.replaceAll( "\r", "" );
            // URLEncoder uses form encoding, where a space becomes '+'. A literal '+' in the input
            // is already %2B, so only spaces become %20.
            s = URLEncoder.encode( s, "UTF-8" ).replace( "+", "%20" );
        }
        catch( Exception e )
        {
        }

        // A null input throws inside the try, and null is returned.
        return s;
    }

    /**
     * Fills AMS_VARS for one server request. Every inserted value passes through urlEncode, which
     * escapes '[' and ']', so user text can never form a token that a later replace would
     * substitute. Extra fields are appended after the fixed parameters.
     */
    public static String buildVars( int useTemplate, boolean isUpdate, int messageMode, Info profile, LocationInfo locationInfo, String templateName, String message )
    {
        String vars = "";
        // useTemplate is 1 only when buildUrl found both a request path and a template name.
        // Otherwise both slots are removed, and the extra message is not sent at all.
        if( useTemplate == 1 )
        {
            // An empty template name or message is still sent, as a single encoded space, so the
            // parameter is always present in template mode.
            vars = AMS_VARS.replace( TEMPLATE, "&" + URL_TEMPLATE_VAR + "=" + ( !templateName.isEmpty() ? urlEncode( templateName ) : "%20" ) );
            vars = vars.replace( MESSAGE, "&" + URL_MESSAGE_VAR + "=" + ( !message.isEmpty() ? urlEncode( message ) : "%20" ) );
        }
        else
        {
            vars = AMS_VARS.replace( TEMPLATE, "" );
            vars = vars.replace( MESSAGE, "" );
        }

        if( messageMode == MESSAGE_MODE_OUT_OF_DATE )
        {
            // Strings.STALE plus a space is passed through urlEncode, so the space is sent as %20.
            vars = vars.replace( URL_LOCATION_STATE, urlEncode( Strings.STALE + " " ) );
        }
        else
        {
            // A fresh location still sends locationstate, as a blank value.
            vars = vars.replace( URL_LOCATION_STATE, "%20" );
        }

        // Updates send "Update " as the state; first alerts send a blank state.
        if( isUpdate )
            vars = vars.replace( URL_STATE, urlEncode( Strings.UPDATE + " " ) );
        else
            vars = vars.replace( URL_STATE, "%20" );

        //For safety, let's make sure that homeNumber is filled otherwise just fill in a duplicate number
        if( !profile.getHomeNumber().isEmpty() )
            vars = vars.replace( URL_HOME_NUMBER, urlEncode( profile.getHomeNumber() ) );
        else
            vars = vars.replace( URL_HOME_NUMBER, urlEncode( profile.getNumber() ) );

        // Extra field values follow the name after a space in the user parameter. For example,
        // name "N" and extras "E1" give user=N%20E1.
        String name = profile.getName();
        String extraFieldValuesStr = profile.getExtraFieldValuesString();
        if( !extraFieldValuesStr.isEmpty() )
        {
            vars = vars.replace( URL_NAME, urlEncode( name + " " + extraFieldValuesStr ) );
        }else
        {
            vars = vars.replace( URL_NAME, urlEncode( profile.getName() ) );
        }

        vars = vars.replace( URL_NUMBER, urlEncode( profile.getNumber() ) );
        vars = vars.replace( URL_CONTACT_NAME, urlEncode( profile.getEmergencyContact().getName() ) );

        //For safety, let's make sure that contact number is filled otherwise replace it with contact email
        if( !profile.getEmergencyContact().getNumber().replaceAll(" ", "").isEmpty() )
            vars = vars.replace( URL_CONTACT_NUMBER, urlEncode( profile.getEmergencyContact().getNumber() ) );
        else
            vars = vars.replace( URL_CONTACT_NUMBER, urlEncode( profile.getEmergencyContact().getEmail() ) );


        // An empty address is sent as Strings.UNKNOWN. The location URL is built with the profile
        // name.
        vars = vars.replace( URL_LOCATION_UPDATE, urlEncode( locationInfo.getUpdateTimeString() ) );
        vars = vars.replace( URL_APPROX_LOCATION, urlEncode( !locationInfo.getAddress().isEmpty() ? locationInfo.getAddress() : Strings.UNKNOWN ) );
        vars = vars.replace( URL_LOCATION, urlEncode( locationInfo.getLocationUrl( profile.getName() ) ) );

        // Adding extra fields, if exist
        LinkedHashMap<String, ExtraField> extraFields = profile.getSeparatedExtraFields();
        // Extra fields are appended in the map's insertion order as tag=value. Fields with a null
        // or empty tag are skipped, an empty value is sent as %20, and a tag repeated or equal to
        // a fixed name adds a second parameter of that name.
        if( extraFields != null && !extraFields.isEmpty() )
        {
            for( String key : extraFields.keySet() )
            {
                ExtraField extraField = extraFields.get( key );
                //format to get values: extrafield1=value&extrafield2=value&...
                String tag = extraField.getFieldTag();
                String value = extraField.getFieldValue();

                if( tag != null && !tag.isEmpty() )
                {
                    if( value == null || value.isEmpty() )
                        value = " ";

                    // Url encoding, if necessary
                    String encodedTag = urlEncode( tag );
                    String encodedValue = urlEncode( value );

                    //Add to vars
                    vars = vars + "&" + encodedTag + "=" + encodedValue;
                }
            }
        }

        Log.d( TAG, "Built vars: " + vars );
        return vars;
    }

    /**
     * Returns {url, vars}. The scheme, server and path are fixed here, and the parameters come
     * from buildVars. defaultTemplate is used unless a stored template exists for PANIC_MODE or
     * OK_MODE.
     */
    public static String[] buildUrl( boolean ssl, boolean isUpdate, int messageMode, String serverAddress, Info profile, LocationInfo locationInfo, int mode, String defaultTemplate, String message )
    {
        // The server text is inserted as given, without encoding.
        String url = AMS_URL.replace( URL_SERVER, serverAddress );
        if( ssl )
            url = url.replace( HTTP, "https" );
        else
            url = url.replace( HTTP, "http" );

        String templateName = defaultTemplate;
        // In any other mode the passed-in template name is kept.
        if( mode == PANIC_MODE )
        {
            if(Database.c_database.getPanicAmsTemplate() != null )
                templateName = Database.c_database.getPanicAmsTemplate().getTemplate();
        }else if( mode == OK_MODE )
        {
            if(Database.c_database.getOkAmsTemplate() != null)
                templateName = Database.c_database.getOkAmsTemplate().getTemplate();
        }

        // 0 means no template parameters. Both a general request path and a non-empty template
        // name are needed for 1, and the null check also covers a stored template whose name is
        // null.
        int useTemplate = 0;
        String requestUrl = Database.c_database.getRequestUrl();
        if( requestUrl != null && !requestUrl.isEmpty() && templateName != null && !templateName.isEmpty() )
        {
            useTemplate = 1;
            url = url.replace( URL_REQUEST_URL, requestUrl );
        }
        else
        {
            // Any mode other than PANIC_MODE, including template mode, falls back to the OK
            // request path.
            if( mode == PANIC_MODE)
                url = url.replace( URL_REQUEST_URL, Database.c_database.getPanicRequestUrl() );
            else
                url = url.replace( URL_REQUEST_URL, Database.c_database.getOkRequestUrl() );
        }

        String vars = buildVars( useTemplate, isUpdate, messageMode, profile, locationInfo, templateName, message );
        Log.d( TAG, "Built URL: " + url );
        return new String[]{ url, vars };
    }

    /**
     * Wraps the given URL in the LOCATION_LINK anchor.
     */
    public static String buildLocationLink( String location )
    {
        return LOCATION_LINK.replace( URL_LOCATION, location );
    }

    /**
     * Builds the plain-text SMS for an alert.
     */
    public static String buildSMS( boolean isUpdate, int messageMode, Info profile, LocationInfo locationInfo, int mode, String message )
    {
        String smsMessage = SMS_MESSAGE;
        // OUT_OF_DATE selects the variant with Strings.STALE before each location line.
        if( messageMode == MESSAGE_MODE_OUT_OF_DATE )
            smsMessage = SMS_STALE_MESSAGE;

        // The update label goes in front of the whole text, before the headline.
        if( isUpdate )
            smsMessage = Strings.UPDATE + " " + smsMessage;

        // Passing false keeps the location as a bare URL instead of an anchor.
        return fillMessage( smsMessage, profile, locationInfo, mode, message, false );
    }

    /**
     * Fills the profile, contact and location slots of an SMS or HTML template without URL
     * encoding. Unlike buildVars, the home number is inserted even when empty and the contact
     * number has no email fallback.
     */
    private static String fillMessage( String message, Info profile, LocationInfo locationInfo, int mode, String newMessage, boolean isHTML )
    {
        String name = profile.getName();
        // The token is kept after the extra message so the headline replace below lands after it.
        // With "Fire" in panic mode the text starts "Fire " followed by Strings.PANIC_MESSAGE, a
        // space and the name.
        if( !newMessage.isEmpty() )
            message = message.replace( MESSAGE, newMessage + " " + MESSAGE);

        // Only OK_MODE gets the OK headline; every other mode, template mode included, gets the
        // panic headline.
        if( mode == OK_MODE )
            message = message.replace( MESSAGE, Strings.OK_MESSAGE + " " );
        else
            message = message.replace( MESSAGE, Strings.PANIC_MESSAGE + " " );

        message = message.replace( URL_NAME, name );
        message = message.replace( URL_NUMBER, profile.getNumber() );
        message = message.replace( URL_HOME_NUMBER, profile.getHomeNumber() );

        message = message.replace( URL_CONTACT_NAME, profile.getEmergencyContact().getName() );
        message = message.replace( URL_CONTACT_NUMBER, profile.getEmergencyContact().getNumber() );
        message = message.replace( URL_LOCATION_UPDATE, locationInfo.getUpdateTimeString() );
        message = message.replace( URL_APPROX_LOCATION, !locationInfo.getAddress().isEmpty() ? locationInfo.getAddress() : Strings.UNKNOWN );

        // HTML templates get a clickable anchor; plain text gets the raw URL.
        if( isHTML )
            message = message.replace( URL_LOCATION, buildLocationLink( locationInfo.getLocationUrl( name ) ) );
        else
            message = message.replace( URL_LOCATION, locationInfo.getLocationUrl( name ) );

        return message;
    }

    /**
     * Sends one alert. With a network, a worker thread tries the alert servers and then broadcasts
     * the result. Without a network, no broadcast is made and only the email branch may run.
     */
    private static void sendAmsPanic( boolean isUpdate, int messageMode, Info profile, LocationInfo locationInfo, int mode, String extraMessage, String template )
    {
        Log.d( TAG, "Starting AMS alert..." );

        if( isNetworkAvailable( ) )
        {
            new Thread()
            {
                public void run()
                {
                    int result = PANIC_RESULT_FAIL;

                    try
                    {
                        // Servers are tried in list order in each round, and the first one to
                        // return 200 ends all attempts.
                        ArrayList<AmsServer> servers = Database.c_database.getAmsServers();

                        Log.d( TAG, "Sending through " + servers.size() + " AMS servers. Servers: " + servers );

                        // The round count comes from the database. With 0 rounds or an empty
                        // server list, result stays PANIC_RESULT_FAIL and that is what gets
                        // broadcast.
                        for( int i = 0; i < Database.c_database.getNetworkRetries(); i++ )
                        {
                            Log.d( TAG, "Sending Network Alert try: " + i );
                            for( int j = 0; j < servers.size(); j++ )
                            {
                                AmsServer ams = servers.get( j );

                                String serverName = ams.getUrl();
                                boolean useSsl = ams.getUseSsl();
                                boolean usePost = ams.getUsePost();

                                // The URL is rebuilt for each server because the scheme and host
                                // differ. The profile and location stay fixed for the whole send.
                                String[] urls = buildUrl( useSsl, isUpdate, messageMode, serverName, profile, locationInfo, mode, template, extraMessage );
                                Log.d( TAG, "Attempting to send through: " + serverName + " using URL " + urls[0] );

                                // result holds the outcome of the last attempt, so after all
                                // rounds fail the broadcast carries the last server's code.
                                result = sendNetworkAlert( urls, useSsl, usePost );

                                Log.d( TAG, "Network Alert attempted. Result: " + result );

                                if( result == PANIC_RESULT_PASS )
                                {
                                    Log.d( TAG, "Network Alert sent to " + serverName + ". Stopping attempts to other servers." );
                                    break;
                                }
                                Log.d( TAG, "Network Alert issue sending to server: " + serverName + ", result: " + result );
                            }

                            // Leaves the round loop; the inner break only stopped the server loop.
                            if( result == PANIC_RESULT_PASS )
                                break;

                            try
                            {
                                // A failed round, the last one included, waits 15 s before going
                                // on. Three failing rounds delay the broadcast by about 45 s plus
                                // request time.
                                Thread.sleep( 15000 );
                            }
                            catch( InterruptedException ie )
                            {
                                // Restores the interrupt flag. Later sleeps then throw at once, so
                                // the remaining rounds run without pause.
                                Thread.currentThread().interrupt();
                            }
                        }
                        Log.d( TAG, "Completed Network Alert retires, result: " + result );
                    }
                    catch( Exception e )
                    {
                        Log.d( TAG, "Error sending AMS panic! Error: " + e.toString() );
                        e.printStackTrace();
                    }

                    // broadcast the result
                    sendPanicResultDialog( result );
                }
            }.start();
        }
        else
        {
            Log.d( TAG, "No Network avaiable for Network Alerts!" );
            // The SMS branch is taken only when the always-send-SMS setting is off.
            if( !Database.c_database.getAlwaysSendSms() )
            {
                Log.d(TAG, "Sending SMS to config contacts - no network");
            }

            // Email is tried here only when the always-send-email setting is off; sendEmail checks
            // the network again itself.
            if( !Database.c_database.getAlwaysSendEmail() )
            {
                Log.d( TAG, "Sending email to config contacts - no network" );
                sendEmail( isUpdate, messageMode, profile, locationInfo, mode, extraMessage );
            }
        }
    }

    /**
     * Dispatches to POST or GET. The scheme is already in the URL, so ssl only changes the log
     * lines here.
     */
    private static int sendNetworkAlert( String[] urls, boolean ssl, boolean usePost )
    {
        int result = PANIC_RESULT_FAIL;
        if( usePost )
        {
            if( ssl )
            {
                Log.d(TAG, "Posting with SSL");
            }
            else
            {
                Log.d(TAG, "Posting without SSL");
            }

            result = sendNetworkAlertPost( urls[0], urls[1] );
        }
        else
        {
            if( ssl )
            {
                Log.d(TAG, "Getting with SSL");
            }
            else
            {
                Log.d(TAG, "Getting without SSL");
            }

            result = sendNetworkAlertGet( urls[0], urls[1] );
        }

        return result;
    }
    /**
     * Returns the HTTP status code, or -1 on any exception. The body is data as UTF-8 bytes, and
     * Content-Length is their count.
     */
    private static int sendNetworkAlertPost( String urlString, String data )
    {
        // Stays -1 if any step throws.
        int result = PANIC_RESULT_FAIL;
        HttpURLConnection conn = null;
        try
        {
            URL url = new URL( urlString );
            conn = (HttpURLConnection)url.openConnection();
            // Both timeouts apply before any data moves, so a dead server fails within the limits
            // set by the constants.
            conn.setConnectTimeout( CONNECTION_TIMEOUT );
            conn.setReadTimeout( SOCKET_TIMEOUT );
            conn.setRequestMethod( "POST" );
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is the UTF-8 byte count, which differs from data.length() when the
            // data has non-ASCII characters. urlEncode output is all ASCII, so here the two counts
            // match.
            byte[] body = data.getBytes( "UTF-8" );
            conn.setRequestProperty( "Content-Length", Integer.toString( body.length ) );
            conn.setRequestProperty( "Content-Language", "en-US" );

            // setDoOutput(true) is required before getOutputStream can be used to send a request
            // body.
            conn.setUseCaches (false);
            conn.setDoInput (true);
            conn.setDoOutput (true);

            //Send request
            DataOutputStream wr = new DataOutputStream( conn.getOutputStream () );
            // The request is sent once getResponseCode is called after the body is written. An
            // error status comes back as its code, for example 404, rather than as an exception.
            wr.write( body ); //data -> vars
            wr.flush();
            wr.close();

            //Read the response code
            result = conn.getResponseCode();
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        finally
        {
            // disconnect runs on success and failure alike, releasing the connection.
            if (conn != null)
                conn.disconnect();

        }
        return result;
    }

    /**
     * GET variant. The vars are appended to the URL, which already ends in '?'. Only the status
     * code is read.
     */
    private static int sendNetworkAlertGet( String urlString, String vars )
    {
        int result = PANIC_RESULT_FAIL;
        HttpURLConnection conn = null;
        try
        {
            // The whole request lives in the URL, so the length of the profile, message and extra
            // fields all add to it.
            URL url = new URL( urlString + vars );
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout( CONNECTION_TIMEOUT );
            conn.setReadTimeout( SOCKET_TIMEOUT );

            // getResponseCode sends the request and waits for the status line; the body is never
            // read.
            result = conn.getResponseCode();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }

    /**
     * Returns a new list of originalArray followed by newArray. With allowDups false, an item is
     * skipped if it is already in the growing list, so original [a] and new [a,b,b] give [a,b].
     * Duplicates already in originalArray are kept, and equals is case-sensitive.
     */
    private static ArrayList<String> addArray( ArrayList<String> originalArray, ArrayList<String> newArray, boolean allowDups )
    {
        // clone gives a separate list, so the caller's list is not changed.
        ArrayList<String> mergedArray = (ArrayList<String>) originalArray.clone();
        for(int i = 0; i < newArray.size(); i++)
        {
            if( allowDups )
            {
                mergedArray.add(newArray.get(i));
            }
            else
            {
                if( !mergedArray.contains( newArray.get(i) ) )
                    mergedArray.add( newArray.get(i) );
            }
        }
        return mergedArray;
    }

    /**
     * Collects recipient addresses and, for each recipient and each profile email server, builds
     * the subject line, on a worker thread and only when a network is up.
     */
    private static void sendEmail( boolean isUpdate, int messageMode, Info profile, LocationInfo locationInfo, int mode, String message )
    {
        if( isNetworkAvailable( ) )
        {
            new Thread()
            {
                public void run()
                {
                    String subject = "";
                    ArrayList<String> emails = new ArrayList<>( 0 );
                    // Profile contacts are merged with the configured addresses, dropping repeats;
                    // otherwise only the configured addresses are used.
                    if( Database.c_database.getSendToUserContacts() )
                    {
                        emails = addArray( profile.getContactsEmail(), Database.c_database.getEmailAddresses(), false );
                    }
                    else
                    {
                        emails = Database.c_database.getEmailAddresses();
                    }

                    for(int i = 0; i < emails.size(); i++)
                    {
                        String email = emails.get(i);

                        ArrayList<EmailServerItem> servers = Database.c_database.getProfileEmailServers();
                        for(int j = 0; j < servers.size(); j++)
                        {
                            EmailServerItem server = servers.get(j);

                            Log.d( TAG, "Building email for " + server.getServer() + ":" + server.getPort() + " to " + email );

                            // Subject example: an update in OK mode becomes "Update", the OK
                            // headline and the name, each separated by a space.
                            subject = Strings.PANIC_MESSAGE + " " + profile.getName();
                            if (mode == OK_MODE)
                            {
                                subject = Strings.OK_MESSAGE + " " + profile.getName();
                            }

                            if (isUpdate)
                            {
                                subject = Strings.UPDATE + " " + subject;
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Written under LOCATIONUPDATE_LOCK and logged with its old and new values. panicHandler's
     * polling sends once it reads true.
     */
    public static void setLocationUpdated( boolean update )
    {
        synchronized( LOCATIONUPDATE_LOCK )
        {
            Log.d( TAG, "Location updated flag from: " + c_locationUpdated + " to " + update );
            c_locationUpdated = update;
        }
    }

    /**
     * Logs on every read, so each poll of panicHandler adds a log line.
     */
    public static boolean getLocationUpdated()
    {
        synchronized( LOCATIONUPDATE_LOCK )
        {
            Log.d( TAG, "Location updated flag: " + c_locationUpdated );
            return c_locationUpdated;
        }
    }

    /**
     * Starts a location fetch unless one is already running, choosing play-services location when
     * it is available and the platform LocationManager otherwise.
     */
    public static void runLocation()
    {
        c_isGPSEnabled = false;
        c_isLocationServiceEnabled = false;
        c_isNetworkEnabled = false;

        if( !getUpdatingLocation() )
        {
            Log.d( TAG, "Starting location retrival" );
            // Clearing the flag first means polling waits for a fix reported after this call, not
            // an earlier one.
            setLocationUpdated( false );
            // The start value is not ConnectionResult.SUCCESS, so if the availability check
            // throws, the platform path is taken.
            int locationAPI = 3;

            try
            {
                locationAPI = GooglePlayServicesUtil.isGooglePlayServicesAvailable( Database.c_database.m_context );
            }
            catch( Exception e )
            {
                Log.d( TAG, "Error determining if location service is available: " + e.toString() );
            }

            // Only this flag is set on the service path; GPS and network stay false.
            if( locationAPI == ConnectionResult.SUCCESS )
            {
                c_isLocationServiceEnabled = true;
                setupServiceLocationRetrieval();
            }
            else
            {
                setupLocationRetrieval();
            }
        }
        else
        {
            Log.d( TAG, "Already attempting to get location." );
        }
    }

    /**
     * connect() is asynchronous, and results arrive on c_serviceLocation's callbacks. Any failure
     * is only logged, leaving the previous client field as it was if the build throws.
     */
    private static void setupServiceLocationRetrieval()
    {
        try
        {
            c_serviceLocation = new ServiceLocation();
            // Each call builds and stores a new client, replacing the reference to any earlier
            // one.
            c_locationclient = new GoogleApiClient.Builder( Database.c_database.m_context )
                    .addApi( LocationServices.API )
                    .addConnectionCallbacks( c_serviceLocation )
                    .addOnConnectionFailedListener( c_serviceLocation )
                    .build();

            c_locationclient.connect();
        }
        catch( Exception e )
        {
            Log.d( TAG, "Error starting service location retrieval: " + e.toString() );
        }
    }

    /**
     * Saves the last known fix right away, then registers for live updates from one provider. GPS
     * is preferred, and the network provider is used only when GPS is disabled. A missing
     * permission throws SecurityException, which is ignored, so no fix is saved or no listener is
     * added.
     */
    private static void setupLocationRetrieval()
    {
        Location location = null;

        try
        {
            LocationManager locationMgr = (LocationManager)Database.c_database.m_context.getSystemService( Context.LOCATION_SERVICE );

            // Without a LocationManager, all flags stay false and panicHandler sends without
            // waiting.
            if( locationMgr != null )
            {
                Log.d( TAG, "Found location manager." );

                // getting GPS status
                c_isGPSEnabled = locationMgr.isProviderEnabled( LocationManager.GPS_PROVIDER );

                // getting network status
                c_isNetworkEnabled = locationMgr.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

                Log.d( TAG, "Location source? GPS: " + c_isGPSEnabled + ", Network: " + c_isNetworkEnabled );

                if( c_isGPSEnabled )
                {
                    try
                    {
                        location = locationMgr.getLastKnownLocation( LocationManager.GPS_PROVIDER );
                        Log.d( TAG, "Using GPS for location..." );
                    }
                    catch( SecurityException e )
                    {
                    }
                }
                else if( c_isNetworkEnabled )
                {
                    try
                    {
                        location = locationMgr.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
                        Log.d( TAG, "Using Network for location..." );
                    }
                    catch( SecurityException e )
                    {
                    }
                }

                if( location != null )
                {
                    Log.d( TAG, "Location was found." );
                    Log.d( TAG, "Saving location to database." );
                    // The stored address is kept only if the coordinates are exactly unchanged;
                    // otherwise Strings.UNKNOWN is saved until a geocoded address replaces it.
                    saveLocation( location, getOldAddress( location ) );
                }
                else
                {
                    Log.d( TAG, "No location was found! Location in database will be used." );
                }

                // With neither provider enabled there is nothing to listen to, and the updating
                // flag stays false.
                if( !c_isGPSEnabled && !c_isNetworkEnabled )
                {
                    Log.d( TAG, "No location update options, cannot trigger/listen for update." );
                }
                else
                {
                    // The flag is set before the registration is posted, so a concurrent
                    // runLocation sees the fetch as running.
                    setUpdatingLocation( true );

                    if( c_isGPSEnabled )
                    {
                        Runnable runLocationGPS = new Runnable()
                        {
                            public void run()
                            {
                                // requestLocationUpdates without a Looper argument delivers on the
                                // calling thread's Looper and fails on a thread without one, so
                                // registration is posted to the main thread.
                                LocationManager locationManagerHandler = (LocationManager) Database.c_database.m_context.getSystemService( Context.LOCATION_SERVICE );
                                c_panicLocationListener = new PanicLocationListener();

                                try
                                {
                                    locationManagerHandler.requestLocationUpdates( LocationManager.GPS_PROVIDER,
                                            MIN_TIME_BW_UPDATES,
                                            MIN_DISTANCE_CHANGE_FOR_UPDATES, c_panicLocationListener ); // 3sec or 3m

                                    Log.d(TAG, "GPS handler added location request");
                                }
                                catch( SecurityException e )
                                {
                                }
                            }
                        };
                        // post returns at once; the listener is registered later on the main
                        // thread, after this method has returned.
                        new Handler( Looper.getMainLooper() ).post( runLocationGPS );

                        Log.d( TAG, "GPS trying to get location" );
                    }
                    else if( c_isNetworkEnabled )
                    {
                        Runnable runLocationNetwork = new Runnable()
                        {
                            public void run()
                            {
                                LocationManager locationManagerHandler = (LocationManager) Database.c_database.m_context.getSystemService( Context.LOCATION_SERVICE );
                                c_panicLocationListener = new PanicLocationListener();

                                try
                                {
                                    locationManagerHandler.requestLocationUpdates( LocationManager.NETWORK_PROVIDER,
                                            MIN_TIME_BW_UPDATES,
                                            MIN_DISTANCE_CHANGE_FOR_UPDATES, c_panicLocationListener ); // 3sec or 3m

                                    Log.d( TAG, "Network handler added location request" );
                                }
                                catch( SecurityException e )
                                {
                                }
                            }
                        };
                        new Handler( Looper.getMainLooper() ).post( runLocationNetwork );

                        Log.d( TAG, "Network trying to get location" );
                    }
                }
            }
            else
            {
                Log.d( TAG, "No location manager, cannot get location update!" );
            }
        }
        catch( Exception e )
        {
            Log.d( TAG, "Error determining location: " + e.toString() );
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored address when the new fix has exactly the same latitude and longitude as
     * the stored location, and Strings.UNKNOWN otherwise. For example, 45.0 against 45.00001
     * counts as moved.
     */
    public static String getOldAddress( Location location )
    {
        String approxLocation = Strings.UNKNOWN;
        LocationInfo oldLocationInfo = Database.c_database.getLocation();

        // Exact double comparison, so any change in the last digit counts as a new position.
        if( oldLocationInfo.getLat() == location.getLatitude() &&
                oldLocationInfo.getLong() == location.getLongitude() )
        {
            approxLocation = oldLocationInfo.getAddress();
            Log.d( TAG, "Location has NOT changed! Using old address: " + approxLocation );
        }
        else
        {
            Log.d( TAG, "Location has changed! Using: " + approxLocation + " for until updated..." );
        }

        return approxLocation;
    }

    /**
     * Stops both the provider listener and the play-services client, then clears the updating
     * flag.
     */
    public static void cancelLocationUpdate()
    {
        LocationManager locationManager = (LocationManager) Database.c_database.m_context.getSystemService( Context.LOCATION_SERVICE );

        try
        {
            // Each step has its own try, so a null listener or client throws and is ignored
            // without stopping the remaining steps.
            locationManager.removeUpdates( c_panicLocationListener );
        }
        catch( Exception e )
        {
        }

        try
        {
            c_locationclient.disconnect();
        }
        catch( Exception e )
        {
        }
        // Cleared whether or not the removals succeeded, so runLocation can start a new fetch.
        setUpdatingLocation( false );
        Log.d( TAG, "No longer looking for location. Looking?" + getUpdatingLocation() );
    }

    /**
     * Checks whether an active network connection is available
     * @return true if the active network is connected
     */
    private static boolean isNetworkAvailable( )
    {
        // Uses the context held by Database.c_database.
        ConnectivityManager cm = (ConnectivityManager) Database.c_database.m_context.getSystemService( Database.c_database.m_context.CONNECTIVITY_SERVICE );
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable.
        NetworkInfo nwInfo = cm.getActiveNetworkInfo();

        if( nwInfo != null && nwInfo.isConnected() )
        {
            return true;
        }
        return false;
    }

    /**
     * For multi-line addresses, lines 0 to getMaxAddressLineIndex() are joined, each followed by a
     * space. If the maximum index is 0, only line 0 is used. If the maximum index is -1 (no
     * lines), getAddressLine(0) is still tried.
     */
    public static String buildFullAddress( Address address )
    {
        String fullAddress = "";
        try
        {
            if( address.getMaxAddressLineIndex() > 0 )
            {
                for( int i = 0; i <= address.getMaxAddressLineIndex(); i++ )
                {
                    fullAddress = fullAddress + address.getAddressLine( i ) + " ";
                }
            }
            else
            {
                fullAddress += address.getAddressLine( 0 );
            }
        }
        catch( Exception e )
        {
            // If a line lookup throws, the lines joined so far are returned, or an empty string if
            // none.
            e.printStackTrace();
        }

        return fullAddress;
    }

    /**
     * Reverse-geocodes at most one address and stores the fix with it. If the geocoder fails or
     * finds nothing, an Address with only the coordinates is built and the fix is stored with
     * Strings.UNKNOWN.
     */
    public static void setLocation( Location fetchedLocation )
    {
        // Starts empty, so if the geocoder cannot be created or getFromLocation throws, the size
        // test below falls to the coordinates-only branch.
        List<Address> addressList = new ArrayList<>( 0 );
        Geocoder geocoder = null;

        try
        {
            geocoder = new Geocoder( Database.c_database.m_context, Locale.getDefault() );
            // Asks for at most one result for the fix's coordinates.
            addressList = geocoder.getFromLocation( fetchedLocation.getLatitude(), fetchedLocation.getLongitude(), 1 );
        }
        catch( Exception e )
        {
            Log.d( TAG, "Could not get GEOcoder" );
        }

        if( geocoder != null && addressList != null && addressList.size() > 0 )
        {
            Log.d( TAG, "Got GEOcoder" );
            try
            {
                Address address = addressList.get( 0 );
                // A null first entry saves nothing for this fix.
                if( address != null )
                {
                    Log.d( TAG, "Got address..." );
                    String fullAddress = buildFullAddress( address );
                    Log.d( TAG, "Address set: " + fullAddress );
                    saveLocation( fetchedLocation, fullAddress );
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            Log.d( TAG, "No GEOcoder, building address" );
            Address address = new Address( Locale.getDefault() );
            address.setLatitude( fetchedLocation.getLatitude() );
            address.setLongitude( fetchedLocation.getLongitude() );

            Log.d( TAG, "No GEOcoder, now setting locationInfo" );
            // The fix is saved even without an address, so the coordinates are never lost when
            // geocoding fails.
            saveLocation( fetchedLocation, Strings.UNKNOWN );
            Log.d( TAG, "No GEOcoder, locationInfo set" );
        }
    }

    /**
     * Stores the fix with its address as the last location in the database.
     */
    static void saveLocation( Location location, String address )
    {
        // Stores latitude, longitude, accuracy, bearing, address and the fix time from
        // Location.getTime, replacing the previous stored location.
        Database.c_database.setLocation( new LocationInfo( location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getBearing(), address, location.getTime() ) );
    }

    private static void sendPanicResultDialog( int result )
    {
        // The result goes out as a string extra, for example "200" or "-1", so receivers must
        // parse it to compare codes.
        Intent intent =
            new Intent( "com.teltavik.gem.genericclient.panic_complete" ).
                putExtra( "result", "" + result );
        Database.c_database.m_context.sendBroadcast( intent );
    }

    /**
     * Label for log lines only. Any mode other than OK_MODE or PANIC_MODE is reported as template
     * mode.
     */
    private static String getModeString(int mode)
    {
        if(mode == OK_MODE)
        {
          return "OK Mode";
        }
        else if(mode == PANIC_MODE)
        {
          return "PANIC Mode";
        }

        return "TEMPLATE Mode";
    }
}
