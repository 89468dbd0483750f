/*
 * String array setting stored as one ~|~-joined text through an inner PropString, with a cached
 * list so contains does not split the text on every call.
 */
package Forms.Utils.SettingTypes;

import Utils.SortedProperties;
import Utils.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * String array property
 */
public class PropStringArray extends PropArray<String> {

    private PropString _stringProp = new PropString(_optionsPrefix, _properties, _propName, "", _xmlTag);

    /**
     * Cleared by each write of this instance and rebuilt by get; writes to the same key through
     * another object are not seen by contains until get runs again.
     */
    private List<String> _arrayList;

    public PropStringArray(String optionsPrefix, SortedProperties properties, String propName, String xmlTag) {
        super(optionsPrefix, properties, propName, xmlTag);
    }

    @Override
    public String[] get() {

        String vl = getStr();
        String[] arr;
        _arrayList = null;
        if (StringUtils.isNullOrEmpty(vl))
            return new String[0];
        // Regex form of the ~|~ marker; trailing empty pieces are dropped, so "a~|~~|~" gives only
        // a, and the returned array backs the cached list.
        arr = vl.split("~\\|~");
        _arrayList = Arrays.asList(arr);

        return arr;
    }

    @Override
    public String getStr() {
        return _stringProp.get();
    }

    @Override
    public void set(String[] value) {
        _arrayList=null;
        if (value!=null && value.length>0) {
            _arrayList = Arrays.asList(value);
            setStr(StringUtils.implode(value, delimiter));
        }
        else
            setStr("");
    }

    @Override
    public void setStr(String value) {
        _arrayList = null;
        _stringProp.set(value);
    }

    @Override
    public boolean contains(String string) {
        if (_arrayList==null)
            get();
        return (_arrayList !=null && _arrayList.contains(string));
    }
}
