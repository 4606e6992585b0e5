/*
 * Holds a user's panic profile: name, number, home number, contacts, email servers, and two
 * ordered maps of extra fields keyed by field ID. isComplete treats the profile as usable only
 * with a non-empty name and number, at least one contact, and a value for every required field in
 * both maps. The getters return the live lists and maps held in the fields, so changes made
 * through them change this object. The field-value helpers turn an unknown ID into false or an
 * empty string instead of an exception.
 */
package com.teltavik.gem.libraries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Info {
    String m_name = "";
    String m_number = "";
    String m_homeNumber = "";
    ArrayList<ContactItem> m_contacts;
    ArrayList<EmailServerItem> m_emailServers = new ArrayList<EmailServerItem>(0);

    LinkedHashMap<String, ExtraField> m_extraFields = new LinkedHashMap<String, ExtraField>(0);
    /**
     * No constructor assigns this map, so under each of them it starts empty until
     * setSeparatedExtraFields replaces it.
     */
    LinkedHashMap<String, ExtraField> m_separatedExtraFields = new LinkedHashMap<String, ExtraField>(0);

    public Info() {
        m_contacts = new ArrayList<ContactItem>(0);
        m_emailServers = new ArrayList<EmailServerItem>(0);
        m_extraFields = new LinkedHashMap<String, ExtraField>(0);
    }

    public Info(String name, String number, String homeNumber) {
        m_contacts = new ArrayList<ContactItem>(0);
        m_emailServers = new ArrayList<EmailServerItem>(0);
        m_extraFields = new LinkedHashMap<String, ExtraField>(0);

        m_name = name;
        m_number = number;
        m_homeNumber = homeNumber;
    }

    /**
     * Keeps the given list and map references as they are, so the caller's collections become this
     * object's state. isComplete and the contact helpers iterate them, so none of them may be
     * null.
     */
    public Info(String name, String number, String homeNumber, ArrayList<ContactItem> contacts,
                ArrayList<EmailServerItem> emailServers, LinkedHashMap<String, ExtraField> extraFields) {
        m_name = name;
        m_number = number;
        m_homeNumber = homeNumber;
        m_contacts = contacts;
        m_emailServers = emailServers;
        m_extraFields = extraFields;
    }

    public String getName() {
        return m_name;
    }
    public void setName(String name) {
        m_name = name;
    }
    public String getNumber() {
        return m_number;
    }
    public void setNumber(String number) {
        m_number = number;
    }
    public String getHomeNumber() {
        return m_homeNumber;
    }
    public void setHomeNumber(String homeNumber) {
        m_homeNumber = homeNumber;
    }

    public void setContacts(ArrayList<ContactItem> contacts) {
        m_contacts = contacts;
    }

    public ArrayList<ContactItem> getContacts() {
        return m_contacts;
    }

    /**
     * Returns the first contact flagged as emergency, in list order; when none is flagged it
     * returns a new empty ContactItem rather than null.
     */
    public ContactItem getEmergencyContact() {
        for (int i = 0; i < m_contacts.size(); i++) {
            ContactItem contact = m_contacts.get(i);
            if (contact.getIsEmergency()) {
                return contact;
            }
        }
        return new ContactItem();
    }

    /**
     * The name, number and contact checks come first, so a profile that fails them returns false
     * before any extra field is examined.
     */
    public boolean isComplete() {
        if (m_name.isEmpty() || m_number.isEmpty() || m_contacts.size() < 1) {
            return false;
        }

        if (!areExtraFieldsValid()) {
            return false;
        }
        return true;
    }

    private boolean areExtraFieldsValid() {
        // The separated map is checked even when the first map has already failed, because its
        // call sits to the left of the &&; the result is true only if both maps pass.
        boolean isValid = areExtraFieldsValid(getExtraFields().entrySet().iterator());
        // Also validate separated extra fields
        isValid = areExtraFieldsValid(getSeparatedExtraFields().entrySet().iterator()) && isValid;

        return isValid;
    }

    /**
     * Stops at the first required field whose value is null or empty. Fields not marked required
     * pass with any value, and an empty map passes.
     */
    private boolean areExtraFieldsValid(Iterator<Map.Entry<String, ExtraField>> it) {
        while (it.hasNext()) {
            Map.Entry<String, ExtraField> pair = it.next();
            ExtraField field = pair.getValue();

            if (field.isFieldRequired()) {
                String value = field.getFieldValue();
                if (value == null || value.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Numbers are cleaned first when requested and filtered afterwards, so a number that is null
     * or empty after cleaning is dropped; contact order is kept.
     */
    public ArrayList<String> getContactsSMS(boolean cleanNumber) {
        ArrayList<String> contactsSMS = new ArrayList<String>(0);
        for (int i = 0; i < m_contacts.size(); i++) {
            String number = m_contacts.get(i).getNumber();
            if (cleanNumber) {
                number = NumberTools.cleanNumber(number);
            }
            
            if (number != null && !number.isEmpty()) {
               contactsSMS.add(number);
            }            
        }
        return contactsSMS;
    }
    
    public ArrayList<String> getContactsEmail() {
        ArrayList<String> contactsEmail = new ArrayList<String>(0);
        for (int i = 0; i < m_contacts.size(); i++) {
            String email = m_contacts.get(i).getEmail();
            if (email != null && !email.isEmpty()) {
               contactsEmail.add(email);
            }            
        }
        return contactsEmail;
    }

    public ArrayList<EmailServerItem> getEmailServers() {
        return m_emailServers;
    }

    public void setEmailServers(ArrayList<EmailServerItem> emails) {
        m_emailServers = emails;
    }

    public void update(String name, String number, String homeNumber) {
        m_name = name;
        m_number = number;
        m_homeNumber = homeNumber;
    }

    public LinkedHashMap<String, ExtraField> getExtraFields() {
        return m_extraFields;
    }

    public void setExtraFields(LinkedHashMap<String, ExtraField> extraFields) {
        m_extraFields = extraFields;
    }

    /**
     * An unknown ID makes get return null, and the call on it then throws; the catch turns that
     * into false.
     */
    public boolean setExtraFieldValue(String fieldValue, String fieldID) {
        try {
            m_extraFields.get(fieldID).setFieldValue(fieldValue);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * An unknown ID gives an empty string, but a known field whose value is null comes back as
     * null.
     */
    public String getExtraFieldValue(String fieldID) {
        try {
            return m_extraFields.get(fieldID).getFieldValue();
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds one line from display names and values in insertion order. Fields shown as A with
     * value x and B with value y give (A: x, B: y); with no fields the result is empty and has no
     * parentheses.
     */
    public String getExtraFieldValuesString() {
        String fieldString = "";
        Iterator it = getExtraFields().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String key = (String)pair.getKey();
            ExtraField field = (ExtraField) pair.getValue();

            if (fieldString.isEmpty()) {
                fieldString = "(";
            }

            fieldString += field.getFieldDisplayEn() + ": " + field.getFieldValue();

            if (it.hasNext()) {
                fieldString += ", ";
            }
            else {
                fieldString += ")";
            }
        }

        return fieldString;
    }

    ///
    ///  Separated Extra Fields
    ///

    public LinkedHashMap<String, ExtraField> getSeparatedExtraFields() {
        return m_separatedExtraFields;
    }

    public void setSeparatedExtraFields(LinkedHashMap<String, ExtraField> extraFields) {
        m_separatedExtraFields = extraFields;
    }

    /**
     * Uses the same catch-and-report pattern as setExtraFieldValue, applied to the separated map.
     */
    public boolean setSeparatedExtraFieldValue(String fieldValue, String fieldID) {
        try {
            m_separatedExtraFields.get(fieldID).setFieldValue(fieldValue);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public String getSeparatedExtraFieldValue(String fieldID) {
        try {
            return m_separatedExtraFields.get(fieldID).getFieldValue();
        }
        catch (Exception e) {
            return "";
        }
    }
}
