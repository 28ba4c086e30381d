/*
 * Chooses one version of each required package from a catalog. Requirement statements (Interests)
 * are grouped by package name into Requirements, each starting with every catalog version of that
 * package and narrowing the list as matching interests arrive; an interest matching none of the
 * remaining versions is recorded as a conflict instead. Callers add apps, packages or single
 * requirements, may call applyTransitivity to pull in what the chosen packages themselves require,
 * then call getPackages, which raises on any conflict and otherwise returns one version per
 * package in dependency order.
 */
package com.sencha.tools.pkg;

import com.sencha.exceptions.ExVersion;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.CollectionUtil.Action;
import com.sencha.util.CollectionUtil.Func;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class PackageResolver
{
    public PackageResolver(Model.Catalog catalog)
    {
        _catalog = catalog;
    }

    /**
     * A Requirement is created on the first interest in a package name and kept in insertion
     * order; later interests in the same name narrow that same Requirement.
     */
    public PackageResolver add(Interest interest)
    {
        String pkgName = interest.getPackageName();
        Requirement req = _requirements.get(pkgName);

        if (req == null) {
            req = new Requirement(pkgName, _catalog.getPackageSeries(pkgName));
            _requirements.put(pkgName, req);
        }

        req.add(interest);

        return this;
    }

    public <T extends Model.AppOrPackage> PackageResolver add(Collection<T> pkgs) {
        for (T pkg : pkgs) {
            add(pkg);
        }

        return this;
    }

    /**
     * A null argument is ignored. A package pins itself with an interest from the "<root>" source,
     * and its extend target is appended to the list returned by getRequires unless a requirement
     * of that name is already there; all requirements are then recorded with the package name as
     * their source.
     */
    public PackageResolver add(Model.AppOrPackage pkg)
    {
        if (pkg != null) {
            List<VersionedName> requires = pkg.getRequires();
            String extend = null;
            if (pkg instanceof Model.Package) {
                Model.Package pkginst = (Model.Package) pkg;
                extend = pkginst.getExtend();
                add("<root>", pkginst.getCanonicalName());
            }

            if (!StringUtil.isNullOrEmpty(extend)) {
                VersionedName extendName = VersionedName.parse(extend);
                boolean found = false;
                for (VersionedName req : requires)
                    if (req.getName().equals(extendName.getName()))
                        found = true;
                if (!found)
                    requires.add(extendName);
            }

            add(pkg.getName(), requires);
        }

        return this;
    }

    public PackageResolver add(String source, VersionedName require) {
        return add(new Interest(source, require));
    }

    public PackageResolver add(String source, Collection<VersionedName> requires)
    {
        for (VersionedName req : requires) {
            add(source, req);
        }

        return this;
    }

    /**
     * Each pass resolves the current requirements and adds the requirements of every chosen
     * package, which may introduce new names; it stops once a pass adds none. If an app requires A
     * and A requires B, the first pass adds B and the second adds nothing. Since getPackages runs
     * on each pass, a conflict at any pass raises.
     */
    public PackageResolver applyTransitivity()
    {
        int countBefore, countAfter;

        // add until nothing new
        do {
            countBefore = _requirements.size();
            List<Model.Package> pkgs = getPackages();
            for (Model.Package pkg : pkgs)
                add(pkg);
            countAfter = _requirements.size();
        } while (countBefore != countAfter);

        return this;
    }

    /**
     * HARD means some interest matches no available version at all; SOFT means each failing
     * interest matches at least one available version, just not one still compatible with the
     * interests accepted before it.
     */
    public static enum Conflict
    {
        HARD,
        SOFT
    }

    public Conflict getConflict() { return _conflict; }

    public List<Requirement> getConflicts() { return _conflictRequirements; }

    public boolean hasConflicts() { return _conflict != null; }

    public void logConflicts()
    {
        for (Requirement req : _conflictRequirements) {
            req.logConflicts();
        }
    }

    /**
     * With no conflicts each Requirement's choice is non-null, because a Requirement with no
     * available versions conflicts on its first interest.
     */
    public List<Model.Package> getPackages()
    {
        if (hasConflicts()) {
            logConflicts();
            new ExVersion("Cannot resolve package requirements").raise();
        }

        List<Model.Package> pkgs = new ArrayList<Model.Package>();

        for (Requirement req : _requirements.values()) {
            pkgs.add(req.getPackage());
        }

        return topoSort(pkgs);
    }

    /**
     * Depth-first walk that adds the extend target, then the requirements, then the package
     * itself. A package is removed from the map when it is first visited, so each one appears once. Names
     * not in the input are ignored.
     */
    private List<Model.Package> topoSort(List<Model.Package> input)
    {
        final List<Model.Package> sorted = new ArrayList<Model.Package>();
        final Map<String, Model.Package> map = CollectionUtil.map(input,
                new Func<Model.Package, String>() {
                    public String map(Model.Package i) {
                        return i.getName();
                    }
                });

        final Action<Model.Package> topo = new Action<Model.Package>() {
            @Override
            public void process(Model.Package input) {
                // Removing on first visit also stops a cycle of requirements from recursing
                // without end.
                if (map.remove(input.getName()) == null) {
                    return;
                }

                if (!StringUtil.isNullOrEmpty(input.getExtend())) {
                    String extend = input.getExtend();
                    if (map.containsKey(extend)) {
                        process(map.get(extend));
                    }
                }

                for (VersionedName r : input.getRequires()) {
                    if (map.containsKey(r.getName())) {
                        process(map.get(r.getName()));
                    }
                }

                sorted.add(input);
            }
        };

        // Bring framework packages to the top
        CollectionUtil.wrap(input).sort_2(new Comparator<Model.Package>() {
            // Framework packages sort ahead of all others and any other pair compares equal, so
            // frameworks and whatever they pull in are visited first.
            public int compare(Model.Package pkg1, Model.Package pkg2) {
                if (pkg1.getType().isFramework()) {
                    if (!pkg2.getType().isFramework()) {
                        return -1;
                    }
                } else if (pkg2.getType().isFramework()) {
                    return 1;
                }

                return 0;
            }
        }).apply(topo);

        return sorted;
    }

    /**
     * One requirement statement: the source naming who asked (a package name or "<root>") and the
     * required name and version. The available count is set only when the interest conflicts, to
     * the number of available versions it matches.
     */
    public static class Interest
    {
        public Interest(String source, VersionedName req)
        {
            _require = req;
            _source = source;
        }

        public String toString()
        {
            return _source + ": " + _require;
        }

        public int getAvailableCount()
        {
            return _availableCount;
        }

        public void setAvailableCount(int c)
        {
            _availableCount = c;
        }

        public String getPackageName()
        {
            return _require.getName();
        }

        public String getSource() {
            return _source;
        }

        public VersionedName getRequirement()
        {
            return _require;
        }

        private final VersionedName _require;
        private final String _source;
        private int _availableCount;
    }

    public class Requirement
    {
        public List<Interest> getConflicts()
        {
            return _conflicts;
        }

        public Conflict getConflict()
        {
            return _conflict;
        }

        /**
         * Returns the last compatible version in the order set by the constructor's sort, or null
         * on conflict. The compatible list never empties without a conflict, because narrowing
         * only happens once at least one version matched.
         */
        public Model.Package getPackage()
        {
            if (hasConflict())
                return null;

            int index = _compatible.size() - 1;

            return _compatible.get(index);
        }

        public String getPackageName()
        {
            return _pkgName;
        }

        public boolean hasConflict()
        {
            return _conflict != null;
        }

        /**
         * Logs each available version with its compatibility floor, the satisfied interests, and
         * the unsatisfied ones, as errors when nothing matches and as warnings with a match count
         * otherwise.
         */
        public void logConflicts()
        {
            if (!hasConflict())
                return;

            _logger.error("Cannot satisfy requirements for \"{}\"!", _pkgName);
            _logger.info("   The following versions are available:");
            for (Model.Package pkg : _available) {
                _logger.info("      {} ( ... compatible back to {})", pkg.getVersion(), pkg.getCompatVersion());
            }
            _logger.info("   The following versions can be satisfied:");
            for (Interest src : _sources) {
                _logger.info("      {}", src);
            }
            _logger.error("   The following versions cannot be satisfied:");
            for (Interest src : _conflicts) {
                int count = src.getAvailableCount();
                if (count == 0)
                    _logger.error("      {} (No matches!)", src);
                else _logger.warn("      {} ({} match{})", src, count, (count > 1)? "es" : "");
            }

        }

        Requirement(String pkgName, List<Model.Package> available)
        {
            Collections.sort(available);
            // Compatible initially contains all available packages;
            // packages not matching an added requirement are filtered out of the list
            _compatible = available;
            // Both fields start as the same list, but narrowing replaces _compatible with new
            // lists, so _available keeps the full series for counting matches of conflicting
            // interests.
            _available = available;
            _pkgName = pkgName;
        }

        /**
         * With versions 1.0 and 2.0 available, an interest matching only 1.0 narrows the
         * compatible list to 1.0; a later one matching only 2.0 fits no compatible version but one
         * available one, a SOFT conflict with count 1; one matching neither gives count 0 and a
         * HARD conflict. Conflicting interests never narrow the list.
         */
        void add(Interest interest)
        {
            VersionedName requirement = interest.getRequirement();
            boolean incompat = false;
            boolean compat = false;
            for (Model.Package pkg : _compatible) {
                _logger.debug("Checking pkg {} against {}", pkg.getCanonicalName(), requirement);
                if (requirement.match(pkg.getVersionRange())) {
                    compat = true;
                } else incompat = true;
            }

            if (compat) {
                _sources.add(interest);
                if (incompat) {
                    List<Model.Package> was = _compatible;
                    _compatible = new ArrayList<Model.Package>();

                    for (Model.Package pkg : was) {
                        if (requirement.match(pkg.getVersionRange())) {
                            _compatible.add(pkg);
                        }
                    }
                }
            } else {
                int count = 0;
                for (Model.Package pkg : _available) {
                    if (requirement.match(pkg.getVersionRange())) {
                        count++;
                    }
                }

                interest.setAvailableCount(count);

                if (count == 0) {
                    _conflict = Conflict.HARD;
                } else if (_conflict != Conflict.HARD) {
                    _conflict = Conflict.SOFT;
                }
                // The first conflict registers this requirement with the resolver, which takes its
                // level; a later HARD conflict on the same requirement raises the resolver to HARD
                // directly, since the requirement is already registered.
                if (_conflicts.isEmpty()) {
                    addConflict(this);
                } else if (_conflict == Conflict.HARD) {
                    PackageResolver.this._conflict = Conflict.HARD;
                }
                _conflicts.add(interest);
            }
        }

        private final List<Model.Package> _available;
        private final List<Interest> _conflicts = new ArrayList<Interest>();
        private final List<Interest> _sources = new ArrayList<Interest>();
        private final String _pkgName;
        private List<Model.Package> _compatible;
        private Conflict _conflict;
    }

    /**
     * The resolver's level only rises: once HARD it stays HARD.
     */
    private void addConflict(Requirement req)
    {
        _conflictRequirements.add(req);
        if (_conflict != Conflict.HARD) {
            _conflict = req.getConflict();
        }
    }

    private final static Logger _logger = SenchaLogManager.getLogger();
    private final Model.Catalog _catalog;
    private final List<Requirement> _conflictRequirements = new ArrayList<Requirement>();
    private final Map<String, Requirement> _requirements = new LinkedHashMap<String, Requirement>();
    private Conflict _conflict;
}
