/*
 * Base for template transformers: subclasses implement only the string transform, and the file
 * overloads read the input with FileUtil, transform it and write the result.
 */
package com.sencha.tools.generator;

import com.sencha.util.FileUtil;

import java.io.File;
import java.util.Map;

public abstract class Transformer {
  public abstract String transform( String source, Map<String , Object> context );
  
  public String transform( File file, Map<String , Object> context ) {
      return transform( FileUtil.readUnicodeFile( file ), context );
  }
  
  public void transform( File input, File output, Map<String , Object> context ) {
    String transformed = transform( input, context );
    FileUtil.writeFile( output, transformed );
  }
 
}
