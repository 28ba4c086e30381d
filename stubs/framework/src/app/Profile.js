/* Stand-in class of the framework SDK (stubs/framework, see its README.md): only a name and base class, so that generated apps compile. */
Ext.define('Ext.app.Profile', {
    extend: 'Ext.Base'
});
