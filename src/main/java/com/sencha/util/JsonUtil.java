package com.sencha.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sencha.exceptions.BasicException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;

public class JsonUtil {
    public static final String FILE_EXTENSION = ".json";
    public static final String FILE_TYPE = "json";

    //region JSON Type Adapters

    // Enums are written and read by their lower-case constant name.
    private static final class EnumAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();
            // Returning null tells Gson this factory does not handle the type, so non-enum types
            // fall through to the other adapters. Enum itself is excluded because it has no
            // constants.
            if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
                return null;
            }
            if (!rawType.isEnum()) {
                // A constant declared with a body is an instance of an anonymous subclass whose
                // isEnum() is false. Its superclass is the enum that owns the constants.
                rawType = rawType.getSuperclass(); // handle anonymous subclasses
            }
            // nullSafe: an unset enum field (null) is skipped or read back as null.
            return (TypeAdapter<T>) (TypeAdapter<?>) new EnumTypeAdapter(rawType).nullSafe();
        }
    }

    private static final class EnumTypeAdapter extends TypeAdapter<Enum<?>> {
        //region Fields

        private final Class<Enum<?>> _type;

        //endregion

        public EnumTypeAdapter(Class<?> type) {
            _type = (Class)type;
        }

        @Override
        public void write(JsonWriter out, Enum<?> value) throws IOException {
            // Written as the lower-cased constant name, so DARK_RED becomes "dark_red".
            out.value(value.name().toLowerCase());
        }

        @Override
        public Enum<?> read(JsonReader in) throws IOException {
            String string = in.nextString();
            Enum[] values = _type.getEnumConstants();
            for (Enum val : values) {
                // Matching ignores case, so "Dark_Red" and "dark_red" read as the same constant.
                if (val.name().toLowerCase().equals(string.toLowerCase())) {
                    return val;
                }
            }
            // An unknown name yields null instead of an exception. The message goes to standard
            // output, not the logger.
            System.out.println("Read "+string+", couldn't find a match in "+values);
            return null;
        }
    }

    //endregion

    //region Write Methods

    /**
     * Writes a JSON definition from the given object.
     *
     * @param obj object to convert
     * @param writer writer to write JSON to
     */
   public static void toJson(Object obj, Appendable writer) {
        _gson.toJson(obj, writer);
    }

    /**
     * Converts an object to a JSON string.
     *
     * @param obj Object to convert.
     * @return A JSON string describing the object.
     */
    public static String toJson(Object obj) {
        return _gson.toJson(obj);
    }

    /**
     * Converts an object to a JSON string.
     *
     * @param obj Object to convert.
     * @param pretty form the JSON string in a easy to read format.
     * @return A JSON string describing the object.
     */
    public static String toJson(Object obj, boolean pretty) {
        // Both instances carry the same enum handling; only the layout differs.
        Gson gson = pretty ? _gsonPretty : _gson;
        return gson.toJson(obj);
    }

    /**
     * Forms a pretty JSON string from an object.
     *
     * @param obj The object to convert.
     * @return A JSON string describing the object.
     */
    public static String toJsonPretty(Object obj) {
        return _gsonPretty.toJson(obj);
    }

    /**
     * Forms a JSON byte array from an object.
     *
     * @param obj The object to convert.
     * @return A JSON byte array describing the object.
     */
    public static byte[] toJsonUtf8(Object obj) {
        return StringUtil.getBytes(_gson.toJson(obj), "UTF-8");
    }

    /**
     * Forms a JSON byte array from an object.
     *
     * @param obj The object to convert.
     * @param pretty form the JSON string in a easy to read format.
     * @return A JSON byte array describing the object.
     */
    public static byte[] toJsonUtf8(Object obj, boolean pretty) {
        return StringUtil.getBytes(toJson(obj, pretty), "UTF-8");
    }

    /**
     * Forms a pretty JSON byte array from an object.
     *
     * @param obj The object to convert.
     * @return A JSON byte array describing the object.
     */
    public static byte[] toJsonUtf8Pretty(Object obj) {
        return StringUtil.getBytes(_gsonPretty.toJson(obj), "UTF-8");
    }

    //endregion

    //region Read Methods

    /**
     * Reads an object from a JSON string payload
     *
     * @param reader the source JSON data stream
     * @param type type to read into
     * @param <T> type of object
     * @return object read from JSON
     */
    public static <T> T fromJson(Reader reader, Type type) {
        return _gson.fromJson(reader, type);
    }

    /**
     * Reads an object from a JSON string payload.
     *
     * @param json The JSON string to convert to an object.
     * @return The resulting object.
     */
    public static Object fromJson(String json) {
        // The token names no concrete class, so the result is the untyped structure Gson builds
        // for a plain Object.
        return _gson.fromJson(json, getTypeToken());
    }

    /**
     * Reads an object from a JSON string payload.
     *
     * @param json The JSON string to convert to an object.
     * @return The resulting object.
     */
    public static <T> T fromJson(String json, Type type) {
        return _gson.fromJson(json, type);
    }

    /**
     * Reads an object from a JSON string payload.
     * @param jsonBytes The JSON byte array to convert to an object.  The character set is detected from the data.
     * @return The resulting object.
     */
    public static <T> T fromJson(byte[] jsonBytes, Class<T> cls) {
        String json = CharsetDetector.decodeBytes(jsonBytes);
        return fromJson(json, cls);
    }

    /**
     * Reads an object from a JSON string payload.
     *
     * @param json The JSON string to convert to an object.
     * @param cls The type of the object to create.
     * @param <T> The type of the object to create.
     * @return The resulting object.   The object will be of the specified type.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        return _gson.fromJson(json, cls);
    }

    /**
     * Loads an object from a JSON file.
     *
     * @param file The file to load the object from.
     * @param <T> The type of the object to load.
     * @return The new object.
     */
    public static <T> T loadJson(File file) {
        return loadJson(file, getTypeToken());
    }

    /**
     * Loads an object from a JSON file.
     *
     * @param file The file to load the object from.
     * @param <T> The type of the object to load.
     * @return The new object.
     */
    public static <T> T loadJson(File file, Type type) {
        // The file is read outside the try, so only conversion failures are wrapped with the
        // canonical path and message.
        String json = FileUtil.readFile(file);
        try {
            return fromJson(json, type);
        }
        catch (Exception ex) {
            throw new BasicException(ex, "Failed to load JSON from {0} - {1}",
                    PathUtil.getCanonicalPath(file), ex.getMessage()).raise();
        }
    }

    /**
     * Loads an object from a JSON file.
     *
     * @param file The file to load the object from.
     * @param <T> The type of the object to load.
     * @return The new object.
     */
    public static <T> T loadJson(File file, Class<T> cls) {
        String json = FileUtil.readFile(file);
        try {
            return fromJson(json, cls);
        }
        catch (Exception ex) {
            throw new BasicException(ex, "Failed to load JSON from {0} - {1}",
                    PathUtil.getCanonicalPath(file), ex.getMessage()).raise();
        }
    }

    /**
     * Creates a type token.
     *
     * @param <T> type to created
     * @return type token usable when reading JSON from a stream
     */
    @SuppressWarnings("unchecked")
    public static <T>Type getTypeToken() {
        // The anonymous subclass captures T, but T is erased here, so every call returns the same
        // unresolved type variable rather than a concrete class.
        return new TypeToken<T>(){}.getType();
    }

    /**
     * internal implementation detail
     */
    private static final GsonBuilder _builder = new GsonBuilder();
    private static Gson _gson;
    private static Gson _gsonPretty;

    //endregion

    public static void saveJson(Object object, File file, boolean pretty) {
        String json = toJson(object, pretty);
        FileUtil.writeFile(file, json);
    }

    public static void saveJson(Object object, File file) {
        // Files are written pretty-printed unless asked otherwise.
        saveJson(object, file, true);
    }

    /**
     * Converts like {@link #toJson(Object, boolean)}, with only public fields.
     */
    public static String toJsonPublicOnly(Object obj, boolean pretty) {
        Gson gson = (pretty ? _gsonPretty : _gson).newBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                return !field.hasModifier(Modifier.PUBLIC);
            }

            @Override
            public boolean shouldSkipClass(Class<?> cls) {
                return false;
            }
        }).create();
        return gson.toJson(obj);
    }

    /**
     * Loads an object from a JSON file whose text may hold ${name} references to configuration properties.
     */
    public static <T> T loadJson(File file, Class<T> cls, Configuration config) {
        String json = FileUtil.readFile(file);
        try {
            return fromJson(config == null ? json : config.evaluatePropertyReferences(json), cls);
        }
        catch (Exception ex) {
            throw new BasicException(ex, "Failed to load JSON from {0} - {1}",
                    PathUtil.getCanonicalPath(file), ex.getMessage()).raise();
        }
    }

    /**
     * Adds type adapters (for each class and its subclasses) to the JSON conversions.
     */
    public static synchronized void addTypeAdapters(List<Pair<Class<?>, Object>> adapters) {
        GsonBuilder builder = _gson.newBuilder();
        for (Pair<Class<?>, Object> adapter : adapters) {
            builder.registerTypeHierarchyAdapter(adapter.getLeft(), adapter.getRight());
        }
        _gson = builder.create();
        _gsonPretty = builder.setPrettyPrinting().create();
    }

    static {
        // Registered before either create call, so both instances get the enum factory.
        _builder.registerTypeAdapterFactory(new EnumAdapterFactory());
        // Files are written as their paths (Java 17 does not let Gson read java.io.File's fields).
        _builder.registerTypeHierarchyAdapter(File.class, new TypeAdapter<File>() {
            @Override
            public void write(JsonWriter out, File file) throws IOException {
                out.value(file == null ? null : file.getPath());
            }

            @Override
            public File read(JsonReader in) throws IOException {
                return new File(in.nextString());
            }
        }.nullSafe());
        // _gson must be built before setPrettyPrinting, which changes the shared builder. Swapping
        // these two lines would make both instances pretty.
        _gson = _builder.create();
        _gsonPretty = _builder.setPrettyPrinting().create();
    }
}
