/*
 * Copies every file of the task's file sets into a target directory under the same relative path.
 * Along the way it rewrites line endings to the platform's, and it can strip one header and
 * prepend another.
 */
package com.sencha.ant;

import com.sencha.exceptions.ExFile;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.LineEnding;
import com.sencha.util.PathUtil;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.types.FileSet;
import org.slf4j.Logger;

public class CopyTextFileTask extends BaseFileSetTask
{
   public void setToDir(File toDir) {
      _toDir = PathUtil.getCanonicalFile(toDir);
   }
   
   public void setAddHeader(File addHeaderFile) {
      _addHeaderFile = addHeaderFile;
   }

   public void setRemoveHeader(File removeHeaderFile) {
      _removeHeaderFile = removeHeaderFile;
   }
   
   public void doExecute()
   {
      final String addFileHeader;
      
      // Headers are normalized the same way as file content, so the startsWith checks compare like
      // with like.
      if (_addHeaderFile != null) {
         addFileHeader = LineEnding.NATIVE.fixup(FileUtil.readFile(_addHeaderFile));
      }
      else{
         addFileHeader = null;
      }
      
      final String removeFileHeader;
      
      if (_removeHeaderFile != null){
         removeFileHeader = LineEnding.NATIVE.fixup(FileUtil.readFile(_removeHeaderFile));
      }
      else{
         removeFileHeader = null;
      }
      
      getFileSet().each(new FileSetHelper.Each()
      {
         public boolean each(FileSet fileSet, File file)
         {
            try {
               String fileSetDir = fileSet.getDir().getCanonicalPath();
               String fileDir = file.getCanonicalPath();
               // Strips the canonical file-set directory, so dir /src and file /src/a/b.js give
               // /a/b.js, which File joins under the target as toDir/a/b.js.
               String relFilePath = fileDir.substring(fileSetDir.length());
   
               File toFile = new File(_toDir, relFilePath);
               toFile.getParentFile().mkdirs();
               
               String fileContent = LineEnding.NATIVE.fixup(FileUtil.readFile(file));
               
               // Removal runs before adding, so with equal headers a file that already had the
               // header ends up with exactly one copy. The add is skipped when the header is
               // already present, so rerunning does not repeat it.
               if (removeFileHeader != null && fileContent.startsWith(removeFileHeader)){
                  fileContent = fileContent.substring(removeFileHeader.length());
               }
               
               if (addFileHeader != null && !fileContent.startsWith(addFileHeader)){
                  fileContent = addFileHeader + fileContent;
               }

               FileUtil.writeFile(toFile, fileContent);
               return true;
               
            } catch (IOException ex) {
               String fileDir = file.getPath();
               _logger.error("Unable to copy file {} to {}", fileDir, _toDir);
               throw new ExFile(ex).raise();
            }
         }
      });
   }
   
   private static final Logger _logger = SenchaLogManager.getLogger();
   private File _toDir;
   private File _addHeaderFile;
   private File _removeHeaderFile;
}
