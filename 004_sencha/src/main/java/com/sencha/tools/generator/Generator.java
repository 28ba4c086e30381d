/*
 * Copies a source file or directory tree into a target location, running each file through a
 * transformer chosen by its extension, and expanding file and folder names with the XTemplate
 * transformer against one shared context map. Callers set source and target, optionally set the
 * target-file flag and fill the context, then call generate, which dispatches to directory,
 * file-to-directory or file-to-file handling. Files whose names end in .default are written only
 * when the target does not exist yet; all others are overwritten. The .vm and .tpl suffixes are
 * stripped from output names, and files with other extensions go to the null transformer.
 */
package com.sencha.tools.generator;

import com.sencha.exceptions.ExTemplate;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class Generator {
  
  // ------------------------------------------------------------------------
  //                          Private Static Members
  // ------------------------------------------------------------------------
  
  private static final Logger _logger = SenchaLogManager.getLogger();
  
  // ------------------------------------------------------------------------
  //                                Constants
  // ------------------------------------------------------------------------
  
  public static final String SACRED_SUFFIX = ".default";

  public static final String VELOCITY_SUFFIX = ".vm";
  
  public static final String XTEMPLATE_SUFFIX = ".tpl";

  // ------------------------------------------------------------------------
  //                              Private Static
  // ------------------------------------------------------------------------
  
  
  private static final Transformer _nullTransform = new NullTransformer();

  private static final Transformer _defaultTransformer = new XTemplateTransformer();
  
  /**
   * Static and shared by every Generator; .tpl maps to the same instance that expands names, so it
   * also shares that instance's cached template.
   */
  private static final Map<String, Transformer> _transformers = new HashMap<String, Transformer>() {{
    put( VELOCITY_SUFFIX , new VelocityTransformer() );
    put( XTEMPLATE_SUFFIX, _defaultTransformer );
  }};
  
  /**
   * Works out a source file's output name in three steps: expand the name as a template, strip and
   * record .default, then strip a known template suffix and keep it as type. Assuming the name
   * holds no template markup, index.html.tpl.default gives targetName index.html, type .tpl and
   * replaceExisting false, while readme.txt gives readme.txt, type null and replaceExisting true.
   */
  private class SourceFile {
    public final boolean replaceExisting;
    public final File file;
    public final String targetName;
    public final String type;
    
    public SourceFile(File src) {
      file = src;
      String name = transformString( src.getName() ); 
      if ( !name.endsWith( SACRED_SUFFIX ) ) {
        replaceExisting = true;
      } else {
        replaceExisting = false;
        name = name.substring( 0, name.length() - SACRED_SUFFIX.length() );
      }
      
      int dot = name.lastIndexOf('.');
      // dot > 0 keeps a name like .htaccess whole; a null ext is not a map key, so it falls to the
      // else branch.
      String ext = dot > 0 ? name.substring(dot) : null;
      if ( _transformers.containsKey( ext ) ) {
        name = name.substring(0, dot);
      } else {
        ext = null;
      }
      type = ext;
      targetName = name;
      if ( _logger.isTraceEnabled() ) {
        _logger.trace("name : {}, type : {}, target : {}, isDefault : {}", new Object[] {
            StringUtil.escapeForLogging( name ), type, StringUtil.escapeForLogging( targetName ), !replaceExisting
        });
      }
    }
  }
  
  // ------------------------------------------------------------------------
  //                                Properties
  // ------------------------------------------------------------------------
  
  public Map<String, Object> getContext() {
    // Returns the live map, so template variables are added by putting entries into it before
    // generate.
    return _context;
  }
  
  /**
   * When true, the target path names the output file itself rather than a directory to put it in.
   */
  public boolean isTargetFile() {
      return _isTargetFile;
  }
  
  public void setTargetFile( boolean isFile ) {
      _isTargetFile = isFile;
  }
  
  // ------------------------------------------------------------------------
  //                                Members
  // ------------------------------------------------------------------------

  private final Map<String, Object> _context = new HashMap<String, Object>();

  private boolean _isTargetFile = false;
  
  private String _source;

  private String _target;
  
  // ------------------------------------------------------------------------
  //                         Public Instance Methods
  // ------------------------------------------------------------------------
  
  public void generate() {
    File sourceFile = new File( _source );
    File targetFile = new File( _target );
    // Checked first, so a missing source fails before any target directory is created.
    if ( !sourceFile.canRead() ) {
      throw new ExTemplate( "Cannot read from source={0}", _source ).raise();
    }

    // The target-file flag is checked before the directory test, so it decides the mode even when
    // the source is a directory.
    if ( _isTargetFile ) {
        generateFileToFile( new SourceFile( sourceFile ), targetFile );
    }
    else if ( sourceFile.isDirectory() ) {
      generateDirToDir( sourceFile, targetFile );
    } else {
      generateFileToDir( new SourceFile( sourceFile ), targetFile );
    }
  }

  public String getSource() {
    return _source;
  }

  public void setSource( String sourceDirectoryName ) {
    _source = sourceDirectoryName;
  }

  public String getTarget() {
    return _target;
  }

  public void setTarget( String targetDirectoryName ) {
    _target = targetDirectoryName;
  }

  // ------------------------------------------------------------------------
  //                         Private Instance Methods
  // ------------------------------------------------------------------------

  private void generateDirToDir( File sourceDir, File targetDir ) {
    prepareDir( targetDir );
    File[] sourceFiles = sourceDir.listFiles();
    // Subdirectory names are expanded as templates but keep any .default or template suffix,
    // because only files pass through SourceFile.
    for (File sourceFile : sourceFiles) {
      if ( sourceFile.isDirectory() ) {
        File subDir = new File( targetDir, transformString( sourceFile.getName() ) );
        generateDirToDir( sourceFile, subDir );
      } else {
        generateFileToDir( new SourceFile( sourceFile ), targetDir );
      }
    }
  }

  private void generateFileToDir( SourceFile sourceFile, File targetDir ) {
    File targetFile = new File( targetDir, sourceFile.targetName );
    generateFileToFile( sourceFile, targetFile );
  }

  private void generateFileToFile( SourceFile sourceFile, File targetFile ) {
    // getAbsoluteFile matters because a bare relative name like out.txt has no parent, while its
    // absolute form does.
    prepareDir( targetFile.getAbsoluteFile().getParentFile() );
    // A .default file is skipped when its target already exists, so earlier output is kept.
    if ( sourceFile.replaceExisting || !targetFile.exists() ) {
      Transformer transformer = _transformers.get( sourceFile.type );
      if ( transformer == null ) {
        transformer = _nullTransform;
      }
      else if ( _logger.isTraceEnabled() ) {
        _logger.trace( "evaluating template '{}' to '{}'", sourceFile.file.getAbsolutePath(), targetFile.getAbsolutePath() );
      }
      // apply the transform
      transformer.transform( sourceFile.file, targetFile, _context );
    }
  }
  
  /**
   * The mkdirs result is ignored; the test after it catches both a failed creation and a plain
   * file already sitting at that path.
   */
  private void prepareDir(File targetDir) {
    targetDir.mkdirs();
    if ( !targetDir.canWrite() || !targetDir.isDirectory() ) {
      throw new ExTemplate( "Cannot write to targetDir='{0}'", targetDir ).raise();
    }
  }
  
  private String transformString( String str ) {
    return _defaultTransformer.transform( str, _context );
  }
  
}
