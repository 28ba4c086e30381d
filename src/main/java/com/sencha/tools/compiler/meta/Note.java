package com.sencha.tools.compiler.meta;

import com.sencha.util.LineEnding;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ast.Comment;

/**
 * A parsed comment (block or line) split into its tags.
 */
public class Note {

    public Note(String text, int lineNumber, int column) {
        /* TODO This could be updated to support CRLF which is not convenient
         * but is by far a more efficient model for tag parsing so for now,
         * simply convert rare CRLF to CR:
         */
        _column = column;
        _lineNumber = lineNumber;

        _isDoc = text.startsWith("/**");

        if (text.startsWith("/*")) {
            parseBlockComment(LineEnding.CR.fixup(text));
        } else if (text.startsWith("//")) {
            // Drops the "//" so the tag pattern starts right after it.
            parseLineComment(text.substring(2));
        }
    }

    public Note(String text, int lineNumber) {
        this(text, lineNumber, 0);
    }

    public Note(Comment comment) {
        this(comment.getValue(), comment.getLineno() + 1);
    }

    public int getColumn() {
        return _column;
    }

    public int getLineNumber() {
        return _lineNumber;
    }

    public int getTagCount() {
        return _tags.size();
    }

    public Tag getTag(int index) {
        return _tags.get(index);
    }

    public List<Tag> getTags() {
        return _tags;
    }

    public boolean isDoc() {
        return _isDoc;
    }

    /**
     * Visits all contained tags. The visitor can be implemented to address
     * the AST.
     *
     * @param visitor
     * @return Number of unknown tags
     */
    public int visit(Tag.Visitor visitor) {
        // Anonymous tags have no kind, so they also count as unknown.
        int unknown = 0;
        for (Tag tag : _tags) {
            if (!tag.visit(visitor)) {
                unknown++;
            }
        }
        return unknown;
    }

    /**
     * Parses a block comment, stripping the comment markers and the leading
     * '*' gutter, into tags like so:
     *
     *    @cmd-auto-depend EventBinderService.gen.js
     *
     * @param text The block comment text to parse
     */
    private void parseBlockComment(String text) {
        // The *'s on the canonical block comment need to be removed
        Matcher match = _trimRegex.matcher(text);
        match.matches();

        text = match.group(1);

        // split drops trailing empty strings, so trailing blank lines never reach the tag loop.
        String[] lines = text.split("\n");

        // Now we need to remove any leading annotation marks and also discover how much
        // whitespace all the lines have on them so we can harmonize:
        int leftMargin = -1;

        for (int i = 0; i < lines.length; ++i) {
            String line;

            match = _gutterRegex.matcher(line = lines[i]);

            if (match.matches()) {
                lines[i] = line = match.group(1); // remove the '*'
            }

            boolean empty = true;
            int firstChar;
            for (firstChar = 0; firstChar < line.length(); ++firstChar) {
                // Tabs are not space chars here, so a tab ends the indent scan.
                if (!Character.isSpaceChar(line.charAt(firstChar))) {
                    empty = false;
                    break;
                }
            }

            // Blank lines become "" so they act as separators and never set the margin.
            if (empty) {
                lines[i] = "";
            } else if (leftMargin < 0 || firstChar < leftMargin) {
                leftMargin = firstChar;
            }
        }

        // Now we parse the tags:
        String tagName = null;
        int begin = 0;
        // While trimming, blank lines move the segment start past them, e.g. leading blank lines
        // or those after a tag with no text.
        boolean trimming = true;

        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            if (line.isEmpty()) {
                if (trimming) {
                    begin = i + 1;
                }
                continue;
            }

            // Normalize the left margin (TODO this could be sped up)
            if (leftMargin > 0) {
                lines[i] = line = line.substring(leftMargin);
            }

            match = _tagRegex.matcher(line);
            if (match.matches()) {
                // Closes the previous segment first; before the first tag that segment is
                // anonymous. For "@foo bar", the tag is "foo" and this line becomes "bar".
                parseTag(lines, begin, i, tagName);

                begin = i;
                tagName = match.group(1);

                String tail = match.group(2);
                // A tag with nothing after its name leaves an empty line and turns trimming on.
                if (trimming = (tail == null || tail.length() == 0)) {
                    lines[i] = "";
                } else {
                    lines[i] = tail;
                }
                continue;
            }
            trimming = false;
        }

        // We have to do a final (possibly empty) segment to close out where
        // the last tag starts but there could be no lines at all!

        parseTag(lines, begin, lines.length, tagName);
    }

    private void parseLineComment(String text) {
        Matcher match = _tagRegex.matcher(text);

        if (match.matches()) {
            // A line comment yields a tag only when it matches, and then exactly one, whose text
            // may be empty.
            String[] lines = new String[] { match.group(2) };
            parseTag(lines, 0, 1, match.group(1));
        }
    }

    private void parseTag(String[] lines, int begin, int end, String tagName) {
        // Trailing blank or null lines are cut from the segment; leading ones stay.
        while (begin < end && StringUtil.isNullOrEmpty(lines[end - 1])) {
            --end;
        }
        Tag tag = new Tag(tagName, lines, begin, end);
        _tags.add(tag);
    }

    private static Pattern regex(String pattern, int options) {
        return Pattern.compile(pattern, options);
    }

    private static Pattern regex(String pattern) {
        return Pattern.compile(pattern);
    }

    /**
     * Group 1 is everything after the first '*', including the space that follows it.
     */
    private static final Pattern _gutterRegex = regex("^\\s*\\*(.*)$");
    private static final Pattern _tagRegex =
        regex("^\\s*@([a-z0-9_$\\-\\.]+)\\s*([^\\s]?.*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern _trimRegex =
        regex("^\\/\\*+((?:.|\\n)*)\\*+\\/$", Pattern.MULTILINE);

    private final List<Tag> _tags = new ArrayList<Tag>();

    private final int _column;
    private final int _lineNumber;
    private final boolean _isDoc;
}
