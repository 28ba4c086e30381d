/*
 * Introspects bean classes once and caches, per class name, a sorted list and a name index of
 * their properties. Building an Entry walks up the superclasses to a @BeanStop boundary, runs the
 * JavaBeans Introspector below it, and wraps each descriptor in a Property whose exposed name may
 * come from an @Alias annotation. Property reads and writes values through the accessor methods by
 * reflection, converting incoming values to the property type. The shared instance from
 * getInstance serialises cache access.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;
import com.sencha.util.annotations.Alias;
import com.sencha.util.annotations.BeanStop;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeanInfoCache {

    public static class Property implements Comparable<Property> {

        /**
         * @inheritDoc
         */
        public int compareTo(Property o) {
            // A null argument makes this property sort after it.
            if (o == null) {
                return 1;
            }
            return this.getName().compareTo(o.getName());
        }

        /**
         * Annotation lookup order is getter, then setter, then the class declared as the getter's
         * return type; the first match wins, and null is returned when none has it.
         */
        public <T extends Annotation> T getMeta(Class<T> cls) {

            Method getter = _descriptor.getReadMethod();
            Method setter = _descriptor.getWriteMethod();
            T ann = (getter == null) ? null : ReflectionUtil.getAnnotation(getter
                    .getAnnotations(), cls);

            if (ann == null && setter != null) {
                ann = ReflectionUtil.getAnnotation(setter.getAnnotations(), cls);
            }

            if (ann == null && getter != null) {
                // look for meta on the property's type
                Class retType = getter.getReturnType();
                ann = ReflectionUtil.getAnnotation(retType.getAnnotations(), cls);
            }

            return ann;
        }

        public String getName() {
            return _name;
        }

        public Class getType() {
            return _type;
        }

        public boolean isReadable() {
            return _descriptor.getReadMethod() != null;
        }

        public boolean isWritable() {
            return _descriptor.getWriteMethod() != null;
        }

        /**
         * With no getter, the setAccessible call throws a NullPointerException, which the final
         * catch wraps into a BasicException.
         */
        public Object readValue(Object self) {

            Method method = _descriptor.getReadMethod();
            try {
                method.setAccessible(true);

                try {
                    return method.invoke(self, (Object[]) null);
                } catch (InvocationTargetException ex) {
                    // Unwrapping lets the outer catch clauses classify the getter's own exception,
                    // so an IllegalArgumentException thrown inside the getter also becomes an
                    // ExArg.
                    throw ex.getCause();
                }
            } catch (IllegalAccessException ex) {
                throw new ExDenied(ex).raise();
            } catch (IllegalArgumentException ex) {
                throw new ExArg(ex).raise();
            } catch (Throwable ex) {
                throw BasicException.wrap(ex).raise();
            }
        }

        public void writeValue(Object self, Object value) {

            Method method = _descriptor.getWriteMethod();
            // Conversion runs outside the try block, so a Converter failure propagates unwrapped.
            Object converted = Converter.convert(value, _type);
            try {
                method.setAccessible(true);
                try {
                    method.invoke(self, converted);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause();
                }
            } catch (IllegalAccessException ex) {
                throw new ExDenied(ex).raise();
            } catch (IllegalArgumentException ex) {
                throw new ExArg(ex).raise();
            } catch (Throwable ex) {
                throw new BasicException(ex).raise();
            }
        }

        private Property(PropertyDescriptor descr) {

            _descriptor = descr;
            Alias alias = null;
            Method method = descr.getReadMethod();
            Class type = null;

            if (method != null) {
                alias = method.getAnnotation(Alias.class);
                type = method.getReturnType();
            }

            if (alias == null) {
                method = descr.getWriteMethod();
                if (method != null) {
                    alias = method.getAnnotation(Alias.class);
                    type = method.getParameterTypes()[0];
                }
            }

            _name = (alias == null)
                    ? descr.getName()
                    : alias.value();
            _type = type;
        }

        private final PropertyDescriptor _descriptor;
        private final String _name;
        private final Class _type;
    }

    public class Entry {

        public List<Property> getProperties() {
            return _properties;
        }

        public Property getProperty(String name) {
            return _propertiesByName.get(name);
        }

        private Entry(Class cls) {

            // walk up from the super class to the first @BeanStop class; an inclusive
            // stop moves one level further up so its properties are included
            Class stop = cls.getSuperclass();
            while (stop != null && stop != Object.class) {

                BeanStop stopAnn = (BeanStop) stop.getAnnotation(BeanStop.class);

                if (stopAnn == null) {
                    stop = stop.getSuperclass();
                }
                else {
                    if (stopAnn.inclusive()) {
                        stop = stop.getSuperclass();
                    }
                    break;
                }
            }

            try {
                // The stop class is an exclusive bound, so properties declared on it and above it
                // are left out.
                _info = Introspector.getBeanInfo(cls, stop);
                for (PropertyDescriptor property : _info.getPropertyDescriptors()) {

                    Property prop = new Property(property);
                    _properties.add(prop);
                    _propertiesByName.put(prop.getName(), prop);
                    // Indexing under both the plain and dashified names lets lookups use either
                    // spelling; when two properties map to the same key, the one put later
                    // replaces the earlier.
                    _propertiesByName.put(StringUtil.dashify(prop.getName()), prop);
                }
                // The sort uses compareTo, so properties are ordered by their exposed name, which
                // may be an alias.
                Collections.sort(_properties);

            } catch (Exception ex) {
                throw BasicException.wrap(ex).raise();
            }
        }

        private final Map<String, Property> _propertiesByName = new HashMap<>();
        private final List<Property> _properties = new ArrayList<>();
        private final BeanInfo _info;
    }

    /**
     * Synchronisation keeps the lookup and insert on the plain HashMap atomic, so each class name
     * gets one Entry.
     */
    public synchronized Entry getEntry(Class cls) {

        String key = cls.getName();
        Entry entry = _cache.get(key);
        if (entry == null) {
            _cache.put(key, entry = new Entry(cls));
        }
        return entry;
    }

    public Entry getEntry(Object instance) {
        return getEntry(instance.getClass());
    }

    /**
     * Returns null when neither the given name nor a dashified property name matches.
     */
    public Property getProperty(Class cls, String name) {
        return getEntry(cls).getProperty(name);
    }

    public Property getProperty(Object instance, String name) {
        return getEntry(instance).getProperty(name);
    }

    /**
     * The instance is created lazily on first call; synchronisation ensures that concurrent first
     * calls share one instance.
     */
    public static synchronized BeanInfoCache getInstance() {
        if (_instance == null) {
            _instance = new BeanInfoCache();
        }
        return _instance;
    }

    /**
     * Entries are only ever added, so the map grows with each distinct class introspected.
     */
    private final Map<String, Entry> _cache = new HashMap<>();
    private static BeanInfoCache _instance;
}
