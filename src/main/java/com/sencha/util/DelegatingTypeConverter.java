/*
 * Routes each conversion request to converters registered by class name. Each Target entry holds
 * per-source-class converters and one default, and each class name has at most one entry. A Source
 * is a second view of the same entry that registers converters from the source side. tryConvert
 * first maps primitive targets to their wrapper classes, returns identical classes unchanged, and
 * converts arrays element by element through itself. For other types it tries the target's
 * converters, maps an unhandled null to null, then tries the source class's default and finally
 * the global default. Registerable bundles add their converters through add, and the constructor
 * installs StringConverter as the default for String targets.
 */
package com.sencha.util;

import com.sencha.util.converters.StringConverter;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/**
 * A type converter that solves type conversion as follows:
 * <ol>
 * <li>Check if the target type has a converter for the source type
 * <li>If there is none, check if there is a default source type converter for the target type.
 * <li>If there is none, check if there is a default target type converter for the source type.
 * <li>If there is none, check if this type converter has a default converter
 * </ol>
 *
 */
public class DelegatingTypeConverter extends BasicTypeConverter {

    // --------------------------------------------------------------
    //#region ---------------------------------------------------------------
    //#region ---------------------------------------------------------------
    //#region ---------------------------------------------------------------
    //-------------------------------------------------------------------------
    public static class Target {

        /**
         * Private, so Targets come only from getByTargetType, which keeps one Target per class
         * name.
         */
        private Target(Class type)
        {
            _type = type;
        }

        private final Class _type;

        /**
         * Keys are exact source class names, so a subclass or interface of a registered class does
         * not match, and a later registration for the same class replaces the earlier one.
         */
        private Map<String, TypeConverter> _converters = new HashMap<String, TypeConverter>();

        public Target addSourceTypeConverter(Class type, TypeConverter converter)
        {
            _converters.put(type.getName(), converter);
            return this;
        }

        /**
         * Used in two roles: after the per-source lookup when this class is the target, and in
         * tryConvert's source-side step when this class is the source.
         */
        private TypeConverter _defaultConverter;

        public TypeConverter getDefaultConverter() { return _defaultConverter; }
        public Target setDefaultConverter(TypeConverter converter) {
            _defaultConverter = converter;
            return this;
        }
    }
    //-------------------------------------------------------------------------
    //#endregion ------------------------------------------------------------------
    //#endregion ------------------------------------------------------------------
    //#endregion ------------------------------------------------------------------

    //-------------------------------------------------------------------------
    public class Source
    {
        /**
         * Registers on the other class's Target, keyed by this Source's class. For example,
         * getBySourceType(Integer.class).addTargetTypeConverter(String.class, c) equals
         * getByTargetType(String.class).addSourceTypeConverter(Integer.class, c).
         */
        public Source addTargetTypeConverter(Class type, TypeConverter converter)
        {
            DelegatingTypeConverter.this.getByTargetType(type).addSourceTypeConverter(_target._type, converter);
            return this;
        }

        private Source(Target target) {
            _target = target;
        }

        private final Target _target;

        public TypeConverter getDefaultConverter() { return _target.getDefaultConverter(); }

        /**
         * Writes to the Target of the same class, so this default also applies when that class is
         * a conversion target.
         */
        public Source setDefaultConverter(TypeConverter converter) {
            _target.setDefaultConverter(converter);
            return this;
        }
    }
    //-------------------------------------------------------------------------

    // --------------------------------------------------------------
    //#region ---------------------- Public ---------------------
    //#region ---------------------- Public ---------------------
    //#region ---------------------- Public ---------------------
    //----------------------------------------------------------------------

    public interface Registerable {
        void register(DelegatingTypeConverter converter);
    }

    public DelegatingTypeConverter() {
        // Any source that has no exact converter for String falls to StringConverter before the
        // source-side and global defaults are tried.
        getByTargetType(String.class).setDefaultConverter(new StringConverter());
    }

    public DelegatingTypeConverter add(Registerable registerable) {
        // register runs immediately, so its converters are in place as soon as add returns.
        registerable.register(this);
        return this;
    }


    /**
     * The default converter used if none of the other converters work.
     */
    public TypeConverter getDefaultConverter() {
        return _defaultConverter;
    }

    public DelegatingTypeConverter setDefaultConverter(TypeConverter converter) {
        _defaultConverter = converter;
        return this;
    }

    public final Source getBySourceType(Class sourceType) {
        // A new Source is returned each time, but every one wraps the same stored Target, so
        // registrations accumulate.
        return new Source(getByTargetType(sourceType));
    }

    public final Target getByTargetType(Class targetType) {
        // Creates and stores an empty Target on first request, so even a read-only lookup through
        // this method adds an entry.
        Target target = findByTargetType(targetType);
        if (target == null) {
            _targetsByTypeName.put(targetType.getName(), target = new Target(targetType));
        }
        return target;
    }

    //----------------------------------------------------------------------
    //#endregion -----------------------------------------------------------
    //#endregion -----------------------------------------------------------
    //#endregion -----------------------------------------------------------

    // --------------------------------------------------------------
    //#region ---------------------- Conversion ---------------------
    //#region ---------------------- Conversion ---------------------
    //#region ---------------------- Conversion ---------------------
    //----------------------------------------------------------------------
    @Override
    public boolean tryConvert(Object src, Class targetType, Object[] out) {

        // A primitive target such as int.class becomes Integer.class, so boxed sources match and
        // converters registered under the wrapper class apply.
        Class wrapperType = _wrapperTypes.get(targetType.getName());
        if (wrapperType != null) {
            targetType = wrapperType;
        }

        // A null source has no class; null never equals targetType, so it goes on to the converter
        // lookups.
        Class srcType = src == null ? null : src.getClass();

        // Only identical classes pass through here; a subclass instance still goes through the
        // converters.
        if (srcType == targetType) {
            out[0] = src;
            return true;
        }

        // If the src and target types are arrays, convert the array elements
        if (srcType != null && srcType.isArray() && targetType.isArray()) {
            // The new array uses the requested component type, and each element goes through
            // tryConvert, so String[]{"1","2"} to int[] converts each element toward Integer and
            // stores it in an int array. The first element that fails aborts with false.
            int length = Array.getLength(src);
            Class elType = targetType.getComponentType();
            Object array = Array.newInstance(elType, length);
            // A separate slot keeps out from being written until every element has succeeded.
            Object[] convertedEl = new Object[1];
            for (int i = 0; i < length; ++i) {
                Object el = Array.get(src, i);
                if (!tryConvert(el, elType, convertedEl)) {
                    return false;
                }
                Array.set(array, i, convertedEl[0]);
            }
            out[0] = array;
            return true;
        }

        // Try to find a converter for this target type
        Target target = findByTargetType(targetType);

        if (target != null) {
            if (src != null) {
                // An exact per-source converter decides alone: its result, even false, is returned
                // without trying any default.
                TypeConverter converter = target._converters.get(srcType.getName());
                if (converter != null) {
                    return converter.tryConvert(src, targetType, out);
                }
            }

            // The target default also receives null sources, so it can supply a value for null.
            if (target._defaultConverter != null && target._defaultConverter.tryConvert(src, targetType, out)) {
                return true;
            }
        }

        // A null source needs no further conversion
        if (src == null) {
            // A null source that no target converter handled converts successfully to null.
            out[0] = null;
            return true;
        }

        // Try to find a converter for the source type
        if ((target = findByTargetType(srcType)) != null) {
            if (target._defaultConverter != null && target._defaultConverter.tryConvert(src, targetType, out)) {
                return true;
            }
        }

        if (_defaultConverter != null) {
            // The global default is the last step, and its answer is final.
            return _defaultConverter.tryConvert(src, targetType, out);
        }

        return false;
    }
    //----------------------------------------------------------------------
    //#endregion -----------------------------------------------------------
    //#endregion -----------------------------------------------------------
    //#endregion -----------------------------------------------------------

    // --------------------------------------------------------------
    //#region ---------------------- Private ---------------------
    //#region ---------------------- Private ---------------------
    //#region ---------------------- Private ---------------------
    //----------------------------------------------------------------------

    private Target findByTargetType(Class targetType) {
        // Pure lookup: unlike getByTargetType, it never creates an entry.
        return _targetsByTypeName.get(targetType.getName());
    }

    /**
     * Keyed by class name, so two classes with the same name from different class loaders share
     * one entry.
     */
    private Map<String, Target> _targetsByTypeName = new HashMap<String, Target>();

    private TypeConverter _defaultConverter;

    /**
     * Primitive-to-wrapper table used to normalise target types. void is not included.
     */
    private static final Map<String, Class> _wrapperTypes = new HashMap<String, Class>() {{
        // Keys are the primitive names such as "boolean" and "int", matching the
        // targetType.getName() lookup in tryConvert.
        put(boolean.class.getName(), Boolean.class);
        put(byte.class.getName(), Byte.class);
        put(short.class.getName(), Short.class);
        put(int.class.getName(), Integer.class);
        put(long.class.getName(), Long.class);
        put(float.class.getName(), Float.class);
        put(double.class.getName(), Double.class);
        put(char.class.getName(), Character.class);

    }};
    //----------------------------------------------------------------------
    //#endregion -----------------------------------------------------------
    //#endregion -----------------------------------------------------------
    //#endregion -----------------------------------------------------------
}
