/*
 * Helpers for the scripts the program runs in its Rhino host (Ant script tasks, the Sass host).
 */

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
