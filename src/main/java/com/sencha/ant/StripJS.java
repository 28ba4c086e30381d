package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;

import java.util.BitSet;

import org.slf4j.Logger;

public class StripJS extends BaseAntTask
{
	public void setSrcFile(String s)
	{
		_srcFile = s;
		// The source is overwritten unless an outFile is given; an explicit outFile wins whichever
		// attribute is set first.
		if (_outFile == null) _outFile = s;
	}

	public void setOutFile(String s)
	{
		_outFile = s;
	}

	public void setBlockComments(boolean b)
	{
		_blockComments = b;
	}

	public void setHeader(String s)
	{
		_header = s;
	}

	public void setLineComments(boolean b)
	{
		_lineComments = b;
	}

	public void setKeepFirstComment(boolean b)
	{
		_keepFirst = b;
	}

	/**
	 * Alias attribute that forwards to setWhiteSpace.
	 */
	public void setWhiteSpcae(boolean b)
	{
		setWhiteSpace(b);
	}

	public void setWhiteSpace(boolean b)
	{
		_whiteSpace = b;
	}

	@Override
	public void doExecute()
	{

		String s = readFile(_srcFile);
		_logger.info("srcfile: " + _srcFile + " (" + s.length() + " bytes)");
		String sOut = strip(s, _keepFirst, _blockComments, _lineComments, _whiteSpace);
		if (_header != null)
		{
			// The header is added after stripping, so it is never removed.
			sOut = "/*\n" + _header + "\n*/\n" + sOut;
		}
		_logger.info("outfile: " + _outFile + " (" + sOut.length() + " bytes)");
		writeFile(_outFile, sOut);

	}

	/**
	 * 
	 * @param s
	 * 
	 *            Script content.
	 * 
	 * @param optSaveFirst
	 *            Do not remove first comment, save it.
	 * @param optMulti
	 *            Remove multi-line comments.
	 * @param optSingle
	 *            Remove single-line comments.
	 * @param optWhite
	 *            Remove whitespace do not add end of line.
	 * 
	 * @return the stripped script
	 */
	public static String strip(
			String s,
			boolean optSaveFirst,
			boolean optMulti,
			boolean optSingle,
			boolean optWhite)
	{
		StringBuilder result = new StringBuilder();
		int line = 0;
		int i = 0;
		int slen = s.length();
		char ch2;
		char ch = 0;

		while (i < slen)
		{
			// Runs of non-punctuation characters are copied as-is; comments, strings, regexes and
			// whitespace are only handled at punctuation. Whitespace counts as punctuation, so
			// runs also end there.
			int k = i;
			for (k = i; k < slen; k++)
			{
				ch = s.charAt(k);
				if (_punctuationChars.get(ch)) break;
			}
			// we have characters up to punctuation
			if (i != k)
			{
				result.append(s, i, k);
				i = k;
			}
			if (i >= slen) break;
			ch = s.charAt(i);

			if (ch == '/' && s.charAt(i + 1) == '*' && s.charAt(i + 2) != '@')
			{ // multi-line comment
				int endC = s.indexOf("*/", i + 2);
				if (endC == -1)
				{
					throw new RuntimeException("Found invalid /*..*/ comment");
				}
				// Reads as (optSaveFirst && line == 0) || !optMulti: any comment before the first
				// line break counts as first.
				if (optSaveFirst && line == 0 || !optMulti)
				{
					result.append(s, i, endC + 2);
					result.append('\n');
				}
				// Count \n in comment
				i++;
				// Newlines inside the comment still advance line, so later comments are never
				// taken as first.
				for (int j = i; j < endC; j++)
				{
					if (s.charAt(j) == '\n') line++;
				}
				i = endC + 2;
				continue;
			}

			if (ch == '/' && s.charAt(i + 1) == '/')
			{// single-line comment
				int endC = s.indexOf('\n', i + 2);
				int nextC = endC;
				if (endC == -1)
				{ // Could be last line, no carriage
					endC = slen - 1;
					nextC = slen;
				}
				else
				{ // strip trailing whitespace of the comment line
					// endC starts on the newline and backs up past it and any trailing whitespace;
					// i resumes on the newline so the main loop still handles it.
					ch2 = s.charAt(endC);
					while (_whiteSpaceChars.get(ch2))
					{
						endC--;
						ch2 = s.charAt(endC);
					}
				}
				// Kept when it opens the input, when single-line stripping is off, or in the //@
				// form.
				if (optSaveFirst &&
					line == 0 && i == 0 ||
					!optSingle
					|| s.charAt(i + 2) == '@')
				{
					result.append(s, i, endC + 1);
					result.append('\n');
				}
				i = nextC;
				continue;
			}

			if (ch == '/')
			{ // Literal regex.
				int j = 1;
				ch2 = ' ';
				// Looks back past spaces; only a preceding = or ( marks a regex, otherwise the /
				// falls through as division.
				while ((ch2 = s.charAt(i - j)) == ' ')
					j++;

				// Must precede / with = or (
				if (ch2 == '=' || ch2 == '(')
				{
					j = 1;
					while (true)
					{
						ch2 = s.charAt(i + j);
						if (ch2 == '/') break;
						while (ch2 != '\\' && ch2 != '/')
						{
							j++;
							ch2 = s.charAt(i + j);
						}
						// A backslash skips the escaped character, so an escaped delimiter does
						// not end the literal.
						if (ch2 == '\\') j += 2;
					}
					result.append(s, i, i + j + 1);
					i += j + 1;
					continue;
				}
			}

			if (ch == '"')
			{ // String literal.
				int j = 1;
				while (true)
				{
					ch2 = s.charAt(i + j);
					if (ch2 == '"') break;
					while (ch2 != '\\' && ch2 != '"')
					{
						j++;
						ch2 = s.charAt(i + j);
					}
					if (ch2 == '\\') j += 2;
				}
				result.append(s, i, i + j + 1);
				i += j + 1;
				continue;
			}

			if (ch == '\'')
			{ // Single Quoted String literal.
				int j = 1;
				while (true)
				{
					ch2 = s.charAt(i + j);
					if (ch2 == '\'') break;
					while (ch2 != '\\' && ch2 != '\'')
					{
						j++;
						ch2 = s.charAt(i + j);
					}
					if (ch2 == '\\') j += 2;
				}
				result.append(s, i, i + j + 1);
				i += j + 1;
				continue;
			}

			// \r and \n are both counted, so CRLF advances line by two; line only matters for the
			// first-comment test.
			if (ch == '\n' || ch == '\r')
			{
				line++;
			}
			if (optWhite && _whiteSpaceChars.get(ch))
			{
				// Toss if followed by punctuation. Leaves one space when it matters.
				if (i + 1 < slen && _punctuationChars.get(s.charAt(i + 1)))
				{
					i++;
					continue;
				}
				// Toss if ends appended partial with punctuation.
				if (result.length() == 0 || _punctuationChars.get(result.charAt(result.length() - 1)))
				{
					i++;
					continue;
				}
				// whitespace that was not tossed set to space.
				ch = ' ';
			}
			result.append(ch);
			i++;

		} // END while(i < slen)

		// Strip trailing spaces
		i = result.length();
		// Trailing whitespace is always trimmed; without optWhite exactly one newline is then
		// appended.
		while (i-- > 0 && _whiteSpaceChars.get(result.charAt(i)))
		{
			result.deleteCharAt(i);
		}

		if (!optWhite)
		{
			result.append('\n');
		}
		return result.toString();
	}

	/**
	 * Set table from string.
	 */
	private static BitSet makeBitSet(String chars)
	{
		BitSet set = new BitSet();
		for (int i = chars.length(); i-- > 0;)
			set.set(chars.charAt(i));
		return set;
	}

	private static final BitSet _punctuationChars = makeBitSet("^&|!+-*/%=?:;,{}()<>% \n\r\t'\"[]");
	private static final BitSet _whiteSpaceChars = makeBitSet(" \n\r\t");

	private String _outFile;
	private String _srcFile;
	private boolean _blockComments = true;
	private String _header;
	private boolean _lineComments = true;
	private boolean _whiteSpace = false;
	private boolean _keepFirst = true;
	private static final Logger _logger = SenchaLogManager.getLogger();
}
