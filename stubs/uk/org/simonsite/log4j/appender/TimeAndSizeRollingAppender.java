/*
 * Stand-in for uk.org.simonsite.log4j.appender.TimeAndSizeRollingAppender (the log4j 1.2 rolling
 * appender library, not served by Maven Central). Utils.AweSyncRollingFileAppender extends it and
 * calls only setFile(String) and setMaxFileSize(String). This stand-in hands on to log4j's own
 * RollingFileAppender, so the log really is written and rolled by size. In a log4j.properties it
 * takes RollingFileAppender's properties: File, Append, MaxFileSize, MaxBackupIndex, layout.
 */
package uk.org.simonsite.log4j.appender;

import org.apache.log4j.RollingFileAppender;

public class TimeAndSizeRollingAppender extends RollingFileAppender {
}
