/*
 * Counts the trial days left from the start stored in settings. check throws TrialException, and
 * isExpired returns true, when that count is zero or less; both treat non-trial settings as never
 * expired.
 */
package Utils.License;

import Syncronization.Settings.Settings;

import Utils.StringUtils;

import java.util.Date;
import java.util.Map;

import javax.crypto.IllegalBlockSizeException;

import org.apache.log4j.Logger;

public class Trial {
  private static Logger _logger = Logger.getLogger("mainlogger");

  private static final int TrialDaysOld = 90;
  private static final int TrialDaysNew = 14;

  private static void checkViolation(final Settings settings) {
    if (!settings.isTrial()) {
      return;
    }
  }

  /**
   * A false key from getTrialStartedAt gives 90 days, true gives 14. Elapsed days are truncated:
   * with 90 days, a start 20.5 days ago leaves 70. A negative count, one above the trial length,
   * or a read failure returns 0.
   */
  public static int getDays(final Settings settings) {
    int days = 0;
    int trialDays = TrialDaysNew;
    try {
      checkViolation(settings);
    } catch (Exception ex) {
      return 0;
    }
    try {
      Map.Entry<Boolean, Date> trialStartedAt = settings.getTrialStartedAt();
      if (!trialStartedAt.getKey()) 
        trialDays = TrialDaysOld;
      days = trialDays - (int) ((new Date().getTime() - 
              trialStartedAt.getValue().getTime()) / 24 / 60 / 60 / 1000);
    } catch (Exception e) {
      if (e instanceof IllegalBlockSizeException) {
        _logger.warn(StringUtils.getErrorMessage(e), e);
      }
    }
    return ((days <= trialDays) && (days >= 0)) ? days : 0;
  }

  public static void check(final Settings settings) throws License.TrialException {
    if (!settings.isTrial()) {
      return;
    }
    checkViolation(settings);
    if (getDays(settings) <= 0) {
      throw new License.TrialException();
    }
  }

  public static boolean isExpired(final Settings settings) {
    if (!settings.isTrial()) {
      return false;
    }
    return getDays(settings) <= 0;
  }
}
