/*
 * Log4j rolling appender that places the configured log file inside the application data
 * directory, and uses the given name unchanged if resolving that directory throws.
 */
package Utils;

import Syncronization.Settings.Settings;

import java.io.File;

import org.apache.log4j.Logger;

import uk.org.simonsite.log4j.appender.TimeAndSizeRollingAppender;

public class AweSyncRollingFileAppender extends TimeAndSizeRollingAppender {

	private static Logger _logger = Logger.getLogger("mainlogger");
	
	@Override
	public void setFile(String fileName){
		try{
			File file = new File(Settings.getDataDirectoryPath(), fileName);
			super.setFile(file.getAbsolutePath());
		}
		catch(Exception e){
			_logger.warn(StringUtils.getErrorMessage(e), e);
			super.setFile(fileName);
		}
	}
	@Override
	public void setMaxFileSize(String value){
		super.setMaxFileSize(value);
	}
	public static void main(String[] s){
		
	}	
}
