/*
 * Checked exception marking a cancelled synchronization, with a fixed message.
 */
package Utils.Exceptions;

public class CancelException extends Exception {

    public CancelException()
    {
        super("Synchronization cancelled.");
    }
}
