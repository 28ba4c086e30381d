package com.sencha.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sencha.exceptions.BasicException;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bases of objects that are saved as JSON: each has a public {@link DataObject} form that is read and
 * written, and spawns the object again.
 */
public final class Persist {
    /**
     * The JSON form of an element.
     */
    public static abstract class DataObject<T> {
        public abstract T spawn();

        /**
         * The text that signatures cover: this object as compact JSON with the keys of every
         * object sorted, so equal data always gives the same text whatever order maps keep.
         */
        public String signable() {
            return sortKeys(JsonParser.parseString(JsonUtil.toJson(this))).toString();
        }
    }

    public static abstract class BasicElement<T> implements Cloneable {
        public abstract DataObject<T> getData();

        /**
         * A shallow copy.
         */
        @Override
        @SuppressWarnings("unchecked")
        public T clone() {
            try {
                return (T) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw BasicException.raise(ex);
            }
        }

        /**
         * Writes the JSON form into the file.
         */
        public void save(File file) {
            JsonUtil.saveJson(getData(), file);
        }

        /**
         * The JSON form as text, as {@link #save} writes it.
         */
        public String stringify() {
            return JsonUtil.toJsonPretty(getData());
        }

        /**
         * The text that signatures over this element cover (see {@link DataObject#signable}).
         */
        public String signable() {
            return getData().signable();
        }
    }

    public static abstract class NamedElement<T> extends BasicElement<T> implements Nameable {
        protected NamedElement(String name) {
            _name = name;
        }

        @Override
        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        @Override
        public int compareTo(Nameable other) {
            return getName().compareTo(other.getName());
        }

        private String _name;
    }

    /**
     * Copies the element with the keys of its objects (at every depth) in sorted order.
     */
    private static JsonElement sortKeys(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject sorted = new JsonObject();
            Map<String, JsonElement> entries = new TreeMap<String, JsonElement>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                entries.put(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
                sorted.add(entry.getKey(), sortKeys(entry.getValue()));
            }
            return sorted;
        }
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                array.add(sortKeys(item));
            }
            return array;
        }
        return element;
    }

    private Persist() {
    }
}
