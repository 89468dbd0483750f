/*
 * Keeps the flow's credentials in memory, seeded from one file per client id and address.
 * Construction loads the file for the initial address unless a clear was requested. storeUser
 * copies the entry the flow saved under that address into the file for the confirmed address.
 * clear deletes a file.
 */
package Utils.Google.Services;

import Utils.StringUtils;

import com.google.api.client.util.IOUtils;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.MemoryDataStoreFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class StoreFactory extends MemoryDataStoreFactory {
    private static Logger _log = Logger.getLogger("mainlogger");

    private String _clientId;
    private String _initEmail;
    private File _folder;
    private Boolean _needClearStore;

    public StoreFactory(String clientId, String initEmail, File folder, boolean needClearStore) throws IOException {

        _clientId = clientId;

        _initEmail = initEmail;
        _folder = folder;

        _needClearStore = needClearStore;

        loadUserCredentials();
    }

    /**
     * Missing or unreadable files leave the store empty, which makes the flow ask the user to
     * authorize again.
     */
    private void loadUserCredentials() throws IOException {


        if(this._needClearStore)
        { return; }

        File file = getStoreFile(_initEmail);

        if (!file.exists()) { return; }

        DataStore<Serializable> dataStore = getDataStore();

        Serializable parsedFile;

        try
        {  parsedFile  = IOUtils.deserialize(new FileInputStream(file)); }
        catch (Exception ex)
        {
            _log.warn("Can't deserialize file: " + _initEmail, ex);
            // Ignore and continue without stored credentials
            return;
        }

        // Keyed by the initial address, the same id that authenticate passes to the flow.
        dataStore.set(_initEmail, parsedFile);
    }

    private <V extends Serializable> DataStore<V> getDataStore() throws IOException {
        // This id matches the default data store id the library's StoredCredential uses, so the
        // flow reads and writes this same store.
        return getDataStore("StoredCredential");
    }

    private File getStoreFile(String email) {

        if(!this._folder.exists())
        { this._folder.mkdirs(); }

        return new File(this._folder, _clientId + "-" + email + ".json");
    }

    void storeUser(String email) throws IOException {

        File storeFile = getStoreFile(email);

        DataStore<Serializable> dataStore = getDataStore();

        // The flow stored the credential under the e-mail it was started with.
        if(!dataStore.containsKey(_initEmail))
        { throw new IOException("Email " + _initEmail + " is not in DataStore"); }

        Serializable credential = dataStore.get(_initEmail);

        IOUtils.serialize(credential, new FileOutputStream(storeFile));
    }

    /**
     * Null or empty addresses are ignored, and the in-memory store is left as it is.
     */
    public void clear(String email) {
        if(StringUtils.isNullOrEmpty(email))
        { return; }

        File storeFile = getStoreFile(email);

        if(storeFile.exists())
        { storeFile.delete(); }
    }
}
