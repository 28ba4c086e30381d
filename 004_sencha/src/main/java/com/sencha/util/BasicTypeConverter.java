/*
 * Defines an abstract base converter whose convert method hands the work to tryConvert, which
 * TypeConverter declares and subclasses implement. tryConvert reports success as a boolean and
 * writes its result into a one-element array that this instance owns. convert turns a false result
 * into an ExConvert error, and otherwise returns the value written to that array. The class also
 * stores a value of the class's type parameter for the null case, which callers can set and read.
 */
package com.sencha.util;

import com.sencha.exceptions.ExConvert;

public abstract class BasicTypeConverter<T> implements TypeConverter {

    // --------------------------------------------------------------
    //#region ------------------- Public {ITypeConverter} -------------------
    //#region ------------------- Public {ITypeConverter} -------------------
    //#region ------------------- Public {ITypeConverter} -------------------
    //----------------------------------------------------------------------
    @Override
    public <T> T convert(Object src, Class<T> targetType) {
        // tryConvert fills _out[0] only when it returns true, so the error branch is chosen solely
        // by the returned flag.
        if (!tryConvert(src, targetType, _out)) {
            // A null source gets its own message because the other message needs src.getClass()
            // and src.toString(), which would fail on null.
            if (src == null) {
                new ExConvert("Cannot convert 'null' to {0}", targetType.getName()).raise();
            } else {
                // The message names the source class and the target class, and shows the value's
                // toString so the rejected input is visible.
                new ExConvert("Cannot convert {0} to {1} (value={2})", src.getClass().getName(), targetType.getName(), src.toString()).raise();
            }
        }
        // The cast is unchecked; it returns whatever tryConvert wrote into the shared slot for
        // this call.
        return (T) _out[0];
    }
    //----------------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------

    // --------------------------------------------------------------
    //#region ------------------- Public {BasicTypeConverter} -------------------
    //#region ------------------- Public {BasicTypeConverter} -------------------
    //#region ------------------- Public {BasicTypeConverter} -------------------
    //----------------------------------------------------------------------

    /**
     * The value to use when the value to convert is null.
     */
    public T getNullValue() {
        return _nullValue;
    }

    /**
     * Only stores the value; convert itself never reads it.
     */
    public void setNullValue(T value) {
        _nullValue = value;
    }

    //----------------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------

    // --------------------------------------------------------------
    //#region ------------------- Protected -------------------
    //#region ------------------- Protected -------------------
    //#region ------------------- Protected -------------------
    //----------------------------------------------------------------------

    protected BasicTypeConverter() {
    }

    //----------------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------


    // --------------------------------------------------------------
    //#region ------------------- Private -------------------
    //#region ------------------- Private -------------------
    //#region ------------------- Private -------------------
    //----------------------------------------------------------------------
    private T _nullValue = null;

    /**
     * This single slot is reused as tryConvert's output on every convert call on this instance.
     * Calls running at the same time on one instance would therefore write to the same element.
     */
    private final Object[] _out = new Object[1];
    //----------------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
    //#endregion ---------------------------------------------------------------
}
