/*
 * Enum setting that keeps the constant's name as text through an inner PropString under the same
 * key, and parses it back on each read.
 */
package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/**
 * Property by enum type
 */
public class PropEnum<T extends Enum<T>> extends Prop<T> {
    private Class<T> _enumClass;
    private final PropString _intProp;
    private T _defaultValue;

    PropEnum(String optionsPrefix, SortedProperties properties, String propName, T defaultValue, String xmlTag,
             Class<T> enumClass) {
        super(optionsPrefix, properties, propName, xmlTag);
        _enumClass = enumClass;
        _defaultValue = defaultValue;
        // The default's text becomes the inner default, so defaultValue must not be null.
        _intProp = new PropString(optionsPrefix, properties, propName, defaultValue.toString(), xmlTag);
    }

    @Override
    public T get() {
        return parseString(_intProp.get());
    }

    @Override
    public String getStr() {
        return get().toString();
    }

    @Override
    public void set(T value) {
        _intProp.set(value.toString());
    }

    @Override
    public void setStr(String value) {
        set(parseString(value));
    }

    /**
     * Enum.valueOf needs the exact constant name, case included; unknown or null text returns the
     * default, e.g. "mail" instead of "Mail".
     */
    private T parseString(String value) {
        try {
            return Enum.valueOf(_enumClass, value);
        } catch (Exception ex) {
            return _defaultValue;
        }
    }
}
