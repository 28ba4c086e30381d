package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;

import java.util.BitSet;

import org.slf4j.Logger;

/**
 * Ant task that removes comments from a JavaScript file and can optionally collapse whitespace.
 */
public class StripJS extends BaseAntTask
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    public void setSrcFile(String srcFile)
    {
        _srcFile = srcFile;
        // The output defaults to the source file, so the file is rewritten in place. An outFile
        // set before srcFile is still kept.
        if (_outFile == null)
            _outFile = srcFile;
    }

    public void setOutFile(String outFile)
    {
        _outFile = outFile;
    }

    public void setBlockComments(boolean blockComments)
    {
        _blockComments = blockComments;
    }

    public void setHeader(String header)
    {
        _header = header;
    }

    public void setLineComments(boolean lineComments)
    {
        _lineComments = lineComments;
    }

    public void setKeepFirstComment(boolean keepFirst)
    {
        _keepFirst = keepFirst;
    }

    /**
     * Ant derives the attribute name from this setter, so build files must spell it whitespcae,
     * and renaming the setter changes the attribute.
     */
    public void setWhiteSpcae(boolean whiteSpace)
    {
        _whiteSpace = whiteSpace;
    }

    public void doExecute()
    {
        // Read file
        String content = readFile(_srcFile);
        _logger.info("srcfile: " + _srcFile + " (" + content.length() + " bytes)");

        // Strip file
        content = strip(content, _keepFirst, _blockComments, _lineComments,
                _whiteSpace);

        // Add the header
        if (_header != null)
            content = "/*\n" + _header + "\n*/\n" + content;

        // Write out
        _logger.info("outfile: " + _outFile + " (" + content.length() + " bytes)");
        writeFile(_outFile, content);
    }

    /**
     * Single-pass scanner. Runs of ordinary characters are copied as they are, and the code stops
     * only at characters in the punctuation set to handle comments, regex literals, strings and
     * whitespace.
     */
    public static String strip(String content, boolean optSaveFirst,
                               boolean optMulti, boolean optSingle,
                               boolean optWhite)
    {
        // Setup
        
        StringBuilder result = new StringBuilder();
        int i, j, line = 0;
        char ch, next;
        int endComment, endLine, slen = content.length();
        i = 0;
        while (i < slen)
        {
            // Skip to first interesting character
            
            for (j = i; j < slen && !_punctuationChars.get(content.charAt(j));
                j++);

            if (i != j)
                result.append(content, i, i = j);
            
            if (i >= slen)
                break;
            
            // First character is always the first interesting one
            
            ch = content.charAt(i);

            // Determine if it's the start of a block comment
            
            if (ch == '/' && content.charAt(i + 1) == '*' && content.charAt(i + 2) != '@')
            {
                // Find the end of the block comment
                
                endComment = content.indexOf("*/", i + 2);
                if (endComment == -1)
                    throw new RuntimeException("Found invalid /*..*/ comment");

                // If the comment is to be kept, copy it
                
                if ((optSaveFirst && line == 0) || optMulti == false)
                    result.append(content, i, endComment + 2).append('\n');

                // Line count
                
                for (j = i + 1; j < endComment; j++)
                    if (content.charAt(j) == '\n')
                        line++;

                // Start after the comment
                
                i = endComment + 2;
                continue;
            }

            // Determine if it's the start of a single line comment
            
            if (ch == '/' && content.charAt(i + 1) == '/')
            {
                // Find the end of the line comment

                endComment = endLine = content.indexOf('\n', i + 2);

                if (endComment == -1)
                {
                    // Special case where the line comment is at the end of the file
                    endComment = slen - 1;
                    endLine = slen;
                }
                else
                {
                    // Steps back over the newline and any trailing spaces or '\r', so a kept
                    // comment ends at its last visible character.
                    while (_whiteSpaceChars.get(content.charAt(endComment)))
                        endComment--;
                }

                // If the style tag //@ ... is used, then it forces these
                // comments to be outputed -- perfect for end-line marks!
                
                if ((optSaveFirst && line == 0 && i == 0)
                        || optSingle == false || content.charAt(i + 2) == '@')
                {
                    result.append(content, i, endComment + 1).append('\n');
                }

                // Start after the comment

                i = endLine;
                continue;
            }

            // Determine if it is a regex literal, if so copy, ignoring
            // ending characters
            
            if (ch == '/')
            {
                // A '/' is taken as a regex only when the nearest non-space character before it is
                // '=' or '('. So in "x = /a\/b/" the literal is copied whole, while "a / b" is
                // treated as division.
                for (j = 1; (next = content.charAt(i - j)) == ' '; j++);
                if (next == '=' || next == '(')
                {
                    for (j = 1; (next = content.charAt(i + j)) != '/';)
                    {
                        // Wait for back slashes
                        
                        while (next != '\\' && next != '/')
                            next = content.charAt(i + (++j));

                        // A backslash skips the escaped character, so an escaped delimiter never
                        // ends the literal.
                        if (next == '\\')
                            j += 2;
                    }
                    result.append(content, i, i + j + 1);
                    i += j + 1;
                    continue;
                }
            }

            // Determine if it's a string, if so, copy including any escapes
            
            if (ch == '"')
            {
                // An unterminated string runs past the end of the input and charAt throws.
                for (j = 1; (next = content.charAt(i + j)) != '"';)
                {
                    // Wait for back string end or back slashes
                    
                    while (next != '\\' && next != '"')
                        next = content.charAt(i + (++j));

                    if (next == '\\')
                        j += 2;
                }
                result.append(content, i, i + j + 1);
                i += j + 1;
                continue;
            }

            // Determine if it's a character literal, if so, copy including
            // any escapes
            
            if (ch == '\'')
            {
                for (j = 1; (next = content.charAt(i + j)) != '\'';)
                {
                    // Wait for back string end or back slashes
                    
                    while (next != '\\' && next != '\'')
                        next = content.charAt(i + (++j));

                    if (next == '\\')
                        j += 2;
                }
                result.append(content, i, i + j + 1);
                i += j + 1;
                continue;
            }

            // Increment new line count
            
            if (ch == '\n' || ch == '\r')
                line++;

            // Check for required white space
            
            if (optWhite && _whiteSpaceChars.get(ch))
            {
                // Look to next character
                
                if (i + 1 < slen 
                 && _punctuationChars.get(content.charAt(i + 1)))
                {
                    // The next character is punctuation or a bracket so we don't
                    // need a white space character.
                    
                    i++;
                    continue;
                }

                // Look at the last character (no white space is needed at
                // the start of the output)
                
                if (result.length() == 0
                        || _punctuationChars.get(result.charAt(result.length() - 1)))
                {
                    // The last character is punctuation or a bracket so we don't
                    // need a white space character.
                    
                    i++;
                    continue;
                }

                // The white space is required
                
                ch = ' ';
            }

            // Copy data
            
            result.append(ch);
            i++;
        }

        // If is white space, then we can remove any trialing white space
        // (eg: if we end on an end brace)
        
        for (i = result.length(); i-- > 0
                && _whiteSpaceChars.get(result.charAt(i));)
            result.deleteCharAt(i);

        // Otherwise end with a new line
        
        if (!optWhite)
        {
            result.append('\n');
        }

        // Return

        return result.toString();
    }

    private static BitSet makeBitSet(String chars)
    {
        BitSet set = new BitSet();
        for (int i = chars.length(); i-- > 0;)
            set.set(chars.charAt(i));
        return set;
    }

    /**
     * Whitespace and quote characters are included so that the scan loop stops at every character
     * the scanner must inspect.
     */
    private static final BitSet _punctuationChars = makeBitSet("^&|!+-*/%=?:;,{}()<>% \n\r\t'\"[]");

    private static final BitSet _whiteSpaceChars = makeBitSet(" \n\r\t");

    private String _outFile;

    private String _srcFile;

    /**
     * Defaults: block and line comments are stripped, the first comment is kept, and whitespace is
     * left as it is.
     */
    private boolean _blockComments = true;

    private String _header;

    private boolean _lineComments = true;

    private boolean _whiteSpace = false;

    private boolean _keepFirst = true;
}
