/*
 * Checks a remote XML version file for a newer release, compares it with the
 * Implementation-Version in the jar manifest, and when newer asks the user and opens the download
 * link in the browser. checkForUpdate wraps checkForUpdateInt with a re-entry flag;
 * checkForUpdateInt then skips automatic checks made within an hour of the previous attempt and
 * holds a second flag while it works. The connection uses the proxy details from the settings
 * copy, while the time of a successful check is written to the real settings. Failures are logged,
 * and shown in a dialog only for manual checks.
 */
package Utils;

import Syncronization.Settings.Settings;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AutoUpdate {

	private static Logger _logger = Logger.getLogger("mainlogger");
	private static volatile boolean _checkingForUpdate = false;
	/**
	 * Time of the last attempt, shared by all callers; null until the first check.
	 */
	private static Calendar _prevCheckTime = null;
	private static volatile boolean _isChecking = false;

	/**
	 * Returns false at once while another call is in progress; the finally block clears the flag
	 * on every return or exception.
	 */
	public static boolean checkForUpdate(Component parentComp, boolean isManualCheck, Settings settingsCopy, Settings settingsReal) {
		try {
			if(_isChecking) return false;
			_isChecking = true;
			return checkForUpdateInt(parentComp, isManualCheck, settingsCopy, settingsReal);
		}
		finally {
			_isChecking = false;
		}
	}

	private static boolean checkForUpdateInt(Component parentComp, boolean isManualCheck, Settings settingsCopy, Settings settingsReal) {
		// check if should invoke this...
		if(_prevCheckTime == null){
			// Seeded 24 hours in the past so the first automatic check passes the one-hour
			// throttle.
			_prevCheckTime = new GregorianCalendar();
			_prevCheckTime.add(GregorianCalendar.HOUR, -24);
		}
		// 1000*60*60 = 3,600,000 ms, one hour; manual checks ignore the throttle.
		if(!isManualCheck && (new Date().getTime() - _prevCheckTime.getTimeInMillis()) < 1000*60*60){
			// less than an hour since previous check
			return false;
		}
		if(_checkingForUpdate) {
			// already invoked in another thread...
			return false;
		}
		_checkingForUpdate = true;

		boolean isNewer = false;
		boolean isErrorFound = false;
		try{

			// Holds one protocol taken from the proxy settings; the loop tries each entry,
			// skipping to the next on a TLS handshake or I/O failure and stopping at the first
			// that connects.
			ArrayList<String> protocols = new ArrayList<String>();
			protocols.add(settingsCopy.getProxyServiceProtocol());


			HttpURLConnection connection = null;
			boolean isConnected = false;
			for(String protocol : protocols){

				String xmlUrl = protocol + "://www.update-server.example/version_asm.xml";
				// Proxy environment is set for this URL before the connection is opened so the
				// connection picks it up.
				NetworkingUtils.setProxyEnvironment(settingsCopy, xmlUrl);
				URL url = new URL(xmlUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(30000);
				connection.setConnectTimeout(30000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestProperty("User-Agent", "AweSync.Mail");
				if (settingsCopy.getProxyUseAuth()) {
					NetworkingUtils.setProxyAuthentication(connection, settingsCopy);
				}
				try {
					connection.connect();
					isConnected = true;
				}
				catch(NoSuchElementException ex) {
					_logger.warn(StringUtils.getErrorMessage(ex), ex);
					throw new IOException("Please define correct proxy configuration.");
				}
				catch(SSLHandshakeException ex){
					_logger.warn(StringUtils.getErrorMessage(ex));
					continue;
				}
				catch(IOException ex){
					NetworkingUtils.debugRespHeaders(connection);
					continue;
				}
				break;
			}
			// Reached when every protocol in the list failed to connect.
			if(!isConnected){
				throw new IOException("Can't connect to the server.");
			}

			int respCode;
			
			try{
				respCode = connection.getResponseCode();				
			}
			catch(SocketException ex){
				throw new IOException("Can't connect to proxy server. (" + StringUtils.getErrorMessage(ex) + ")", ex);
			}
			catch(NoSuchElementException ex){
				_logger.warn(StringUtils.getErrorMessage(ex), ex);
				throw new IOException("Please define correct proxy configuration.");
			}
			
			// A 407 means proxy credentials are wrong; HttpURLConnection reports -1 when the reply
			// is not valid HTTP, treated here as a proxy configuration problem.
			if (respCode != HttpURLConnection.HTTP_OK) { // 200 = success
				if (respCode == HttpURLConnection.HTTP_PROXY_AUTH) { // proxy auth required
					throw new IOException("Can't connect to the server. Please define correct proxy credentials.");
				}
				else if (respCode < 0) {
					throw new IOException("Please define correct proxy configuration.");
				}
				else {
					NetworkingUtils.debugRespHeaders(connection);
					throw new IOException("Can't connect to the server. Response: " + connection.getResponseMessage() + " (" + connection.getResponseCode() + ")");
				}
			}

			InputStream inputStream = null;
			try {
				inputStream = connection.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

				// read an answer as string
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder xmlString = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// readLine strips line terminators, so a newline is added back after each
					// line.
					xmlString.append(line).append("\n");
				}
				bufferedReader.close();
				inputStreamReader.close();

				// response processing...
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				// Turns off external entities and external DTD loading so parsing uses only the
				// downloaded text.
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				documentBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				Document document = documentBuilder.parse(new ByteArrayInputStream(xmlString.toString().getBytes("utf-8")));
				String newVersion = "";
				HashMap<String, HashMap<String, String>> urls = new HashMap<String, HashMap<String,String>>();
				HashMap<String, String> descr = new HashMap<String, String>();

				// Only a top-level element named "content" is read; its "version" child gives the
				// version, "url_<os>[_<key>]" children fill urls as os to key to link, and
				// "description_<lang>" children fill descr. For example url_win gives
				// urls["win"][""] and url_mac_x gives urls["mac"]["x"].
				NodeList nodes = document.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node != null && node.getNodeName().equalsIgnoreCase("content")) {
						NodeList subNodes = node.getChildNodes();
						for (int n = 0; n < subNodes.getLength(); n++) {
							Node subNode = subNodes.item(n);
							String name = subNode.getNodeName().toLowerCase();
							if (name.equalsIgnoreCase("version")) {
								// An element without a text child makes getFirstChild return null;
								// the resulting exception lands in the outer catch and is logged.
								newVersion = subNode.getFirstChild().getNodeValue().trim();
							}
							else if (name.startsWith("url_")) {
								String[] namesArr = name.split("_");
								HashMap<String, String> vals = urls.containsKey(namesArr[1]) ? urls.get(namesArr[1]) : new HashMap<String, String>();
								vals.put((namesArr.length >= 3 ? namesArr[2] : ""), subNode.getFirstChild().getNodeValue());
								urls.put(namesArr[1], vals);
							}
							else if (name.startsWith("description_")) {
								descr.put(name.substring("description_".length()), subNode.getFirstChild().getNodeValue());
							}
						}
					}
				}

				// now compare vesions
				if (newVersion.contains(".") && urls.size() > 0 && descr.size() > 0) {
					String[] newVersionArr = newVersion.split("\\.");
					String currentVersion = StringUtils.getManifestAttributes().getValue("Implementation-Version");
					String[] currentVersionArr = currentVersion.split("\\.");
					// Compares numeric parts left to right, missing parts counting as 0. Current
					// 1.2.5 vs new 1.3.0: equal at 1, 2<3 sets isNewer, then 5>0 breaks with
					// isNewer still true. Current 1.3 vs new 1.2.9: 3>2 breaks before isNewer is
					// set. A non-numeric part throws NumberFormatException, handled by the outer
					// catch.
					for (int i = 0; i < Math.max(currentVersionArr.length, newVersionArr.length); i++) {
						int currInt = i < currentVersionArr.length ? Integer.valueOf(currentVersionArr[i]) : 0;
						int newInt = i < newVersionArr.length ? Integer.valueOf(newVersionArr[i]) : 0;
						if (currInt > newInt) {
							break;
						}
						else{ 
							if(currInt < newInt) isNewer = true;
						}						
					}
					// Recorded as soon as the version file is parsed, whether or not a newer
					// version was found or accepted.
					settingsReal.setCheckUpdateLast(new Date());
					
					if (!isNewer) {
						return true; // done, new version not found
					}

					// get current OS
					String system = "";
					// These names match the <os> part of url_ elements; any other OS leaves system
					// empty.
					Settings.CurrentOS.System currentOs = Settings.CurrentOS.get();
					if (currentOs == Settings.CurrentOS.System.WINDOWS) {
						system = "win";
					}
					else if (currentOs == Settings.CurrentOS.System.MAC) {
						system = "mac";
					}
					else if (currentOs == Settings.CurrentOS.System.LINUX) {
						system = "linux";
					}

					// get current language
					String currentLang = "en"; 
					// choose url and description...
					String newDescr = descr.containsKey(currentLang) ? descr.get(currentLang) : (String)((Map.Entry)descr.entrySet().toArray()[0]).getValue();
					String question1 = String.format("New version of AweSync.Mail is detected.\nYour version: %s\nNew version: %s\n%s", currentVersion, newVersion, newDescr);
					String question2 = String.format("Download the new version?");
					int resMsg = JOptionPane.showConfirmDialog(parentComp, question1 + "\n" + question2, "AweSync.Mail Update", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if(resMsg != JOptionPane.OK_OPTION){
						return false;
					}
					// The empty key selects the link from a url_<os> element that has no third
					// part.
					String urlKey = "";

					// If no url exists for this OS, urls.get returns null and the resulting
					// exception goes to the outer catch.
					Desktop.getDesktop().browse(new URI(urls.get(system).get(urlKey)));
					return true;
				}
				else {
					return false;
				}
			}
			finally {
				// Runs on every exit from the parsing block, closing the stream and releasing the
				// connection.
				if (inputStream != null) {
					inputStream.close();
				}
				if(connection != null){
					connection.disconnect();
				}
			}
		}
		catch (Exception ex) {
			isErrorFound = true;
			_logger.warn("Error in AutoUpdate.checkForUpdate: " + StringUtils.getErrorMessage(ex), ex);
			if (isManualCheck) {
				JOptionPane.showMessageDialog(parentComp, StringUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		finally{
			// Updated on every path past the throttle, success or failure, so a failed automatic
			// check also waits an hour before retrying.
			_prevCheckTime.setTime(new Date());
			// Shown after a manual check that found no newer version and no error, including when
			// the XML lacked a version, url or description.
			if(isManualCheck && !isNewer && !isErrorFound){
				JOptionPane.showMessageDialog(parentComp, "No new version available...", "Information", JOptionPane.INFORMATION_MESSAGE);
			}
			_checkingForUpdate = false;
		}
	}
}
