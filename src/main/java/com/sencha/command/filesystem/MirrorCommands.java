package com.sencha.command.filesystem;

import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Doc;

/**
 * The "fs mirror" group. No sub-command of it is known, so it holds none; extensions may add some.
 */
@Doc("Commands for mirroring files")
public class MirrorCommands extends Commands {
}
