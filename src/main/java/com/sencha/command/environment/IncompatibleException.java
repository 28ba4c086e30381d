/*
 * Exception whose message, fixed at construction, names the current Cmd version and the required
 * range of a VersionMatch; the match is kept so getMatchPath can hand back its path.
 */
package com.sencha.command.environment;

import com.sencha.exceptions.BasicException;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionMatch;

import java.io.File;

public class IncompatibleException extends BasicException {

	private VersionMatch _match;

	public IncompatibleException(VersionMatch match) {
		// match may be null; the message then reads "unspecified" and getMatchPath returns null.
		super(StringUtil.formatString(
				"Sencha Cmd version (%s) is incompatible with required version (%s)",
				new CmdEnvironment().getVersion(),
				match == null ? "unspecified" : match.getRequiredRange().toString()));
		// Assigned only after super(...), since Java requires the superclass constructor call to
		// come first.
		_match = match;
	}

	public File getMatchPath() {
		if (_match != null) {
			return _match.getPath();
		}
		return null;
	}
}
