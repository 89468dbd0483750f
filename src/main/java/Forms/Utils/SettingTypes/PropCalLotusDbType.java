/*
 * Enum setting limited to Mail and Manual, stored by constant name through PropEnum, so stored
 * text that matches neither reads as the given default.
 */
package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/**
 * Property of DbType type
 */
    public class PropCalLotusDbType extends PropEnum<PropCalLotusDbType.DbType> {

    public enum DbType
    {
        Mail,
        Manual
    }

    public PropCalLotusDbType(String optionsPrefix, SortedProperties properties, String propName, DbType defaultValue, String xmlTag) {
        super(optionsPrefix, properties, propName, defaultValue, xmlTag, DbType.class);
    }

}
