/*
 * Plain mutable record for one contact: name, phone number, email and whether the contact is
 * marked for emergencies.
 */
package com.teltavik.gem.libraries;

public class ContactItem {
	private String m_name = "";
	private String m_number = "";
	private String m_email = "";
	private boolean m_isEmergency = false;

	/**
	 * Fields keep their initial values, empty strings and false, so getters return non-null until
	 * a setter stores null.
	 */
	public ContactItem() {
		
	}
	/**
	 * Stores the arguments as given. Database builds contacts through this constructor from the
	 * stored user-info JSON.
	 */
	public ContactItem(String name, String number, String email, boolean em) {
		m_name = name;
		m_number = number;
		m_email = email;
		m_isEmergency = em;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getEmail() {
		return m_email;
	}

	public void setEmail(String email) {
		m_email = email;
	}

	public String getNumber() {
		return m_number;
	}

	public void setNumber(String number) {
		m_number = number;
	}
	
	public boolean getIsEmergency() {
		return m_isEmergency;
	}

	public void setIsEmergency(boolean em) {
		m_isEmergency = em;
	}
}
