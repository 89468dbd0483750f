/*
 * Boolean setting stored as the text true or false under prefix plus name, with a default that is
 * either a fixed value or computed by a Callable.
 */
package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

import java.util.concurrent.Callable;

/**
 * Property of boolean type
 */
public class PropBoolean extends Prop<Boolean> {

    private Boolean _defaultValue;
    private Callable<Boolean> _defaultValueCall;

    private static final String trueStr = "true";
    private static final String falseStr = "false";

    public PropBoolean(String optionsPrefix, SortedProperties properties, String propName, Boolean defaultValue, String xmlTag) {
        super(optionsPrefix, properties, propName, xmlTag);
        _defaultValue = defaultValue;
    }

    public PropBoolean(String optionsPrefix, SortedProperties properties, String propName, Callable<Boolean> defaultValue, String xmlTag) {
        super(optionsPrefix, properties, propName, xmlTag);
        _defaultValueCall = defaultValue;
    }

    /**
     * A missing key falls back to the default; the stored text is trimmed and compared
     * case-insensitively, so anything but true, such as yes, reads as false.
     */
    @Override
    public Boolean get() {
        String vl = _properties.getProperty(_optionsPrefix + _propName, getDefaultValue() ? trueStr : falseStr).trim();
        return vl.equalsIgnoreCase(trueStr);
    }

    @Override
    public String getStr() {
        return get() ? trueStr : falseStr;
    }

    @Override
    public void set(Boolean value) {
        _properties.put(_optionsPrefix + _propName, value ? trueStr : falseStr);
    }

    /**
     * Text true stores true and false stores false, in any case; any other text, including null,
     * stores the current default, e.g. "maybe" with default true stores true.
     */
    @Override
    public void setStr(String value) {
        set(trueStr.equalsIgnoreCase(value) || !falseStr.equalsIgnoreCase(value) && getDefaultValue());
    }


    /**
     * When a Callable is given it is used instead of the fixed value and is called on every use;
     * if it throws, false is returned.
     */
    private Boolean getDefaultValue() {
        if (_defaultValueCall != null) {
            try {
                return _defaultValueCall.call();
            } catch (Exception e) {
                return false;
            }
        } else

        {
            return _defaultValue;
        }

    }
}
