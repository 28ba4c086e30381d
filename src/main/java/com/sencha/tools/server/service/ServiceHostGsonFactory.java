/*
 * Supplies two Gson adapters to JsonUtil. The update adapter writes objects with its own plain
 * Gson instance and then adds the concrete class name. On reading, it uses that name to pick the
 * subclass to build. registerAdaptersWithJsonUtil runs the registration once, guarded by a static
 * flag, and ServiceHost calls it from its constructor.
 */
package com.sencha.tools.server.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.sencha.exceptions.BasicException;
import com.sencha.tools.server.service.updates.BaseServiceUpdate;
import com.sencha.util.JsonUtil;
import com.sencha.util.Pair;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Registers the JSON adapter that carries the concrete class of each BaseServiceUpdate, and the
 * one for logging levels.
 */
public class ServiceHostGsonFactory {

    private static boolean _registered = false;

    public static void registerAdaptersWithJsonUtil() {
        if (!_registered) {

            List<Pair<Class<?>,Object>> typeAdapters = new ArrayList<Pair<Class<?>,Object>>() {{
                add(new Pair<Class<?>,Object>(BaseServiceUpdate.class,new BaseServiceUpdateAdapter()));
                add(new Pair<Class<?>,Object>(Level.class,new LevelAdapter()));
            }};


            JsonUtil.addTypeAdapters(typeAdapters);
            // The flag is set only after addTypeAdapters returns, so if that call throws, the next
            // call tries the registration again.
            _registered = true;
        }
    }


    /**
     * Writes a logging level as its name ("FINE") and reads a name in any case or a number
     * ("fine", "500"), as Level.parse does. Gson cannot reflect into Level itself.
     */
    public static class LevelAdapter implements JsonSerializer<Level>,JsonDeserializer<Level> {

        public JsonElement serialize(Level level, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(level.getName());
        }

        public Level deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            try {
                // For example, " warning " is trimmed and upper-cased to "WARNING", which gives
                // Level.WARNING. Only IllegalArgumentException is turned into a
                // JsonParseException; other failures, such as those from getAsString, pass through
                // unchanged.
                return Level.parse(element.getAsString().trim().toUpperCase());
            } catch (IllegalArgumentException ex) {
                throw new JsonParseException("Unknown logging level: " + element, ex);
            }
        }
    }

    public static class BaseServiceUpdateAdapter implements JsonSerializer<BaseServiceUpdate>,JsonDeserializer<BaseServiceUpdate>{

        private final String CNAME = "$type";
        /**
         * This Gson is created lazily with no adapters registered, so update fields are mapped by
         * plain reflection and this adapter is never re-entered. Both methods are synchronized,
         * which also guards the lazy creation.
         */
        private Gson _gson;

        private Gson getGson() {
            if (_gson == null) {
                GsonBuilder builder = new GsonBuilder();
                _gson = builder.create();
            }
            return _gson;
        }

        public synchronized JsonElement serialize(BaseServiceUpdate update, Type type, JsonSerializationContext context) {
            String className = update.getClass().getName();
            // A TaskUpdate, for example, becomes its reflected fields plus "$type":
            // "com.sencha.tools.server.service.updates.TaskUpdate". getAsJsonObject requires that
            // the update serialises as a JSON object.
            JsonObject obj = getGson().toJsonTree(update).getAsJsonObject();
            obj.addProperty(CNAME,className);
            return obj;
        }

        public synchronized BaseServiceUpdate deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            try {
                JsonObject obj = element.getAsJsonObject();
                JsonPrimitive c = (JsonPrimitive)obj.get(CNAME);
                // The type field is removed from the incoming object itself, which is modified in
                // place, so only the update's own fields reach Gson.
                obj.remove(CNAME);

                //Resolve the concrete update class named in the type field
                if (c != null) {
                    String className = c.getAsString();
                    // Passing false loads the named class without initialising it. The check below
                    // then rejects any class that is not a BaseServiceUpdate before Gson builds an
                    // instance.
                    Class<?> clazz = Class.forName(className, false, ServiceHostGsonFactory.class.getClassLoader());
                    if (!BaseServiceUpdate.class.isAssignableFrom(clazz)) {
                        throw new JsonParseException("Not a service update type: " + className);
                    }

                    return (BaseServiceUpdate)getGson().fromJson(obj,clazz);
                } else {
                    // With no "$type" field, the object is mapped to the type that Gson asked this
                    // adapter for.
                    return getGson().fromJson(obj,type);
                }
            } catch (Exception ex) {
                // Every failure, including the JsonParseException above and
                // ClassNotFoundException, goes through BasicException.raise, and its result is
                // thrown.
                throw BasicException.raise(ex);
            }
        }
    }
}
