package com.sencha.tools.splitters;

import com.phloc.css.CSSSourceLocation;
import com.phloc.css.ECSSVersion;
import com.phloc.css.decl.CSSSelector;
import com.phloc.css.decl.CSSStyleRule;
import com.phloc.css.decl.CascadingStyleSheet;
import com.phloc.css.reader.CSSReader;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.filters.StringInputStream;
import org.slf4j.Logger;

/**
 * helper class which splits css files
 * 
 */
public class CssSplitter
{

	/**
	 * Cuts CSS text at rule boundaries so that each part stays near a selector limit.
	 */
	private static final Logger _logger = SenchaLogManager.getLogger();

	private int _splitRuleCount;
	
	public CssSplitter(int ruleCountLimit)
	{
		_splitRuleCount = ruleCountLimit;
	}
	
	public CssSplitter()
	{
		// Default limit of 0xfff = 4095 selectors.
		this(0xfff);
	}

	/**
	 * Returns an empty list when the selector total is at or below the limit, otherwise one string
	 * per part. Throws ExParse on unparsable input.
	 */
	public List<String> split(String input)
	{
	
		CascadingStyleSheet css = CSSReader.readFromString(input, Charset.forName("utf-8"), ECSSVersion.CSS30);
        if (css == null)
        {
            throw new ExParse("could not parse css input content").raise();
        }

        // holds the resulting files
        List<String> files = new ArrayList<>();
        
        // count total selectors
        int total = 0;
        // Counts selectors, not rules: "a, b {}" counts 2.
        for (final CSSStyleRule rule : css.getAllStyleRules())
        {
        	total += rule.getAllSelectors().size();
        }
        
        if (total <= _splitRuleCount)
        {
        	// selectors are below threshold, return an empty list
        	_logger.debug(
        			"selector count {} was below split threshold {}, nothing to do", 
        			total, 
        			_splitRuleCount);
        	return files;
        }

        
        _logger.debug(
        		"selector count {} exceeded split threshold {}, splitting css content", 
        		total, 
        		_splitRuleCount);
        
        // line breaks to use when splitting, with the column each cut falls after
        List<Integer> lineBreaks = new ArrayList<>(); 
        List<Integer> columnBreaks = new ArrayList<>();
        
        // current selector number we are on
        int currSelector = 0;
        
        CSSSourceLocation loc = null;
        // loc trails one rule behind the selector that reaches the limit, so each cut falls at the
        // end of the last counted rule and never inside a rule.
        for (final CSSStyleRule rule : css.getAllStyleRules())
        {
            for (final CSSSelector selector : rule.getAllSelectors())
            {
            	if (currSelector >= _splitRuleCount)
            	{
            		if (loc != null)
            		{
		            	int lastline = loc.getLastTokenEndLineNumber();
		                lineBreaks.add(lastline);
		                columnBreaks.add(loc.getLastTokenEndColumnNumber());
		                // The count restarts at the size of the rule being visited, and the break
		                // skips that rule's remaining selectors.
		                currSelector = rule.getAllSelectors().size();
		                break; // continue with the next rule
            		}
            		else
            		{
            			// Reached when the first rule alone has more selectors than the limit (or the
            			// limit is 0 or negative), or when the last counted rule has no source location.
            			throw new ExParse("Failed to load location data for css rule node").raise();
            		}
	            }
            	else
            	{
            		currSelector++;
            	}
        	}
        	loc = rule.getSourceLocation();
        }

        // split the input using the resulting line breaks
        String[] lines = StreamUtil.readLinesAndClose(new StringInputStream(input), null);
        String text = StringUtil.join(lines, StringUtil.NewLine);
        // Each part runs from the previous cut to the recorded line and column; a cut at the end of
        // a line starts the next part on the following line.
        int currPos = 0;
        for (int i = 0; i < lineBreaks.size(); i++)
        {
        	int pos = 0;
        	for (int line = 1; line < lineBreaks.get(i); line++)
        	{
        		pos += lines[line - 1].length() + StringUtil.NewLine.length();
        	}
        	// the parser counts a tab up to the next multiple of 8 columns
        	for (int column = 0; column < columnBreaks.get(i); pos++)
        	{
        		column = text.charAt(pos) == '\t' ? column + 8 - column % 8 : column + 1;
        	}
        	files.add(text.substring(currPos, pos));
        	currPos = text.startsWith(StringUtil.NewLine, pos) ? pos + StringUtil.NewLine.length() : pos;
        }
        // Whatever follows the last cut becomes the final part.
        files.add(text.substring(currPos));

        _logger.debug("produced {} separate files", files.size());
        return files;
	}
}
