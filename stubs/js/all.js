/*
 * Stand-in for the framework's own all.js (its class system and Ext.XTemplate), which belongs to the framework
 * maker and is not shipped here. It holds only what the program's template transformer calls: Ext.apply,
 * toJS (Java values to JavaScript) and Ext.XTemplate (constructor and apply) with the template syntax the
 * program's templates use: {name}, {a.b}, {[ expression ]}, <tpl if="...">, <tpl elseif="...">, <tpl else>
 * and plain <tpl>.
 */
var Ext = Ext || {};

Ext.apply = function (target, source) {
    if (target && source) {
        for (var key in source) {
            target[key] = source[key];
        }
    }
    return target;
};

/* Converts Java maps, collections, arrays, strings, numbers and booleans into plain JavaScript values. */
function toJS(value) {
    if (value === null || value === undefined || typeof value !== 'object') {
        return value;
    }
    if (value instanceof java.lang.String || value instanceof java.lang.Character) {
        return String(value);
    }
    if (value instanceof java.lang.Boolean) {
        return value.booleanValue() == true;
    }
    if (value instanceof java.lang.Number) {
        return Number(value.doubleValue());
    }
    var out, it;
    if (value instanceof java.util.Map) {
        out = {};
        for (it = value.entrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            out[String(entry.getKey())] = toJS(entry.getValue());
        }
        return out;
    }
    if (value instanceof java.util.Collection) {
        out = [];
        for (it = value.iterator(); it.hasNext();) {
            out.push(toJS(it.next()));
        }
        return out;
    }
    if (value.getClass && value.getClass().isArray()) {
        out = [];
        for (var i = 0; i < value.length; ++i) {
            out.push(toJS(value[i]));
        }
        return out;
    }
    if (value instanceof java.lang.Object) {
        return String(value);
    }
    return value;
}

Ext.XTemplate = function (html) {
    this.root = Ext.XTemplate.parse(String(html));
};

Ext.XTemplate.prototype.apply = function (values) {
    return Ext.XTemplate.render(this.root.children, values);
};

/* Builds a tree of text and <tpl> nodes; an if node keeps its elseif/else branches in order. */
Ext.XTemplate.parse = function (html) {
    var re = /<tpl\b([^>]*)>|<\/tpl>/g, root = { children: [] }, stack = [root], last = 0, match;
    function attr(text, name) {
        var m = new RegExp('\\b' + name + '\\s*=\\s*"([^"]*)"').exec(text);
        return m && m[1].replace(/&gt;/g, '>').replace(/&lt;/g, '<').replace(/&quot;/g, '"').replace(/&amp;/g, '&');
    }
    while ((match = re.exec(html))) {
        var top = stack[stack.length - 1];
        top.children.push({ text: html.substring(last, match.index) });
        last = re.lastIndex;
        if (match[0] === '</tpl>') {
            stack.pop();
            continue;
        }
        var a = match[1], node;
        if (/\belse\b/.test(a) && !/\belseif\b/.test(a) || attr(a, 'elseif') !== null) {
            node = top.branches[top.branches.length] = { test: attr(a, 'elseif'), children: [] };
            top.children = node.children;
            continue;
        }
        node = { children: [] };
        if (attr(a, 'if') !== null) {
            node.branches = [{ test: attr(a, 'if'), children: node.children }];
        }
        top.children.push(node);
        stack.push(node);
    }
    stack[stack.length - 1].children.push({ text: html.substring(last) });
    return root;
};

Ext.XTemplate.evaluate = function (expr, values) {
    var fn = new Function('values',
        'with (values || {}) { return (' + expr + '); }');
    return fn(values);
};

Ext.XTemplate.lookup = function (values, path) {
    var parts = path.split('.');
    for (var i = 0; i < parts.length && values !== null && values !== undefined; ++i) {
        values = values[parts[i]];
    }
    return values;
};

Ext.XTemplate.render = function (nodes, values) {
    var out = [], X = Ext.XTemplate;
    for (var n = 0; n < nodes.length; ++n) {
        var node = nodes[n];
        if (node.text !== undefined) {
            out.push(node.text.replace(/\{\[([\s\S]+?)\]\}|\{([\w.\-]+)(?::[^{}]*)?\}/g, function (all, expr, name) {
                var v = expr ? X.evaluate(expr, values) : X.lookup(values, name);
                return (v === null || v === undefined) ? '' : String(v);
            }));
        } else if (node.branches) {
            for (var b = 0; b < node.branches.length; ++b) {
                var branch = node.branches[b];
                if (branch.test === null || X.evaluate(branch.test, values)) {
                    out.push(X.render(branch.children, values));
                    break;
                }
            }
        } else {
            out.push(X.render(node.children, values));
        }
    }
    return out.join('');
};
