/*
 * Stand-in for the Sass compiler the program runs in its JavaScript host (the "fashion" folder of the
 * base folder: src/main.js defining fashionBuild), which belongs to the framework maker and is not
 * shipped here. It hands each file on to a served Sass compiler: Debian's sassc, found on the PATH.
 * Standard Sass only (the host's compassPath and blueprintPath name folders this build does not ship).
 *
 * fashionBuild(file, type) returns the CSS text for type "css", and for type "json" a JSON object
 * {"css": "<the CSS text>"}. A Sass error is thrown as an Error with the compiler's message.
 */
function fashionBuild(file, type) {
    var result = execProcess(['sassc', '--style', 'expanded', String(file)]);
    if (result.exitCode != 0) {
        throw new Error('Sass compile failed for ' + file + ' :\n' + (result.err || result.out));
    }
    if (type == 'json') {
        return JSON.stringify({ css: result.out });
    }
    return result.out;
}

/**
 * Runs a program (args: name then arguments) and waits for it. Returns {exitCode, out, err} with
 * the text it wrote to standard output and standard error.
 */
function execProcess(args) {
    var command = new java.util.ArrayList();
    for (var i = 0; i < args.length; i++) {
        command.add(String(args[i]));
    }
    var proc = new java.lang.ProcessBuilder(command).start();
    proc.getOutputStream().close();
    // standard error is read on its own thread, so neither stream can fill up and block the program
    var err = new java.io.ByteArrayOutputStream();
    var errReader = new java.lang.Thread(function () {
        proc.getErrorStream().transferTo(err);
    });
    errReader.start();
    var out = new java.lang.String(proc.getInputStream().readAllBytes(), 'UTF-8');
    var exitCode = proc.waitFor();
    errReader.join();
    return { exitCode: exitCode, out: String(out), err: String(err.toString('UTF-8')) };
}
