/*
 * Collects dependency facts from a parsed JavaScript source into a SourceFileSymbols while the
 * tree is walked. Top-level Ext.require and Ext.syncRequire calls become class references.
 * Ext.application and Ext.setup calls add an implicit application dependency, and when their
 * argument is an object config they also register a virtual application class through
 * processDefineObject, the same method that records plain class definitions. Line comments are
 * scanned for @tag, @require, @define, @uses and @tail directives by the static match helpers,
 * which split a directive's text on commas. Object literals are examined only to capture the Touch
 * default setup config into shared static state.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.Converter;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.Comment;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

/**
 * This class is used to resolve definitions, requires and ext requires.
 */
public class DeclarationVisitor extends BaseDefineVisitor< SourceFileSymbols >
{
    
    // <editor-fold defaultstate="collapsed" desc="Static Variables">
    // --------------------------------------------------------
    // Static Variables
    // --------------------------------------------------------
    
    private final static Logger _logger = SenchaLogManager.getLogger();
        
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Constructor / Initialization">
    // --------------------------------------------------------
    // Constructor / Initialization
    // --------------------------------------------------------
    

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Public Interface">
    // --------------------------------------------------------
    // Public Interface
    // --------------------------------------------------------
    
    
   
    @Override
    public boolean visit( ObjectLiteral lit, SourceFileSymbols o ) {
       
        
        String filename = o.getSourceFile().getName();
        
        // Only files whose name contains Ext-more.js are examined, and only when framework.name is
        // configured as touch; with no such setting name stays null and nothing is captured.
        if( filename.contains( "Ext-more.js" ) ) {
            Configuration config = CompilerContext.getCurrentConfiguration();
            String name = config.has( "framework.name" ) 
                          ?
                          config.get( "framework.name" ).toString()
                          :
                          null;
            
            if( "touch".equals( name ) ) {
                Map< String, AstNode > props = AstUtil.getObjectProperties( lit );
                
                if( props.containsKey( "defaultSetupConfig" ) ) {
                    AstNode defConfig = props.get( "defaultSetupConfig" );
                    if( defConfig instanceof ObjectLiteral ) {
                        _logger.debug( "default Touch application config detected" );
                        // Stored in a static field shared by every visitor, so a later matching
                        // literal replaces an earlier one.
                        SymbolCache.BaseAppConfig = ( ObjectLiteral )defConfig;
                    }
                }
            } 
        }
        
        
        
        
        // Returning true lets the walk continue into nested literals, which is how a
        // defaultSetupConfig deeper in the file is reached.
        return true;
    }
    
    @Override
    public boolean visit( FunctionCall node, SourceFileSymbols o ) {
        
        // The base visitor handles every call first, before the name-specific handling below adds
        // further references.
        super.visit( node, o );
        
        String filename = o.getSourceFile().getName();
        
        String name = AstUtil.resolveName( node.getTarget() );
        
        // Ext.require and Ext.syncRequire are handled identically, so both produce ExtRequire
        // references.
        if ( "Ext.require".equals( name )) {
            processExtRequire( node, o );
        } else if ( "Ext.syncRequire".equals( name )) {
            processExtRequire( node, o );
        } else if ( "Ext.Loader.setPath".equals( name )) {
            processSetLoaderPath( node, o );
        } else if ( "Ext.application".equals( name ) || "Ext.setup".equals( name ) && !"Ext-more.js".equals( filename ) ) {
            _logger.debug( "adding implicit dependency for Ext.application call" );
            
            List< AstNode > args = node.getArguments();
            
            // A single object argument, e.g. Ext.application({ name: 'MyApp' }), gives a reference
            // to Ext.app.Application plus a virtual class for the app; a single string argument
            // gives a reference to the class it names; any other shape falls back to
            // Ext.app.Application, tied to the first argument.
            if( args.size() == 1 && args.get( 0 ) instanceof ObjectLiteral ) {
                o.addReference( new Reference( "Ext.app.Application", ReferenceType.ApplicationAutoDependency, o.getSourceFile(), args.get( 0 ) ) );
                
                ObjectLiteral appConfig = (ObjectLiteral) args.get( 0 );
                processApplicationDependencies( appConfig, o );
            } else if( args.size() == 1 && args.get( 0 ) instanceof StringLiteral ) {
                o.addReference( new Reference( AstUtil.resolveName( args.get( 0 ) ), ReferenceType.ApplicationAutoDependency, o.getSourceFile(), args.get( 0 ) ) );
            } else {
                o.addReference( new Reference( "Ext.app.Application", ReferenceType.ApplicationAutoDependency, o.getSourceFile(), args.get( 0 ) ) );
            }
        }
        
        return true;
    }

    private void processApplicationDependencies( ObjectLiteral appConfig, SourceFileSymbols o ) {
        Map<String, AstNode> configs = AstUtil.getObjectProperties( appConfig );
        Configuration config = CompilerContext.getCurrentConfiguration();
        
        // The suffix can be overridden in configuration; a missing or empty value falls back to
        // .app.$Application.
        String suffix = config.get( "cmd.virtual.app.name.suffix", String.class );
        
        if( StringUtil.isNullOrEmpty( suffix ) ) {
            suffix = ".app.$Application";
        }
        
        String appName = AstUtil.resolveName( configs.get( "name" ) );
        // With name MyApp and no configured suffix this yields MyApp.app.$Application.
        String tmpClassName = appName + suffix;
        
        // A synthetic literal supplies the class-name argument that processDefineObject expects,
        // since the source has no Ext.define string for this class.
        StringLiteral appClassName = new StringLiteral();
        appClassName.setValue( tmpClassName );
        
        _logger.debug( "Creating virtual class definition {}", tmpClassName );
        
        // Registered as virtual, with its namespace ignored, Ext.app.Application as base class,
        // and tagged with the application name.
        processDefineObject( appConfig, appClassName, o, appName, true, true, "Ext.app.Application") ;
        
        if( config.has( "framework.name" ) ) {
            String name = config.get( "framework.name" ).toString();
            
            if( "touch".equals( name ) ) {
                // add implicit dependency on Ext.event.Dispatcher
                o.addReference( new Reference( "Ext.event.Dispatcher", ReferenceType.ApplicationAutoDependency, o.getSourceFile() ) );
            }
        }
        
        if( configs.containsKey( "autoCreateViewport" ) ) {
            AstNode node = configs.get( "autoCreateViewport" );
            
            // Only a string or a boolean keyword can turn this on; any other expression such as a
            // variable keeps the default false. For example autoCreateViewport: true with name
            // MyApp adds a reference to MyApp.view.Viewport.
            String value = "false";
            if( node instanceof StringLiteral ) {
                value = ( (StringLiteral) node ).getValue();
            } else if( node instanceof KeywordLiteral ) {
                KeywordLiteral lit = (KeywordLiteral) node;
                if( lit.isBooleanLiteral() ) {
                    value = lit.toSource();
                }
            }
            
            boolean doCreate = Converter.convert( value, Boolean.class );
            if( doCreate ) {
                String requirement = StringUtil.formatString( "%s.view.Viewport", appName );
                _logger.debug( "adding implicit requires for {}", requirement );
                o.addReference( new Reference( requirement, ReferenceType.ApplicationAutoDependency, o.getSourceFile() ) );
            }
        }        
    }

    protected void processSetLoaderPath( FunctionCall node, SourceFileSymbols o ) {
        
        List< AstNode > args = node.getArguments();
        
        if ( args.size() == 1 ) {
            if ( !( args.get( 0 ) instanceof ObjectLiteral ) ) {
                return;
            }
            ObjectLiteral map = (ObjectLiteral) args.get( 0 );
            
            for ( ObjectProperty prop : map.getElements() ) {
                AstNode config = null;
                
                if( prop.getLeft() instanceof StringLiteral ) {
                    StringLiteral l = (StringLiteral) prop.getLeft();
                    config = prop.getRight();
                    
                    if ( config instanceof StringLiteral ) {
                        // Loader.setPath( "Ext.data", "path/to/ext/data" );
                    } else if( config instanceof ArrayLiteral ) {
                        // Loader.setPath( "Ext.data", [ "path/to/ext/data" ] );
                    }
                } else if ( prop.getLeft() instanceof Name ) {
                    AstUtil.resolveName( prop.getLeft() );
                    config = prop.getRight();
                    
                    if( config instanceof StringLiteral ) {
                        // Loader.setPath( Ext.data, "path/to/ext/data" );
                    } else if( config instanceof ArrayLiteral ) {
                        // Loader.setPath( Ext.data, [ "path/to/ext/data" ] );
                    }
                }
            }
        } else {
            // Loader.setPath( "Ext.data", "path/to/ext/data" );
            if( args.get( 0 ) instanceof StringLiteral ) {
                if( args.get( 1 ) instanceof StringLiteral ) {
                    
                }
            }
        }
    }
    
    protected void processExtRequire( FunctionCall node, SourceFileSymbols o ) {
        List< AstNode > args = node.getArguments();
        
        // The grandparent must be the root, because the call's parent is its expression statement;
        // so only a top-level statement like Ext.require('X'); is processed, and calls inside
        // functions or other expressions are ignored.
        AstNode parent = node.getParent().getParent();
        
        if( !( parent instanceof AstRoot ) ){
            return;
        }
        
        AstNode arg = args.get( 0 );
        // A second argument, such as a callback, marks every reference from this call to skip the
        // simple rewrite.
        boolean skipSimpleRewrite = args.size() > 1;
        
        // A string gives one reference and an array gives one per element with a name. Any other
        // argument type, or array element such as a concatenation, adds nothing.
        if ( arg instanceof StringLiteral ) {
            // The whole call is recorded as the reference node, while the string argument or array
            // element is the node the reference is tied to.
            o.addReference( new Reference( AstUtil.resolveName( arg ), ReferenceType.ExtRequire, o.getSourceFile(), arg ) )
             .setSkipSimpleRewrite( skipSimpleRewrite )
             .setReferenceNode( node );
        } else if ( arg instanceof ArrayLiteral ) {
            for ( AstNode req : ( (ArrayLiteral )arg ).getElements() ) {
                if ( AstUtil.resolveName( req ) == null ) {
                    continue;
                }
                o.addReference( new Reference( AstUtil.resolveName( req ), ReferenceType.ExtRequire, o.getSourceFile(), req ) )
                 .setSkipSimpleRewrite( skipSimpleRewrite )
                 .setReferenceNode( node );
            }
        }
        
        if( args.size() > 1 ) {
        }
    }
    
    @Override
    protected boolean processDefineObject( ObjectLiteral obj, StringLiteral className, SourceFileSymbols o ) {
        // Plain Ext.define bodies handed over by the base visitor are recorded as ordinary
        // classes: no application name, not virtual, namespace kept and no forced base class.
        return processDefineObject( obj, className, o, null, false, false, null );
    }
    
    protected boolean processDefineObject( ObjectLiteral obj, StringLiteral className, SourceFileSymbols o, String applicationName, boolean isVirtual, boolean ignoreNs, String baseCls ) {
        
        SourceFile file = getCurrentFile();

        String cname = AstUtil.resolveName( className );
      
        // baseCls is null unless a caller such as processApplicationDependencies supplies one.
        MetaClassDefinition def = new MetaClassDefinition( cname, obj, o, baseCls );
        if( ignoreNs ) {
            def.ignoreNamespace( MetaClassDefinition.getNamespace( cname ) );
        }
        
        o.addClassDefinition( def );
   
    
        // A null or empty application name leaves detectedApplicationName untouched.
        if( !StringUtil.isNullOrEmpty( applicationName ) ) {
            _logger.debug( "detected application name : {}", applicationName );
            def.detectedApplicationName = applicationName;
        }
        
        def.setVirtual( isVirtual );        
        return true;
    }

    @Override 
    public boolean visit( Comment node, SourceFileSymbols symbols ) {
        
        // Only line comments carry directives; block comments are ignored. Every line comment goes
        // through all five checks, each looking for its own directive.
        if( node.getCommentType().equals( Token.CommentType.LINE ) ) {
           
            checkFileTags( node, symbols );
            checkFileRequire( node, symbols );
            checkFileDefine( node, symbols );
            checkFileUses( node, symbols );
            checkTailTag( node, symbols );
        } 
        
        return true;
    }
    
    private void checkFileRequire( Comment node, SourceFileSymbols symbols ) {
        SourceFile file = getCurrentFile();
       
        for( String path : match( node.getValue(), "require" ) ) {
            
            // The suffix test comes first, so //@require foo.js is a file reference. A leading @
            // as in //@require @core makes a tag reference, and anything else, e.g.
            // Ext.panel.Panel, is a class reference. A value such as @x.js therefore counts as a
            // file.
            boolean fileRef = path.endsWith( ".js" );
            boolean tagRef = path.startsWith( "@" );
            
            ReferenceType refType = ReferenceType.DirectiveRequire;
            if( fileRef ) {
                refType = ReferenceType.DirectiveFileRequire;
            } else if( tagRef ) {
                refType = ReferenceType.DirectiveTagRequire;
            }
            
            Reference ref = new Reference( path, refType, file, node );
            if ( fileRef ) {
                ref.setIsFileReference( true );
            }
            symbols.addReference( ref );
        }
    }


    private void checkFileDefine( Comment node, SourceFileSymbols symbols ) {

        // Each comma-separated name after @define is recorded as an explicitly defined class for
        // this file.
        for( String define : match( node.getValue(), "define" ) ) {
            symbols.addExplicitDefine( define );
        }
    }
    
    private void checkFileUses( Comment node, SourceFileSymbols symbols ) {
        SourceFile file = getCurrentFile();

        // Uses the same classification as checkFileRequire, mapped to the uses reference types.
        for( String path : match( node.getValue(), "uses" ) ) {
            boolean fileRef = path.endsWith( ".js" );
            boolean tagRef = path.startsWith( "@" );
            
            ReferenceType refType = ReferenceType.DirectiveUses;
            if( fileRef ) {
                refType = ReferenceType.DirectiveFileUses;
            } else if( tagRef ) {
                refType = ReferenceType.DirectiveTagUses;
            }

            Reference ref = new Reference( path, refType, file, node );
            if ( path.endsWith(  ".js" ) ) {
                ref.setIsFileReference( true );
            }           
            symbols.addReference( ref );
        }
    }
    
    private void checkFileTags( Comment node, SourceFileSymbols symbols ) {
        
        // A comment such as //@tag a, b adds the tags a and b.
        for( String tag : match( node.getValue(), "tag" ) ) {
            symbols.addTag( tag );
        }
    }
    
    private void checkTailTag( Comment node, SourceFileSymbols symbols ) {
      
        // With a null delimiter the pattern accepts only @tail plus optional whitespace and has no
        // group, so a match adds the whole trimmed comment text as a tag.
        for( String tag : match( node.getValue(), "tail", null ) ) {
            symbols.addTag( tag );
        }
        
        String tag = "@tail";
        String value = node.getValue();
        
        // Independently of that pattern, any occurrence of @tail anywhere in a line comment marks
        // the file as a tail file.
        int position = value.indexOf( "@tail" );
        
        if( position >= 0 ) {
            symbols.setTailFile( true );
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Comment Helpers">
    // --------------------------------------------------------
    // Comment Helpers
    // --------------------------------------------------------
    
    public static List< String > match( String comment, String tag ) {
        // Splits the directive's values on commas.
        return match( comment, tag, "," );
    } 
    
    public static List< String > match( String comment, String tag, String delim ) {
        // With no delimiter the pattern has no capture group, so the whole comment is returned.
        // Otherwise group 1 captures everything after the tag and at least one whitespace
        // character; because whitespace is required, //@requires does not match the tag require.
        Pattern regex = RegexUtil.getInstance()
                .get( StringUtil.isNullOrEmpty( delim ) ?
                          "^//\\s*?@" + tag + "\\s*?" :
                          "^//\\s*?@" + tag + "\\s+(.*?)" );

        return match( comment, regex, delim );
    }
    public static List< String > match( String comment, Pattern pat ) {
        // Splits on commas, like the tag-name overload.
        return match( comment, pat, "," );
    }
    
    public static List< String > match( String comment, Pattern pat, String delim ) {
        // The comment is trimmed first because matches() must cover the whole string and the
        // pattern is anchored at the leading //.
        String input = comment.trim();
        List< String > extracted = new ArrayList< String >();
        Matcher m = pat.matcher( input );
        
        boolean matched = m.matches();
        if ( matched ) {
            // The whole match is taken when there is no delimiter or the pattern does not have
            // exactly one group, so a custom pattern with two groups yields the full comment.
            if ( StringUtil.isNullOrEmpty( delim ) ||
                  m.groupCount() != 1 ) {
                extracted.add( m.group( 0 ) );
            } else {
                String group1 = m.group( 1 );
                // For example, // @require A, B ,C yields A, B and C after the trim below; two
                // commas in a row leave an empty entry.
                Collections.addAll( extracted, group1.split( delim ) );
            }
        }
        
        // A comment that does not match returns an empty list.
        return CollectionUtil.wrap( extracted )
                .transform( new CollectionUtil.Func< String, String >() {
                    
                    @Override
                    public String map( String i )
                    {
                        return i.trim();
                    }
                } );
    }
    // </editor-fold>
    
}
