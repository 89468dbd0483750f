/*
 * Enum setting choosing among KeepInLotus, MoveToOtherCalendar and Remove, stored as the constant
 * name through PropEnum; text that matches no constant exactly reads as the default action.
 */
package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/**
 * Action property, when synced calendar is removed in Lotus
 */
public class PropGoogleActionWhenCalRemoved extends PropEnum<PropGoogleActionWhenCalRemoved.ActionType> {

    public enum ActionType
    {
        KeepInLotus,
        MoveToOtherCalendar,
        Remove
    }

    public PropGoogleActionWhenCalRemoved(String optionsPrefix, SortedProperties properties, String propName, ActionType defaultValue, String xmlTag) {
        super(optionsPrefix, properties, propName, defaultValue, xmlTag, ActionType.class);
    }

}
