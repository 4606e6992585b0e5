/*
 * Mutable description of one extra form field: English and French display labels, a tag, a
 * required flag and the entered value. getFieldDisplay picks the label for a language code.
 */
package com.teltavik.gem.libraries;

public class ExtraField {
	
	private String m_fieldDisplayEn = "";
	private String m_fieldDisplayFr = "";
	private String m_fieldTag = "";
	private boolean m_fieldRequired = false;
	/**
	 * Holds the entered value, kept apart from the display labels and the tag.
	 */
	private String m_fieldValue = "";

	public String getFieldDisplayEn() {
		return m_fieldDisplayEn;
	}
	
	public void setFieldDisplayEn(String fieldDisplay) {
		m_fieldDisplayEn = fieldDisplay;
	}
	
	public String getFieldDisplayFr() {
		return m_fieldDisplayFr;
	}
	
	public void setFieldDisplayFr(String fieldDisplay) {
		m_fieldDisplayFr = fieldDisplay;
	}

	public String getFieldTag() {
		return m_fieldTag;
	}
	
	public void setFieldTag(String fieldTag) {
		m_fieldTag = fieldTag;
	}
	
	public boolean isFieldRequired() {
		return m_fieldRequired;
	}
	
	public void setFieldRequired(boolean fieldRequired) {
		m_fieldRequired = fieldRequired;
	}
	
	/**
	 * Exact, case-sensitive match: "fr" gives the French label, while "en", "FR" or any other code
	 * gives the English one. A null code throws NullPointerException.
	 */
	public String getFieldDisplay(String lang) {
		if (lang.equals("en"))
			return this.getFieldDisplayEn();
		else if (lang.equals("fr"))
			return this.getFieldDisplayFr();
		else 
			return this.getFieldDisplayEn();
	}

	public String getFieldValue() {
		return m_fieldValue;
	}

	public void setFieldValue(String value) {
		m_fieldValue = value;
	}
}
