/*
 * Static helpers for the HTTP side of the client. They list usable network interfaces, write the
 * JVM-wide http and https proxy system properties and default Authenticator from Settings, install
 * a default SSL socket factory, and log a connection's response headers and error body. The proxy
 * methods change global System properties and the global Authenticator, so every connection opened
 * afterwards in the process is affected. setProxyEnvironment hands off to resetProxyEnvironment
 * when proxy use is turned off, so one call always leaves the environment matching the settings.
 */
package Utils;

import Syncronization.Settings.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

public class NetworkingUtils {
	private static Logger _logger = Logger.getLogger("mainlogger");

	/**
	 * Keeps the display names of interfaces that are up, not loopback and not virtual
	 * (sub-interfaces); an empty list means none qualified, and a failed interface query surfaces
	 * as SocketException.
	 */
	public static ArrayList<String> getInterfaces() throws SocketException {
		ArrayList<String> res = new ArrayList<String>();
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while(interfaces.hasMoreElements()) {
			NetworkInterface currentInterface = interfaces.nextElement();
			if(currentInterface.isUp() && !currentInterface.isLoopback() && !currentInterface.isVirtual()) {
				res.add(currentInterface.getDisplayName());
			}
		}
		return res;
	}
	/**
	 * Answers only requests the JVM makes on behalf of a proxy; origin-server challenges get null,
	 * so the proxy pair is never offered to a site.
	 */
	public static class SimpleAuthenticator extends Authenticator {
	    private String username, password;
	    public SimpleAuthenticator(String username, String password) {
	        this.username = username;
	        this.password = password;
	    }
	    protected PasswordAuthentication getPasswordAuthentication() {
	        if (getRequestorType() != RequestorType.PROXY) {
	            return null;
	        }
	        return new PasswordAuthentication(username, password.toCharArray());
	    }
	}
    
    /**
     * Sets the same keys for both protocols. In system-proxy mode, host and port come from the
     * default ProxySelector for targetSite; otherwise they come from Settings and system proxy use
     * is removed.
     */
    public static void setProxyEnvironment(Settings settings, String targetSite) {
    	if (!settings.getProxyUse()) {
    		resetProxyEnvironment();
    		return;
    	}
    	
        Properties props= System.getProperties();
        String[] protocols = {"http", "https"};
        
    	for (String protocol : protocols) {
            props.put(protocol + ".proxySet", "true");	
            
            String proxyHost = "";
            int proxyPort = 0;
            
        	if (settings.getProxyUseIE()) {
                props.put("java.net.useSystemProxies", "true");
                try {
                    List<Proxy> proxyList = ProxySelector.getDefault().select(new URI(targetSite));

                    for (Proxy proxy : proxyList) {
                        // DIRECT and SOCKS entries are skipped; if several HTTP proxies are
                        // listed, the later one overwrites the earlier, and if none qualify, host
                        // stays empty and port stays 0.
                        if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                            InetSocketAddress address = (InetSocketAddress) proxy.address();
                            proxyHost = address.getHostName();
                            proxyPort = address.getPort();
                        }
                    }
                } catch (URISyntaxException e) {
                    // A malformed targetSite only prints the trace, leaving host empty and port 0
                    // rather than failing the call.
                    e.printStackTrace();
                }
        	} else {
                props.remove("java.net.useSystemProxies");
        		proxyHost = settings.getProxyServer();
        		proxyPort = settings.getProxyPort();
        	}
        	
	        // Written even when unresolved, so port 0 is stored as the string "0".
	        props.put(protocol + ".proxyHost", proxyHost);
	        props.put(protocol + ".proxyPort", String.valueOf(proxyPort));
    	}
        
    	// The authenticator is installed process-wide and answers every proxy credential request
    	// with the configured pair.
    	if (settings.getProxyUseAuth()) {
	        try {
	            Authenticator.setDefault(new SimpleAuthenticator(settings.getProxyUsername(), settings.getProxyPassword()));
	        } catch (Exception err) {
	        }
    	}
    }    

    /**
     * Undoes setProxyEnvironment: marks both protocols as proxy-free, removes host, port, user and
     * password keys, turns system proxies off and clears the default Authenticator so no
     * credentials are offered.
     */
    private static void resetProxyEnvironment() {
        Properties props= System.getProperties();
        String[] protocols = {"http", "https"};
        
    	for (String protocol : protocols) {
            props.put(protocol + ".proxySet", "false");
            props.remove(protocol + ".proxyHost");
            props.remove(protocol + ".proxyPort");
            props.remove(protocol + ".proxyUser");
            props.remove(protocol + ".proxyPassword");
    	}
    	
        props.put("java.net.useSystemProxies", "false");
        Authenticator.setDefault(null);
    }

    
    static void setProxyAuthentication(HttpURLConnection connection, Settings settings) throws IOException {
    }

    /**
     * Passing null key and trust managers makes the context use the platform defaults; the
     * resulting factory becomes the default for every HttpsURLConnection created later.
     */
    public static void initSslProtocol() {
    	
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new java.security.SecureRandom());
		} catch (Exception e) {
			_logger.debug("Error in initSslProtocol: " + StringUtils.getErrorMessage(e));
		}

		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

	/**
	 * Debug logging in two independent try blocks, so a header failure is logged as a warning and
	 * the body is still attempted; a null or empty header map, however, returns before the body is
	 * read.
	 */
	public static void debugRespHeaders(HttpURLConnection connection) {
		try {
	        Map<String, List<String>> headers = connection.getHeaderFields();
			if (headers == null || headers.size() <= 0) {
				return;
			}
			
			StringBuilder headersTxt = new StringBuilder();
	        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
	        	if (headersTxt.length() > 0) {
	        		headersTxt.append("; ");
	        	}
	        	
	        	// HttpURLConnection stores the status line under a null key, so it prints as just
	        	// [HTTP/1.1 404 Not Found] with no name.
	        	if (header.getKey() != null) {
		        	headersTxt.append(header.getKey() + ":");
	        	}
	        	
	        	headersTxt.append("[");
	        	for (int i = 0; i < header.getValue().size(); i++) {
	        		if (i > 0) {
	        			headersTxt.append(", ");
	        		}
	        		
	        		headersTxt.append(header.getValue().get(i));
	        	}
	        	headersTxt.append("]");
	        }
	        
			_logger.debug("Response headers: " + headersTxt);
		} catch (Throwable ex) {
			_logger.warn("Can't get response headers.", ex);
		}

		try {
			InputStream errorStream = connection.getErrorStream();
			// Null when the request did not fail or the server sent no body; nothing further is
			// logged then.
			if (errorStream == null) {
				return;
			}
			
	        byte[] buffer = new byte[1024];
	        int read;
	        
	        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
	        
	        // The size cap is checked before each write, so up to 1023 bytes past 200,000 can be
	        // kept, e.g. 199,999 plus a full 1024-byte read gives 201,023.
	        while ((read = errorStream.read(buffer)) > 0 && bodyBytes.size() < 200 * 1000) {
	            bodyBytes.write(buffer, 0, read);
	        }
	        errorStream.close();

			// Base64 keeps binary or oddly encoded bodies intact in the log.
			_logger.debug("Resp body: " + org.apache.commons.codec.binary.Base64.encodeBase64String(bodyBytes.toByteArray()));
		} catch (Exception ex) {
			_logger.warn("Can't get response body.", ex);
		}
		
	}
	
}
