/*
 * Combines named saved sets into one file set. For each file in their union, it counts how many of
 * the sets contain that file. Files that reach the minimum count become the scope's new current
 * selection and, if a name was given, are also saved as a set.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.SaveSet;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

@Doc(value="Intersect specified saved sets to produce a new set")
public class IntersectCommand extends BaseCompileCommand {
	private static final Logger _logger = SenchaLogManager.getLogger();

	public IntersectCommand(CompileCommands compileCommands) {
	    super(compileCommands);
    }

	private List<String> _setNames = new ArrayList<String>();
	private int _minMatch = -1;
	private String _outputSetName;

	@Doc(value="The name by which to save the intersection as a set")
	public void setName(String name) {
		_outputSetName = name;
	}
	@Doc(value="The sets to include in the intersection")
	public void setSets(String names) {
		// Names are appended, so repeated calls accumulate, and a name listed twice counts twice
		// toward a file's match count.
		for(String name : names.split(",")) _setNames.add(name);
	}
	@Doc(value="The minimum number of sets containing a file to cause a match (-1 = all)")
	public void setMinMatch(int min) {
		_minMatch = min;
	}
	
	@Override
	public void execute() {
		CompilerContext context = getCompileCommands().getContext();
		ClassPathScope scope = context.getCurrentScope();
		
		List<Set<SourceFile>> sets = new ArrayList<Set<SourceFile>>();
		
		for(String name : _setNames) {
			
			// special case for all current sources
			if(".".equals(name)) {
				Set<SourceFile> saveSet = new HashSet<SourceFile>();
				saveSet.addAll(scope.getEnabledSourceFiles());
				sets.add(saveSet);
			} else {
				SaveSet set = context.getSaveSet(name);
				sets.add(set.getSourceFiles());
			}
		}
		
		Set<SourceFile> union = new HashSet<SourceFile>();
		Set<SourceFile> intersect = new HashSet<SourceFile>();
		
		for(Set<SourceFile> s : sets) {
			union.addAll(s);
		}
		
		// -1 means every set, and larger values are clamped to the number of sets. With three
		// sets, -1 or 5 gives 3, a strict intersection; 2 keeps files found in at least two sets;
		// 0 or 1 keeps the whole union.
		final int min = _minMatch == -1 ? sets.size() : Math.min(_minMatch,sets.size());
		int count = 0;
		
		
		for(SourceFile sf : union) {
			// The count is reset for each file so that tallies do not carry over between files.
			count = 0;
			for(Set<SourceFile> set : sets) {
				if(set.contains(sf)) count++;
			}
			if(count >= min) {
				if(_logger.isDebugEnabled()) _logger.debug("Adding '{}' to intersect", sf.getCanonicalPath());
				intersect.add(sf);
			}
		}
		
		// save the intersection as a set if requested
		if(!StringUtil.isNullOrEmpty(_outputSetName)) {
			// The set is saved before the scope selection changes. After that, every file is
			// excluded and only the intersection is included, so the result becomes the current
			// set whether or not a name was given.
			SaveSet output = new SaveSet(_outputSetName, scope, intersect);
			context.addSaveSet(output);
		}
		
		// include the intersect set
		scope.excludeAll().include(intersect);
	}

}
