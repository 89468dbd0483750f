/*
 * Receives the OAuth redirect on a local HTTP server so the installed-app flow can read the
 * authorization code. getRedirectUri picks a port, starts the server and returns the callback
 * address. The handler thread answers the browser with a closing page, parses the query and
 * signals the condition. waitForCode blocks on that condition until a code or an error arrives.
 * stop shuts the server down.
 */
package Utils.Google.Services;

import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LocalOauth2Receiver implements VerificationCodeReceiver {

    private static final String CALLBACK_PATH = "/Callback";
    /**
     * Chosen on the first getRedirectUri call and kept afterwards, even after stop, so later calls
     * listen on the same port.
     */
    private int _port = -1;
    private HttpServer _httpServer = null;
    private String _code;
    private String _error;
    /**
     * The handler thread writes _code and _error while waitForCode reads them on the caller's
     * thread, so both sides hold this lock.
     */
    private final Lock _lock = new ReentrantLock();
    private final Condition _gotAuthorizationResponse = _lock.newCondition();

    @Override
    public String getRedirectUri() throws IOException {

        if(_port == -1)
        { _port = getUnusedPort(); }

        _httpServer = HttpServer.create(new InetSocketAddress("localhost", _port), _port);
        _httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange httpExchange) throws IOException {

                // The path match ignores case. Other paths get a bodiless 404 and leave the waiter
                // blocked.
                if(!httpExchange.getRequestURI().getPath().equalsIgnoreCase(CALLBACK_PATH))
                {
                    httpExchange.sendResponseHeaders(404, -1);
                    httpExchange.close();
                    return;
                }

                // The page goes out before parsing, so the browser is answered whatever the query
                // holds.
                writeLandingHtml(httpExchange);

                _lock.lock();
                try {
                    HashMap<String, ArrayList<String>> query = parseQuery(httpExchange.getRequestURI().getQuery());

                    if (query.containsKey("code") && query.get("code").size() > 0) {
                        _code = query.get("code").get(0);
                    }
                    if (query.containsKey("error") && query.get("error").size() > 0) {
                        _error = query.get("error").get(0);
                    }

                    _gotAuthorizationResponse.signal();
                }  finally {
                    _lock.unlock();
                }
            }
        });

        _httpServer.start();

        return "http://localhost:" + _port + CALLBACK_PATH;
    }

    /**
     * Names are trimmed and lowercased and values trimmed, with no URL decoding. Example:
     * "code=&code=z" first stores an empty list for "code", then adds "z", giving ["z"].
     */
    private HashMap<String, ArrayList<String>> parseQuery(String query)
    {
        HashMap<String, ArrayList<String>> res = new HashMap<>();

        String[] pairs = query.split("&");

        for(int i = 0; i < pairs.length; i++)
        {
            int eqInd = pairs[i].indexOf("=");

            String name = "";
            String value = "";

            // A pair with no '=' or a leading '=' becomes a lowercased name with an empty value;
            // for example, "=x" yields name "=x".
            if(eqInd <= 0)
            { name = pairs[i].toLowerCase(); }
            else
            {
                name = pairs[i].substring(0, eqInd).trim().toLowerCase();
                value = pairs[i].substring(eqInd+1).trim();
            }

            if(!res.containsKey(name))
            {
                ArrayList<String> values = new ArrayList<>();
                if(value.length() > 0)
                { values.add(value); }
                res.put(name, values);
            }
            else
            {
                res.get(name).add(value);
            }
        }

        return res;

    }

    /**
     * Binding to a null address makes the system pick a free ephemeral port; the socket is closed
     * so the HTTP server can bind that port.
     */
    private static int getUnusedPort() throws IOException {
        Socket s = new Socket();
        s.bind(null);

        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    @Override
    public String waitForCode() throws IOException {
        _lock.lock();
        try {

            while (_code == null && _error == null) {
                // Interrupts do not end the wait; only a callback carrying a code or an error
                // does.
                _gotAuthorizationResponse.awaitUninterruptibly();
            }
            // When a callback carries both, the error wins.
            if (_error != null) {
                throw new IOException("User authorization failed (" + _error + ")");
            } else {
                return _code;
            }
        } finally {
            _lock.unlock();
        }
    }

    private void writeLandingHtml(HttpExchange httpExchange) throws IOException {

        Headers headers = httpExchange.getResponseHeaders();
        headers.set("Content-Type", "text/html");
        // A length of 0 streams the body with no declared size; closing the exchange ends it.
        httpExchange.sendResponseHeaders(200, 0);
        OutputStream out = httpExchange.getResponseBody();

        PrintWriter doc = new PrintWriter(out);

        doc.println("<html>");
        doc.println("<head><title>OAuth 2.0 Authentication Token Recieved</title></head>");
        doc.println("<body>");
        doc.println("Received verification code. Closing...");
        doc.println("<script type='text/javascript'>");
        doc.println("window.setTimeout(function() {");
        doc.println("    window.open('', '_self', ''); window.close(); }, 1000);");
        // The script closes the tab after one second and calls checkToken on the opening window if
        // there is one.
        doc.println("if (window.opener) { window.opener.checkToken(); }");
        doc.println("</script>");
        doc.println("</body>");
        doc.println("</HTML>");
        doc.flush();

        httpExchange.close();
    }

    @Override
    public void stop() throws IOException {
        if (_httpServer != null) {
            // Wait up to 1 second for completion.
            try {
                _httpServer.stop(1);
            } catch(Exception e)
            {
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
            // Clearing the field makes a second stop a no-op.
            _httpServer = null;
        }
    }
}
