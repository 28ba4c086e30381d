/*
 * Stand-in for the framework SDK's core script (stubs/framework, see its README.md): the script a
 * generated app's page loads first, and the first entry of the framework's class path. It defines
 * the namespace, the root class and a small synchronous class loader (Ext.define, Ext.application,
 * Ext.Loader, Ext.ClassManager's mapping calls); the stand-in classes in src/ have no behaviour.
 * Tagged "core": the compiler puts the framework's core files first when it compiles a page.
 */
// @tag core
// @define Ext
// @define Ext.Base
var Ext = Ext || {};

Ext.Base = function () {};

// nothing to wait for: pages that check the framework's ready flag (theme pages) go on at once
Ext.isReady = true;

Ext.ClassManager = {
    classes: { 'Ext.Base': Ext.Base },
    addNameAliasMappings: function () {},
    addNameAlternateMappings: function () {}
};

// Loads each class's file when a class first needs it, with a synchronous request; history holds the
// names of the classes in the order they were defined.
Ext.Loader = {
    paths: {},
    history: [],
    addClassPathMappings: function (paths) {
        for (var name in paths) {
            this.paths[name] = paths[name];
        }
    },
    // The path of the longest mapped name that the class name starts with, and the rest of the name as
    // folders; a namespace mapped to a script (bootstrap.js maps Ext to ext/ext.js) has its classes in
    // the src folder beside that script.
    getPath: function (className) {
        var ns = className;
        while (ns && !this.paths.hasOwnProperty(ns)) {
            ns = ns.substring(0, Math.max(ns.lastIndexOf('.'), 0));
        }
        if (ns === className) {
            return this.paths[ns];
        }
        return (ns ? this.paths[ns].replace(/[^\/]*\.js$/, 'src') + '/' : '')
            + className.substring(ns ? ns.length + 1 : 0).replace(/\./g, '/') + '.js';
    },
    require: function (className) {
        if (!Ext.ClassManager.classes[className]) {
            var request = new XMLHttpRequest();
            request.open('GET', this.getPath(className), false);
            request.send(null);
            (0, eval)(request.responseText);
        }
        return Ext.ClassManager.classes[className];
    }
};

Ext.define = function (className, body) {
    var cls = function () {};
    cls.prototype = Object.create(Ext.Loader.require(body.extend || 'Ext.Base').prototype);
    // the classes it requires (a name or an array of names) are loaded before it is defined
    var requires = [].concat(body.requires || []);
    for (var i = 0; i < requires.length; i++) {
        Ext.Loader.require(requires[i]);
    }
    for (var key in body) {
        cls.prototype[key] = body[key];
    }
    Ext.ClassManager.classes[className] = cls;
    Ext.Loader.history.push(className);
    return cls;
};

// The application class, then the app's controllers, views, models and stores by their short names
Ext.application = function (config) {
    Ext.Loader.require('Ext.app.Application');
    var kinds = ['controller', 'view', 'model', 'store'];
    for (var k = 0; k < kinds.length; k++) {
        var names = config[kinds[k] + 's'] || [];
        for (var i = 0; i < names.length; i++) {
            Ext.Loader.require(config.name + '.' + kinds[k] + '.' + names[i]);
        }
    }
};
