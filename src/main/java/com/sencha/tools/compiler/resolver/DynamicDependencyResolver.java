/*
 * Runs a PhantomJS script, resolver.js from the base directory, against a URI and parses the JSON
 * list of dynamic dependencies it writes to an output file. The URI must be set before
 * getDependencies is first called, and the output file defaults to a temporary file. A non-zero
 * positive exit code from the script is logged and raised as an evaluation error. The parsed list
 * is computed once and cached for later calls.
 */
package com.sencha.tools.compiler.resolver;

import com.google.gson.reflect.TypeToken;
import com.sencha.exceptions.ExEval;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.external.PhantomJsRunner;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;

public class DynamicDependencyResolver {

  private static final Logger _logger = SenchaLogManager.getLogger();

  public void setUri(String uriString) {
    URI uri = URI.create(uriString);
    setUri(uri);
  }

  public void setUri(URI uri) {
    _uri = uri;
  }

  public URI getUri() {
    return _uri;
  } private URI _uri;

  public void setOutputFile(String file) {
    _outputFile = file;
  }

  /**
   * Lazily creates a temporary file from the "dynamic-deps" prefix, marked for deletion on exit,
   * and stores its canonical path so every later call reuses that same file.
   */
  public String getOutputFile() {
    if(_outputFile == null) {
      File tmpFile = FileUtil.createTmpFile("dynamic-deps");
      FileUtil.deleteOnExit(tmpFile);
      _outputFile = PathUtil.getCanonicalPath(tmpFile);
    }
    return _outputFile;
  } private String _outputFile;


  private List<DynamicDependency> evaluateDependencies() {
    final String outputFile = getOutputFile();
    final URI uri = getUri();
    final PhantomJsRunner runner = new PhantomJsRunner();

    // The script receives its own path, the URI and the output path in that order; a URI that was
    // never set fails here at uri.toString().
    final String[] args = {
      PathUtil.join(Locator.getBaseDir(), "resolver.js"),
      uri.toString(),
      outputFile.toString()
    };
    final ExternalProcess proc = runner.run(args);

    int exitCode = proc.getExitCode();
    // Only positive exit codes are treated as failure; zero or a negative code falls through to
    // reading the output file.
    if (exitCode > 0) {
      _logger.error("Failed capturing dependencies.");
      _logger.error("phantomjs dynamic resolver exited with code {}", exitCode);
      _logger.error(proc.getOutput());
      throw new ExEval("Failed capturing dynamic dependencies").raise();
    } else {
      _logger.debug(proc.getOutput());
    }

    final String depContent = FileUtil.readFile(outputFile);
    // The anonymous TypeToken subclass keeps the generic element type, so the JSON is parsed into
    // a List of DynamicDependency rather than raw maps.
    final Type depType = new TypeToken<List<DynamicDependency>>() {
    }.getType();
    final List<DynamicDependency> dependencies = JsonUtil.fromJson(depContent, depType);
    return dependencies;
  }

  private List<DynamicDependency> evaluateDependencies(URI uri) {
    setUri(uri);
    return evaluateDependencies();
  }

  private List<DynamicDependency> evaluateDependencies(URI uri, String outFile) {
    setUri(uri);
    setOutputFile(outFile);
    return evaluateDependencies();
  }

  private List<DynamicDependency> _dependencies;

  /**
   * Evaluated only on the first call; a later setUri or setOutputFile does not refresh the cached
   * list.
   */
  public List<DynamicDependency> getDependencies() {
    if (_dependencies == null) {
      _dependencies = evaluateDependencies();
    }
    return _dependencies;
  }

}
