/*
 * PhantomJS script run by "app resolve": phantomjs resolver.js <page uri> <output file>
 *
 * Loads the application page, waits until it has finished loading (the page's load event, and the
 * framework's ready state where the page has the framework), then writes the classes the page
 * loaded, in load order, to the output file as JSON: [{"className": ..., "path": ...}, ...].
 * Classes come from the framework's class loader history (with the loader's path of each class);
 * a page without the framework loader gives its script files in page order (className null).
 * Exit code 0 on success, 1 when the page cannot be loaded or does not get ready in time.
 */
var system = require('system'),
    fs = require('fs'),
    page = require('webpage').create(),
    uri = system.args[1],
    outputFile = system.args[2],
    timeout = 60000,
    started = new Date().getTime();

if (!uri || !outputFile) {
    console.log('Usage: resolver.js <page uri> <output file>');
    phantom.exit(1);
}

page.onConsoleMessage = function (msg) {
    console.log(msg);
};

page.onError = function (msg) {
    console.log('Page error: ' + msg);
};

function isReady() {
    return page.evaluate(function () {
        return document.readyState === 'complete' && (!window.Ext || !!window.Ext.isReady);
    });
}

function getDependencies() {
    return page.evaluate(function () {
        var deps = [], loader = window.Ext && window.Ext.Loader, scripts, i, name;
        if (loader && loader.history) {
            for (i = 0; i < loader.history.length; i++) {
                name = loader.history[i];
                deps.push({ className: name, path: loader.getPath ? loader.getPath(name) : null });
            }
        } else {
            scripts = document.getElementsByTagName('script');
            for (i = 0; i < scripts.length; i++) {
                if (scripts[i].getAttribute('src')) {
                    deps.push({ className: null, path: scripts[i].getAttribute('src') });
                }
            }
        }
        return deps;
    });
}

function waitAndWrite() {
    if (isReady()) {
        fs.write(outputFile, JSON.stringify(getDependencies(), null, 4), 'w');
        phantom.exit(0);
    } else if (new Date().getTime() - started > timeout) {
        console.log('The page did not get ready in ' + (timeout / 1000) + ' seconds: ' + uri);
        phantom.exit(1);
    } else {
        setTimeout(waitAndWrite, 100);
    }
}

page.open(uri, function (status) {
    if (status !== 'success') {
        console.log('Failed to load the page: ' + uri);
        phantom.exit(1);
    } else {
        waitAndWrite();
    }
});
