/*
 * Stand-in for Google's servers (sign-in, Gmail API, Contacts feeds) and for the update host
 * www.update-server.example and the licence host www.licensing.example.
 *
 * One program, started as `standin.GoogleStandIn <port> <dataFolder> <accountEmail>`, that listens
 * on 127.0.0.1:<port> as an HTTP proxy. A plain request with an absolute URI is answered for its
 * host (requests for localhost/127.0.0.1 are passed on to the real local address, so a browser or
 * curl using the proxy reaches the program's sign-in receiver); a CONNECT to port 443 of a served
 * host is answered with TLS, using a self-signed certificate made by the JDK's keytool at first
 * start (<dataFolder>/standin.p12, and the trust store <dataFolder>/standin-trust.p12, password
 * "changeit"), and the requests inside the tunnel are served by host and path.
 *
 * Sign-in: the authorization page redirects at once to redirect_uri with a code for the configured
 * account; the token endpoint exchanges codes and refresh tokens for access tokens; Gmail and
 * Contacts calls need an access token issued here. Gmail: GmailMailbox. Contacts: ContactsFeeds.
 * The update host serves <dataFolder>/version_asm.xml; the licence host refuses every request.
 * A GET of http://standin.local/dump through the proxy writes the state files (see GmailMailbox).
 */
package standin;

import com.google.api.client.json.GenericJson;
import com.google.api.client.googleapis.json.GoogleJsonError;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class GoogleStandIn implements Closeable {

	/** Hosts answered over TLS after CONNECT; all are names of the one certificate. */
	static final String[] TLS_HOSTS = {"accounts.google.com", "oauth2.googleapis.com", "gmail.googleapis.com",
		"www.google.com", "www.update-server.example", "www.licensing.example"};
	static final String STORE_PASSWORD = "changeit";
	private static final long TOKEN_LIFETIME_SECONDS = 3600;

	private final File _data;
	private final String _email;
	private final ServerSocket _server;
	private final SSLContext _ssl;
	private final GmailMailbox _gmail;
	private final ContactsFeeds _contacts;
	private final Set<Socket> _sockets = Collections.synchronizedSet(new HashSet<Socket>());
	private final SecureRandom _random = new SecureRandom();
	/** Authorization codes not yet exchanged: code -> {client_id, redirect_uri, scope}. */
	private final Map<String, String[]> _codes = new LinkedHashMap<String, String[]>();
	/** Issued tokens, persisted in state/tokens.properties: "access.<token>" -> expiry millis, "refresh.<token>" -> scope. */
	private final Properties _tokens = new Properties();

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: standin.GoogleStandIn <port> <dataFolder> <accountEmail>");
			System.exit(2);
		}
		GoogleStandIn standIn = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
		System.out.println("Google stand-in: proxy on 127.0.0.1:" + standIn.getPort() + " for " + args[2] + ", data in "
				+ standIn._data.getAbsolutePath());
		System.out.println("Trust store for the program's JVM: -Djavax.net.ssl.trustStore="
				+ new File(standIn._data, "standin-trust.p12").getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
		// the connection threads are daemons: the program runs until it is killed
		java.lang.Thread.currentThread().join();
	}

	/** Starts the stand-in on 127.0.0.1:port (0 = a free port); close() stops it. */
	public static GoogleStandIn start(int port, File dataFolder, String accountEmail) throws Exception {
		return new GoogleStandIn(port, dataFolder, accountEmail);
	}

	private GoogleStandIn(int port, File dataFolder, String accountEmail) throws Exception {
		_data = dataFolder;
		_email = accountEmail;
		new File(_data, "state").mkdirs();
		_ssl = makeSslContext();
		File tokens = new File(_data, "state/tokens.properties");
		if (tokens.exists()) {
			try (InputStream in = new FileInputStream(tokens)) {
				_tokens.load(in);
			}
		}
		_gmail = new GmailMailbox(_data, _email);
		_contacts = new ContactsFeeds(_data, _email);
		_server = new ServerSocket();
		_server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		java.lang.Thread acceptor = new java.lang.Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "standin-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	public File getDataFolder() {
		return _data;
	}

	public void close() throws IOException {
		_server.close();
		synchronized (_sockets) {
			for (Socket s : _sockets) {
				s.close();
			}
		}
	}

	/** Writes every state file: Gmail, contacts, tokens. */
	public synchronized void dump() throws IOException {
		_gmail.dump();
		_contacts.dump();
		saveTokens();
	}

	/** The key store with the certificate for TLS_HOSTS, made by keytool when missing. */
	private SSLContext makeSslContext() throws Exception {
		File keyStore = new File(_data, "standin.p12");
		File trustStore = new File(_data, "standin-trust.p12");
		if (!keyStore.exists()) {
			StringBuilder san = new StringBuilder("SAN=");
			for (String host : TLS_HOSTS) {
				san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
			}
			File cert = new File(_data, "standin.cer");
			keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=standin", "-ext", san.toString(), "-storetype", "PKCS12",
					"-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
			keytool("-exportcert", "-alias", "standin", "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD,
					"-file", cert.getPath());
			trustStore.delete();
			keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype", "PKCS12",
					"-keystore", trustStore.getPath(), "-storepass", STORE_PASSWORD);
			cert.delete();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		boolean windows = System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows");
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool" + (windows ? ".exe" : "")).getPath());
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(GmailMailbox.readAll(p.getInputStream()), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + out);
		}
	}

	private void accept() {
		while (!_server.isClosed()) {
			try {
				final Socket s = _server.accept();
				_sockets.add(s);
				java.lang.Thread t = new java.lang.Thread(new Runnable() {
					public void run() {
						try {
							serveConnection(s, null);
						} catch (IOException ex) {
							// the client went away
						} finally {
							try {
								s.close();
							} catch (IOException ex) {
							}
							_sockets.remove(s);
						}
					}
				}, "standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException ex) {
				if (!_server.isClosed()) {
					ex.printStackTrace();
				}
			}
		}
	}

	/** One parsed HTTP request. */
	static class Request {
		String method;
		String target;
		String version;
		Map<String, String> headers = new LinkedHashMap<String, String>();
		byte[] body = new byte[0];
	}

	/** Serves the requests of one connection; tunnelHost is the CONNECT host inside a TLS tunnel. */
	private void serveConnection(Socket s, String tunnelHost) throws IOException {
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		while (true) {
			Request req = readRequest(in);
			if (req == null) {
				return;
			}
			String host;
			String pathAndQuery;
			if (tunnelHost != null) {
				host = tunnelHost;
				pathAndQuery = req.target;
			} else if (req.method.equals("CONNECT")) {
				String[] hostPort = req.target.split(":");
				host = hostPort[0].toLowerCase(Locale.ROOT);
				if (!Arrays.asList(TLS_HOSTS).contains(host) || !(hostPort.length < 2 || hostPort[1].equals("443"))) {
					writeResponse(out, new StandInResponse(502, "text/plain", ("No stand-in for " + req.target + "\n").getBytes(StandardCharsets.UTF_8)), false);
					return;
				}
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				SSLSocket ssl = (SSLSocket) _ssl.getSocketFactory().createSocket(s, host, 443, true);
				ssl.setUseClientMode(false);
				serveConnection(ssl, host);
				return;
			} else {
				URI uri = URI.create(req.target);
				if (uri.getHost() == null) {
					writeResponse(out, new StandInResponse(400, "text/plain", "Proxy requests need an absolute URI\n".getBytes(StandardCharsets.UTF_8)), false);
					return;
				}
				host = uri.getHost().toLowerCase(Locale.ROOT);
				pathAndQuery = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
				if (host.equals("localhost") || host.equals("127.0.0.1")) {
					forwardLocal(req, uri, out);
					return;
				}
			}
			boolean keepAlive = !"close".equalsIgnoreCase(req.headers.get("connection")) && !"HTTP/1.0".equals(req.version);
			StandInResponse res;
			try {
				res = serve(host, req.method, pathAndQuery, req.headers, req.body);
			} catch (Exception ex) {
				ex.printStackTrace();
				res = error(500, "backendError", "Stand-in failure: " + ex);
			}
			writeResponse(out, res, keepAlive);
			if (!keepAlive) {
				return;
			}
		}
	}

	/** Reads one request with its body (Content-Length or chunked, gunzipped); null at the end of the stream. */
	static Request readRequest(InputStream in) throws IOException {
		String line = readLine(in);
		while (line != null && line.length() == 0) {
			line = readLine(in);
		}
		if (line == null) {
			return null;
		}
		Request req = new Request();
		String[] parts = line.split(" ");
		req.method = parts[0];
		req.target = parts.length > 1 ? parts[1] : "/";
		req.version = parts.length > 2 ? parts[2] : "HTTP/1.0";
		readHeaders(in, req.headers);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(req.headers.get("transfer-encoding"))) {
			while (true) {
				int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16);
				if (size == 0) {
					readHeaders(in, new LinkedHashMap<String, String>());
					break;
				}
				copy(in, body, size);
				readLine(in);
			}
		} else if (req.headers.containsKey("content-length")) {
			copy(in, body, Long.parseLong(req.headers.get("content-length").trim()));
		}
		req.body = body.toByteArray();
		if ("gzip".equalsIgnoreCase(req.headers.get("content-encoding"))) {
			req.body = GmailMailbox.readAll(new GZIPInputStream(new ByteArrayInputStream(req.body)));
			req.headers.remove("content-encoding");
		}
		return req;
	}

	private static void readHeaders(InputStream in, Map<String, String> headers) throws IOException {
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			line.write(c);
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static void copy(InputStream in, OutputStream out, long count) throws IOException {
		byte[] buf = new byte[8192];
		while (count > 0) {
			int n = in.read(buf, 0, (int) Math.min(buf.length, count));
			if (n < 0) {
				throw new IOException("Request body ended early");
			}
			out.write(buf, 0, n);
			count -= n;
		}
	}

	private static void writeResponse(OutputStream out, StandInResponse res, boolean keepAlive) throws IOException {
		out.write(responseHead(res, keepAlive).getBytes(StandardCharsets.ISO_8859_1));
		out.write(res.body);
		out.flush();
	}

	private static String responseHead(StandInResponse res, boolean keepAlive) {
		StringBuilder head = new StringBuilder("HTTP/1.1 " + res.status + " " + reason(res.status) + "\r\n");
		if (res.contentType != null) {
			head.append("Content-Type: ").append(res.contentType).append("\r\n");
		}
		for (Map.Entry<String, String> h : res.headers.entrySet()) {
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		head.append("Content-Length: ").append(res.body.length).append("\r\n");
		head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
		return head.toString();
	}

	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 302: return "Found";
			case 308: return "Resume Incomplete";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 409: return "Conflict";
			case 502: return "Bad Gateway";
			default: return "Status " + status;
		}
	}

	/** Passes a proxied plain-HTTP request for this machine on to the real local address. */
	private static void forwardLocal(Request req, URI uri, OutputStream out) throws IOException {
		try (Socket target = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort())) {
			StringBuilder head = new StringBuilder(req.method + " " + uri.getRawPath()
					+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " HTTP/1.1\r\n");
			for (Map.Entry<String, String> h : req.headers.entrySet()) {
				if (!h.getKey().startsWith("proxy-") && !h.getKey().equals("connection") && !h.getKey().equals("transfer-encoding")
						&& !h.getKey().equals("content-length")) {
					head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
				}
			}
			head.append("Content-Length: ").append(req.body.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream to = target.getOutputStream();
			to.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			to.write(req.body);
			to.flush();
			InputStream from = target.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = from.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.flush();
		}
	}

	/** Serves one request for host. */
	StandInResponse serve(String host, String method, String pathAndQuery, Map<String, String> headers, byte[] body) throws Exception {
		int q = pathAndQuery.indexOf('?');
		String path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
		Map<String, List<String>> query = parseQuery(q < 0 ? "" : pathAndQuery.substring(q + 1));
		if (host.equals("accounts.google.com") && path.equals("/o/oauth2/auth")) {
			return authorize(query);
		}
		if (host.equals("oauth2.googleapis.com") && path.equals("/token") && method.equals("POST")) {
			return token(parseQuery(new String(body, StandardCharsets.UTF_8)));
		}
		if (host.equals("gmail.googleapis.com")) {
			if (path.equals("/batch")) {
				// each part carries its own Authorization
				return batch(headers, body);
			}
			if (!isAuthorized(headers)) {
				return unauthorized();
			}
			return _gmail.handle(method, path, query, headers, body, "https://" + host);
		}
		if (host.equals("www.google.com") && path.startsWith("/m8/feeds/")) {
			if (!isAuthorized(headers)) {
				return unauthorized();
			}
			return _contacts.handle(method, pathAndQuery, headers, body);
		}
		if (host.equals("www.update-server.example")) {
			File version = new File(_data, "version_asm.xml");
			if (path.equals("/version_asm.xml") && version.exists()) {
				return new StandInResponse(200, "text/xml; charset=UTF-8", Files.readAllBytes(version.toPath()));
			}
			return new StandInResponse(404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
		}
		if (host.equals("www.licensing.example")) {
			// The licence host refuses every activation.
			return new StandInResponse(200, "text/plain", "BAD\n".getBytes(StandardCharsets.UTF_8));
		}
		if (host.equals("standin.local") && path.equals("/dump")) {
			dump();
			return new StandInResponse(200, "text/plain", ("State written to " + new File(_data, "state").getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
		}
		if (Arrays.asList(TLS_HOSTS).contains(host)) {
			return new StandInResponse(404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
		}
		return new StandInResponse(502, "text/plain", ("No stand-in for host " + host + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The sign-in page: redirects at once to redirect_uri with a code for the configured account.
	 * Client ids are not checked; an empty one stands for the program's built-in client (Settings >
	 * Google Account "use default"), which this build has no registration for.
	 */
	private synchronized StandInResponse authorize(Map<String, List<String>> query) {
		String clientId = orEmpty(first(query, "client_id"));
		String redirect = first(query, "redirect_uri");
		if (redirect == null || !"code".equals(first(query, "response_type"))) {
			return new StandInResponse(400, "text/html; charset=UTF-8",
					"<html><body>Error 400: invalid_request (redirect_uri and response_type=code are required)</body></html>".getBytes(StandardCharsets.UTF_8));
		}
		String code = "4/standin-" + randomHex();
		String scope = first(query, "scope") == null ? "" : first(query, "scope");
		_codes.put(code, new String[] {clientId, redirect, scope});
		String state = first(query, "state");
		String location = redirect + (redirect.contains("?") ? "&" : "?") + (state == null ? "" : "state=" + urlEncode(state) + "&")
				+ "code=" + urlEncode(code) + "&scope=" + urlEncode(scope);
		StandInResponse res = new StandInResponse(302, "text/html; charset=UTF-8",
				("<html><body>Signed in as " + _email + ". <a href=\"" + location + "\">Continue</a></body></html>").getBytes(StandardCharsets.UTF_8));
		res.headers.put("Location", location);
		return res;
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	/** The token endpoint: grant_type authorization_code or refresh_token. */
	private synchronized StandInResponse token(Map<String, List<String>> form) throws IOException {
		String grant = first(form, "grant_type");
		String scope;
		GenericJson res = new GenericJson();
		if ("authorization_code".equals(grant)) {
			String[] code = _codes.remove(first(form, "code"));
			// Only the code, client_id and redirect_uri are compared. A client_secret or PKCE
			// code_verifier in the form is never read, while Google's token endpoint checks them
			// for the client.
			if (code == null || !code[0].equals(orEmpty(first(form, "client_id"))) || !code[1].equals(first(form, "redirect_uri"))) {
				return tokenError("invalid_grant", "Malformed auth code.");
			}
			scope = code[2];
			String refresh = "1//standin-" + randomHex();
			_tokens.setProperty("refresh." + refresh, scope);
			res.set("refresh_token", refresh);
		} else if ("refresh_token".equals(grant)) {
			// A refresh token stays valid for as long as its entry is in tokens.properties, and
			// any client_id is accepted with it. Google can expire or revoke refresh tokens and
			// ties them to the client they were issued to.
			scope = _tokens.getProperty("refresh." + first(form, "refresh_token"));
			if (scope == null) {
				return tokenError("invalid_grant", "Token has been expired or revoked.");
			}
		} else {
			return tokenError("unsupported_grant_type", "Invalid grant_type: " + grant);
		}
		String access = "ya29.standin-" + randomHex();
		_tokens.setProperty("access." + access, String.valueOf(System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000));
		saveTokens();
		res.set("access_token", access);
		res.set("expires_in", TOKEN_LIFETIME_SECONDS);
		res.set("scope", scope);
		res.set("token_type", "Bearer");
		return json(200, res);
	}

	private static StandInResponse tokenError(String error, String description) throws IOException {
		GenericJson res = new GenericJson();
		res.set("error", error);
		res.set("error_description", description);
		return json(400, res);
	}

	private synchronized boolean isAuthorized(Map<String, String> headers) {
		String auth = headers.get("authorization");
		if (auth == null || !auth.startsWith("Bearer ")) {
			return false;
		}
		String expiry = _tokens.getProperty("access." + auth.substring(7).trim());
		return expiry != null && Long.parseLong(expiry) > System.currentTimeMillis();
	}

	private static StandInResponse unauthorized() throws IOException {
		StandInResponse res = error(401, "authError", "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie or other valid authentication credential.");
		res.headers.put("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\", error=\"invalid_token\"");
		return res;
	}

	private synchronized void saveTokens() throws IOException {
		try (OutputStream out = new FileOutputStream(new File(_data, "state/tokens.properties"))) {
			_tokens.store(out, "Stand-in for Google's servers: issued tokens");
		}
	}

	/**
	 * A batch request (multipart/mixed of application/http parts, each with the absolute URL and
	 * the Content-Length of its request): each part is served as a request of its own and answered
	 * in order, with Content-ID "response-" + its Content-ID.
	 */
	private StandInResponse batch(Map<String, String> headers, byte[] body) throws Exception {
		String boundary = "batch_standin_" + randomHex();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : multipartBodies(headers.get("content-type"), body)) {
			InputStream in = new ByteArrayInputStream(part);
			Map<String, String> partHeaders = new LinkedHashMap<String, String>();
			readHeaders(in, partHeaders);
			Request inner = readRequest(in);
			URI uri = URI.create(inner.target);
			String pathAndQuery = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			StandInResponse res = serve(uri.getHost(), inner.method, pathAndQuery, inner.headers, inner.body);
			out.write(("--" + boundary + "\r\nContent-Type: application/http\r\n"
					+ (partHeaders.containsKey("content-id") ? "Content-ID: response-" + partHeaders.get("content-id") + "\r\n" : "")
					+ "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			String head = responseHead(res, true);
			out.write(head.substring(0, head.lastIndexOf("Connection:")).getBytes(StandardCharsets.ISO_8859_1));
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.write(res.body);
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return new StandInResponse(200, "multipart/mixed; boundary=" + boundary, out.toByteArray());
	}

	/** The parts of a multipart body, each with its headers. */
	private static List<byte[]> multipartBodies(String contentType, byte[] body) throws IOException {
		String boundary = null;
		for (String param : (contentType == null ? "" : contentType).split(";")) {
			if (param.trim().toLowerCase(Locale.ROOT).startsWith("boundary=")) {
				boundary = param.trim().substring(9).replace("\"", "");
			}
		}
		if (boundary == null) {
			throw new IOException("No multipart boundary in " + contentType);
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		List<byte[]> res = new ArrayList<byte[]>();
		int start = text.indexOf(delimiter);
		while (start >= 0) {
			int partStart = text.indexOf('\n', start) + 1;
			if (text.startsWith("--", start + delimiter.length()) || partStart == 0) {
				break;
			}
			int next = text.indexOf("\r\n" + delimiter, partStart);
			int end = next;
			if (next < 0) {
				next = text.indexOf("\n" + delimiter, partStart);
				end = next;
			}
			if (next < 0) {
				break;
			}
			res.add(text.substring(partStart, end).getBytes(StandardCharsets.ISO_8859_1));
			start = text.indexOf(delimiter, end);
		}
		return res;
	}

	static StandInResponse json(int status, Object content) throws IOException {
		return new StandInResponse(status, "application/json; charset=UTF-8",
				GmailMailbox.JSON.toPrettyString(content).getBytes(StandardCharsets.UTF_8));
	}

	/** An error in Google's JSON error shape. */
	static StandInResponse error(int code, String reason, String message) throws IOException {
		GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
		info.setMessage(message);
		info.setDomain("global");
		info.setReason(reason);
		GoogleJsonError err = new GoogleJsonError();
		err.setCode(code);
		err.setMessage(message);
		err.setErrors(Collections.singletonList(info));
		GenericJson res = new GenericJson();
		res.set("error", err);
		return json(code, res);
	}

	private static Map<String, List<String>> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, List<String>> res = new LinkedHashMap<String, List<String>>();
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!res.containsKey(name)) {
				res.put(name, new ArrayList<String>());
			}
			res.get(name).add(value);
		}
		return res;
	}

	private static String first(Map<String, List<String>> query, String name) {
		List<String> v = query.get(name);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private String randomHex() {
		return Long.toHexString(_random.nextLong() & Long.MAX_VALUE) + Long.toHexString(_random.nextLong() & Long.MAX_VALUE);
	}
}
