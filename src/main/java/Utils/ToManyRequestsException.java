/*
 * An empty IOException subtype that callers can catch separately from other I/O errors.
 */
package Utils;

import java.io.IOException;

public class ToManyRequestsException extends IOException {}
