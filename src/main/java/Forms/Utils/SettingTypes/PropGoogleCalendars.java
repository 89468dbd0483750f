/*
 * Calendar map setting serialized into one string property: each entry is written as
 * id~$~title~$~date and entries are joined by ~|~, with dates converted through the StringUtils
 * UTC helpers. set builds that text and writes it through setStr; get reads it back through getStr
 * and rebuilds a LinkedHashMap in stored order.
 */
package Forms.Utils.SettingTypes;

import Utils.SortedProperties;
import Utils.StringUtils;

import java.util.AbstractMap;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Property of LinkedHashMap of google calendars. Mapping from CalendarId to CalendarTitle and lastSync Date
 */
public class PropGoogleCalendars extends Prop<LinkedHashMap<String,Map.Entry<String,Date>>> {

    /**
     * Initialized after the superclass constructor has stored prefix, properties, name and tag, so
     * the inner property uses the same key; its default is empty.
     */
    private PropString _stringProp = new PropString(_optionsPrefix, _properties, _propName, "", _xmlTag);
    private static final String delimiter = "~|~";
    private static final String delimiterValue = "~$~";

    public PropGoogleCalendars(String optionsPrefix, SortedProperties properties, String propName, String xmlTag) {
        super(optionsPrefix, properties, propName, xmlTag);
    }

    public LinkedHashMap<String,Map.Entry<String,Date>> get() {

        String vl = getStr();




        LinkedHashMap<String,Map.Entry<String,Date>> res = new LinkedHashMap<>();

        if (StringUtils.isNullOrEmpty(vl))
            return res;

        int ind = 0;
        // Example: "a~$~Home~$~D1~|~b~$~Work~$~D2" yields a then b; text ending in ~|~ adds no
        // empty entry, because ind then reaches the length and the loop stops.
        while(ind<vl.length()) {


            // get [calId]~$~[calTitle]~$~[calDate]
            int indNext = vl.indexOf(delimiter, ind);
            if (indNext < 0)
                indNext = vl.length();
            String entry = vl.substring(ind, indNext);
            ind = indNext + delimiter.length();


            // get calId
            indNext = entry.indexOf(delimiterValue);
            // An entry lacking either ~$~ marker stops parsing, so only the entries read before it
            // are returned.
            if (indNext < 0)
                break;

            String calId = entry.substring(0, indNext);


            // get calTitle
            int indValue = entry.indexOf(delimiterValue, indNext + delimiterValue.length());
            if (indValue < 0)
                break;

            String calTitle = entry.substring(indNext + delimiterValue.length(), indValue);


            // get calDate
            String calDateStr = entry.substring(indValue + delimiterValue.length());
            Date calDate = StringUtils.convertStringToUtcTime(calDateStr);



            // A repeated calId replaces the earlier title and date but keeps its first position in
            // the map.
            res.put(calId, new AbstractMap.SimpleEntry<>(calTitle, calDate));

        }


        return res;

    }

    @Override
    public String getStr() {
        return _stringProp.get();
    }

    @Override
    public void set(LinkedHashMap<String,Map.Entry<String,Date>> value)
    {
        StringBuilder res = new StringBuilder();

        for(Map.Entry<String,Map.Entry<String,Date>> entry : value.entrySet()) {
            if (res.length()>0)
                res.append(delimiter);

            res.append(entry.getKey()).append(delimiterValue);
            res.append(entry.getValue().getKey()).append(delimiterValue);
            res.append(StringUtils.convertTimeToUtcString(entry.getValue().getValue()));
        }

        setStr(res.toString());
    }

    @Override
    public void setStr(String value) {
        _stringProp.set(value);
    }


}
