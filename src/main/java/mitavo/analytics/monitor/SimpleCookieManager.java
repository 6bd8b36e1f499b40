package mitavo.analytics.monitor;

import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

class SimpleCookieManager {

	private final static String COOKIE = "Cookie";
	private final static String SET_COOKIE = "Set-Cookie";
	private final static String SET_COOKIE_SEPARATOR = "; ";
	private final static String COOKIE_VALUE_DELIMITER = ";";

	private final static String PATH = "path";
	private final static String EXPIRES = "expires";

	private final static String DATE_FORMAT = "EEE, dd-MMM-yyyy hh:mm:ss z";
	
	/** The key is the domain we received it from, and the <b>value</b> is the cookies as
	 * described by {@link #tryStoreCookies(URLConnection)}. */
	private HashMap<String, HashMap<String, HashMap<String, String>>> m_domains;
	private final ILogAnalyticsMonitor m_log;
	private DateFormat dateFormat;
	private final static char DOT = '.';
	private final static char NAME_VALUE_SEPARATOR = '=';

	SimpleCookieManager(ILogAnalyticsMonitor log) {
		m_log = log;
		m_domains = new HashMap<String, HashMap<String,HashMap<String,String>>>();
		dateFormat = new SimpleDateFormat(DATE_FORMAT);
	}

	/**
	 * Intention is the hosting server's path is starts with the cookies path.
	 * @param cookiePath A cookies path
	 * @param serverPath A hosting servers path
	 * */
	private boolean comparePaths(String cookiePath, String serverPath) {
		if(cookiePath == null)
			return true;
		
		if(cookiePath.equals("/"))
			return true;
			
		// This is a plain prefix test. Cookie path "/a" also matches server path "/ab".
		return serverPath.regionMatches(0, cookiePath, 0, cookiePath.length());
	}

	/** Example: www.foo.bar.com will return foo.bar.com */
	private String getDomainFromHost(String host) {
		if(host.indexOf(DOT) != host.lastIndexOf(DOT)) {
			return host.substring(host.indexOf(DOT) + 1);
		}
		else {
			return host;
		}
	}

	private boolean isNotExpired(String dateAsStr) {
		if(dateAsStr == null)
			return true;
		boolean returnValue = true;
		Date now = new Date();
		try {
			Date expires = dateFormat.parse(dateAsStr);
			// A cookie whose expiry has passed is skipped when sending, but it stays in m_domains.
			if (now.compareTo(expires) > 0) {
				returnValue = false;
			}
		} catch (ParseException e) {
			// Unparsable date, the cookie will be lost...
			returnValue = false;
		}
		return returnValue;
	}
	
	@Override
	public String toString() {
		return "Cookies for " + m_domains.size() + " domain" + ((m_domains.size() == 1) ? "" : "s");
	}

	/**
	 * Tries reading the cookies from <code>connection</code>. 
	 * 
	 * <p>
	 * From the <code>connection</code>, we extract the value of
	 * each cookie by name. A later cookie of the same name
	 * replaces an earlier one.
	 *  
	 * <p>
	 * <b>This method never throws</b>, it swallows all exceptions.
	 * 
	 * @see #trySetCookies(URLConnection)
	 * 
	 * @param connection A server response
	 */
	void tryStoreCookies(URLConnection connection) {
		try {
			String host = connection.getURL().getHost();
			String domain = getDomainFromHost(host);
			HashMap<String, HashMap<String, String>> cookies;
			if (m_domains.containsKey(domain)) {
				cookies = m_domains.get(domain);
			} else {
				cookies = new HashMap<String, HashMap<String, String>>();
				m_domains.put(domain, cookies);
			}
			// Header field keys are read starting at index 1
			int i = 1;
			String headerKey;
			// Index 0 can hold the status line with a null key, so the loop starts at 1 and stops
			// at the first missing key, ending the walk over all headers.
			while ((headerKey = connection.getHeaderFieldKey(i)) != null) {
				if (headerKey.equalsIgnoreCase(SET_COOKIE)) {
					HashMap<String, String> attributes = new HashMap<String, String>();
					StringTokenizer st = new StringTokenizer(connection.getHeaderField(i), COOKIE_VALUE_DELIMITER);

					if (st.hasMoreTokens()) {
						String token = st.nextToken(); 
						// The first token is name=value. The value is stored in attributes under
						// the cookie name itself, which is how trySetCookies reads it back. A
						// token without '=' throws here and the catch below drops the rest of the
						// response.
						String name = token.substring(0, token.indexOf(NAME_VALUE_SEPARATOR));
						attributes.put(name, token.substring(token.indexOf(NAME_VALUE_SEPARATOR)+ 1, token.length()));
						cookies.put(name, attributes);
					}

					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						// A flag attribute such as Secure or HttpOnly has no value and is not kept.
						if (token.indexOf(NAME_VALUE_SEPARATOR) < 0) continue;
						// Attribute names lose the leading space of the "; " separator and are
						// lower-cased, so PATH and EXPIRES match any case.
						attributes.put(token.substring(0, token.indexOf(NAME_VALUE_SEPARATOR)).trim().toLowerCase(), token.substring(token.indexOf(NAME_VALUE_SEPARATOR)+ 1,token.length()));
					}
				}
				i++;
			}
		} catch (Throwable t) {
			m_log.logMessage("Failed to read cookies from http request, this is an internal issue");
		}
	}

	/**
	 * Tries to set the cookies that matches.
	 * <ul>
	 * <li><code>connection</code> Has the path that the cookie initially was assigned to. </li>
	 * <li><code>connection</code> Has a host that match the same domain as provided.</li>
	 * <li>the current moments does not exceed the cookies "expires" date.</li>
	 * </ul>
	 * 
	 * <p>If one of the rules above is not satisfied, the current cookie is
	 * not returned. 
	 *  
	 * @see #tryStoreCookies(URLConnection)
	 * 
	 * @param connection The connection to the server for setting the cookie 
	 */
	public void trySetCookies(URLConnection connection) {
		try {
			URL url = connection.getURL();
			String domain = getDomainFromHost(url.getHost());
			String path = url.getPath();
			HashMap<String, HashMap<String, String>> domainSpecific = m_domains.get(domain);
			if (domainSpecific != null) {
				StringBuffer value = new StringBuffer();
				Iterator<String> it = domainSpecific.keySet().iterator();
				while (it.hasNext()) {
					String cookieName = it.next();
					HashMap<String, String> attributes = domainSpecific.get(cookieName);
					if (comparePaths(attributes.get(PATH), path) &&  isNotExpired(attributes.get(EXPIRES))) {
						value.append(cookieName);
						value.append(NAME_VALUE_SEPARATOR);
						value.append(attributes.get(cookieName));

						// The separator depends on whether more names follow, not on whether they
						// pass the filters. A skipped last cookie can leave a trailing "; ".
						if (it.hasNext()) {
							value.append(SET_COOKIE_SEPARATOR);
						}
					}
				}
				// The header is set even when no cookie matched, giving an empty Cookie value.
				connection.setRequestProperty(COOKIE, value.toString());
			}
		} catch (Throwable e) {
			m_log.logMessage("Failed to assign cookies to http request, this is an internal issue.");
		}
	}
}
