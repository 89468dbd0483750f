package Utils.Google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Syncronization.Pushers.GmailApiPusher;
import Syncronization.Settings.Settings;
import Syncronization.SyncFilesToGoogle;

import Utils.Google.Services.GoogleAuthHelper;

import com.google.api.client.auth.oauth2.Credential;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GoogleStandIn;

/**
 * Sign-in and Gmail labels through the program's own code, against the Google stand-in running
 * in-process as the proxy of the program's network settings.
 */
public class GoogleSignInTest {

	private static final String ACCOUNT = "user@example.com";
	private static GoogleStandIn _standIn;
	private static Proxy _proxy;
	private static String _userHome;
	private static SSLSocketFactory _sslFactory;

	@BeforeClass
	public static void setUp() throws Exception {
		_userHome = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("signintest").toString());
		_standIn = GoogleStandIn.start(0, Files.createTempDirectory("googledata").toFile(), ACCOUNT);
		_proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", _standIn.getPort()));
		// What -Djavax.net.ssl.trustStore=<data>/standin-trust.p12 does for the program.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(_standIn.getDataFolder() + "/standin-trust.p12")) {
			trust.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		_sslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		_standIn.close();
		HttpsURLConnection.setDefaultSSLSocketFactory(_sslFactory);
		for (String protocol : new String[] {"http", "https"}) {
			System.clearProperty(protocol + ".proxySet");
			System.clearProperty(protocol + ".proxyHost");
			System.clearProperty(protocol + ".proxyPort");
		}
		System.setProperty("user.home", _userHome);
	}

	/** Settings > Network: the stand-in as proxy, self-signed certificates allowed; own OAuth client. */
	private static Settings settings() throws Exception {
		Settings settings = new Settings();
		settings.setProxyUse(true);
		settings.setProxyUseIE(false);
		settings.setProxyServer("127.0.0.1");
		settings.setProxyPort(String.valueOf(_standIn.getPort()));
		settings.setAllowSelfSignedCert(true);
		settings.setGoogleOAuthUseDefault(false);
		settings.setGoogleClientID("test-client.apps.example");
		settings.setGoogleClientSecret("test-secret");
		return settings;
	}

	/** Runs the program's sign-in and opens the printed address as a browser would, through the proxy. */
	private static Credential signIn(final Settings settings) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			Future<Credential> credential = exec.submit(new Callable<Credential>() {
				public Credential call() throws Exception {
					return GoogleAuthHelper.createServiceInitiator(settings, true, true, null);
				}
			});
			Pattern address = Pattern.compile("^\\s+(https://\\S+)$", Pattern.MULTILINE);
			Matcher m = address.matcher("");
			for (int i = 0; i < 200 && !credential.isDone() && !m.reset(printed.toString()).find(); i++)
				Thread.sleep(100);
			if (!credential.isDone()) {
				HttpURLConnection page = (HttpURLConnection) new URL(m.group(1)).openConnection(_proxy);
				page.setInstanceFollowRedirects(false);
				assertEquals(302, page.getResponseCode());
				HttpURLConnection receiver = (HttpURLConnection) new URL(page.getHeaderField("Location")).openConnection(_proxy);
				assertEquals(200, receiver.getResponseCode());
			}
			return credential.get(30, TimeUnit.SECONDS);
		} finally {
			System.setOut(out);
			exec.shutdownNow();
		}
	}

	@Test
	public void signInLearnsAccountEmail() throws Exception {
		Settings settings = settings();
		Credential credential = signIn(settings);
		assertNotNull(credential.getAccessToken());
		assertEquals(ACCOUNT, settings.getImapUser());
	}

	@Test
	public void gmailPusherCreatesNestedLabel() throws Exception {
		Settings settings = settings();
		SyncFilesToGoogle sync = new SyncFilesToGoogle(null, settings, signIn(settings), null, "test");
		GmailApiPusher pusher = new GmailApiPusher(null, sync, null, null, settings, "test");
		assertTrue(pusher.getImapFolders()[0].startsWith(Settings.getDefaultMainGoogleFolderName() + "|"));

		// The parent label is created first.
		assertEquals("Work / Project|Label_2", pusher.createImapFolderIfMissing(settings, null, "Work / Project"));
		assertArrayEquals(new String[] {"Work|Label_1", "Work / Project|Label_2"}, pusher.getImapFolders());
	}
}
