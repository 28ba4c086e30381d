/*
 * Stand-in for the framework SDK's core script (stubs/framework, see its README.md): the script a
 * generated app's page loads first, and the first entry of the framework's class path. It defines
 * the namespace and the root class only; the stand-in classes in src/ have no behaviour. Tagged
 * "core": the compiler puts the framework's core files first when it compiles a page.
 */
// @tag core
// @define Ext
// @define Ext.Base
var Ext = Ext || {};

Ext.Base = function () {};

// nothing to wait for: pages that check the framework's ready flag (theme pages) go on at once
Ext.isReady = true;
