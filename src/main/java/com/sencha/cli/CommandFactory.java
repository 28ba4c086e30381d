package com.sencha.cli;

import com.sencha.util.NamedObject;

/**
 * A named entry of a Commands group that creates the command it stands for.
 */
public abstract class CommandFactory extends NamedObject {
	public CommandFactory (final String name) {
		super(name);
	}

	/**
	 * Creates the command and attaches it to parent under this name.
	 */
	public abstract AbstractCommand create (Commands parent);

	/**
	 * The class of what create returns. HelpCommand lists a Commands type under Categories and
	 * a Command type under Commands.
	 */
	public abstract Class getType ();

	@Override
	public String getMarkdown (final String... args) {
		final StringBuilder markdownBuilder = new StringBuilder();

		markdownBuilder.append("  * `").append(this.getName()).append('`');

		return markdownBuilder.toString();
	}
}
