package com.sencha.command;

import com.sencha.cli.Commands;

/**
 * Base for command groups nested under the root Sencha command (the counterpart of
 * {@link BaseSenchaCommand} for groups).
 */
public abstract class BaseSenchaCommands extends Commands {
}
