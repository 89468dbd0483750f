/*
 * Checks the update check, proxy authentication, and licence activation and checking against the
 * local Google server from StandIns, which also answers for the update and licence hosts. The
 * update check shows dialogs, so a Swing timer finds each showing option pane, records its message
 * in _shown and answers Cancel, and the tests run without a user. The class shares one home and
 * one server, and the timer stops after each test. writeVersion changes the version file the
 * server returns between checks.
 */
package Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Syncronization.Settings.Settings;

import Utils.License.License;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.Authenticator;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.jar.Attributes;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.StandIns;

/** The update check against the update host and activation against the licence host, both through the Google stand-in. */
public class UpdateAndLicenceTest {

	/**
	 * Data folder of the server, where writeVersion puts the file the update check downloads.
	 */
	private static File _googleData;
	/** Texts of the dialogs the code showed; each is answered with Cancel. */
	private final StringBuilder _shown = new StringBuilder();
	/**
	 * Fires every 100 ms on the Swing event thread, where the dialogs run.
	 */
	private final Timer _answer = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					// a dialog still showing after its answer is answered again (a new value fires again), not counted again
					if (!Integer.valueOf(JOptionPane.CANCEL_OPTION).equals(pane.getValue()))
						_shown.append(pane.getMessage()).append('\n');
					// Setting UNINITIALIZED_VALUE first turns the following CANCEL_OPTION into a
					// change, so the pane fires its value event even if it already held Cancel.
					pane.setValue(JOptionPane.UNINITIALIZED_VALUE);
					pane.setValue(JOptionPane.CANCEL_OPTION);
				}
		}
	});

	@BeforeClass
	public static void setUp() throws Exception {
		StandIns.newHome();
		_googleData = StandIns.startGoogle().getDataFolder();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		StandIns.stop();
	}

	@After
	public void stopAnswering() {
		_answer.stop();
	}

	private void writeVersion(String version) throws Exception {
		Files.write(new File(_googleData, "version_asm.xml").toPath(), ("<content><version>" + version
				+ "</version><url_linux>http://www.update-server.example/d</url_linux><description_en>d</description_en></content>")
				.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void updateCheckOffersNewerVersionAndRecordsCheck() throws Exception {
		// tests run without the program's jar: give the cached manifest the version the build writes
		Attributes manifest = StringUtils.getManifestAttributes();
		if (manifest.getValue("Implementation-Version") == null)
			manifest.putValue("Implementation-Version", "1.0.0");
		Settings settings = StandIns.settings();
		_answer.start();

		writeVersion("9.0.0");
		// A higher version on the server shows the offer with the new version and returns false.
		assertFalse(AutoUpdate.checkForUpdate(null, true, settings, settings));
		assertTrue(_shown.toString(), _shown.toString().contains("New version: 9.0.0"));

		// The version the program runs brings the "No new version" message and true, and the time
		// of the check is saved, here within the last minute.
		writeVersion(manifest.getValue("Implementation-Version"));
		assertTrue(AutoUpdate.checkForUpdate(null, true, settings, settings));
		assertTrue(_shown.toString(), _shown.toString().endsWith("No new version available...\n"));
		assertTrue(System.currentTimeMillis() - settings.getCheckUpdateLast().getTime() < 60000);
	}

	@Test
	public void unreachableOrUntrustedUpdateHostIsAnError() throws Exception {
		Settings settings = StandIns.settings();
		_answer.start();
		// the JVM's own trust store does not know the stand-in's certificate: no plain http after it
		writeVersion("9.0.0");
		// The current default factory is kept and put back in finally, so later tests use it
		// again.
		SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		try {
			assertFalse(AutoUpdate.checkForUpdate(null, true, settings, settings));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
		}
		// Proxy port 1 makes the connection fail, the second error case.
		settings.setProxyPort("1");
		assertFalse(AutoUpdate.checkForUpdate(null, true, settings, settings));
		String error = "java.io.IOException: Can't connect to the server.\n";
		// Both failures show the same message, one dialog each.
		assertEquals(error + error, _shown.toString());
	}

	@Test
	public void proxyCredentialsAreGivenToTheProxyAlone() throws Exception {
		Settings settings = StandIns.settings();
		settings.setProxyUseAuth(true);
		settings.setProxyUsername("proxy-user");
		settings.setProxyPassword("proxy-secret");
		// The finally block turns the proxy off and applies the settings again, so later tests do
		// not run with these credentials.
		NetworkingUtils.setProxyEnvironment(settings, "https://www.google.com");
		try {
			// A proxy asking for credentials gets the configured user, while a server asking gets
			// null.
			assertEquals("proxy-user", Authenticator.requestPasswordAuthentication("127.0.0.1", null, 8080, "http", "",
					"basic", null, Authenticator.RequestorType.PROXY).getUserName());
			assertNull(Authenticator.requestPasswordAuthentication("www.update-server.example", null, 443, "https", "",
					"basic", new URL("https://www.update-server.example/"), Authenticator.RequestorType.SERVER));
		} finally {
			settings.setProxyUse(false);
			NetworkingUtils.setProxyEnvironment(settings, "");
		}
	}

	@Test
	public void activationIsRefusedByLicenceHost() throws Exception {
		Settings settings = StandIns.settings();
		settings.setNotesUserCanon("CN=John Smith/O=Example");
		settings.setSerialKey("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY");
		try {
			License.activate(settings, true);
			fail();
		} catch (License.BadKeyException ex) {
		}
		// A new Settings reads the file, showing that the refused key was not saved.
		assertEquals("", new Settings().getSerialKey());
		assertTrue(settings.isTrial());
	}

	@Test
	public void keyPairWrittenIntoTheSettingsFileFailsTheLicenceCheck() throws Exception {
		String user = "CN=John Smith/O=Acme";
		File settingsFile = new File(Settings.getSettingsFilePath(""));
		// A settings file with keys typed in by hand, not gained by activation, must fail the
		// check.
		Files.write(settingsFile.toPath(), ("Lotus.UserCanonical=" + user
				+ "\nLicense.SerialKey=X\nLicense.LicenseKey=Y\nLicense.AllKeys=" + user + "~$~X~$~Y\n")
				.getBytes(StandardCharsets.UTF_8));
		try {
			License.check(new Settings());
			fail();
		} catch (License.ActivationException ex) {
		} finally {
			// Deleted in finally, so later tests start without this file.
			settingsFile.delete();
		}
	}

	@Test
	public void expiredTrialFailsTheLicenceCheck() throws Exception {
		Settings settings = new Settings();
		// A fresh trial passes; moved back fifteen days it is past its 14 days and the check
		// throws TrialException.
		License.check(settings);
		settings.checkTrialDate(new Date(System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000));
		try {
			License.check(settings);
			fail();
		} catch (License.TrialException ex) {
		}
	}
}
