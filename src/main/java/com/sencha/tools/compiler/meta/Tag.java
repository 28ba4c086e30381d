package com.sencha.tools.compiler.meta;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tag extracted from notes. Specific tag names are associated with a "kind"
 * of tag, should we decide to handle it.
 * <p>
 * @see com.sencha.tools.compiler.meta.Tag.Kind
 */
public class Tag {

    /**
     * A visitor for tags. By implementing this interface, you can visit all
     * of the handled tags to provide AST specific processing.
     * <p>
     * @see com.sencha.tools.compiler.meta.Note#visit(Tag.Visitor)
     */
    public interface Visitor {

        /**
         * A tag marked with "@cmd-auto-dependency".
         *
         * @param tag The tag.
         */
        void onAutoDependency(Tag tag);

    }

    //<editor-fold desc="Public Methods">
    public boolean isAnonymous() {
        // The text before the first tag of a block comment has no name.
        return _name == null;
    }

    /**
     * Lines are joined with no separator and cached. The array is the one Note filled, so changes
     * to it after the first call are not seen.
     */
    public String getAll() {
        if (_all == null) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < _count; ++i) {
                buf.append(getLine(i));
            }
            _all = buf.toString();
        }
        return _all;
    }

    /**
     * Anonymous tags and unregistered names give null.
     */
    public Kind getKind() {
        return _kinds.get(getName());
    }

    /**
     * The index is relative to the segment start; an index past the count gives null.
     */
    public String getLine(int line) {
        if (line < _count) {
            return _lines[_begin + line];
        }
        return null;
    }

    public int getLineCount() {
        return _count;
    }

    public String getName() {
        return _name;
    }

    /**
     * Returns the type given in braces at the start of the tag text, such as
     * "{String}".
     *
     * @return The type without the braces, or null if there is none
     */
    public String getType() {
        if (_type == null) {
            Matcher match = _typeRe.matcher(getAll());
            // "" marks a cached miss so the pattern runs once; callers still get null.
            _type = (match.matches() ? match.group(1) : "");
        }

        return _type.length() == 0 ? null : _type;
    }

    public boolean is(String name) {
        // An anonymous tag matches only a null name.
        return isAnonymous() ? (name == null) : getName().equals(name);
    }

    public boolean visit(Visitor visitor) {
        Kind kind = getKind();

        // Returning false lets Note.visit count unknown tags.
        if (kind == null) {
            return false;
        }

        kind.visit(this, visitor);
        return true;
    }

    public enum Kind {
        AUTODEP {
            @Override
            public String getName() {
                return "cmd-auto-dependency";
            }

            @Override
            public void visit(Tag tag, Visitor visitor) {
                visitor.onAutoDependency(tag);
            }
        };

        public abstract String getName();

        public abstract void visit(Tag tag, Visitor visitor);
    }

    /**
     * Keeps a reference to the caller's array, not a copy. end is exclusive: begin 2 and end 5
     * cover lines 2, 3 and 4.
     */
    public Tag(String name, String[] lines, int begin, int end) {
        _name = name;
        _lines = lines;
        _begin = begin;
        _count = end - begin;
    }

    /**
     * Checks to see if a string probably contains a @cmd-auto-dependency tag (
     * because false-positives are ok).
     *
     * @param text
     * @return true if may contain a tag, false otherwise
     */
    public static boolean detect(String text) {
        // A plain search with no parsing, so the marker anywhere in the text counts. null gives
        // false.
        return text != null && _allRe.matcher(text).find();
    }
    //</editor-fold>

    //<editor-fold desc="Fields">
    private static final Map<String, Kind> _kinds = new HashMap<String,Kind>() {
        {
            // getKind looks up by tag name, so every new kind needs an entry here.
            put(Kind.AUTODEP.getName(), Kind.AUTODEP);
        }
    };
    public static final Pattern _allRe = Pattern.compile("@cmd\\-(?:auto\\-dependency)");
    private static final Pattern _typeRe = Pattern.compile("^\\s*\\{([^}]+)\\}");

    private final String _name;
    private final String[] _lines;
    private final int _begin;
    private final int _count;
    private String _all;
    private String _type;
    //</editor-fold>
}
