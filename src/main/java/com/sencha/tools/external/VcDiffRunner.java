package com.sencha.tools.external;

/**
 * Runs the vcdiff program (found like every external program: `<load path>/vcdiff/vcdiff`).
 */
public class VcDiffRunner extends BaseExternalCommandRunner {
    @Override
    protected String getCommandName() {
        return "vcdiff";
    }
}
