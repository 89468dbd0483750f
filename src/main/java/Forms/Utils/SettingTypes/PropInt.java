/*
 * Integer setting stored as decimal text; values are clamped to the min and max range when read,
 * not when written.
 */
package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/**
 *Integer property
 */
public class PropInt extends Prop<Integer> {


    private int _minValue;
    private int _maxValue;

    public PropInt(String optionsPrefix, SortedProperties properties, String propName, int minValue, int maxValue, String xmlTag) {
        super(optionsPrefix, properties, propName, xmlTag);
        _minValue = minValue;
        _maxValue = maxValue;
    }

    @Override
    public Integer get() {
        // A missing key reads as 0 and then clamps, e.g. with range 1..60 it gives 1 and a stored
        // 90 gives 60; non-numeric stored text makes parseInt throw.
        String vlStr = _properties.getProperty(_optionsPrefix + _propName, "0").trim();
        int vl = Integer.parseInt(vlStr);

        return vl<_minValue ? _minValue
                : (vl>_maxValue ? _maxValue : vl);
    }

    @Override
    public String getStr() {
        return String.valueOf(get());
    }

    @Override
    public void set(Integer value) {
        _properties.put(_optionsPrefix + _propName, String.valueOf(value));
    }

    @Override
    public void setStr(String value) {
        // Text that fails to parse stores 0, which later reads as the minimum if 0 lies below it.
        int vl=0;
        try {
            vl = Integer.valueOf(value);
        }
        catch (NumberFormatException ex)
        {}
        set(vl);
    }
}
