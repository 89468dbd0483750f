/*
 * Abstract base for settings that hold an array in one properties entry, keeping the same prefix,
 * properties, name and tag as Prop; contains lets a subclass answer membership without the caller
 * splitting the text.
 */
package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/**
 * Abstract class of an array property
 */
public abstract class PropArray<T> {
    String _optionsPrefix;
    SortedProperties _properties;
    String _propName;
    String _xmlTag;
    /**
     * Subclasses join the elements with this marker when writing.
     */
    final static String delimiter = "~|~";

    PropArray(String optionsPrefix, SortedProperties properties, String propName, String xmlTag) {
        _optionsPrefix = optionsPrefix;
        _properties = properties;
        _propName = propName;
        _xmlTag = xmlTag;
    }

    public abstract T[] get();

    public abstract String getStr();

    public abstract void set(T[] value);

    public abstract void setStr(String value);


    public abstract boolean contains(T value);
}
