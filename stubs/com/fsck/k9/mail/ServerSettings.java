package com.fsck.k9.mail;

/**
 * Stand-in for the mail library's server settings (com.fsck.k9.mail.ServerSettings): where and
 * how to reach the incoming (IMAP) or outgoing (SMTP) server, kept in the account as a URI.
 */
public class ServerSettings {

	public enum Type {
		IMAP, SMTP
	}

	public final Type type;
	public final String host;
	public final int port;
	public final ConnectionSecurity connectionSecurity;
	public final String username;
	public final String password;

	public ServerSettings(Type type, String host, int port, ConnectionSecurity connectionSecurity,
			String username, String password) {
		this.type = type;
		this.host = host;
		this.port = port;
		this.connectionSecurity = connectionSecurity;
		this.username = username;
		this.password = password;
	}

	/** The URI the account keeps: imap[+ssl+]://user:password@host:port (user and password encoded). */
	public String toUri() {
		try {
			String scheme = type.name().toLowerCase() + (connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "+ssl+" : "");
			return scheme + "://" + java.net.URLEncoder.encode(username, "UTF-8") + ":"
					+ java.net.URLEncoder.encode(password, "UTF-8") + "@" + host + ":" + port;
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads a URI written by toUri. */
	public static ServerSettings decode(String uri) {
		try {
			int schemeEnd = uri.indexOf("://");
			String scheme = uri.substring(0, schemeEnd);
			String rest = uri.substring(schemeEnd + 3);
			int at = rest.lastIndexOf('@');
			String[] credentials = rest.substring(0, at).split(":", 2);
			String hostPort = rest.substring(at + 1);
			int colon = hostPort.lastIndexOf(':');
			Type type = scheme.startsWith("smtp") ? Type.SMTP : Type.IMAP;
			ConnectionSecurity security = scheme.endsWith("+ssl+") ? ConnectionSecurity.SSL_TLS_REQUIRED : ConnectionSecurity.NONE;
			return new ServerSettings(type, hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)), security,
					java.net.URLDecoder.decode(credentials[0], "UTF-8"), java.net.URLDecoder.decode(credentials[1], "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
