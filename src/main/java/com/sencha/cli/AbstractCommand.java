/*
 * Base for command-line commands whose options are the JavaBean properties of a subclass. The
 * constructor wraps every writable property into a Property, which holds the getter, the setter, a
 * dashed option name and the Required and ConfigKey annotations. configure applies values in
 * order: configuration keys, then configuration entries under the full command name plus '#', then
 * command-line options. It stops at the first argument that is not an option. validate reports any
 * required property that is still unset, and attach links the command under a Commands parent.
 */
package com.sencha.cli;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExDenied;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.Converter;
import com.sencha.util.Destroyable;
import com.sencha.util.NamedObject;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public abstract class AbstractCommand extends Destroyable
{
    //--------------------------------------
    // Inner Class
    //--------------------------------------
    
    public class Property extends NamedObject
    {
        /**
         * The bean property name as given; the NamedObject name is its dashified form, and
         * matchesName also accepts prefixes of this name.
         */
        public final String camelName;
        public final String configKey;
        public final Method getter;
        public final boolean required;
        public final Method setter;
        public final Class type;

        public Property(PropertyDescriptor property)
        {
            this(property, getNameOrAlias(property));
        }

        public Property(PropertyDescriptor property, String name)
        {
            super(StringUtil.dashify(name));
            this.camelName = name;
            this.getter = property.getReadMethod();
            this.setter = property.getWriteMethod();
            this.type = property.getPropertyType();
            
            // Annotations are read from the setter only, so the setter must exist. The outer
            // constructor ensures this by skipping read-only properties.
            Required requiredAnnotation = setter.getAnnotation(Required.class);
            
            this.required = requiredAnnotation != null;
            
            ConfigKey configKeyAnnotation = setter.getAnnotation(ConfigKey.class);
            
            this.configKey = configKeyAnnotation == null 
                    ? null 
                    : configKeyAnnotation.value();
            
            setDocs(property);
            setDocGroup(property);
            setDocGroupDescr(property);
        }
        
        //--------------------------------------
        //  Properties
        //--------------------------------------

        /**
         * Returns true if the property has been syntactically set
         * either by the _config file, commandline, or by an explicit
         * call to the property.  This does _not involve any logic
         * that verifies the semantics of the parameter.  A parameter
         * that is set to 'false' or 0 will return true.  But a parameter
         * set to null, undefined or an empty string (''), will
         * return false.
         * 
         * @return true if the specified property has been set syntactically
         */
        
        public boolean isSet()
        {       
            // _wasSet becomes true once set() completes, so a value set that way counts even when
            // it is null or an empty string.
            if (_wasSet)
            {
                return true;
            }
            
            // With no getter and no earlier set() call, the property counts as unset.
            if (getter == null)
            {
                return false;
            }
            
            Object value;
            
            try 
            {
                // The inner try unwraps InvocationTargetException so that the getter's own
                // exception reaches the outer handlers. There, access errors become ExDenied,
                // argument errors become ExArg, and anything else is wrapped in BasicException.
                try 
                { 
                    value = getter.invoke(AbstractCommand.this);
                    if (value instanceof String)
                    {
                        // a "" string is set, but not really
                        return !"".equals(value);
                    }
                }
                catch (InvocationTargetException ex)
                {
                    throw ex.getCause();
                }
            } 
            catch (IllegalAccessException ex)
            {
                throw new ExDenied(ex).raise();
            }
            catch (IllegalArgumentException ex)
            {
                throw new ExArg(ex).raise();
            }
            catch(Throwable ex)
            {
                throw new BasicException(ex).raise();
            }
            
            // invoke boxes primitive results, so a primitive property is never null here and
            // always counts as set, for example a boolean holding false.
            return (value != null);
        }
        
        /**
         * args[0] is required and is printed after a single dash: for name sdk-path and args "s"
         * the result is "  * `--sdk-path`, `-s`".
         */
        public String getMarkdown(String... args)
        {
            StringBuilder markdownBuilder = new StringBuilder();

            markdownBuilder
                    .append("  * `--")
                    .append(getName())
                    .append('`')
                    .append(", `-")
                    .append(args[0])
                    .append('`');

            return markdownBuilder.toString();
        }
        
        //--------------------------------------
        //  Public API
        //--------------------------------------
        
        public boolean matchesName(String name)
        {
            // Prefix match on the camel-case name: with camelName sdkPath, both "sdk" and "sdkP"
            // match; otherwise NamedObject's own matching decides.
            return camelName.startsWith(name) || super.matchesName(name);
        }
        
        public Object get()
        {
            try 
            { 
                try 
                { 
                    return getter.invoke(AbstractCommand.this, (Object[])null);
                }
                catch (InvocationTargetException ex)
                {
                    throw ex.getCause();
                }
            } 
            catch (IllegalAccessException ex)
            {
                throw new ExDenied(ex).raise();
            }
            catch (IllegalArgumentException ex)
            {
                throw new ExArg(ex).raise();
            }
            catch(Throwable ex)
            {
                throw new BasicException(ex).raise();
            }
        }
        
        public void set(Object value)
        {
            // The raw value, such as a configuration entry or an argument string, is converted to
            // the property type before the setter runs. _wasSet is raised only if the setter
            // returns normally.
            Object converted = Converter.convert(value, type);
            try 
            { 
                try 
                    { 
                        setter.invoke(AbstractCommand.this, converted);
                        _wasSet = true;
                    }
                    catch (InvocationTargetException ex)
                    {
                        throw ex.getCause();
                    }
                } 
                catch (IllegalAccessException ex)
                {
                    throw new ExDenied(ex).raise();
                }
                catch (IllegalArgumentException ex)
                {
                    throw new ExArg(ex).raise();
                }
                catch(Throwable ex)
                {
                    throw new BasicException(ex).raise();
                }
        }
        
        private boolean _wasSet = false;
    }
    
    //--------------------------------------
    //  Construction
    //--------------------------------------

    protected AbstractCommand()
    {
        try
        {
            // Introspection stops at AbstractCommand, so only properties declared by subclasses
            // become options, and accessors such as getConfiguration here are excluded.
            BeanInfo info = 
                    Introspector.getBeanInfo(this.getClass(), 
                                             AbstractCommand.class);

            for (PropertyDescriptor property : info.getPropertyDescriptors())
            {
                // Read-only properties are skipped, because the Property constructor reads its
                // annotations from the setter.
                if (property.getWriteMethod() != null)
                {
                    _properties.add(new Property(property));
                }
            }
        }
        catch (Exception ex)
        {
            throw BasicException.wrap(ex).raise();
        }
    }
    
    //--------------------------------------
    //  Command
    //--------------------------------------

    public void configure(final Arguments arguments)
    {
        // Each source is applied after the one before it, so a later source overrides an earlier
        // one for the same property: ConfigKey entries first, then command-scoped entries, then
        // arguments.
        Configuration config = getConfiguration();

        if (config != null)
        {
            for (Property p : _properties)
            {
                if (p.configKey != null && config.has(p.configKey))
                {
                    Object value = config.get(p.configKey);
                    p.set(value);
                }
            }
            
            // For the full command name app.build, entries under "app.build#" are each resolved
            // through getProperty using the name Each receives, so an unknown name raises
            // ExNotFound.
            config.each(getCommandName(true) + "#", new Configuration.Each()
            {
                @Override
                public boolean each(String name, Object value)
                {
                   Property prop = getProperty(name);
                   prop.set(value);
                   return true;
                }
            });
        }

        Matcher match;
        Object value;
        String param;
        Property prop;
        
        // Arguments are consumed one at a time until one matches no option form; that argument is
        // pushed back with unpull and the method returns. Example, with debug boolean and out a
        // string: "-debug -out x build" toggles debug, sets out to x and leaves build unread.
        while (!arguments.atEnd())
        {
            String arg = arguments.pull();
            
            // Every argument goes to the subclass first, and it is skipped here if
            // processConfigParam consumed it.
            if (processConfigParam(arguments, arg))
            {
                continue;
            }

            // This form is tried before the '=' form; "--name=value" fails it because '=' is not a
            // word character, so it falls through to the next test.
            if ((match = _paramRegex.matcher(arg)).matches()) 
            {
                _logger.trace("checking parameter for boolean type");
                param = match.group(1);
                prop = getProperty(param);
                Class type = prop.type;
                // A boolean option takes the next argument only when it is true or false in any
                // case. Otherwise a present getter flips the current value and a missing getter
                // sets true, so "-debug false" sets false while a bare "-debug" toggles.
                if (boolean.class.isAssignableFrom(type)
                 || Boolean.class.isAssignableFrom(type))
                { 
                    _logger.trace("encountered boolean assignment");
                    String next = arguments.peek();
                    if (StringUtil.isNullOrEmpty(next) == false 
                            && ("true".equals(next.toLowerCase()) 
                                    || "false".equals(next.toLowerCase())))
                    {
                        _logger.trace("advancing arguments");
                        value = arguments.mustPull();
                    }
                    else if (prop.getter != null)
                    {
                        _logger.trace("negating current boolean value");
                        value = !Converter.convert(prop.get(), Boolean.class);
                    }
                    else
                    {
                        value = Boolean.TRUE;
                    }
                }
                else
                {
                    _logger.trace("encountered non-boolean assignment : {}",
                                  prop.type.getCanonicalName());
                    // A non-boolean option always consumes the following argument through
                    // mustPull.
                    value = arguments.mustPull();
                }
            }
            else if ((match = _paramEqualRegex.matcher(arg)).matches())
            {
                // The text after the first '=' is kept as a string even for boolean properties,
                // and Property.set converts it: "--out=a=b" gives the name out and the value a=b.
                value = match.group(2);
            }
            else if ((match = _plusParamRegex.matcher(arg)).matches())
            {
                // A +name argument always sets true and reads no following value.
                value = Boolean.TRUE;
            }
            else
            {
                arguments.unpull();
                return;
            }
            
            // All three forms capture the option name in group 1. getProperty passes
            // throwOnDuplicate as true and raises ExNotFound when no property matches.
            param = match.group(1);
            prop = getProperty(param);
            prop.set(value);
        }
    }
    
    /**
     * Called in configure() for each argument before the option forms are tried. Returns true
     * if it consumed the argument; the base consumes nothing.
     */
    protected boolean processConfigParam(Arguments arguments, String arg)
    {
        return false;
    }

    public abstract void dispatch(Arguments arguments);
    
    public void dispatch(String... arguments)
    {
        this.dispatch(new Arguments(arguments));
    }
    
    /**
     * Collects every required property that isSet reports unset, then raises a single ExState. It
     * lists each one as its name and docs on its own indented line.
     */
    public void validate()
    {
        List<String> missing = new ArrayList<String>();
        
        for (Property prop : _properties)
        {
            if (prop.required && prop.isSet() == false)
            {
                missing.add(prop.getName() + " (" + prop.getDocs() + ")");
            }
        }
        
        if (missing.isEmpty() == false)
        {
            throw new ExState("{0} requires these parameters:\n    {1}", 
                               getCommandName(true),
                               StringUtil.join(missing, "\n    ")).raise();
        }
    }
    
    //--------------------------------------
    //  Members
    //--------------------------------------
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    /**
     * Set through setConfiguration, or taken from the parent in attach when it is still null at
     * that point.
     */
    private Configuration _config;
    private String _commandName;
    private Commands _parent;
    private final List<Property> _properties = new ArrayList<Property>();
    
    //--------------------------------------
    //  Configuration
    //--------------------------------------

    public Configuration getConfiguration()
    {
        return _config;
    }
    
    public void setConfiguration(Configuration value)
    {
        _config = value;
    }

    //--------------------------------------
    //  Relationships
    //--------------------------------------

    public Commands getParent()
    {
        return _parent;
    }

    /**
     * Returns the nearest ancestor that is an instance of cls, or null.
     */
    public <T> T getParent(Class<T> cls)
    {
        // The search starts at the direct parent, not at this command itself.
        for (Commands parent = _parent; parent != null; parent = parent.getParent())
        {
            if (cls.isInstance(parent))
            {
                return cls.cast(parent);
            }
        }
        return null;
    }

    /**
     * A configuration set before attach is kept, so it takes precedence over the parent's
     * configuration.
     */
    public AbstractCommand attach(Commands parent, String name)
    {
        if (_config == null)
        {
            _config = parent.getConfiguration();
        }
        _commandName = name;
        _parent = parent;
        return this;
    }
    
    /**
     * With full true, the parent's full name and this name are joined with a dot, and empty parts
     * are skipped. Parent "app" and name "build" give "app.build", an empty parent name gives
     * "build", and no names at all give "".
     */
    public String getCommandName(boolean full)
    {
        String fullName = null;
        
        if (full && _parent != null)
        {
            String base = _parent.getCommandName(true);
            if (StringUtil.isNullOrEmpty(base) == false)
            {
                fullName = base + ".";
            }
        }
        if (StringUtil.isNullOrEmpty(_commandName) == false)
        {
            if (StringUtil.isNullOrEmpty(fullName))
            {
               fullName = _commandName; 
            }
            else
            {
                fullName = fullName + _commandName;
            }
        }
        
        return StringUtil.isNullOrEmpty(fullName) ? "" : fullName;
    }
    
    public void setCommandName(String name)
    {
        _commandName = name;
    }
    
    //--------------------------------------
    //  Properties
    //--------------------------------------

    public List<Property> getProperties()
    {
        // Returns the same list this command uses, so changes to it affect configure and validate.
        return _properties;
    }
    
    public Property findProperty(String name, boolean throwOnDuplicate)
    {
        return NamedObject.lookup(_properties, name, throwOnDuplicate);
    }

    public Property findProperty(String name)
    {
        return findProperty(name, false);
    }

    /**
     * Unlike findProperty, passes throwOnDuplicate as true and raises ExNotFound instead of
     * returning null.
     */
    public Property getProperty(String name)
    {
        Property prop = findProperty(name, true);
        if (prop == null)
        {
            throw new ExNotFound("No such property : " + name).raise();
        }
        return prop;
    }
    
    //--------------------------------------
    // Implementation
    //--------------------------------------
    
    private static Pattern newRegex(String regex)
    {
        // Patterns are anchored at both ends and case-insensitive, so "-Debug" and "-debug" both
        // match; RegexUtil supplies the compiled Pattern.
        return RegexUtil.getInstance().get(
                "^" + regex + "$", Pattern.CASE_INSENSITIVE);
    }
    
    /**
     * One or two dashes followed by a name starting with a letter, underscore or dash; an argument
     * such as "-5" does not match.
     */
    private static final Pattern _paramRegex 
            = newRegex("\\-{1,2}([a-z_-][\\w-]*)");
    private static final Pattern _plusParamRegex 
            = newRegex("\\+([a-z_-][\\w-]*)");
    private static final Pattern _paramEqualRegex 
            = newRegex("\\-{1,2}([^=]+)\\=(.*)");
}
