package Contacts;

import Syncronization.Settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;

public class DotNet
  {
    static void printContact(com.google.gdata.data.contacts.ContactEntry ce)
      {
        System.out.println(ce.hasName() ? (ce.getName().hasFullName() ? ce.getName().getFullName().toString() : "no fname") : "no name");
        System.out.println(ce.hasPhoneNumbers() ? ce.getPhoneNumbers().get(0).getPhoneNumber() : "no phone");
        System.out.println(ce.hasEmailAddresses() ? ce.getEmailAddresses().get(0).getAddress() : "no email");
        System.out.println(ce.hasPostalAddresses() ? ce.getPostalAddresses().toString() : "no addr");
        System.out.println(ce.hasSubject() ? ce.getSubject().toString() : "no subj");
        System.out.println(ce.hasShortName() ? ce.getShortName().toString() : "no short");
      }

    public enum DocType
      {
        NotSet,
        Lotus,
        Google
      }

    public static void SaveGoogleIdToLotus(Settings settings, Document doc, String id, String selfUri) throws NotesException
      {
        if (settings == null)
            return;

        // Prepare map
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("GoogleContactId", id);
        fields.put("GoogleContactUri", selfUri);
        // Procedure is so
        // 1. Check if existing unid is not the same as internal (copy or duplicate)
        // 2. If unid does not exists or unid is different then delete all from map from document
        // 3. Execution should continue further after deletion
        // 4. Restore unid
        // 5. For each item in map add or replace prefix + " - " + value

        // remove if copy
        ArrayList<String> prevUnid = new ArrayList(doc.getItemValue("GoogleContactUnid"));

        // If unid does not exists or unid is different then delete all from map from document
        if (prevUnid.size() <= 0 || !prevUnid.get(0).equals(doc.getUniversalID()))
          {
            for (Map.Entry<String, String> fld : fields.entrySet())
                doc.removeItem(fld.getKey());
          }
        // Restore unid
        doc.replaceItemValue("GoogleContactUnid", doc.getUniversalID());

        // For each item in map add or replace prefix + " - " + value
        for (Map.Entry<String, String> fld : fields.entrySet())
          {
            // Getting items list
            ArrayList<String> vals = new ArrayList(doc.getItemValue(fld.getKey()));
            // Result list
            ArrayList<String> res = new ArrayList<String>();
            for (String val : vals)
                // Do not add items with prefix
                if (!val.startsWith(settings.getImapUser() + " - "))
                    res.add(val);

            // Add entry
            res.add(settings.getImapUser() + " - " + fld.getValue());
            doc.replaceItemValue(fld.getKey(), new Vector<String>(res));
          }
      }

    /// <summary>This method fixes symbols which are unsupported during sending to Google</summary>
    /// <param name="inpStr">Input string</param>
    /// <returns>Returns correect string</returns>
    public static String FixStringBeforeGoogle(String inpStr, String replacement)
      {
        if (StringIsNullOrEmpty(inpStr))
            return inpStr;

        HashMap<String, String> badSymbs = new HashMap<String, String>();

        // These control characters are replaced before sending to Google
        badSymbs.put("\u0001", replacement);
        badSymbs.put("\u0002", replacement);
        badSymbs.put("\u0004", replacement);
        badSymbs.put("\u0007", replacement);
        badSymbs.put("\u0010", replacement);
        badSymbs.put("\u000C", replacement);
        badSymbs.put("\u0015", replacement);
        badSymbs.put("\u0017", replacement);
        badSymbs.put("\u0019", replacement);
        badSymbs.put("\u001B", replacement);
        badSymbs.put("\u001C", replacement);
        badSymbs.put("\u001D", replacement);
        badSymbs.put("\u001E", replacement);
        badSymbs.put("\u001F", replacement);
        // This symbol is replaced with an apostrophe
        badSymbs.put("\u0092", "'");

        // Fix special symbols
        String resStr = inpStr;
        for (Map.Entry<String, String> badSymb : badSymbs.entrySet())
          {
            if (resStr.contains(badSymb.getKey()))
              {
                resStr = resStr.replace(badSymb.getKey(), badSymb.getValue());
              }
          }

        // Find leading and trailing line break characters
        int firstNum = resStr.length(), lastNum = resStr.length() - 1;

        for (int n = 0; n < resStr.length(); n++)
          {
            String ch = resStr.substring(n, n + 1);
            if (ch.equals("\n") || ch.equals("\r"))
                continue;

            // Если дошли до первого символа, не являющегося переводом строки
            firstNum = n;
            break;
          }
        // Если нужно подрезать подстроку
        if (firstNum > 0)
            resStr = resStr.substring(firstNum);

        for (int n = resStr.length() - 1; n >= 0; n--)
          {
            String ch = resStr.substring(n, n + 1);
            // Если еще не дошли до первых двух "не тех" символов
            if (ch.equals("\n") || ch.equals("\r"))
                continue;

            // Если дошли до последнего символа, не являющегося переводом строки
            lastNum = n;
            break;
          }
        // Если нужно подрезать подстроку
        if (lastNum < resStr.length() - 1)
            resStr = resStr.substring(0, lastNum + 1);

        return resStr;
      }

    /// <summary>This method fixes symbols which are unsupported during sending to Google, array analogue</summary>
    /// <param name="inpStr">Input strings</param>
    /// <returns>Returns correect strings</returns>
    static ArrayList<String> FixStringBeforeGoogle(Vector<String> inpStr, String replacement)
      {
        if (inpStr == null) return null;

        ArrayList<String> res = new ArrayList<String>();
        for (int i = 0; i < inpStr.size(); i++)
            res.add(FixStringBeforeGoogle(inpStr.get(i), replacement));

        return res;
      }

    public static String FullTrim(String str)
      {
        if (StringIsNullOrEmpty(str)) return str;

        String ch;
        StringBuilder res = new StringBuilder();
        // collapse runs of spaces into a single space
        boolean isSpaceChar, isPrevSpaceChar = false;
        for (int chNum = 0; chNum < str.length(); chNum++)
          {
            ch = str.substring(chNum, chNum + 1);
            isSpaceChar = ch.equals(" ");
            if (!isPrevSpaceChar || !isSpaceChar)
                res.append(ch);

            isPrevSpaceChar = isSpaceChar;
          }
        return res.toString();
      }

    public static void ReplaceRtfField(Document doc, String fldName, String fldVal) throws NotesException
      {
        Vector<String> prevVl;
        boolean isValTheSame = false;

        try
          {
            prevVl = doc.getItemValue(fldName);
            if (fldVal.equals(prevVl.get(0)))
                isValTheSame = true;
          }
        catch (Exception ex)
          {
          }

        if (!isValTheSame)
          {
            // Fall back to a plain text value if the rich text item can't be created
            try
              {
                doc.removeItem(fldName);
                RichTextItem rtf = doc.createRichTextItem(fldName);
                rtf.appendText(fldVal);
              }
            catch (NotesException ex)
              {
                doc.replaceItemValue(fldName, fldVal);
              }
          }
      }

    public static String join(String delimiter, String... inStr)
      {
        StringBuilder sb = new StringBuilder();
        if (inStr.length > 0)
          {
            sb.append(inStr[0]);
            for (int i = 1; i < inStr.length; i++)
              {
                sb.append(delimiter);
                sb.append(inStr[i]);
              }
          }
        return sb.toString();
      }

    public static boolean StringIsNullOrEmpty(String s)
      {
        return s == null || s.isEmpty();
      }

    enum AddressType
      {
        Home,
        Work,
        Other,
      }

    static boolean DatesEqual(com.google.gdata.data.DateTime dt1, com.google.gdata.data.DateTime dt2)
      {
        return AlmostEq(dt1.getValue(), dt2.getValue());
      }
    static boolean DatesEqual(java.util.Date dt1, com.google.gdata.data.DateTime dt2)
      {
        return AlmostEq(dt1.getTime(), dt2.getValue());
      }
    static boolean DatesEqual(com.google.gdata.data.DateTime dt1, java.util.Date dt2)
      {
        return AlmostEq(dt1.getValue(), dt2.getTime());
      }
    static boolean DatesEqual(java.util.Date dt1, java.util.Date dt2)
      {
        return AlmostEq(dt1.getTime(), dt2.getTime());
      }

    private static boolean AlmostEq(Long d1, Long d2)
      {
        // equal within five seconds
        return (Math.abs(d1 - d2) <= 5000);
      }
  }
