/*
 * Converts between Google email rel strings and the three email types, where any unknown or null
 * rel becomes Other. GetLnFieldName picks a Lotus field name per email and numbers repeated
 * prefixes through the caller's typesCnt map. Example: with prefix "Work", successive calls return
 * "Work", "Work 2", "Work 3".
 */
package Contacts;

import java.util.Dictionary;
import java.util.HashMap;

public class EmailTypes
{
	public enum Types
	{
	    Work,
	    Home,
	    Other
	}
	
	public static String Delim = "~|~";
	
	public static Types GetTypeByRel(String emailRel)
	{
		// Default is Other
		if (emailRel != null)
		{
		    if (emailRel.equals("http://schemas.google.com/g/2005#work"))
		        return Types.Work;
		    if (emailRel.equals("http://schemas.google.com/g/2005#home"))
		        return Types.Home;
		}
		return Types.Other;
	}
	
	public static String GetRelByType(Types mailType)
	{
		switch (mailType)
		{
		    case Work:
		        return "http://schemas.google.com/g/2005#work";
		    case Home:
		        return "http://schemas.google.com/g/2005#home";
		}
		    
		return "http://schemas.google.com/g/2005#other";
	}
	
	/**
	 * When the type has no prefix, the field the email used before is reused, or "Other" if the
	 * email is new. typesCnt must persist across calls for one contact, because the counter stored
	 * after the first use of a prefix is 2.
	 */
	public static String GetLnFieldName(Types emailType, String emailVal, HashMap<String, String> prevEmails, Dictionary<Types, String> allEmailTypes, HashMap<String, Integer> typesCnt)
	{
	    String resFldName = "Other", prefix = allEmailTypes.get(emailType);
	    if (DotNet.StringIsNullOrEmpty(prefix))
	    {
	        // No prefix for this type: reuse the previous field name of this email
	        if (prevEmails.containsKey(emailVal))
	            resFldName = prevEmails.get(emailVal);
	    } 
	    else 
	    {
            int suff = 0;
            if (typesCnt.containsKey(prefix))
            {
                suff = typesCnt.get(prefix);
                typesCnt.put(prefix, suff + 1);
            } 
            else 
                typesCnt.put(prefix, 2); // next call with this prefix gets suffix 2
            resFldName = prefix + (suff <= 0 ? "" : (" " + Integer.toString(suff)));
        }
	    return resFldName;
	}
}
