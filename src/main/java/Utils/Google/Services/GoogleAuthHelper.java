/*
 * Obtains a Google OAuth 2.0 credential with contacts and Gmail scopes for the account named in
 * the settings. authenticate builds a StoreFactory seeded from the saved credential file, a code
 * flow over a shared HTTP transport and a LocalOauth2Receiver that catches the browser redirect.
 * It then confirms which account signed in by reading the contacts feed with the new credential. A
 * token error deletes the saved file and retries once on a fresh transport. On success the
 * settings take the confirmed address and the credential is written back to disk.
 */
package Utils.Google.Services;

import Syncronization.Settings.Settings;

import Utils.Google.Services.Actions.ICredentialAction;
import Utils.NetworkingUtils;
import Utils.StringUtils;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.util.ServiceException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class GoogleAuthHelper
{
    private static Logger _logger = Logger.getLogger("mainlogger");

    private static String _applicationName = "AweSync.Mail";    // Application name passed to Google services
    private static HttpTransport _httpTransport;
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    private static volatile LocalOauth2Receiver _localServer;
    /**
     * Certificate mode of the previous getHttpTransport call; a mismatch on the next call discards
     * the cached transport.
     */
    private static boolean _allowSelfSignedCertPrev;

    /**
     * Example: a first call with (false, false) finds no transport and builds a trusted one; a
     * later call with (false, true) sees the mode change, drops the cache and builds a
     * non-validating one. createNew forces a rebuild even when the mode is unchanged.
     */
    public static HttpTransport getHttpTransport(boolean createNew, boolean allowSelfSignedCert) throws GeneralSecurityException, IOException {

        if(_allowSelfSignedCertPrev != allowSelfSignedCert)
        {
            _httpTransport = null;
        }

        _allowSelfSignedCertPrev = allowSelfSignedCert;

        if(_httpTransport == null || createNew)
        {
            _httpTransport = allowSelfSignedCert
                    ? new NetHttpTransport.Builder().doNotValidateCertificate().build()
                    : GoogleNetHttpTransport.newTrustedTransport();
        }

        return _httpTransport;
    }

    public static String getApplicationName()
    {
        return _applicationName;
    }

    public static JsonFactory getJsonFactory()
    { return JSON_FACTORY; }

    /**
     * Built fresh on each call; authenticate uses it both for the client id that names the store
     * file and for the flow itself.
     */
    private static GoogleClientSecrets getClientSecrets(Settings settings)
    {
        GoogleClientSecrets.Details details = new GoogleClientSecrets.Details();
        details.setClientId(settings.getGoogleClientIdActual());
        details.setClientSecret(settings.getGoogleClientSecretActual());

        GoogleClientSecrets clientSecrets = new GoogleClientSecrets();
        clientSecrets.setInstalled(details);

        return clientSecrets;
    }

    /**
     * The IMAP user in the settings is both the expected account and the key under which the flow
     * stores the credential.
     */
    public static Credential createServiceInitiator(Settings settings, Boolean needClearStore, Boolean canEmailBeChanged, ICredentialAction credentialAction) throws EmailChangedException, IOException {

        final String initEmail = settings.getImapUser();

        return authenticate(settings, needClearStore, initEmail, canEmailBeChanged, credentialAction);
    }

    /** Authorizes the installed application to access user's protected data -
     *    Returns null if the credential action rejects the credential.
     * */
    private static Credential authenticate(Settings settings, boolean needClearStore, String initEmail, Boolean canEmailBeChanged, ICredentialAction credentialAction) throws IOException, EmailChangedException {

        String contactsScope = "http://www.google.com/m8/feeds/";

        Credential credential = null;
        String email = null;

        StoreFactory storeFactory  = null;

        // The second pass only runs after a token error has deleted the saved file, so it starts
        // without a stored credential.
        int attemptsCount = 2;

        for(int n = 0; n < attemptsCount; n++)
        {
            try{
                String appDataPath = Settings.getDataDirectoryPath();

                // Rebuilt on each pass so the retry reloads from disk after the clear below.
                storeFactory  = new StoreFactory(getClientSecrets(settings).getDetails().getClientId(),
                        initEmail,
                        new File(appDataPath, "OAuth"),
                        needClearStore);

                Set<String> scopes = new HashSet<>();
                scopes.add(contactsScope);
                scopes.add("https://www.googleapis.com/auth/gmail.modify");
                scopes.add("https://www.googleapis.com/auth/gmail.readonly");

                // Build the flow and trigger user authorization request.
                GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                        getHttpTransport(n > 0, settings.getAllowSelfSignedCert()), JSON_FACTORY, getClientSecrets(settings), scopes)
                        .setDataStoreFactory(storeFactory)
                        .build();

                _localServer = new LocalOauth2Receiver();

                // Set proxy
                NetworkingUtils.setProxyEnvironment(settings, "https://" + new URL(contactsScope).getHost());

                // Authorize
                credential = new AuthorizationCodeInstalledApp(flow, _localServer).authorize(initEmail);

                // Requesting a token now makes a rejected refresh token fail here as a
                // TokenResponseException, which takes the clear-and-retry path.
                credential.refreshToken();

                email = getCredentialsEmail(credential);

                break;
            }
            catch (TokenResponseException ex) {
                _logger.warn("Can't authenticate: " + StringUtils.getErrorMessage(ex) + ", attempt " + (n+1));

                // The next pass also asks for a new HTTP transport, because n is then above zero.
                if(n >= 0 && storeFactory != null)
                { storeFactory.clear(initEmail); }

            } catch (Exception ex) {
                // Any other failure, including an empty author list from the feed, ends
                // authentication at once without a retry.
                String message = "Can't accept Google credentials: " + StringUtils.getErrorMessage(ex);
                throw new IOException(message, ex);
            }
        }

        // Reached when every pass ended in a token error or the feed gave no address.
        if(StringUtils.isNullOrEmpty(email) || credential == null)
        { throw new IOException("Can't authorize"); }


        if(!canEmailBeChanged && !initEmail.equalsIgnoreCase(email))
        { throw new EmailChangedException(String.format("Expected email address is %s but received one is %s. Please open the settings and verify Google credentials to resolve this issue.", initEmail, email)); }

        // The settings already hold the confirmed address before the action runs, even if the
        // action then rejects the credential.
        settings.setImapUser(email);

        if(credentialAction != null)
        {

            // A rejected credential is returned as null and is never written to the store file.
            if(!credentialAction.CredentialAction(credential, initEmail, email))
            { return null; }

        }

        // Saved under the confirmed address, which may differ from initEmail when
        // canEmailBeChanged is true.
        storeFactory.storeUser(email);

        return credential;
    }

    /**
     * Takes the address of the first author of the user's contacts feed; an empty author list
     * throws IndexOutOfBoundsException.
     */
    private static String getCredentialsEmail(Credential credential) throws IOException, ServiceException {
        ContactsService service = new ContactsService(_applicationName);
        service.setOAuth2Credentials(credential);

        String feedUrl = "https://www.google.com/m8/feeds/contacts/default/full";
        ContactQuery query = new ContactQuery(new URL(feedUrl));
        ContactFeed feed = service.query(query, ContactFeed.class);

        return feed.getAuthors().get(0).getEmail();
    }
}
