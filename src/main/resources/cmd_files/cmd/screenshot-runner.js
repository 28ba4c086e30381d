/*
 * PhantomJS script run by "theme capture" (and "theme build"):
 *     phantomjs screenshot-runner.js <page> [<image file>] [<data file>]
 *
 * Loads the theme page, waits until it is ready (the page's load event, and the framework's ready
 * state where the page has the framework), then
 *  - writes the widget manifest the slicer reads to the data file (default theme-capture.json): one
 *    entry for each element that has a data-slicer attribute, in page order, measured as rendered:
 *    box (x, y, width, height, right, bottom in page pixels), borders and radius (of each side and
 *    corner), frameWidth (the largest of those), gradient and gradientDirection (from a linear-gradient
 *    background), baseCls (the element's first class name), zero offsets, and config: the attribute's
 *    value, a JSON object such as {"folder": "btn", "filename": "btn-default"};
 *  - renders the page to the image file (default theme-capture.png) as a PNG of 3000 x 3000 pixels at
 *    least, transparent where the page has no background: the slicer assembles its sprites in the
 *    empty area right of x 1500 and below y 2000, so the widgets belong in the top left corner.
 * The folders of both files are made where missing.
 * Exit code 0 on success, 1 when the page cannot be loaded or does not get ready in time.
 */
var system = require('system'),
    fs = require('fs'),
    page = require('webpage').create(),
    pageUri = system.args[1],
    imageFile = system.args[2] || 'theme-capture.png',
    dataFile = system.args[3] || 'theme-capture.json',
    timeout = 60000,
    started = new Date().getTime();

if (!pageUri) {
    console.log('Usage: screenshot-runner.js <page> [<image file>] [<data file>]');
    phantom.exit(1);
}

page.viewportSize = { width: 3000, height: 3000 };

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

function measureWidgets() {
    return page.evaluate(function () {
        var widgets = [], els = document.querySelectorAll('[data-slicer]'), i;

        function px(value) {
            return Math.round(parseFloat(value) || 0);
        }

        for (i = 0; i < els.length; i++) {
            var el = els[i],
                rect = el.getBoundingClientRect(),
                style = window.getComputedStyle(el),
                x = Math.round(rect.left + window.pageXOffset),
                y = Math.round(rect.top + window.pageYOffset),
                width = Math.round(rect.width),
                height = Math.round(rect.height),
                radius = {
                    tl: px(style.borderTopLeftRadius), tr: px(style.borderTopRightRadius),
                    bl: px(style.borderBottomLeftRadius), br: px(style.borderBottomRightRadius)
                },
                borders = {
                    top: px(style.borderTopWidth), left: px(style.borderLeftWidth),
                    right: px(style.borderRightWidth), bottom: px(style.borderBottomWidth)
                },
                background = style.backgroundImage || '',
                gradient = background.indexOf('linear-gradient') >= 0,
                direction = /linear-gradient\(\s*(?:to (left|right|top|bottom)|(-?[\d.]+)deg)?/.exec(background),
                degrees = direction && direction[2] ? ((parseFloat(direction[2]) % 360) + 360) % 360 : 180,
                attr = el.getAttribute('data-slicer');

            widgets.push({
                box: { x: x, y: y, width: width, height: height, right: x + width, bottom: y + height },
                gradient: gradient,
                gradientDirection: !gradient ? null : (direction && direction[1]) ||
                    (degrees == 90 ? 'right' : degrees == 270 ? 'left' : degrees == 0 ? 'top' : 'bottom'),
                frameWidth: Math.max(radius.tl, radius.tr, radius.bl, radius.br,
                    borders.top, borders.left, borders.right, borders.bottom),
                borders: borders,
                radius: radius,
                offsets: { top: 0, left: 0, right: 0, bottom: 0 },
                config: attr ? JSON.parse(attr) : {},
                reverse: false,
                baseCls: (el.className || '').split(' ')[0]
            });
        }
        return widgets;
    });
}

function makeParent(file) {
    var slash = file.replace(/\\/g, '/').lastIndexOf('/');
    if (slash > 0) {
        fs.makeTree(file.substring(0, slash));
    }
}

function waitAndCapture() {
    if (isReady()) {
        makeParent(dataFile);
        makeParent(imageFile);
        fs.write(dataFile, JSON.stringify(measureWidgets(), null, 4), 'w');
        page.render(imageFile);
        phantom.exit(0);
    } else if (new Date().getTime() - started > timeout) {
        console.log('The page did not get ready in ' + (timeout / 1000) + ' seconds: ' + pageUri);
        phantom.exit(1);
    } else {
        setTimeout(waitAndCapture, 100);
    }
}

page.open(pageUri, function (status) {
    if (status !== 'success') {
        console.log('Failed to load the page: ' + pageUri);
        phantom.exit(1);
    } else {
        waitAndCapture();
    }
});
