/*
 * Mutable holder for one server entry: its address and two flags, SSL and POST. Each flag can be
 * set from a boolean or parsed from a string.
 */
package com.teltavik.gem.libraries;

public class AmsServer {
	private String m_url = "";
	private boolean m_useSsl = false;
	private boolean m_usePost = false;

	public boolean getUseSsl() {
		return m_useSsl;
	}
	public void setUseSsl(boolean usessl) {
		m_useSsl = usessl;
	}

	/**
	 * Boolean.valueOf is true only for "true" in any letter case; null, an empty string or any
	 * other text gives false.
	 */
	public void setUseSsl(String usessl) {
		m_useSsl = Boolean.valueOf(usessl);
	}

	public String getUrl() {
		return m_url;
	}
	public void setUrl(String url) {
		m_url = url;
	}

	public boolean getUsePost() { return m_usePost; }
	public void setUsePost(boolean usepost) {
		m_usePost = usepost;
	}

	public void setUsePost(String usepost) {
		// Only the word "post" in any letter case turns POST on. For example, "POST" gives true,
		// and "get", "" or null give false.
		if (usepost == null || usepost.isEmpty() || !usepost.toLowerCase().equals("post")) {
			m_usePost = false;
		} else {
			m_usePost = true;
		}
	}

}
