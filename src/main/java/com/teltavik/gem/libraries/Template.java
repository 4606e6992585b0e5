/*
 * Plain holder for a named message template with a type code, which defaults to OTHER_TEMPLATE.
 */
package com.teltavik.gem.libraries;

public class Template{
	public static final int PANIC_TEMPLATE = 0;
	public static final int OK_TEMPLATE = 1;
	/**
	 * No type uses 2; a new Template is OTHER until setType changes it.
	 */
	public static final int OTHER_TEMPLATE = 3;

	private String m_name = "";
	private String m_template = "";
	private int m_type = OTHER_TEMPLATE;
	
	
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		m_name = name;
	}
	public String getTemplate() {
		return m_template;
	}
	public void setTemplate(String template) {
		m_template = template;
	}
	public int getType() {
		return m_type;
	}
	public void setType(int type) {
		m_type = type;
	}
	
}
