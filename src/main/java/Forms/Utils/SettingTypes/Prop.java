/*
 * Abstract base for typed settings kept in a shared SortedProperties: each subclass reads and
 * writes the key formed from the prefix plus the property name, and toString returns the text form
 * from getStr.
 */
package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/**
 * Abstract class of a property
 */
abstract class Prop<T> {
    String _optionsPrefix;
    SortedProperties _properties;
    String _propName;
    String _xmlTag;

    Prop(String optionsPrefix, SortedProperties properties, String propName, String xmlTag) {
        _optionsPrefix = optionsPrefix;
        _properties = properties;
        _propName = propName;
        _xmlTag = xmlTag;
    }

    public abstract T get();

    public abstract String getStr();

    public abstract void set(T value);

    public abstract void setStr(String value);

    @Override
    public String toString() {
        return getStr();
    }
}
