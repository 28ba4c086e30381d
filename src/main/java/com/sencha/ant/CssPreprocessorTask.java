/*
 * Preprocesses a CSS file by reading it as Unicode text, running CssDirectiveProcessor's parse
 * over it and writing the result to the target path.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.slicer.CssDirectiveProcessor;
import com.sencha.util.FileUtil;

import java.util.Map;

import org.slf4j.Logger;

public class CssPreprocessorTask extends BasePreprocessorTask
{
   @Override
   protected void doPreprocess(Map<String, Object> options, String fromFile, String toFile)
   {
      _logger.info("Preprocessing CSS file {} to {}", fromFile, toFile);

      CssDirectiveProcessor proc = new CssDirectiveProcessor();
      String data = FileUtil.readUnicodeFile(fromFile);
      
      data = proc.parse(data);
      FileUtil.writeFile(toFile, data);
   }

   private static final Logger _logger = SenchaLogManager.getLogger();
}
