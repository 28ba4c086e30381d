/*
 * JSON for the scripts the program runs in its Rhino host (loaded ahead of them). The host's engine
 * has JSON built in; this defines the same two calls only where it is missing.
 */
if (typeof JSON == 'undefined') {
    JSON = {
        parse: function (text) {
            return eval('(' + text + ')');
        },

        stringify: function (value) {
            var type = typeof value, parts = [], key, i;
            if (value === null || type == 'undefined' || type == 'function') {
                return type == 'undefined' || type == 'function' ? undefined : 'null';
            }
            if (type == 'number' || type == 'boolean') {
                return isFinite(value) || type == 'boolean' ? String(value) : 'null';
            }
            if (type == 'string') {
                return '"' + value.replace(/[\\"\u0000-\u001f]/g, function (c) {
                    var map = { '"': '\\"', '\\': '\\\\', '\n': '\\n', '\r': '\\r', '\t': '\\t' };
                    return map[c] || '\\u' + ('0000' + c.charCodeAt(0).toString(16)).slice(-4);
                }) + '"';
            }
            if (value instanceof Array) {
                for (i = 0; i < value.length; i++) {
                    parts.push(JSON.stringify(value[i]) || 'null');
                }
                return '[' + parts.join(',') + ']';
            }
            for (key in value) {
                if (JSON.stringify(value[key]) !== undefined) {
                    parts.push(JSON.stringify(key) + ':' + JSON.stringify(value[key]));
                }
            }
            return '{' + parts.join(',') + '}';
        }
    };
}
