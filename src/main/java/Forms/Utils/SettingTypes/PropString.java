/*
 * Text setting read trimmed from the properties under prefix plus name, with a default that is
 * fixed or supplied by a Callable; the enum, calendar and array settings use it as their storage.
 */
package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

import java.util.concurrent.Callable;

/**
 * String Property
 */
public class PropString extends Prop<String> {

    private String _defaultValue;
    Callable<String> _defaultValueCall;


    public PropString(String optionsPrefix, SortedProperties properties, String propName, String defaultValue, String xmlTag) {
        super(optionsPrefix, properties, propName, xmlTag);
        _defaultValue = defaultValue;
    }

    public PropString(String optionsPrefix, SortedProperties properties, String propName, Callable<String> defaultValue, String xmlTag) {
        super(optionsPrefix, properties, propName, xmlTag);
        _defaultValueCall = defaultValue;
    }

    @Override
    public String get() {
        // The default is computed before the lookup on every read, so a Callable default runs even
        // when the key exists.
        return _properties.getProperty(_optionsPrefix + _propName, getDefaultValue()).trim();
    }

    /**
     * A Callable default takes precedence over the fixed one; if it throws, an empty string is
     * used.
     */
    private String getDefaultValue() {
        if (_defaultValueCall!=null) {
            try {
                return _defaultValueCall.call();
            } catch (Exception e) {
                return "";
            }
        }
        else {
            return _defaultValue;
        }
    }

    @Override
    public String getStr() {
        return get();
    }

    @Override
    public void set(String value) {
        _properties.put(_optionsPrefix + _propName, value);
    }

    @Override
    public void setStr(String value) {
        set(value);
    }

}
