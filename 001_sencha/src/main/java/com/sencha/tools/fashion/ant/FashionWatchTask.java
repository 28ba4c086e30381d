package com.sencha.tools.fashion.ant;

import com.sencha.ant.BaseAntTask;
import com.sencha.command.fashion.FashionCommand;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;
import com.sencha.util.ThreadUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Ant task for starting, and stopping a watch configuration
 *
 * <pre>
 *
 * &lt;fashion_watch
 *      compress="true"
 *      configFile="path/to/options.js"
 *      saveFile="path/to/saveFile.json"
 *      split="0"
 *      />
 * </pre>
 */
public class FashionWatchTask extends BaseAntTask {

    private static final Logger _logger = SenchaLogManager.getLogger();


    private boolean _fork;
    private String _refName;
    private boolean _stop = false;
    /**
     * Static, so that a later task with stop set can find the thread started by an earlier task
     * with the same refName. A repeated refName replaces the older entry.
     */
    private static Map<String, FashionWatchToken> _tokens = new HashMap<>();

    private String _inputFile;
    private String _outputFile;
    private String _configFile;
    private boolean _compress;
    private int _split;
    private String _saveFile;


    /**
     * The name of this reference. This name is used to stop this instance of
     * the watch.
     *
     * @param name Name for this instance of the watch
     */
    public void setRefName(String name) {
        _refName = name;
    }


    /**
     * Name for this instances id.
     *
     * @return the name for this instances id.
     */
    public String getRefName() {
        return _refName;
    }


    /**
     * can be used to stop
     *
     * @param enable stop
     */
    public void setStop(boolean enable) {
        _stop = enable;
    }


    /**
     * if stop is enabled
     * @return value of stop
     */
    public boolean getStop() {
        return _stop;
    }

    /**
     * Sets whether to run in fork mode.
     *
     * @param enable  If forking is enabled.
     */
    public void setFork(boolean enable) {
        _fork = enable;
    }

    @Override
    protected void doExecute() {
        // Stopping an unknown refName only logs a message.
        if (getStop()) {
            final String refName = getRefName();
            FashionWatchToken watchToken = _tokens.get(refName);
            if (watchToken != null) {
                watchToken.stop();
            } else {
                _logger.info("No fashion watch token {}", refName);
            }
        } else {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    runFashion();
                }
            };

            // Without fork the watch runs on the Ant thread and blocks the build until it ends.
            if (!_fork) {
                r.run();
            } else {
                String refName = getRefName();
                Thread t = ThreadUtil.spawn(r);
                // A forked watch started without a refName gets no token and cannot be stopped by
                // this task.
                if (!StringUtil.isNullOrEmpty(refName)) {
                    _logger.info("Creating fashion watch token {}", refName);
                    _tokens.put(refName, new FashionWatchToken(t));
                }
            }
        }
    }


    private void runFashion() {
        // Runs on the command's default Node engine, with watch mode and streamed output always
        // on.
        FashionCommand cmd = new FashionCommand();
        cmd.setStreamOutput(true);
        cmd.setWatchMode(true);
        cmd.setCompress(_compress);
        cmd.setSplit(_split);
        cmd.setSaveFile(_saveFile);
        cmd.setConfigFile(_configFile);
        cmd.execute(_inputFile, _outputFile);
    }


    public String getInputFile() {
        return _inputFile;
    }

    public void setInputFile(String inputFile) {
        this._inputFile = inputFile;
    }

    public String getOutputFile() {
        return _outputFile;
    }

    public void setOutputFile(String outputFile) {
        this._outputFile = outputFile;
    }

    public String getConfigFile() {
        return _configFile;
    }

    public void setConfigFile(String configFile) {
        this._configFile = configFile;
    }

    public boolean isCompress() {
        return _compress;
    }

    public void setCompress(boolean compress) {
        this._compress = compress;
    }

    public int getSplit() {
        return _split;
    }

    public void setSplit(int split) {
        this._split = split;
    }

    public String getSaveFile() {
        return _saveFile;
    }

    public void setSaveFile(String saveFile) {
        this._saveFile = saveFile;
    }

    public static class FashionWatchToken {
      Thread _thread;
      public FashionWatchToken(Thread t) {
          _thread = t;
      }
      /**
       * Interruption makes FashionCommand end the build quietly and destroy the fashion process.
       * The token stays in the map.
       */
      public void stop() {
          _logger.info("Stopping fashion watch process...");
          _thread.interrupt();
      }
    }


}
