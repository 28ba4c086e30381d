package com.sencha.command.schema;

import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Doc;

/**
 * The "schema" group. No sub-command of it is known, so it holds none; extensions may add some.
 */
@Doc("Commands for working with schemas")
public class SchemaCommands extends Commands {
}
