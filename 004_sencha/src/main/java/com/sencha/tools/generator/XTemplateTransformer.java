/*
 * Renders Ext.XTemplate templates inside an embedded JavaScript host: the constructor loads the
 * template scripts, setTemplate compiles a template into the script variable $tpl, and transform
 * turns the context into JSON, evaluates it in script and applies $tpl. The compiled template is
 * kept along with its text, so repeated calls with one template skip recompiling.
 */
package com.sencha.tools.generator;

import com.google.gson.Gson;
import com.sencha.util.JavaScriptHost;

import java.util.Map;

public class XTemplateTransformer extends Transformer {

  public XTemplateTransformer() {
    _js.loadResources(this.getClass(), "js/Init.js", "js/String.js", "js/Format.js", 
        "js/Template.js", "js/XTemplateParser.js", 
        "js/XTemplateCompiler.js", "js/XTemplate.js");
  }

  public XTemplateTransformer( String template ) {
    this();
    setTemplate( template );
  }

  public String format( String sourceContents) {
    return sourceContents;
  }

  @Override
  public String transform (String sourceContent, Map<String, Object> context ) {
    return setTemplate(sourceContent).transform( context );
  }
  
  public String transform (  Map<String, Object> context ) {
    // The context goes through Gson to JSON text, which the script turns back into an object with
    // eval before applying the template.
    String data = _gson.toJson( context );
    _js.set("$data", data);
    _js.eval(null, "var $result = $tpl.apply(eval('('+$data+')'));");
    return _js.get("$result", String.class);
  }

  //private

  private XTemplateTransformer setTemplate ( String template ) {
    // A template equal to the last one compiled is not recompiled, because $tpl still holds it.
    if ( !template.equals( _template ) ) {
      _js.set("$tpl", template);
      _js.eval(null, "$tpl = (new Ext.XTemplate($tpl));");
      _template = template;
    }
    return this;
  }
  private final Gson _gson = new Gson();
  private final JavaScriptHost _js = new JavaScriptHost();
  private String _template;
}
