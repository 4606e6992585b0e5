/*
 * Holds user-facing text as mutable static fields that start with English defaults and are
 * replaced by loadStrings with the values from the app's string resources for the current
 * configuration. Callers read the fields directly at use time, so anything read before loadStrings
 * runs gets the English default and anything read afterwards gets the loaded text.
 */
package com.teltavik.gem.libraries;

import android.content.Context;

public class Strings {

    /**
     * Labels for the send flow; SEND, SENDING and SENT read as successive states of one action.
     */
    public static String PANIC = "Panic";
    public static String SEND = "Send";
    public static String SENDING = "Sending";
    public static String SENT = "Sent!";
    public static String CANCEL = "Cancel";
    public static String DEFAULT = "Default";
    /**
     * Name shown for the phone's own configuration.
     */
    public static String PHONE_CONFIG_NAME = "None";
    /**
     * Dialog button captions; BUTTON_CANCEL and CANCEL are separate fields with their own
     * resources, so they can differ after loading.
     */
    public static String BUTTON_ADD = "Add";
    public static String BUTTON_CANCEL = "Cancel";
    public static String BUTTON_SAVE = "Save";
    public static String BUTTON_REMOVE = "Remove";
    /**
     * Validation messages for the contact and email server forms.
     */
    public static String NAME_EMPTY_ERROR = "Please enter a name";
    public static String NAME_INVALID = "Please enter a valid name";
    public static String NUMBER_EMPTY_ERROR = "Please enter a phone number";
    public static String NUMBER_INVALID = "Please enter a valid phone number";
    public static String CONTACTS_EMPTY_ERROR = "Please add a contact";
    public static String NO_EMERGENCY_CONTACT_ERROR = "Please select an emergency contact";
    public static String EMAIL_INVALID = "Please enter a valid email address";
    public static String EMPTY_FIELD_ERROR = "Please enter a value";
    public static String EMAIL_SERVER_EMPTY_ERROR = "Please enter a server";
    public static String EMAIL_SERVER_PORT_EMPTY_ERROR = "Please enter a port";
    public static String DOMAIN_EMPTY_ERROR = "Please enter a domain";
    /**
     * Titles for the add and edit dialogs of servers and contacts.
     */
    public static String ADD_EMAIL_SERVER_TITLE = "Add Email Server";
    public static String EDIT_EMAIL_SERVER_TITLE = "Edit Email Server";
    public static String ADD_CONTACT_TITLE = "Add Contact";
    public static String EDIT_CONTACT_TITLE = "Edit Contact";
    /**
     * Prefixes followed by the sender, used to start panic and OK messages.
     */
    public static String PANIC_MESSAGE = "Panic from";
    public static String OK_MESSAGE = "I'm OK from";
    /**
     * Also used as a value, not only as display text: ServiceLocation names its placeholder
     * location after it and compares the looked-up address against it.
     */
    public static String UNKNOWN = "Unknown";
    /**
     * Markers for stale and refreshed location reports.
     */
    public static String STALE = "STALE";
    public static String UPDATE = "UPDATE";
    /**
     * Labels for the location parts of an outgoing message.
     */
    public static String LOCATION_UPDATE = "Location Update";
    public static String APPROX_LOCATION = "Approx Location";
    public static String LOCATION = "Location";
    /**
     * Labels for phone and contact fields; SEC_PHONE is the short form of SECONDARY_PHONE.
     */
    public static String PHONE = "Phone";
    public static String SEC_PHONE = "Sec. Phone";
    public static String SECONDARY_PHONE = "Secondary Phone";
    public static String CONTACT = "Contact";
    public static String CONTACT_PHONE = "Contact Phone";
    public static String EMERGENCY_CONTACT = "Emergency Contact";
    public static String AT = "at";
    /**
     * Titles of the panic and OK alerts.
     */
    public static String PANIC_ALERT = "Panic Alert!";
    public static String OK_ALERT = "OK Notice";
    /**
     * Text shown for the map link in a message.
     */
    public static String LOCATION_LINK = "Click for Map";
    /**
     * Messages for the press count input; the text states a minimum of more than 3 presses.
     */
    public static String TRIGGER_LOW_MSG = "Please enter a count over 3";
    public static String TRIGGER_EMPTY_MSG = "Please enter a press count";
    public static String AMS_FAILED = "Failed to send Panic to an available AMS.";
    public static String LOCATION_TITLE = "Location";

    /**
     * Each field is assigned on its own from context.getResources(), so the order does not matter;
     * if a lookup throws, the fields assigned before it keep their loaded text and the rest keep
     * their earlier values. Calling it again, for example after a locale change, overwrites every
     * field once more.
     */
    public static void loadStrings(Context context) {
        SEND = context.getResources().getString(R.string.send);
        SENDING  = context.getResources().getString(R.string.sending);
        SENT  = context.getResources().getString(R.string.sent);
        PANIC = context.getResources().getString(R.string.panic);
        CANCEL = context.getResources().getString(R.string.cancel);
        DEFAULT = context.getResources().getString(R.string.default_string);
        PHONE_CONFIG_NAME = context.getResources().getString(R.string.phone_config_name);
        BUTTON_ADD = context.getResources().getString(R.string.add_button);
        BUTTON_CANCEL = context.getResources().getString(R.string.cancel_button);
        BUTTON_SAVE = context.getResources().getString(R.string.save_button);
        BUTTON_REMOVE = context.getResources().getString(R.string.remove_button);
        NAME_EMPTY_ERROR = context.getResources().getString(R.string.enter_name_msg);
        NAME_INVALID = context.getResources().getString(R.string.enter_valid_name_msg);
        NUMBER_EMPTY_ERROR = context.getResources().getString(R.string.enter_phone_msg);
        NUMBER_INVALID = context.getResources().getString(R.string.enter_valid_phone_msg);
        CONTACTS_EMPTY_ERROR = context.getResources().getString(R.string.add_contact_msg);
        NO_EMERGENCY_CONTACT_ERROR = context.getResources().getString(R.string.select_emergency_msg);
        EMAIL_INVALID = context.getResources().getString(R.string.enter_valid_email_msg);
        EMPTY_FIELD_ERROR = context.getResources().getString(R.string.enter_value_msg);
        EMAIL_SERVER_EMPTY_ERROR = context.getResources().getString(R.string.enter_server_msg);
        EMAIL_SERVER_PORT_EMPTY_ERROR = context.getResources().getString(R.string.enter_port_msg);
        DOMAIN_EMPTY_ERROR = context.getResources().getString(R.string.enter_domain_msg);
        ADD_EMAIL_SERVER_TITLE = context.getResources().getString(R.string.add_server_button);
        EDIT_EMAIL_SERVER_TITLE = context.getResources().getString(R.string.edit_server_button);
        ADD_CONTACT_TITLE = context.getResources().getString(R.string.add_contact_button);
        EDIT_CONTACT_TITLE = context.getResources().getString(R.string.edit_contact_button);
        PANIC_MESSAGE = context.getResources().getString(R.string.panic_from);
        OK_MESSAGE = context.getResources().getString(R.string.ok_from);
        // ServiceLocation reads this field at call time, so its comparisons use whichever text is
        // current.
        UNKNOWN = context.getResources().getString(R.string.unknown);
        STALE = context.getResources().getString(R.string.stale);
        UPDATE = context.getResources().getString(R.string.update);
        LOCATION_UPDATE = context.getResources().getString(R.string.location_update);
        APPROX_LOCATION = context.getResources().getString(R.string.approx_location);
        LOCATION = context.getResources().getString(R.string.location);
        PHONE = context.getResources().getString(R.string.phone);
        SEC_PHONE = context.getResources().getString(R.string.sec_phone);
        SECONDARY_PHONE = context.getResources().getString(R.string.secondary_phone);
        CONTACT = context.getResources().getString(R.string.contact);
        CONTACT_PHONE = context.getResources().getString(R.string.contact_phone);
        EMERGENCY_CONTACT = context.getResources().getString(R.string.emergency_contact);
        AT = context.getResources().getString(R.string.at);
        PANIC_ALERT = context.getResources().getString(R.string.panic_alert);
        OK_ALERT = context.getResources().getString(R.string.ok_alert);
        LOCATION_LINK = context.getResources().getString(R.string.location_link);
        TRIGGER_LOW_MSG = context.getResources().getString(R.string.trigger_low_msg);
        TRIGGER_EMPTY_MSG = context.getResources().getString(R.string.trigger_empty_msg);
        AMS_FAILED = context.getResources().getString(R.string.ams_failed);
        LOCATION_TITLE = context.getResources().getString(R.string.location_title);
    }
}
