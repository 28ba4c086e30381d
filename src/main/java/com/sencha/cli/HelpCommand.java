/*
 * Builds help text as Markdown for the command path given to execute and writes it to stdout or to
 * a file. getCommand resolves the path by walking down from the parent command tree.
 * generateMarkdown then writes a heading, the class's .md resource and the option, category and
 * command lists through appendHelp, which groups entries with sortByGroup. In reference mode,
 * generateSubMarkdown walks child commands in name order. Unless markdown or reference is set, the
 * text is converted to ANSI styling before it is written.
 */
package com.sencha.cli;

import com.sencha.cli.annotations.Doc;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.util.Ansi;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.NamedObject;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Doc("Displays help for commands")
public class HelpCommand extends Command {
    //<editor-fold desc="Accessors">
    public boolean getMarkdown() { return _markdown; }

    public void setMarkdown(boolean value) {
        _markdown = value;
    }

    public boolean getReference() { return _reference; }

    public void setReference(boolean value) {
        _reference = value;
    }

    public boolean getPrivate() { return _private; }

    public void setPrivate(boolean value) {
        _private = value;
    }
    //</editor-fold>

    //<editor-fold desc="Command members" defaultstate="collapsed">
    private boolean _markdown;
    private boolean _private;
    private boolean _reference;
    //</editor-fold>

    protected void writeOutput(String output) {
        // Reference output is always raw Markdown, whatever the markdown flag says.
        if (_reference) {
            if (_outputFile == null) {
                System.out.println(output);
            } else {
                FileUtil.writeFile(_outputFile, output);
            }
        } else {
            if (!_markdown) {
                output = convertMarkdownToAnsi(output);
            }
            if (_outputFile == null) {
                Ansi.echo(output);
            } else {
                FileUtil.writeFile(_outputFile, output);
            }
        }
    }

    public void setOutputfile(String outputfile) {
        _outputFile = outputfile;
    }

    private String _outputFile;

    /**
     * With no arguments, getCommand returns the root, so help covers the whole tree and the
     * destroy loop does nothing.
     */
    public void execute(String... commands) {
        StringBuilder markdown = new StringBuilder();
        Commands root = getParent();
        AbstractCommand cmd = getCommand(commands);

        if (_reference) {
            // For a category in reference mode, only its children are written, under a single top
            // heading. nestMarkdown pushes their headings one level down to sit beneath it.
            if (cmd instanceof Commands) {
                generateSubMarkdown(markdown, (Commands) cmd, true);

                StringBuilder out = new StringBuilder();

                out.append("# ").append(cmd.getCommandName(true).replace('.',' ')).append("\n\n");
                out.append(nestMarkdown(markdown.toString(), 1));
                markdown = out;
            } else {
                generateMarkdown(markdown, cmd, true);
            }
        } else {
            generateMarkdown(markdown, cmd, false);

            // Destroys each command from the resolved one up to, but not including, the root, in
            // child-to-parent order.
            for (AbstractCommand parent; cmd != root; cmd = parent) {
                parent = cmd.getParent();
                cmd.destroy();
            }
        }

        writeOutput(markdown.toString());
    }

    /**
     * Works line by line. The count of leading '#' gives the heading level, and the '#' characters
     * and following spaces are removed. Example: "## Options" becomes level 2, so "Options" is
     * underlined. Plain lines get each `code` span bolded. A '\n' is added after every line, even
     * the last.
     */
    private String convertMarkdownToAnsi(String markdown) {
        StringBuffer ansi = new StringBuffer();
        int len = markdown.length();
        int eol, i;

        // The next line starts after the newline; when there is no newline, i jumps to len and the
        // loop ends.
        for (i = 0; i < len; i = (eol < 0) ? len : eol + 1) {
            // Eat the leading #'s and space
            int heading = 0;

            eol = markdown.indexOf('\n', i);

            if (markdown.charAt(i) == '#') {
                for (heading = 0; i < len && markdown.charAt(i) == '#'; ++i, ++heading) { }

                while (i < len && markdown.charAt(i) == ' ') {
                    ++i;
                }
            }

            String line = markdown.substring(i, (eol < 0) ? len : eol);

            switch (heading) {
                case 0:
                    // Replace all the dreaded `bold`
                    Matcher match = _boldRe.matcher(line);

                    while (match.find()) {
                        // quoteReplacement stops '$' and '\' in the text from being read as group
                        // references.
                        match.appendReplacement(ansi, Matcher.quoteReplacement(Ansi.B(match.group(1))));
                    }

                    match.appendTail(ansi);
                    break;

                case 1:
                    // Largest heading (underline/bold)
                    line = Ansi.BU(line);
                    ansi.append(line);
                    break;

                case 2:
                    // 2nd level heading (underline)
                    line = Ansi.U(line);
                    ansi.append(line);
                    break;

                default:
                    // Just make it bold
                    line = Ansi.B(line);
                    ansi.append(line);
                    break;
            }

            ansi.append('\n');
        }

        return ansi.toString();
    }

    /**
     * Each name must name a child of the current Commands node. args gathers the path typed so far
     * for error messages. Example: ("app", "build") resolves "app" under the root, then "build"
     * under it. If a leaf comes before the end, the error names that leaf's path.
     */
    private AbstractCommand getCommand(String... commands) {
        AbstractCommand target = getParent();
        String args = null;
        for (String name : commands) {
            if (!(target instanceof Commands)) {
                throw new ExArg("Command \"{0}\" has no sub-category \"{1}\"", args, name).raise();
            }

            Commands targetCommands = (Commands) target;
            if (args == null) {
                args = name;
            } else {
                args += ' ' + name;
            }

            if (targetCommands.findCmd(name) == null) {
                throw new ExArg("No such command \"{0}\"", args).raise();
            }

            target = targetCommands.findCommand(name);
        }

        return target;
    }

    //<editor-fold desc="Internal methods" defaultstate="collapsed">
    private void generateMarkdown(StringBuilder help, AbstractCommand target,
                                  boolean recurse)
    {
        Class targetClass = target.getClass();
        boolean first = true;

        // The root has no parent, so it gets no heading.
        if (target.getParent() != null) {
            help.append("# ").append(target.getCommandName(true).replace('.',
                                                                         ' '))
                .append("\n\n");
        }

        // The resource path comes from the class name. Example: class a.b.C looks for "/a/b/C.md".
        URL url = Locator.getResourceUrl(targetClass,
                                         '/' +
                                         targetClass.getName().replace('.',
                                                                       '/') +
                                         ".md");
        try {
            String body = StreamUtil.readAll(url);

            body = nestMarkdown(body, 1);
            help.append(body);
        } catch (ExNotFound e) {
            // A missing document is left out unless private help is on; then a placeholder with
            // the path is written.
            if (getPrivate()) {
                help.append("MISSING: ").append(url.getPath());
            }
        }
        help.append('\n');

        Map<String, Commands.Cmd> sorted = new HashMap<>();
        List<NamedObject> options = new ArrayList<>();
        List<NamedObject> categories = new ArrayList<>();
        List<NamedObject> commands = new ArrayList<>();

        for (Property prop : target.getProperties()) {
            options.add(prop);
        }

        // The property list is passed to every appendHelp call below as the set that shortest
        // prefixes are computed against.
        List<Property> props = target.getProperties();
        appendHelp("Options",options,props,help);

        if (target instanceof Commands) {
            Commands targetCommands = (Commands) target;
            for (CommandFactory cmd : getCommands(targetCommands)) {
                // These are two separate checks, so a factory whose type matches both goes into
                // both lists.
                if (Commands.class.isAssignableFrom(cmd.getType())) {
                    categories.add(cmd);
                }
                if (Command.class.isAssignableFrom(cmd.getType())) {
                    commands.add(cmd);
                }
            }

            appendHelp("Categories",categories,props,help);
            appendHelp("Commands",commands,props,help);
            // Recursion is only asked for in reference mode; normal help lists children without
            // expanding them.
            if (recurse) {
                generateSubMarkdown(help, targetCommands, recurse);
            }
        }
    }

    /**
     * Groups entries by doc group, sorts group names, puts ungrouped entries last under a sentinel
     * key and sorts each group by name. Example: b{y,x}, ungrouped{z}, a{w} gives w, x, y, z. Each
     * entry's group description is overwritten with the last non-empty one seen for its group, or
     * with null if there was none.
     */
    private List<NamedObject> sortByGroup(List<NamedObject> namedObjects)
    {
        List<NamedObject> ret = new ArrayList<>();
        if (namedObjects.isEmpty())
        {
            return ret;
        }

        String miscGroupName = "${NullGroup}";
        Map<String,List<NamedObject>> groupMap = new HashMap<String,List<NamedObject>>();
        Map<String,String> groupDescriptionMap = new HashMap<String, String>();
        List<String> orderedGroupNames = new ArrayList<String>();
        List<NamedObject> tempNamedObjectsList = new ArrayList<NamedObject>();
        String group;
        String groupDescr;

        // Group the NamedObjects together based on their group name.
        for (NamedObject no : namedObjects)
        {
            group = no.getDocGroup();
            groupDescr = no.getDocGroupDescr();
            if (StringUtil.isNullOrEmpty(group))
            {
                // Only the map key uses the sentinel. The entry's own getDocGroup() stays null or
                // empty, which appendHelp depends on.
                group = miscGroupName;
            }
            if (!StringUtil.isNullOrEmpty(groupDescr))
            {
                groupDescriptionMap.put(group,groupDescr);
            }
            if (groupMap.containsKey(group))
            {
                // The list is put in the map only the first time a group is seen, and that first
                // sighting also records the group name once for ordering.
                tempNamedObjectsList = groupMap.get(group);
            }
            else
            {
                tempNamedObjectsList = new ArrayList<NamedObject>();
                orderedGroupNames.add(group);
            }

            tempNamedObjectsList.add(no);
            if (!groupMap.containsKey(group))
            {
                groupMap.put(group,tempNamedObjectsList);
            }
        }
        // sort out the group names.
        Collections.sort(orderedGroupNames);
        // Move the NullGroup options to the end
        if (groupMap.containsKey(miscGroupName))
        {
            // Moves the ungrouped sentinel behind the sorted named groups.
            orderedGroupNames.remove(miscGroupName);
            orderedGroupNames.add(miscGroupName);
        }

        // For each group Name, add the namedObjects in that group to a list.
        for (String groupStr : orderedGroupNames)
        {
            List<NamedObject> namedObjectsInGroup = groupMap.get(groupStr);
            Collections.sort(namedObjectsInGroup, new Comparator<NamedObject>() {
                @Override
                public int compare(NamedObject lhs, NamedObject rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
            for (NamedObject namedObj : namedObjectsInGroup) {
                String groupDescrStr = groupDescriptionMap.get(groupStr);
                namedObj.setDocGroupDescr(groupDescrStr);
                ret.add(namedObj);
            }
        }

        // Return the List of NamedObjects that has been sorted by group.
        return ret;
    }

    /**
     * The "## title" heading is written only when at least one entry is printed. Entries without
     * docs are skipped unless private is set. A "### group" heading comes before each new group.
     * Ungrouped entries that follow a named group appear under "Misc". When every entry is
     * ungrouped, no group heading is written.
     */
    private void appendHelp(String groupTitle, List<NamedObject> namedObjects,
                            List<Property> props, StringBuilder help) {
        // Sort the NamedObjects based on group.
        namedObjects = sortByGroup(namedObjects);

        boolean first = true;
        boolean newGroup = true;
        String prevGroupName = null;
        String overflowGroupName = "Misc";

        for (NamedObject no : namedObjects) {
            String doc = no.getDocs();
            String groupName = no.getDocGroup();
            String groupDescr = no.getDocGroupDescr();

            if (StringUtil.isNullOrEmpty(groupDescr))
            {
                groupDescr = "";
            }

            // Example: a null group after null stays in the same group, while "a" after null
            // starts a new one.
            newGroup = (groupName == null) ? (prevGroupName != null) : !groupName.equals(prevGroupName);
            // Once in the overflow group, everything that follows stays in it.
            if  (!StringUtil.isNullOrEmpty(prevGroupName))
            {
                // Once prevGroupName is "Misc", every later entry stays in it, because sortByGroup
                // puts only ungrouped entries after it.
                if (prevGroupName.equals(overflowGroupName))
                {
                    newGroup = false;
                }
            }
            if (doc == null && !_private) {
                // Skipped entries leave prevGroupName unchanged, so the next documented entry of
                // the same group still prints the group heading.
                continue;
            }
            if (first) {
                first = false;
                help.append("\n## ").append(groupTitle).append("\n");
            }
            if (newGroup) {
                if (StringUtil.isNullOrEmpty(groupName) && !StringUtil.isNullOrEmpty(prevGroupName))
                {
                    groupName = overflowGroupName; //"Misc"
                }
                if (!StringUtil.isNullOrEmpty(groupName))
                {
                    help.append("\n### ").append(groupName);
                    if (!StringUtil.isNullOrEmpty(groupDescr))
                    {
                        help.append("\n").append(groupDescr);
                    }
                    help.append("\n\n");
                }
            }
            // The shortest prefix is worked out against the property list for every kind of entry.
            String shortest = NamedObject.getShortestPrefix(props, no.getName());

            help.append(no.getMarkdown(shortest));
            if (doc != null) {
                help.append(" - ").append(doc);
            }
            help.append('\n');

            // Stores "Misc" after a rewrite, which is what makes the overflow group stick.
            prevGroupName = groupName;
        }
    }

    /**
     * Each documented child, or every child when private is set, is built, described and destroyed
     * in name order.
     */
    private void generateSubMarkdown(StringBuilder help, Commands target,
                                     boolean recurse) {
        for (CommandFactory cmd : getCommands(target)) {
            String doc = cmd.getDocs();

            if (doc == null && !_private) {
                continue;
            }

            AbstractCommand command = cmd.create(target);

            help.append('\n');
            generateMarkdown(help, command, recurse);
            command.destroy();
        }
    }

    /**
     * Prefixes each line that starts with '#' with levels extra '#', and copies other lines
     * unchanged. Example: levels 1 turns "## Opts" into "### Opts". Empty input returns an empty
     * string.
     */
    private static String nestMarkdown(String markdown, int levels) {
        StringBuilder out = new StringBuilder();
            String nesting = "#";
        int len = markdown.length();
        int i;

        for (i = 1; i < levels; ++i) {
            nesting += "#";
        }

        int eol;

        // eol is moved past the newline, or to len, before the copy, so each pass copies one whole
        // line with its newline.
        for (i = 0; i < len; i = eol) {
            eol = markdown.indexOf('\n', i);

            if (markdown.charAt(i) == '#') {
                out.append(nesting);
            }

            if (eol < 0) {
                eol = len;
            } else {
                ++eol;
            }

            out.append(markdown, i, eol);
        }

        return out.toString();
    }

    ////////////////////////////////////////////////////////////////////////
    /// Return the commands sorted by name.
    private List<CommandFactory> getCommands(Commands parent) {
        // Copied into a new list so the sort does not touch the parent's own collection.
        List<CommandFactory> list = new ArrayList<>();

        for (CommandFactory cmd : parent.commands()) {
            list.add(cmd);
        }

        Collections.sort(list, new Comparator<CommandFactory>() {
            @Override
            public int compare(CommandFactory lhs, CommandFactory rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        return list;
    }

    /**
     * Matches a pair of backticks around at least one non-backtick character; group 1 is the text
     * inside.
     */
    private static final Pattern _boldRe = Pattern.compile("[`]([^`]+)[`]");
    //</editor-fold>
}
