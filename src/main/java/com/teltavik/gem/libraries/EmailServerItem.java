/*
 * Mutable settings for one outgoing mail server: host, port, credentials, sender address and an
 * SSL flag. Database fills it from the profile's "emailServers" entries.
 */
package com.teltavik.gem.libraries;

public class EmailServerItem {
	private String m_server = "";
	/**
	 * Port 25 and SSL off are the defaults kept by the no-argument constructor.
	 */
	private int m_port = 25;
	private String m_user = "";
	private String m_pass = "";
	private boolean m_useSSL = false;
	private String m_from = "";

	public EmailServerItem() {
		
	}

	/**
	 * The setters only assign, so their order does not matter. Callers must pass "from" before
	 * useSSL, as Database does, because the two differ in type and swapping them will not compile.
	 */
	public EmailServerItem(String server, int port, String user, String pass, String from, boolean useSSL) {
		this.setServer(server);
		this.setPort(port);
		this.setUser(user);
		this.setPass(pass);
		this.setUseSSL(useSSL);
		this.setFrom(from);
	}

	public String getServer() {
		return m_server;
	}
	public void setServer(String server) {
		m_server = server;
	}

	public int getPort() {
		return m_port;
	}
	public void setPort(int port) {
		m_port = port;
	}

	public String getUser() {
		return m_user;
	}
	public void setUser(String user) {
		m_user = user;
	}

	public String getPass() {
		return m_pass;
	}
	public void setPass(String pass) {
		m_pass = pass;
	}


	public boolean getUseSSL() {
		return m_useSSL;
	}
	public void setUseSSL(boolean useSSL) {
		m_useSSL = useSSL;
	}
	
	public String getFrom() {
		return m_from;
	}
	public void setFrom(String from) {
		m_from = from;
	}
}
