/*
 * Combines several class path scopes into one by chaining them, so each member takes the previous
 * member as its parent and the group takes the last member as its own parent. Parent changes go to
 * the first member, which attaches outside parents at the head of the chain. Invalidation and
 * reference reprocessing start at the first member, and a flag sends any re-entry into the group
 * to the base behaviour.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class ClassPathScopeGroup extends ClassPathScope {

	private static final Logger _logger = SenchaLogManager.getLogger();

	private List<ClassPathScope> _scopes;
	private ClassPathScope _first;
	private ClassPathScope _last;

	public ClassPathScopeGroup(ClassPathScope... scopes) {

		_scopes = new ArrayList<ClassPathScope>();

		Collections.addAll(_scopes, scopes);

		// At least one scope is required; an empty argument list throws
		// ArrayIndexOutOfBoundsException here.
		_first = scopes[0];

		// chain the member scopes so each one sees the previous as its parent
		ClassPathScope current = null;
		for (ClassPathScope s : _scopes) {
			s.addParentScope(current);
			current = s;
		}

		// Calls super because the override would ignore a member parent, leaving the group
		// unlinked from the last member.
		super.addParentScope(current);
	}

	@Override
	public ClassPathScope setParentScope(ClassPathScope parent) {
		// Member parents are ignored, since attaching one to the head would make the chain loop.
		if (!_scopes.contains(parent))
			_first.setParentScope(parent);
		return this;
	}

	@Override
	void addParentScope(ClassPathScope parent) {
		if (!_scopes.contains(parent))
			_first.addParentScope(parent);
	}

	@Override
	public ClassPathScope getParentScope() {
		return _first.getParentScope();
	}

	@Override
	public void setPreprocessor(Preprocessor proc) {
		for (ClassPathScope scope : _scopes)
			scope.setPreprocessor(proc);
		super.setPreprocessor(proc);
	}

	private boolean _invalidating;

	// guards against re-entry when the invalidation comes back through the chain
	@Override
	public void invalidate(boolean clearSources) {
		if (!_invalidating) {
			try {

				if (_logger.isDebugEnabled())
					_logger.debug("Invalidating scope : {}", getIdentifier());
				
				_invalidating = true;
				_first.invalidate(clearSources);
			} finally {
				_invalidating = false;
			}
		} else {
			// On re-entry, only the group's own state is invalidated.
			super.invalidate(clearSources);
		}
	}

	@Override
	public String getIdentifier() {
		return "ClassPathScopeGroup:" + hashCode();
	}

	private boolean _reProcessing = false;

	@Override
	public ClassPathScope reProcessReferences(ClassPathScope scope) {
		if (!_reProcessing) {
			_reProcessing = true;
			try {
				_first.reProcessReferences(scope);
			} finally {
				_reProcessing = false;
			}
		} else {
			super.reProcessReferences(scope);
		}

		return this;
	}

}
