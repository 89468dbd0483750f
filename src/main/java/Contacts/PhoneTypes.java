/*
 * Maps between Google contact phone "rel" URIs and the Types enum, and picks the Lotus Notes field
 * name for each phone number. GetTypeByRel and GetRelByType are inverses, and any rel they do not
 * recognise becomes Other. GetLnFieldName keeps a per-prefix counter in the typesCnt map it is
 * given, so the same map must be reused across all phones of one contact to number repeated types.
 */
package Contacts;

import java.util.HashMap;

class PhoneTypes {
  static final String Delim = "~|~";

  enum Types  {
    Home,
    Work,
    Cell,
    HomeFax,
    WorkFax,
    Pager,
    Assistant,
    Other
  }

  /**
   * A null rel and any unknown rel both give Other.
   */
  static Types GetTypeByRel(String rel) {

    if (rel != null) {
      if (rel.equals("http://schemas.google.com/g/2005#work")) return Types.Work;
      if (rel.equals("http://schemas.google.com/g/2005#home")) return Types.Home;
      if (rel.equals("http://schemas.google.com/g/2005#mobile")) return Types.Cell;
      if (rel.equals("http://schemas.google.com/g/2005#work_fax")) return Types.WorkFax;
      if (rel.equals("http://schemas.google.com/g/2005#pager")) return Types.Pager;
      if (rel.equals("http://schemas.google.com/g/2005#home_fax")) return Types.HomeFax;
      if (rel.equals("http://schemas.google.com/g/2005#assistant")) return Types.Assistant;
    }
    return Types.Other;
  }

  static String GetRelByType(Types phoneType) {
    switch (phoneType) {

      case Work:
        return "http://schemas.google.com/g/2005#work";
      case Home:
        return "http://schemas.google.com/g/2005#home";
      case Cell:
        return "http://schemas.google.com/g/2005#mobile";
      case WorkFax:
        return "http://schemas.google.com/g/2005#work_fax";
      case Pager:
        return "http://schemas.google.com/g/2005#pager";
      case HomeFax:
        return "http://schemas.google.com/g/2005#home_fax";
      case Assistant:
        return "http://schemas.google.com/g/2005#assistant";
    }
    return "http://schemas.google.com/g/2005#other";
  }

  /**
   * Types without a prefix reuse the field that previously held this exact number, else "Other".
   * Types with a prefix are numbered by occurrence: for prefix "Phone", the first call returns
   * "Phone" and stores 2, the second returns "Phone 2" and stores 3, and the third returns "Phone
   * 3".
   */
  static String GetLnFieldName(Types phoneType, String phoneVal, HashMap<String, String> prevPhones,
                               HashMap<Types, String> allPhoneTypes, HashMap<String, Integer> typesCnt)
  {

    String resFldName = "Other";
    String prefix = allPhoneTypes.get(phoneType);
    if (DotNet.StringIsNullOrEmpty(prefix)) {
      if (prevPhones.containsKey(phoneVal)) resFldName = prevPhones.get(phoneVal);
    } else {
      int suff = 0;
      if (typesCnt.containsKey(prefix)) {
        suff = typesCnt.get(prefix);
        typesCnt.put(prefix, suff + 1);
      } else typesCnt.put(prefix, 2);
      resFldName = prefix + ((suff <= 0) ? "" : " " + suff);
    }
    return resFldName;
  }
}
