package com.sencha.command.cert;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseSenchaCommands;

/**
 * The "cert" group. No sub-command of it is known, so it holds none; extensions may add some.
 */
@Doc("Manages certificates")
public class CertCommands extends BaseSenchaCommands {
}
