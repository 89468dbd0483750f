/*
 * Callback that takes an OAuth credential plus a previous and a new email, and returns a boolean
 * result.
 */
package Utils.Google.Services.Actions;

import com.google.api.client.auth.oauth2.Credential;

/**
 * Interface to credential action
 */
public interface ICredentialAction {
    abstract boolean CredentialAction(Credential credential, String prevEmail, String newEmail);
}
