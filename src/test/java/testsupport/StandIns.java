package testsupport;

import static org.junit.Assert.assertEquals;

import Syncronization.Settings.Settings;

import Utils.Google.Services.GoogleAuthHelper;
import Utils.LotusHelper;

import com.google.api.client.auth.oauth2.Credential;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Iterator;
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

import standin.GoogleStandIn;

/**
 * Test set-up shared by the tests that run the program's code against the stand-ins: a temporary
 * home (the program's data folder) with a copy of the sample Notes data folder, the Google stand-in
 * running in-process as the proxy of the program's network settings, and the program's sign-in.
 */
public class StandIns {

	public static final String ACCOUNT = "user@example.com";
	public static final String NOTES_PASSWORD = "notes123";

	private static GoogleStandIn _google;
	private static File _firstData;
	private static Proxy _proxy;
	private static SSLSocketFactory _sslFactory;
	private static String _prevHome;
	private static String _prevDataDir;

	/** The password of the program's stored values, which MainForm sets at start; a test value here. */
	public static void setEncryptionKey() {
		System.setProperty("Application.SysInfo", "test key");
	}

	/** A new temporary home with the sample Notes data folder copied in; returns the Notes data folder. */
	public static File newHome() throws Exception {
		setEncryptionKey();
		File home = Files.createTempDirectory("home").toFile();
		File dataDir = new File(home, "notesdata");
		Path src = Paths.get("stubs", "notesdata");
		for (Iterator<Path> it = Files.walk(src).iterator(); it.hasNext();) {
			Path path = it.next();
			Files.copy(path, dataDir.toPath().resolve(src.relativize(path).toString()));
		}
		if (_prevHome == null) {
			_prevHome = System.getProperty("user.home");
			_prevDataDir = System.getProperty("notes.datadir", "");
		}
		System.setProperty("user.home", home.getPath());
		System.setProperty("notes.datadir", dataDir.getPath());
		LotusHelper.recycleSession(true);
		return dataDir;
	}

	/** Starts the Google stand-in on a free port, trusting its certificate as the README's JVM option does. */
	public static GoogleStandIn startGoogle() throws Exception {
		// GData registers its default versions when the Service class loads; that must happen here,
		// as in the program's own process, not inside the in-process Contacts stand-in's version scope.
		com.google.gdata.client.Service.getVersion();
		File data = Files.createTempDirectory("googledata").toFile();
		// keytool is slow: the certificate made at the first start is copied to later data folders
		if (_firstData != null)
			for (String store : new String[] {"standin.p12", "standin-trust.p12"})
				Files.copy(new File(_firstData, store).toPath(), new File(data, store).toPath());
		_google = GoogleStandIn.start(0, data, ACCOUNT);
		_firstData = _firstData == null ? data : _firstData;
		_proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", _google.getPort()));
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(_google.getDataFolder() + "/standin-trust.p12")) {
			trust.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		_sslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		return _google;
	}

	/**
	 * Copies the template index res/Messages.db, which the program takes from its folder, from the
	 * classpath to the index file of the sample mail database and ACCOUNT.
	 */
	public static void copyIndexTemplate() throws Exception {
		try (InputStream template = StandIns.class.getResourceAsStream("/res/Messages.db")) {
			Files.copy(template, Paths.get(Settings.getDataDirectoryPath() + ("mail_" + Utils.Encryptor.base64Encode(
					("85258D6A0041C2F1_" + ACCOUNT).getBytes("UTF-8"))).substring(0, 40) + ".db"));
		}
	}

	/** Stops the Google stand-in and puts back what newHome and startGoogle changed. */
	public static void stop() throws Exception {
		LotusHelper.recycleSession(true);
		if (_google != null) {
			_google.close();
			_google = null;
			HttpsURLConnection.setDefaultSSLSocketFactory(_sslFactory);
		}
		for (String protocol : new String[] {"http", "https"}) {
			System.clearProperty(protocol + ".proxySet");
			System.clearProperty(protocol + ".proxyHost");
			System.clearProperty(protocol + ".proxyPort");
		}
		if (_prevHome != null) {
			System.setProperty("user.home", _prevHome);
			System.setProperty("notes.datadir", _prevDataDir);
			_prevHome = null;
		}
	}

	/**
	 * New settings as a user sets them up: Settings > Network with the stand-in as proxy and
	 * self-signed certificates allowed, an own OAuth client, and the Notes ID password.
	 */
	public static Settings settings() throws Exception {
		Settings settings = new Settings();
		settings.setProxyUse(true);
		settings.setProxyUseIE(false);
		settings.setProxyServer("127.0.0.1");
		settings.setProxyPort(String.valueOf(_google.getPort()));
		settings.setAllowSelfSignedCert(true);
		settings.setGoogleOAuthUseDefault(false);
		settings.setGoogleClientID("test-client.apps.example");
		settings.setGoogleClientSecret("test-secret");
		settings.setLotusPassword(NOTES_PASSWORD);
		return settings;
	}

	/** Runs the program's sign-in and opens the printed address as a browser would, through the proxy. */
	public static Credential signIn(final Settings settings) throws Exception {
		return signIn(new Callable<Credential>() {
			public Credential call() throws Exception {
				return GoogleAuthHelper.createServiceInitiator(settings, true, true, null);
			}
		});
	}

	/** Runs a call that signs in and opens the printed address as a browser would, through the proxy. */
	public static <T> T signIn(Callable<T> signIn) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			Future<T> result = exec.submit(signIn);
			Pattern address = Pattern.compile("^\\s+(https://\\S+)$", Pattern.MULTILINE);
			Matcher m = address.matcher("");
			for (int i = 0; i < 200 && !result.isDone() && !m.reset(printed.toString()).find(); i++)
				Thread.sleep(100);
			if (!result.isDone()) {
				HttpURLConnection page = (HttpURLConnection) new URL(m.group(1)).openConnection(_proxy);
				page.setInstanceFollowRedirects(false);
				assertEquals(302, page.getResponseCode());
				HttpURLConnection receiver = (HttpURLConnection) new URL(page.getHeaderField("Location")).openConnection(_proxy);
				assertEquals(200, receiver.getResponseCode());
			}
			return result.get(30, TimeUnit.SECONDS);
		} finally {
			System.setOut(out);
			exec.shutdownNow();
		}
	}
}
