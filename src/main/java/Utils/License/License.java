/*
 * Activates and validates a product license stored in Settings. activate sends the serial key and
 * a hash of the Notes user name to the licensing server. It stores the returned key, with an
 * optional "~#~" end-date suffix, both per user and as the current key, then runs checkActivation
 * on it. checkActivation accepts the current pair only if the serial key passes a shape and MD5
 * checksum test and the license key is an RSA signature over the user-name hash plus end date;
 * otherwise it falls back to the pair saved for that user. check and checkQuiet choose between
 * this path and Trial.
 */
package Utils.License;

import Syncronization.Settings.Settings;

import Utils.Encryptor;
import Utils.Exceptions.AweSyncException;
import Utils.NetworkingUtils;
import Utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Suppresses the missing serialVersionUID warnings raised by the nested exception classes.
 */
@SuppressWarnings("serial")
public class License {
  private static Logger _logger = Logger.getLogger("mainlogger");
  
  /**
   * Common base of the nested license exceptions, so callers can catch one type; only
   * LicensePeriodExpired carries a message.
   */
  public static class LicenseException extends Exception {
    public LicenseException() { super(); }
    public LicenseException(String msg) { super(msg); }
  }

  public static class TrialException extends LicenseException {
  }
  
  public static class ActivationException extends LicenseException {
  }

  public static class BadKeyException extends LicenseException {
  }
  
  public static class KeyRevokedException extends LicenseException {
  }

  public static class BadUserException extends LicenseException {
  }

  /**
   * Its message is the end date in the default locale's format when thrown by verifyUntilDate, or
   * empty when the server answers EXPIRED.
   */
  public static class LicensePeriodExpired extends LicenseException {
    public LicensePeriodExpired(String msg) { super(msg); }
  }

  /**
   * Returns the license end date, or Settings.MaxDate when the server sends no date line. Settings
   * are saved when needSaveSettings is set or when an exception is about to be thrown. The BAD
   * answers clear both keys. An expired period still stores the key before throwing.
   */
  public static Date activate(final Settings settings,
                              boolean needSaveSettings)
          throws AweSyncException, IOException, BadKeyException,
                 KeyRevokedException, BadUserException, LicensePeriodExpired,
                 ActivationException {
    
    // Plain http is tried first and https second; the loop stops at the first attempt that yields
    // at least one line.
    final String httpSuffs[] = {"", "s"};
    ArrayList<String> resp = new ArrayList<String>();
    for (String httpSuff : httpSuffs) {
      HttpURLConnection connection = null;
      try {
        // Both nanoTime values make each request URL unique. The user name is sent only as its
        // hash with leading zeros dropped, the same form verifyName later checks the signature
        // against.
        URL url = new URL(String.format(
          "http%s://www.licensing.example/activation/%s/%s/%d?t=%d",
          httpSuff, settings.getSerialKey(), hash(settings
            .getNotesUserCanon(), true), System.nanoTime(), System
            .nanoTime()));
        // The proxy is configured for this exact scheme and host before the connection is opened.
        NetworkingUtils.setProxyEnvironment(settings, url.getProtocol() +
                                                      "://" + url.getHost());
        // The URL contains the serial key and is logged only in encrypted form.
        _logger.debug(String.format("Sent activation request: %s", Encryptor
                .encrypt(url.toString(), false)));
        connection = (HttpURLConnection) url.openConnection();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
        String respLine;
        // reading stops at the end of the stream or at the first blank line
        while ((respLine = in.readLine()) != null &&
               respLine.trim().length() > 0) {
          resp.add(respLine);
        }
        in.close();
        if (resp.size() >= 1) {
          break;// for string ("", "s") - see the loop over this array.
        }
      } catch (Exception ex) {
        // Any failure here, such as a proxy setup or I/O error, is logged and the next scheme is
        // tried; resp keeps lines from earlier attempts.
        _logger.warn("Can't activate: " + StringUtils.getErrorMessage(ex),
                        ex);
        if (connection != null) {
          NetworkingUtils.debugRespHeaders(connection);
        }
      }
    }
    if (resp.size() <= 0) {
      // Reached when neither scheme returned a non-blank first line.
      throw new AweSyncException("Can't get activation code.");
    }
    // The first line is the license key or a status word. The second line, when it has at least 8
    // characters, is the yyyyMMdd end date, appended after "~#~" so verifyName can split it off
    // again.
    String licKey = resp.get(0);
    String licUntilDate = (resp.size() >= 2) && (resp.get(1).length() >= 8)
                    ? ("~#~" + resp.get(1)) : "";
    // Each of the three BAD answers wipes the serial and license keys and saves before throwing,
    // so the stored settings no longer hold either key.
    if (licKey.startsWith("BAD")) {
      if (licKey.equalsIgnoreCase("BAD")) {
        settings.setLicenseKey("");
        settings.setSerialKey("");
        settings.save();
        throw new BadKeyException();
      } else if (licKey.equalsIgnoreCase("BAD_REVOKED")) {
        settings.setLicenseKey("");
        settings.setSerialKey("");
        settings.save();
        throw new KeyRevokedException();
      } else if (licKey.equalsIgnoreCase("BAD_USER")) {
        settings.setLicenseKey("");
        settings.setSerialKey("");
        settings.save();
        throw new BadUserException();
      }
    } else if (licKey.equalsIgnoreCase("EXPIRED")) {
      // EXPIRED keeps the existing keys and only saves before throwing.
      settings.save();
      throw new LicensePeriodExpired("");
    }
    Date licUntilRes = Settings.MaxDate;
    LicensePeriodExpired licPeriodEx = null;
    // An expired date is held back rather than thrown at once, so the key is still stored and
    // saved below. For example, a date line earlier than today sets licPeriodEx, and
    // checkActivation is then skipped.
    if (resp.size() >= 2) {
      try {
        licUntilRes = verifyUntilDate(resp.get(1));
      } catch (LicensePeriodExpired ex) {
        licPeriodEx = ex;
      }
    }
    // Records the key in the per-user map, which checkActivation falls back on when the current
    // keys fail.
    settings.addLicenseKey(settings.getNotesUserCanon(), settings
            .getSerialKey(), licKey + licUntilDate);
    settings.setLicenseKey(licKey + licUntilDate);
    BadKeyException activationEx = null;
    // checkActivation runs only when the date is valid, since through verifyName it could throw
    // LicensePeriodExpired for the same date. Its ActivationException reaches the caller as
    // BadKeyException.
    if (licPeriodEx == null) {
      try {
        checkActivation(settings, true);
      } catch (ActivationException ex) {
        activationEx = new BadKeyException();
      }
    }
    // Called even when an exception is thrown afterwards.
    settings.activationVerified();
    if (needSaveSettings || (licPeriodEx != null) ||
                    (activationEx != null)) {
      settings.save();
    }
    // At most one of these is non-null, because checkActivation is skipped whenever the date has
    // expired.
    if (licPeriodEx != null) {
      throw licPeriodEx;
    } else if (activationEx != null) {
      throw activationEx;
    } else {
      return licUntilRes;
    }
  }

  /**
   * Returns the uppercase hex MD5 of name in the platform default charset. With deleteLeadingZero,
   * a byte below 0x10 contributes only its low digit: byte 0x0A yields "A" instead of "0A", so the
   * result can be shorter than 32 characters.
   */
  public static String hash(String name, boolean deleteLeadingZero) throws NoSuchAlgorithmException {
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    byte[] digest = md5.digest(name.getBytes());
    String md5str = "";
    for (int i = 0; i < digest.length; i++) {
      // True for bytes 0x10 and above; for smaller bytes, true only when leading zeros are kept.
      if ((digest[i] & 0xff) <= 0xf ? !deleteLeadingZero : true) {
        md5str += Integer.toHexString((digest[i] >> 4) & 0xf);
      }
      md5str += Integer.toHexString(digest[i] & 0xf);
    }
    return md5str.toUpperCase();
  }

  /**
   * sign is the stored license key: part 0 is the base64 signature and part 1 the optional end
   * date. Returns false when the signature does not match. An expired date is checked only after a
   * matching signature and escapes as LicensePeriodExpired.
   */
  private static boolean verifyName(String name, String sign) throws Exception {
    try {
      ArrayList<String> licKeyList = StringUtils.explode(sign, "~#~");
      // The signed text is the user-name hash with the date digits appended, so a different date
      // string makes verification fail.
      if (!verifyHash(hash(name, true) +
              (licKeyList.size() < 2 ? "" : licKeyList.get(1)),
              licKeyList.get(0))) {
        throw new AweSyncException("");
      }
      if (licKeyList.size() >= 2) {
        verifyUntilDate(licKeyList.get(1));
      }
      return true;
    } catch (AweSyncException ex) {
      return false;
    }
  }

  /**
   * Reads the first 8 characters as yyyyMMdd; the month is reduced by one because Calendar months
   * start at 0. Both calendars are set to the start of their day, so the end date itself still
   * counts as valid. Returns the end date.
   */
  private static Date verifyUntilDate(String dt) throws LicensePeriodExpired {
    Calendar untilDate = new GregorianCalendar();
    untilDate.set(Integer.valueOf(dt.substring(0, 4)),
                  Integer.valueOf(dt.substring(4, 6)) - 1,
                  Integer.valueOf(dt.substring(6, 8)), 0, 0, 0);
    Calendar today = new GregorianCalendar();
    today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
            today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    if (today.getTime().getTime() > untilDate.getTime().getTime()) {
      SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat
              .getDateInstance();
      // The message is the end date in the default locale's date format.
      throw new LicensePeriodExpired(dateFormat.format(untilDate.getTime()));
    }
    return untilDate.getTime();
  }

  /**
   * Checks sign as an MD5withRSA signature over the UTF-8 bytes of md5hash, using a public key
   * built from the modulus bytes below. Returns false on a mismatch. Any other failure, such as
   * undecodable base64 or a bad key spec, is rethrown as a plain Exception holding only the
   * original's text.
   */
  private static boolean verifyHash(String md5hash, String sign) throws Exception {
    try {
      byte[] exponentBytes = {1, 0, 1};
      // Each pass of the loop throws a HashException carrying the value for index i, and the catch
      // stores it, so after 64 passes the array holds the whole modulus.
      byte[] modulustBytes = new byte[64];
      for (int i = 0; i < modulustBytes.length; i++) {
        try {
          if (i == 0) {
            throw new HashException(146);
          } else if (i == 1) {
            throw new HashException(226);
          } else if (i == 2) {
            throw new HashException(7);
          } else if (i == 3) {
            throw new HashException(235);
          } else if (i == 4) {
            throw new HashException(252);
          } else if (i == 5) {
            throw new HashException(118);
          } else if (i == 6) {
            throw new HashException(56);
          } else if (i == 7) {
            throw new HashException(149);
          } else if (i == 8) {
            throw new HashException(214);
          } else if (i == 9) {
            throw new HashException(161);
          } else if (i == 10) {
            throw new HashException(218);
          } else if (i == 11) {
            throw new HashException(67);
          } else if (i == 12) {
            throw new HashException(173);
          } else if (i == 13) {
            throw new HashException(103);
          } else if (i == 14) {
            throw new HashException(183);
          } else if (i == 15) {
            throw new HashException(170);
          } else if (i == 16) {
            throw new HashException(154);
          } else if (i == 17) {
            throw new HashException(25);
          } else if (i == 18) {
            throw new HashException(168);
          } else if (i == 19) {
            throw new HashException(211);
          } else if (i == 20) {
            throw new HashException(176);
          } else if (i == 21) {
            throw new HashException(202);
          } else if (i == 22) {
            throw new HashException(69);
          } else if (i == 23) {
            throw new HashException(91);
          } else if (i == 24) {
            throw new HashException(28);
          } else if (i == 25) {
            throw new HashException(129);
          } else if (i == 26) {
            throw new HashException(141);
          } else if (i == 27) {
            throw new HashException(241);
          } else if (i == 28) {
            throw new HashException(201);
          } else if (i == 29) {
            throw new HashException(208);
          } else if (i == 30) {
            throw new HashException(201);
          } else if (i == 31) {
            throw new HashException(249);
          } else if (i == 32) {
            throw new HashException(47);
          } else if (i == 33) {
            throw new HashException(50);
          } else if (i == 34) {
            throw new HashException(45);
          } else if (i == 35) {
            throw new HashException(222);
          } else if (i == 36) {
            throw new HashException(158);
          } else if (i == 37) {
            throw new HashException(94);
          } else if (i == 38) {
            throw new HashException(72);
          } else if (i == 39) {
            throw new HashException(66);
          } else if (i == 40) {
            throw new HashException(188);
          } else if (i == 41) {
            throw new HashException(3);
          } else if (i == 42) {
            throw new HashException(47);
          } else if (i == 43) {
            throw new HashException(129);
          } else if (i == 44) {
            throw new HashException(87);
          } else if (i == 45) {
            throw new HashException(6);
          } else if (i == 46) {
            throw new HashException(56);
          } else if (i == 47) {
            throw new HashException(146);
          } else if (i == 48) {
            throw new HashException(165);
          } else if (i == 49) {
            throw new HashException(198);
          } else if (i == 50) {
            throw new HashException(175);
          } else if (i == 51) {
            throw new HashException(242);
          } else if (i == 52) {
            throw new HashException(124);
          } else if (i == 53) {
            throw new HashException(143);
          } else if (i == 54) {
            throw new HashException(231);
          } else if (i == 55) {
            throw new HashException(56);
          } else if (i == 56) {
            throw new HashException(196);
          } else if (i == 57) {
            throw new HashException(64);
          } else if (i == 58) {
            throw new HashException(225);
          } else if (i == 59) {
            throw new HashException(91);
          } else if (i == 60) {
            throw new HashException(136);
          } else if (i == 61) {
            throw new HashException(99);
          } else if (i == 62) {
            throw new HashException(182);
          } else if (i == 63) {
            throw new HashException(217);
          }
        } catch (HashException ex) {
          // getNum truncates to a byte, so values above 127 are stored as negative bytes; the
          // BigInteger below reads them back as unsigned.
          modulustBytes[i] = ex.getNum();
        }
      }

      // Signum 1 makes both numbers positive whatever the top bit of their first byte.
      BigInteger modulus = new BigInteger(1, modulustBytes);
      BigInteger exponent = new BigInteger(1, exponentBytes);

      RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modulus, exponent);
      KeyFactory fact = KeyFactory.getInstance("RSA");
      PublicKey pubKey = fact.generatePublic(rsaPubKey);

      Signature signature = Signature.getInstance("MD5withRSA");
      // Two padding characters are appended to the stored text before base64 decoding.
      byte[] sigBytes = StringUtils.base64ToBytes(sign + "==", false);
      signature.initVerify(pubKey);
      signature.update(md5hash.getBytes("UTF-8"));
      if (!signature.verify(sigBytes)) {
        throw new AweSyncException("");
      } else {
        return true;
      }
    } catch (AweSyncException ex) {
      return false;
    } catch (Exception ex) {
      throw new Exception(ex.toString());
    }
  }

  /**
   * Carries one int so the loop in verifyHash can pass a value from the throw site to its catch
   * block.
   */
  static class HashException extends Exception {
    private int _num;

    HashException(int num) {
      _num = num;
    }

    byte getNum() {
      return (byte) _num;
    }
  }

  /**
   * Accepts only a 29-byte key of five 5-character groups with '-' at positions 5, 11, 17 and 23.
   * The 25 non-dash bytes are MD5-hashed, and the digest bytes summed by crc must equal 1.
   */
  public static boolean verifySerialKey(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    byte[] keyBytes = key.getBytes("UTF-8");
    // The start value is not 1, so a key failing the shape test is rejected below.
    byte b = 29;
    if ((keyBytes.length == 29) && (keyBytes[5] == '-') &&
        (keyBytes[11] == '-') && (keyBytes[17] == '-') &&
        (keyBytes[23] == '-')) {
      byte b1[] = new byte[key.length() - 4];
      for (int i = 0, j = 0; i < key.length(); i++) {
        if ((i != 5) && (i != 11) && (i != 17) && (i != 23)) {
          b1[j++] = (byte) keyBytes[i];
        }
      }
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte digest[] = md5.digest(b1);
      b = crc(digest);
    }
    if (b != 1) {
      return false;
    }
    return true;
  }

  /**
   * Adds the signed bytes into a byte, so the sum wraps modulo 256; the mask leaves the value
   * unchanged.
   */
  private static byte crc(byte[] b) {
    byte c = 0;
    for (int i = 0; i < b.length; i++) {
      c += b[i];
      c &= (byte) 0xff;
    }
    return c;
  }
  
  /**
   * Runs checkActivation for non-trial settings and discards every exception. Only its side
   * effects on settings remain, such as keys restored from the per-user map or a cleared license
   * key.
   */
  public static void checkQuiet(final Settings settings) {
    if (!settings.isTrial()) {
      try {
        checkActivation(settings, true);
      } catch (Exception ex) {
        // do nothing
      }
    }
  }
  
  /**
   * Non-trial settings are checked by serial key and signature, trial settings by remaining trial
   * days.
   */
  public static void check(final Settings settings) throws ActivationException,
      TrialException, LicensePeriodExpired {
    if (!settings.isTrial()) {
      checkActivation(settings, true);
    } else {
      Trial.check(settings);
    }
  }
  
  /**
   * Leaves settings unchanged when the current serial and license keys verify. Otherwise it
   * restores the pair stored for the current user without verifying it again. When no pair is
   * stored, it clears both keys and throws ActivationException if generateException is set.
   * Changes stay in memory; nothing here saves settings.
   */
  public static void checkActivation(final Settings settings, boolean generateException)
          throws ActivationException, LicensePeriodExpired {
    if (settings.isTrial()) {
      return;
    }
    try {
      if (!verifySerialKey(settings.getSerialKey()) ||
          !verifyName(settings.getNotesUserCanon(), settings.getLicenseKey())) {
        if (!settings.getAllLicenseKey().containsKey(settings.getNotesUserCanon())) {
          settings.setSerialKey("");
          settings.setLicenseKey("");
          // Jumps to the catch below, which clears the license key and decides whether to report
          // the failure.
          throw new Exception();
        } else {
          // The cast relies on the per-user map holding OneUserLicInfo values.
          final Settings.OneUserLicInfo lic = (Settings.OneUserLicInfo) settings.getAllLicenseKey().get(
                  settings.getNotesUserCanon());
          settings.setSerialKey(lic.SerialKey);
          settings.setLicenseKey(lic.LicenseKey);
        }
      }
    } catch (Exception ex) {
      // LicensePeriodExpired from verifyName is rethrown unchanged, and the license key is kept.
      if (ex instanceof LicensePeriodExpired) {
        throw (LicensePeriodExpired) ex;
      } else {
        // Any other failure, including MD5 or signature setup errors, clears the license key; with
        // generateException false the method returns silently.
        settings.setLicenseKey("");
        if (generateException) {
          throw new ActivationException();
        }
      }
    }
  }
}
