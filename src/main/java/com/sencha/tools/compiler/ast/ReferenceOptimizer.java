package com.sencha.tools.compiler.ast;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.Reference;
import com.sencha.tools.compiler.sources.SourceFile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.ast.AstNode;
import org.slf4j.Logger;

/**
 * Edits the text in place using only equal-length replacements. Node offsets taken from the AST
 * therefore stay valid after every edit, and line breaks are kept.
 */
public class ReferenceOptimizer {

	private static final Logger _logger = SenchaLogManager.getLogger();

	/**
	 * Returns the source of the file with some reference nodes whited out or unquoted.
	 * 
	 * @param sf The source file containing the references. Access symbols to get the references.
	 * @return An optimized source where some "useless" nodes are replaced with spaces.
	 */
	public String getOptimizedSource(SourceFile sf) {
		String source = sf.getPreprocessedSource();
		StringBuilder buff = new StringBuilder(source);
		List<Reference> refs = sf.getSymbols().getReferences();
		// The first reference seen for a node decides its edit; later references to the same node
		// are skipped.
		Set<AstNode> processed = new HashSet<AstNode>();
		for (Reference ref : refs) {
			if (ref.getSkipSimpleRewrite()) {
				continue;
			}
			// Falls back to getNode when there is no dedicated reference node; references with
			// neither are skipped.
			AstNode node = ref.getReferenceNode();
			if (node == null) {
				node = ref.getNode();
			}
			if (node != null) {
				if (processed.contains(node)) {
					continue;
				}
			} else {
				continue;
			}
			// Require and uses references are blanked entirely. Extend and mixin references keep
			// their text but lose their quotes. Other types leave the source unchanged.
			switch (ref.getReferenceType()) {
				case ClassRequire:
				case ClassUses:
				case ExtRequire: {
					whiteoutNode(node, buff);
				}
					break;
				case ClassExtend:
				case ClassMixin:
				{
					unquoteNode(node, buff);
				}
					break;
				default:
					break;
			}
			
			// Recorded even when the type caused no edit, so a later reference to the same node is
			// skipped whatever its type.
			processed.add(node);
		}
		return buff.toString();
	}

	/**
	 * This method whites out the supplied node and also trims a trailing comma, a trailing
	 * semicolon and, where needed, a preceding comma.
	 *
	 * @param node
	 * @param source
	 */
	private static void whiteoutNode(AstNode node, StringBuilder source) {
		whiteoutNode(node, source, true, true, true);
	}

	/**
	 * This method whites out the supplied node.
	 *
	 * @param node
	 * @param source
	 */
	private static void whiteoutNode(AstNode node, StringBuilder source, boolean trimTrailingComma, boolean trimTrailingSemicolon, boolean trimPrecedingComma) {
		// Expects the node's range to lie inside the buffer; charAt throws otherwise.
		int start = node.getAbsolutePosition();
		int len = node.getLength();
		int end = start + len;
		StringBuilder ws = new StringBuilder();
		for (int i = start; i < end; i++) {
			char ch = source.charAt(i);
			// Whitespace inside the node, including newlines, is kept so the code after it stays
			// on the same lines.
			if (Character.isWhitespace(ch)) {
				ws.append(ch);
			} else {
				ws.append(' ');
			}
		}
		source.replace(start, end, ws.toString());
		boolean trailingRemoved = false;
		// Check for a trailing , and replace with whitespace
		if (trimTrailingComma) {
			// Example: in "[a, b, c]", blanking b and its trailing comma leaves "[a,    c]".
			trailingRemoved = trimTrailingChar(',', end, source);
		}
		// Check for a trailing ; and replace with whitespace
		if (trimTrailingSemicolon) {
			// Runs after the comma check, so a comma already turned into a space is skipped over;
			// in "b, ;" both the comma and the semicolon get blanked.
			trimTrailingChar(';', end, source);
		}

		// If the node was the last entry before a closing } or ], replace the preceding comma with a space
		if (trimPrecedingComma && !trailingRemoved) {
			char nonws = getNextNonWhitespaceChar(end, source);
			if (nonws == '}' || nonws == ']') {
				// The scan includes start itself, which is already blank after the whiteout above
				// unless the node has length 0.
				char previous = getPreviousNonWhitespaceChar(start, source);
				if (previous == ',') {
					trimPrecedingChar(',', start, source);
				}
			}
		}

	}

	/**
	 * This method removes quotes chars round the supplied node.
	 *
	 * @param node
	 * @param source
	 */
	private static void unquoteNode(AstNode node, StringBuilder source) {
		int start = node.getAbsolutePosition();
		int len = node.getLength();
		int end = start + len;
		// A start or end of -1 leaves the source unchanged.
		if (start == -1 || end == -1) {
			return;
		}
		String nodeTxt = source.substring(start, end);
		String nodeVal = nodeTxt.trim();
        // Only the first non-blank character picks the quote kind; a node that does not start with
        // a quote is left as is. Example: "'My.Base'" becomes " My.Base ".
        if (nodeVal.startsWith("'")) {
            removeQuoteChars("'", source, start, end);
        } else if (nodeVal.startsWith("\"")) {
            removeQuoteChars("\"", source, start, end);
        }
    }

    /**
     * Blanks the first quote found from start if it lies before end, and the last quote at or
     * before end if it lies after start. Any quotes between those two stay.
     */
    private static void removeQuoteChars(String quot, StringBuilder source, int start, int end) {
        int position = source.indexOf(quot, start);
        if (position > -1 && position < end) {
            source.replace(position, position + 1, " ");
        }
        position = source.lastIndexOf(quot, end);
        if (position > -1 && position > start) {
            source.replace(position, position + 1, " ");
        }
    }

    private static char getNextNonWhitespaceChar(int start, StringBuilder source) {
		for (int position = start; position < source.length(); position++) {
			char ch = source.charAt(position);
			if (!Character.isWhitespace(ch)) {
				return ch;
			}
		}
		// ' ' is the not-found result. Callers compare the result against '}', ']' and ',', so a
		// not-found never matches.
		return ' ';
	}

	private static char getPreviousNonWhitespaceChar(int start, StringBuilder source) {
		// The scan starts at start itself, inclusive.
		for (int position = start; position >= 0; position--) {
			char ch = source.charAt(position);
			if (!Character.isWhitespace(ch)) {
				return ch;
			}
		}
		return ' ';
	}

	/**
	 * Trim the specified character from a given location in a {@link StringBuilder}, scanning
	 * forwards. Whitespace is skipped; the scan stops at the first other character. If that
	 * character is the one to remove, it is replaced with a space.
	 *
	 * @param removeCh The char to remove.
	 * @param start The start index in the {@link StringBuilder} to scan.
	 * @param source The source string.
	 * @return If the character was removed it returns true. False otherwise.
	 */
	private static boolean trimTrailingChar(char removeCh, int start, StringBuilder source) {
		int position = start;
		while (position < source.length()) {
			char ch = source.charAt(position);
			if (Character.isWhitespace(ch)) {
				position++;
				continue;
			} else if (ch == removeCh) {
				source.replace(position, position + 1, " ");
				return true;
			} else {
				break;
			}
		}
		return false;
	}

	/**
	 * Trim the specified character from a given location in a {@link StringBuilder}, scanning
	 * backwards. Whitespace is skipped; the scan stops at the first other character. If that
	 * character is the one to remove, it is replaced with a space.
	 *
	 * @param removeCh The char to remove.
	 * @param start The start index in the {@link StringBuilder} to scan.
	 * @param source The source string.
	 * @return If the character was removed it returns true. False otherwise.
	 */
	private static boolean trimPrecedingChar(char removeCh, int start, StringBuilder source) {
		int position = start;
		while (position >= 0) {
			char ch = source.charAt(position);
			if (Character.isWhitespace(ch)) {
				position--;
				continue;
			} else if (ch == removeCh) {
				source.replace(position, position + 1, " ");
				return true;
			} else {
				break;
			}
		}
		return false;
	}
}
