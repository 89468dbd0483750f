/*
 * IOException subtype with no message or cause of its own.
 */
package Utils.Exceptions;

import java.io.IOException;

public class ReprocessException extends IOException {
}
