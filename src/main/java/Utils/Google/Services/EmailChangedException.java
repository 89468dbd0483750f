/*
 * Checked exception carrying only a caller-supplied message.
 */
package Utils.Google.Services;

public class EmailChangedException extends Exception {
    public EmailChangedException(String message) {
        super(message);
    }
}
