/*
 * Handles conditional comment blocks in JavaScript source: a line such as //<debug> or //<!feature
 * name=value> opens a block and //</debug> closes it. parse hands the text to a Statement built on
 * this parser, which calls back here for several things. It uses this parser to recognise opening
 * and closing lines, to split an opening line into type, inversion flag and properties, and to
 * evaluate a condition as a script expression against the parameter map. Parameters come from
 * setParams and setParam and are shared by every evaluation.
 */
package com.sencha.tools.compiler.jsb.statements;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CharsetDetector;
import com.sencha.util.Converter;
import com.sencha.util.ExpressionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

import org.slf4j.Logger;

public class Parser {
    private static final Logger _logger=SenchaLogManager.getLogger();
    private ScriptEngine _engine=
        new ScriptEngineManager().getEngineByName("javascript");

    private Map<String,Object> _params=new HashMap<String,Object>();
    private boolean _includeDirectiveTags=
        Statement.IncludeDirectiveTags;
    
    public Parser setIncludeDirectiveTags(boolean enable){
        _includeDirectiveTags=enable;
        return this;
    }
    
    public boolean getIncludeDirectiveTags(){
        return _includeDirectiveTags;
    }
    
    public String parse(File f){
        if(_logger.isTraceEnabled())
            _logger.trace("parsing file");

        return parse(FileUtil.readFileData(f));
    }
    
    /**
     * byte data is converted to string data via a charset detector and
     * then this object's parse(String data) is called.
     * */
    public String parse(byte[] data){
        return parse(CharsetDetector.decodeBytes(data));
    }

    /**
     * byte data is converted to string data via Java's standard String
     * from bytes constructor using the provided charset and then this
     * object's parse(String data) is called.
     * */
    public String parse(byte[] data,Charset charset){
        return parse(new String(data,charset));
    }

    /**
     * Takes the string data and performs a line by line parse of the jsb statement blocks, applying this object's
     * parameter data to the block conditions, and returns the resulting string data.
     * */
    public String parse(String data){
        try{
            if(_logger.isTraceEnabled())
                _logger.trace("beginning jsb statement parse");

        	// This default is written into the parameter map itself, so a map passed to setParams
        	// gains classSystem=true after the first parse.
        	if (!_params.containsKey("classSystem")) {
        	  _params.put("classSystem", true);
        	}

            BufferedReader reader=
                new LineNumberReader(new StringReader(data));
            
            Statement stmt=new Statement(this);
            try {
                return stmt.parse(reader);
            }finally{
                if(_logger.isTraceEnabled())
                    _logger.trace("jsb statement parse complete");

                reader.close();
            }
        }catch(Exception e){
            throw new BasicException(e).raise();
        }
    }
    
    /**
     * Turns loose operators into strict JavaScript ones: "!" and "!=" become "!==", and "="
     * becomes "===". Operators not listed here, such as "==", "<=" or ">", are used as written.
     */
    private static final Map<String,String> _modifierMap=
        new HashMap<String,String>();
    static{
        _modifierMap.put("!==","!==");
        _modifierMap.put("!=","!==");
        _modifierMap.put("!","!==");
        _modifierMap.put("=","===");
    }
    
    /**
     * Checks if the supplied expression name evaluates to a truthy value
     * in this object's param data.
     * */
    public boolean evaluate(String name){
        return evaluate(name,null);
    }

    /**
     * Checks if the supplied expression name, compared against the given
     * value, evaluates to true in this object's param data.
     * */
    public boolean evaluate(String name,Object value){
        String modifier="===";
        // The alternation tries "<=" and ">=" before "<" and ">" so that two-character operators
        // are taken whole. For example, "!=foo" gives modifier "!=" and value "foo", which is not
        // a number and gets quoted; the expression becomes "name !== 'foo'". For ">=4.2" the
        // expression becomes "name >= 4.2".
        Pattern modPat=RegexUtil.getInstance().get("^(!=*|<=|>=|<|>|=+)");
        if(value==null)
            value=true;
        
        if(value instanceof String){
            String str=(String)value;
            Matcher match=modPat.matcher(str);
            if(match.find()){
                modifier=match.group(0);
                value=str.substring(modifier.length());
                str=(String)value;
            }
            
            if("true".equals(str))
                value=true;
            else if("false".equals(str))
                value=false;
            else
            	try{
                    if(!new Double(str).isNaN())
                        value=new Double(str);
                }catch(Exception e){
                	// not a number, so quote the value as a string literal
                	value=StringUtil.formatString("'%s'",value);
                }
        }
        
        if(_modifierMap.containsKey(modifier))
            modifier=_modifierMap.get(modifier);

        // SimpleBindings keeps the given map as its store, so the puts below also change _params
        // for later evaluations.
        Bindings bindings=new SimpleBindings(_params);
        // A name with no parameter counts as false, so evaluate("debug") with no debug parameter
        // becomes "debug === true" with debug bound to false, which yields false.
        if(!bindings.containsKey(name))
            bindings.put(name,false);
        Object val=bindings.get(name);
        // A string parameter is converted to the type of the comparison value when Converter can
        // parse it. For example, debug="true" becomes Boolean true so that "debug === true" holds.
        // If the conversion fails, the string stays as it is.
        if(val instanceof String){
            String valStr=(String)val;
            Object[] output=new Object[1];
            if(value instanceof Boolean){
                if(Converter.tryConvert(valStr,Boolean.class,output)){
                    if(_logger.isTraceEnabled())
                        _logger.trace("Converted string to boolean");

                    bindings.put(name,output[0]);
                }
            }else if(value instanceof Number){
                if(Converter.tryConvert(valStr,Double.class,output)){
                    if(_logger.isTraceEnabled())
                        _logger.trace("Converted string to double");

                    bindings.put(name,output[0]);
                }
            }
        }
        
        if(_logger.isTraceEnabled()){
        	Object obj=bindings.get(name);
            _logger.trace("value : '{}' : '{}'",value,
                value!=null?value.getClass().getCanonicalName():null);
            _logger.trace("context : '{}' : '{}'",obj,
                obj!=null?obj.getClass().getCanonicalName():null);
        }
        
        String expr=StringUtil.formatString("%s %s %s",name,modifier,value);
        return (Boolean)ExpressionUtil.getInstance().eval(expr,bindings);
    }
    
    /**
     * The given map is used directly rather than copied, so parse's classSystem default and
     * evaluate's conversions and false defaults are written into it; null gives a fresh empty map.
     */
    public Parser setParams(Map<String,Object> params){
        _params=(params!=null)?params:new HashMap<String,Object>();
        return this;
    }

    public Parser setParam(String name,Object val){
        _params.put(name,val); return this;
    }
    
    public boolean isCloseOf(String line,Statement statement){
        return isCloseOf(line,statement.getData());
    }
    
    public boolean isCloseOf(String line,Statement.Data statement){
        // ensure is valid statement
        if(statement.type==null)
            return false;

        line=line.trim();
        String type=(statement.isInverted?"!":"")+statement.type;
        // The type comes from a \w+ match in parseStatement, so it needs no regex escaping. An
        // inverted statement closes on "</!type>", for example "// </!debug>" after "//<!debug>".
        String rx="^//(?:\\t|\\s)*</"+type+">$";
        Pattern pat=RegexUtil.getInstance().get(rx);
        return pat.matcher(line).find();
    }

    public boolean isStatement(String line){
        return parseStatementParts(line)!=null;
    }

    public Matcher parseStatementParts(String line){
        // After trimming, the whole line must be "//", optional whitespace, and a "<...>" tag with
        // no "/" inside. Closing lines therefore never count as statements, and neither do opening
        // lines with a "/" in a property value.
        Matcher m=RegexUtil.getInstance().
            get("^//(?:\\t|\\s)*<([^/]+)>$").matcher(line.trim());
        if(m.find())
            return m;
        return null;
    }
    
    /**
     * On a match, the buffer loses as many leading characters as the match is long, which is
     * exactly the match when the pattern is anchored at ^. On no match, the buffer is left
     * untouched and null is returned.
     */
    private String expect(Pattern p,StringBuilder target){
        Matcher m=p.matcher(target.toString());
        if(m.find()){
            String result=target.substring(m.start(),m.end());
            if(m.group(0).length()<target.length()){
                String tmp=target.substring(m.group(0).length());
                target.setLength(0);
                target.append(tmp);
            }else{
                target.setLength(0);
            }
            return result;
        }
        return null;
    }
    
    public Map<String,Object> parseStatementProperties(String line){
        Map<String,Object> props=new HashMap<String,Object>();
        StringBuilder sb=new StringBuilder().append(line);
        Pattern front=RegexUtil.getInstance().get("^[^\\w]+",Pattern.CASE_INSENSITIVE);
        Pattern nameRx=RegexUtil.getInstance().get("^[\\w\\.\\-_]+",Pattern.CASE_INSENSITIVE);
        Pattern equalSignRx=RegexUtil.getInstance().get("^=");
        Pattern valueWrapperRx=RegexUtil.getInstance().get("^('|\")",Pattern.CASE_INSENSITIVE);
        
        String name,equalSign,valueWrapper,value,valueCheck;
        // Trace for `name="a b" debug x=1`: name "name", "=", wrapper '"', value "a b", then the
        // closing quote is consumed. Next, front skips the space, and "debug" has no "=", so it
        // maps to true. Then "x" is read with an unquoted value "1", which stops at whitespace.
        // The loop stops once the buffer is empty or no name can be read.
        while(sb.length()>0){
            expect(front,sb);
            name=expect(nameRx,sb);
            if(name==null)
                break;
            equalSign=expect(equalSignRx,sb);
            if(equalSign==null){
                props.put(name,true); continue;
            }
            valueWrapper=expect(valueWrapperRx,sb);
            valueCheck=valueWrapper!=null?valueWrapper:"\\s";
            
            // The value class excludes the opening quote character or whitespace; an empty value
            // such as x="" matches nothing, so null is stored.
            value=expect(RegexUtil.getInstance().get("^[^"+valueCheck+"]+"),sb);
            
            if(valueWrapper!=null){
                expect(RegexUtil.getInstance().get(valueWrapper),sb);
            }
            
            props.put(name,value);
        }
        return props;
    }
    
    public Statement.Data parseStatement(String line){
        String str=line.trim();
        Matcher parts=parseStatementParts(str);
        Statement.Data statement=null;
        Pattern typeMatchRx=RegexUtil.getInstance().
            get("^(!)?([\\w]+)",Pattern.CASE_INSENSITIVE);
        
        if(parts==null)
            return null;
        str=parts.group(1);
        // For "//<!debug foo=1>" the tag text is "!debug foo=1": group 1 is "!", which sets
        // isInverted, group 2 "debug" becomes the type, and the rest "foo=1" becomes the
        // properties {foo: "1"}.
        Matcher typeMatch=typeMatchRx.matcher(str);
        if(!typeMatch.find())
            return null;
        statement=new Statement.Data();
        statement.type=typeMatch.group(2);
        statement.isInverted="!".equals(typeMatch.group(1));
        str=str.substring(typeMatch.group(0).length()).trim();
        statement.properties=parseStatementProperties(str);
        statement.parser=this;
        return statement;
    }
}
