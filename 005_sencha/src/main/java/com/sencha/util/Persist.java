package com.sencha.util;

import com.sencha.exceptions.BasicException;

import java.io.File;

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
    }

    public static abstract class NamedElement<T> extends BasicElement<T> implements Nameable {
        protected NamedElement(String name) {
            _name = name;
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public int compareTo(Nameable other) {
            return getName().compareTo(other.getName());
        }

        private final String _name;
    }

    private Persist() {
    }
}
