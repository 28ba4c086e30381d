/*
 * Turns any object into one fixed target type by parsing its string form, and can register itself
 * with a DelegatingTypeConverter as the default converter for that type. Subclasses supply parse
 * and may override the target hook to add more registrations.
 */
package com.sencha.util.converters;

import com.sencha.util.BasicTypeConverter;
import com.sencha.util.DelegatingTypeConverter;

public abstract class ParsingConverter<T> extends BasicTypeConverter<T> implements DelegatingTypeConverter.Registerable {
    private final Class<T> _type;

    protected ParsingConverter(Class<T> type) {
        _type = type;
    }

    @Override
    public void register(DelegatingTypeConverter converter) {
        // The same Target that receives this converter as its default is then passed to the hook
        // below, which does nothing unless a subclass overrides it.
        register(converter.getByTargetType(_type).setDefaultConverter(this));
    }

    @Override
    public boolean tryConvert(Object src, Class targetType, Object[] out) {
        // Only the exact class given to the constructor is served, so any other class returns
        // false and leaves the request to another converter.
        if (targetType == _type) {
            if (src == null) {
                out[0] = getNullValue();
            }
            else {
                String s = src.toString();
                try {
                    out[0] = parse(s);
                }
                catch (Exception ex) {
                    // A parse failure is reported as false rather than thrown, and out[0] keeps
                    // its previous value.
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    protected abstract Object parse(String text);

    protected void register(DelegatingTypeConverter.Target target) {
    }
}
