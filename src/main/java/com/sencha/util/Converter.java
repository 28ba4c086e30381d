/*
 * Gives every caller one shared DelegatingTypeConverter through static methods. Class
 * initialisation builds it once in init. init adds the boolean, numeric, file, date, URL and enum
 * converters to the String default that the DelegatingTypeConverter constructor installs. convert
 * and both tryConvert overloads forward straight to that instance.
 */
package com.sencha.util;

import com.sencha.util.converters.BooleanConverter;
import com.sencha.util.converters.ByteConverter;
import com.sencha.util.converters.DateConverter;
import com.sencha.util.converters.DoubleConverter;
import com.sencha.util.converters.EnumConverter;
import com.sencha.util.converters.FileConverter;
import com.sencha.util.converters.FloatConverter;
import com.sencha.util.converters.IntegerConverter;
import com.sencha.util.converters.LongConverter;
import com.sencha.util.converters.ShortConverter;
import com.sencha.util.converters.URLConverter;

/**
 * A global type converter used to convert system types.
 */
public final class Converter {

    // --------------------------------------------------------------
    //#region ---------------------- Static ---------------------
    //#region ---------------------- Static ---------------------
    //#region ---------------------- Static ---------------------
    //----------------------------------------------------------------------

    public static DelegatingTypeConverter getInstance() {
        // One shared converter, built once when the class initialises.
        return _instance;
    }

    /**
     * The cast to T is unchecked, so a result of the wrong type fails only where the caller uses
     * it as T.
     */
    public static <T> T convert(Object src, Class<T> targetType) {
        return (T) _instance.convert(src, targetType);
    }

    /**
     * The result goes into out[0], so out needs at least one slot. A primitive target is looked up
     * as its wrapper, e.g. int.class as Integer.class.
     */
    public static boolean tryConvert(Object src, Class targetType, Object[] out) {
        return _instance.tryConvert(src, targetType, out);
    }

    /**
     * Uses the same shared instance as the other methods, so converters added through
     * getInstance().add(...) apply here too.
     */
    public static <T> boolean tryConvert(Object src, T[] out) {
        return _instance.tryConvert(src, out);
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
    private static DelegatingTypeConverter init() {
        // No instance-wide default is set. A non-null source with no matching converter, and not
        // already of the target class, makes tryConvert return false.
        DelegatingTypeConverter converter = new DelegatingTypeConverter();

        // Each converter registers itself through Registerable.register. The String target default
        // is already installed by the DelegatingTypeConverter constructor.
        converter
            .add(new BooleanConverter())
            .add(new ByteConverter())
            .add(new IntegerConverter())
            .add(new LongConverter())
            .add(new ShortConverter())
            .add(new DoubleConverter())
            .add(new FloatConverter())
            .add(new FileConverter())
            .add(new DateConverter())
            .add(new URLConverter())
            .add(new EnumConverter());

        // Where two converters register the same target and source pair, the later map put wins,
        // so the add order matters.
        return converter;
    }

    /**
     * Class initialisation runs init once, before any static method can read this field.
     */
    private final static DelegatingTypeConverter _instance = init();

    /**
     * Static access only.
     */
    private Converter() {
    }

    //----------------------------------------------------------------------
    //#endregion -----------------------------------------------------------
    //#endregion -----------------------------------------------------------
    //#endregion -----------------------------------------------------------
}
