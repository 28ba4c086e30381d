/*
 * Builds a command-line argument array from options and sub-commands collected on the task, then
 * passes it to the subclass's dispatchCommand. Options added directly go into the root command as
 * soon as they are added. Each ParseHelper registers itself when constructed and adds its own
 * sub-command to the root only when doExecute runs, so helper commands come after any parts added
 * before execution, in construction order.
 */
package com.sencha.ant;

import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseDispatchTask extends BaseAntTask
{

/**
 * Gathers options for one named sub-command. Its constructor registers it with the task.
 */
protected abstract class ParseHelper
{
    private BaseDispatchTask _task = null;
    private SubCommand command = new SubCommand();

    protected ParseHelper(BaseDispatchTask task, String name) {
        _task = task;
        command.name = name;
        task.addHelper(this);
    }

    public void parse() {
        _task.addCommandlet(command);
    }

    protected void addOption(String name, String value) {
        Option o = new Option();
        o.name = name;
        o.value = value;
        command.parts.add(o);
    }
}

private abstract class Commandlet
{
    public abstract String[] getArgs();
}

public class SubCommand extends Commandlet
{
    public String name = null;
    public List<Commandlet> parts = new ArrayList<Commandlet>();

    /**
     * Puts the name first, then each part's arguments, and inserts "and" after a named sub-command
     * when another part follows. For example, an unnamed root with parts [option a=1, sub-command
     * x with option b=2, sub-command y] yields ["--a=1", "x", "--b=2", "and", "y"].
     */
    public String[] getArgs() {
        List<String> args = new ArrayList<String>();
        if (!StringUtil.isNullOrEmpty(name)) {
            args.add(name);
        }
        boolean needsAnd = false;
        for (Commandlet c : parts) {
            if (needsAnd) {
                args.add("and");
                needsAnd = false;
            }
            Collections.addAll(args, c.getArgs());
            if ((c instanceof SubCommand) && !StringUtil.isNullOrEmpty(((SubCommand) c).name)) {
                needsAnd = true;
            }
        }
        return args.toArray(new String[args.size()]);
    }
}

public class Option extends Commandlet
{
    public String name;
    public String value;

    public String[] getArgs() {
        // A name without a leading dash gets "--". The value is expanded for properties only when
        // the arguments are built.
        if (!name.startsWith("-")) {
            name = StringUtil.formatString("--%s", name);
        }
        String val = BaseDispatchTask.this.getProject().replaceProperties(value);
        return new String[] { StringUtil.formatString("%s=%s", name, val) };
    }
}

private SubCommand cmd = new SubCommand();

protected void addOption(String name, String value)
{
    Option o = new Option();
    o.name = name;
    o.value = value;
    cmd.parts.add(o);
}

protected void addSubCommand(SubCommand cmd)
{
    this.cmd.parts.add(cmd);
}

protected void addCommandlet(Commandlet cmdlet)
{
    cmd.parts.add(cmdlet);
}

protected abstract void dispatchCommand(String[] args);

private List<ParseHelper> _helpers = new ArrayList<ParseHelper>();

public void addHelper(ParseHelper helper)
{
    _helpers.add(helper);
}

@Override
public void doExecute()
{
    for (ParseHelper h : _helpers) {
        h.parse();
    }
    dispatchCommand(cmd.getArgs());
}
}
