package com.sencha.util.converters;

import com.sencha.util.BasicTypeConverter;
import com.sencha.util.DelegatingTypeConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts text to {@code Date} and back, as UTC in ISO 8601 form with milliseconds (e.g.
 * "2014-05-06T07:08:09.010Z"), so a date survives a trip through text unchanged.
 */
public class DateConverter extends ParsingConverter<Date> {
    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public DateConverter() {
        super(Date.class);
    }

    @Override
    public void register(DelegatingTypeConverter converter) {
        super.register(converter);
        // Date to String goes through the same format rather than Date.toString().
        converter.getByTargetType(String.class).addSourceTypeConverter(Date.class, new BasicTypeConverter<String>() {
            @Override
            public boolean tryConvert(Object src, Class targetType, Object[] out) {
                if (targetType != String.class) {
                    return false;
                }
                out[0] = src == null ? getNullValue() : newFormat().format((Date) src);
                return true;
            }
        });
    }

    @Override
    protected Object parse(String text) {
        try {
            return newFormat().parse(text.trim());
        } catch (java.text.ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    // SimpleDateFormat is not thread-safe, so each conversion gets its own.
    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }
}
