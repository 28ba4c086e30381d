/*
 * Stand-in for PhantomJS (a headless browser that runs a script with its own modules), run by the
 * "phantomjs" script beside this file. It runs a PhantomJS script in Node with the part of PhantomJS's
 * API that the program's own scripts (resolver.js, screenshot-runner.js) and the "phantom" command's
 * simple scripts use:
 *   phantom.exit(code)
 *   require('system'): args (the script first)
 *   require('fs'): write(file, content, 'w'), makeTree
 *   require('webpage').create(): open(url, callback(status)), evaluate(fn), render(file), viewportSize,
 *       onConsoleMessage(msg), onError(msg)
 *   console and setTimeout (Node's)
 * Pages are loaded in Debian's chromium (headless; another browser binary through PHANTOMJS_CHROMIUM),
 * driven over its DevTools pipe from a worker thread, so that evaluate and render answer synchronously
 * as in PhantomJS. Rendering keeps transparent what the page leaves without a background. An error the
 * script does not catch ends the run with exit code 1.
 */
'use strict';
const { Worker, isMainThread, parentPort, receiveMessageOnPort, MessageChannel } = require('worker_threads');
const nodeFs = require('fs');
const path = require('path');
const os = require('os');
const vm = require('vm');
const { spawn } = require('child_process');
const { pathToFileURL } = require('url');

if (isMainThread) {
    runScript();
} else {
    serveBrowser();
}

/* The main thread: the script and its modules. */
function runScript() {
    const argv = process.argv.slice(2);
    let first = 0;
    while (first < argv.length && argv[first].startsWith('--')) {
        first++;   // PhantomJS options (--ignore-ssl-errors=true ...) have no meaning here
    }
    if (first >= argv.length) {
        console.error('Usage: phantomjs [options] script.js [args...]');
        process.exit(1);
    }
    const scriptPath = path.resolve(argv[first]);
    let worker = null;

    /* Runs one browser operation on the worker and waits for its answer. */
    function call(op, arg, timeoutMs) {
        if (!worker) {
            worker = new Worker(__filename);
            worker.unref();
        }
        const flag = new Int32Array(new SharedArrayBuffer(4));
        const { port1, port2 } = new MessageChannel();
        worker.postMessage({ op: op, arg: arg, flag: flag, port: port2 }, [port2]);
        if (Atomics.wait(flag, 0, 0, timeoutMs || 120000) === 'timed-out') {
            throw new Error('The browser did not answer in time (' + op + ')');
        }
        const reply = receiveMessageOnPort(port1).message;
        port1.close();
        reply.events.forEach(dispatch);
        if (reply.error) {
            throw new Error(reply.error);
        }
        return reply.value;
    }

    const pages = {};

    function dispatch(event) {
        const page = pages[event.id];
        if (event.type === 'console') {
            if (page && page.onConsoleMessage) {
                page.onConsoleMessage(event.text);
            }
        } else if (page && page.onError) {
            page.onError(event.message);
        } else {
            console.error(event.message);
        }
    }

    function createPage() {
        const page = {
            viewportSize: { width: 400, height: 300 }
        };
        const id = call('create');
        pages[id] = page;

        page.open = function (url, callback) {
            // a plain path is taken from the current folder, as PhantomJS does
            const target = /^[a-z][a-z0-9+.-]*:/i.test(url) ? url
                : new URL(url, pathToFileURL(process.cwd() + path.sep)).href;
            setImmediate(function () {
                callback(call('open', { id: id, url: target, viewport: page.viewportSize }));
            });
        };

        page.evaluate = function (fn) {
            return call('evaluate', { id: id, expression: '(' + fn.toString() + ')()' });
        };

        page.render = function (file) {
            const format = (path.extname(file).slice(1) || 'png').toLowerCase();
            const data = call('render', { id: id, viewport: page.viewportSize, format: format === 'jpg' ? 'jpeg' : format });
            nodeFs.mkdirSync(path.dirname(path.resolve(file)), { recursive: true });
            nodeFs.writeFileSync(file, Buffer.from(data, 'base64'));
            return true;
        };

        return page;
    }

    const phantomFs = {
        write: function (p, content) { nodeFs.writeFileSync(p, content); },
        makeTree: function (p) { nodeFs.mkdirSync(p, { recursive: true }); return true; }
    };

    const system = {
        args: [scriptPath].concat(argv.slice(first + 1))
    };

    const phantom = {
        exit: function (code) {
            if (worker) {
                try {
                    call('quit', null, 15000);
                } catch (e) {
                    // the browser is gone already
                }
            }
            process.exit(code || 0);
        }
    };
    global.phantom = phantom;

    process.on('uncaughtException', function (e) {
        console.error(e && e.stack || String(e));
        phantom.exit(1);
    });

    const modules = { system: system, fs: phantomFs, webpage: { create: createPage } };
    const code = nodeFs.readFileSync(scriptPath, 'utf8');
    const fn = vm.runInThisContext('(function (require) {' + code + '\n})', { filename: scriptPath });
    fn(function (name) {
        if (!Object.prototype.hasOwnProperty.call(modules, name)) {
            throw new Error('Cannot find module \'' + name + '\'');
        }
        return modules[name];
    });
}

/* The worker thread: one headless chromium, driven over the DevTools protocol on pipes 3 and 4. */
function serveBrowser() {
    let child = null;
    let dataDir = null;
    let ended = null;
    let nextId = 1;
    let buffer = '';
    const waiting = {};
    const loadWaiters = {};
    const sessions = {};
    const events = [];

    function start() {
        dataDir = nodeFs.mkdtempSync(path.join(os.tmpdir(), 'phantomjs-'));
        child = spawn(process.env.PHANTOMJS_CHROMIUM || 'chromium', [
            '--headless', '--no-sandbox', '--disable-gpu', '--disable-dev-shm-usage', '--hide-scrollbars',
            '--mute-audio', '--no-first-run', '--disable-background-networking', '--disable-component-update',
            '--disable-sync', '--disable-quic', '--allow-file-access-from-files', '--remote-debugging-pipe',
            '--user-data-dir=' + dataDir, 'about:blank'
        ], { stdio: ['ignore', 'ignore', 'ignore', 'pipe', 'pipe'] });
        const fail = function (why) {
            ended = why;
            Object.keys(waiting).forEach(function (id) {
                waiting[id].reject(new Error(why));
                delete waiting[id];
            });
        };
        child.on('error', function (e) { fail('Cannot start chromium: ' + e.message); });
        child.on('exit', function () { fail('chromium ended'); });
        child.stdio[3].on('error', function (e) { fail('chromium ended: ' + e.message); });
        child.stdio[4].on('error', function (e) { fail('chromium ended: ' + e.message); });
        child.stdio[4].setEncoding('utf8');
        child.stdio[4].on('data', function (chunk) {
            buffer += chunk;
            let end;
            while ((end = buffer.indexOf('\0')) >= 0) {
                onMessage(JSON.parse(buffer.slice(0, end)));
                buffer = buffer.slice(end + 1);
            }
        });
    }

    function send(method, params, sessionId) {
        if (ended) {
            return Promise.reject(new Error(ended));
        }
        const id = nextId++;
        const message = { id: id, method: method, params: params || {} };
        if (sessionId) {
            message.sessionId = sessionId;
        }
        child.stdio[3].write(JSON.stringify(message) + '\0');
        return new Promise(function (resolve, reject) {
            waiting[id] = { resolve: resolve, reject: reject };
        });
    }

    function onMessage(msg) {
        if (msg.id && waiting[msg.id]) {
            const w = waiting[msg.id];
            delete waiting[msg.id];
            if (msg.error) {
                w.reject(new Error(msg.method + ' ' + msg.error.message));
            } else {
                w.resolve(msg.result);
            }
            return;
        }
        const page = sessions[msg.sessionId];
        if (msg.method === 'Page.loadEventFired' && loadWaiters[msg.sessionId]) {
            loadWaiters[msg.sessionId]();
            delete loadWaiters[msg.sessionId];
        } else if (msg.method === 'Runtime.consoleAPICalled') {
            events.push({
                type: 'console', id: page,
                text: msg.params.args.map(function (a) {
                    return a.value !== undefined ? String(a.value) : (a.description || a.type);
                }).join(' ')
            });
        } else if (msg.method === 'Runtime.exceptionThrown') {
            events.push({ type: 'error', id: page, message: describe(msg.params.exceptionDetails) });
        }
    }

    function describe(details) {
        return details.exception && details.exception.description || details.text;
    }

    function setViewport(sessionId, viewport) {
        return send('Emulation.setDeviceMetricsOverride', {
            width: viewport.width, height: viewport.height, deviceScaleFactor: 1, mobile: false
        }, sessionId);
    }

    function sessionOf(id) {
        return Object.keys(sessions).filter(function (s) { return sessions[s] === id; })[0];
    }

    const ops = {
        create: async function () {
            if (!child) {
                start();
            }
            const target = await send('Target.createTarget', { url: 'about:blank' });
            const attached = await send('Target.attachToTarget', { targetId: target.targetId, flatten: true });
            const sessionId = attached.sessionId;
            sessions[sessionId] = target.targetId;
            await send('Page.enable', {}, sessionId);
            await send('Runtime.enable', {}, sessionId);
            await send('Emulation.setDefaultBackgroundColorOverride', { color: { r: 0, g: 0, b: 0, a: 0 } }, sessionId);
            return target.targetId;
        },

        open: async function (arg) {
            const sessionId = sessionOf(arg.id);
            await setViewport(sessionId, arg.viewport);
            const loaded = new Promise(function (resolve) { loadWaiters[sessionId] = resolve; });
            const result = await send('Page.navigate', { url: arg.url }, sessionId);
            if (result.errorText) {
                delete loadWaiters[sessionId];
                events.push({ type: 'error', id: arg.id, message: 'Cannot open ' + arg.url + ': ' + result.errorText });
                return 'fail';
            }
            await loaded;
            return 'success';
        },

        evaluate: async function (arg) {
            const result = await send('Runtime.evaluate', { expression: arg.expression, returnByValue: true },
                sessionOf(arg.id));
            if (result.exceptionDetails) {
                events.push({ type: 'error', id: arg.id, message: describe(result.exceptionDetails) });
                return null;
            }
            return result.result.value;
        },

        render: async function (arg) {
            const sessionId = sessionOf(arg.id);
            await setViewport(sessionId, arg.viewport);
            // the whole page, as PhantomJS renders it: at least the viewport, more where the content is larger
            const metrics = await send('Page.getLayoutMetrics', {}, sessionId);
            const size = metrics.cssContentSize || metrics.contentSize;
            const clip = {
                x: 0, y: 0, scale: 1,
                width: Math.max(arg.viewport.width, Math.ceil(size.width)),
                height: Math.max(arg.viewport.height, Math.ceil(size.height))
            };
            const shot = await send('Page.captureScreenshot', { format: arg.format, clip: clip, captureBeyondViewport: true },
                sessionId);
            return shot.data;
        },

        quit: async function () {
            if (child && !ended) {
                const exited = new Promise(function (resolve) { child.once('exit', resolve); });
                send('Browser.close').catch(function () {});
                await Promise.race([exited, new Promise(function (resolve) { setTimeout(resolve, 5000); })]);
                if (!ended) {
                    child.kill('SIGKILL');
                }
            }
            if (dataDir) {
                nodeFs.rmSync(dataDir, { recursive: true, force: true, maxRetries: 3 });
            }
        }
    };

    parentPort.on('message', async function (request) {
        let reply;
        try {
            reply = { value: await ops[request.op](request.arg) };
        } catch (e) {
            reply = { error: String(e && e.message || e) };
        }
        reply.events = events.splice(0);
        request.port.postMessage(reply);
        request.port.close();
        Atomics.store(request.flag, 0, 1);
        Atomics.notify(request.flag, 0);
    });
}
