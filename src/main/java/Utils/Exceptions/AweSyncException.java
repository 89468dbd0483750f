/*
 * Checked exception for synchronization failures, with an optional wrapped cause.
 */
package Utils.Exceptions;

public class AweSyncException extends Exception
{
    public AweSyncException(String msg)
    {
        super(msg);
    }

    public AweSyncException(String msg, Exception nextException)
    {
        super(msg, nextException);
    }
}
