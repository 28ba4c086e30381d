/*
 * Turns raw source bytes into text: it first decodes them as UTF-8, then searches that text for a
 * "//@charset <name>" directive. If the directive names an available charset, the original bytes
 * are decoded again with it. Otherwise the UTF-8 text is kept.
 */
package com.sencha.util;

import com.sencha.logging.SenchaLogManager;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Utility class to detect charset directives in raw source code and
 * create an object with a properly configured charset.
 */
public class CharsetDetector {
    // --------------------------------------------------------------
    //#region ---------------------- Static ---------------------
    //#region ---------------------- Static ---------------------
    //#region ---------------------- Static ---------------------
    //----------------------------------------------------------------------
    private final static Logger _logger = SenchaLogManager.getLogger();
    public final static Charset DefaultCharset = Charset.forName("UTF-8");

    /**
     * Load a byte array with proper charset detection
     */
    public static String decodeBytes(byte[] data) {
        String defaultEncoded;

        try {
            defaultEncoded = new String(data, DefaultCharset);
        } catch(Exception ex) {
            //load as ASCII if decoding with the default charset fails
            _logger.warn("Error loading byte array as {} : {}",DefaultCharset.name(), ex.getMessage());
            // ASCII is the fallback decoding, used only if building the UTF-8 string throws.
            defaultEncoded = new String(data, Charset.forName("ASCII"));
        }

        // The directive is looked for in the provisional text, so it must be written in
        // ASCII-compatible bytes to be found.
        Charset charset = detectCharsetFromTag(defaultEncoded);

        if(charset != null){
            // The whole original array is decoded again, not just the rest after the directive.
            return new String(data, charset);
        } else {
            return defaultEncoded;
        }
    }

    public static Charset detectCharsetFromTag(String defaultEncoded) {

        // find() searches anywhere in the text, and only the first directive counts. For example,
        // "//@charset ISO-8859-1" captures "ISO-8859-1".
        Matcher m = _directivePattern.matcher(defaultEncoded);
        if (m.find()) {
            String charsetName = m.group(1);

            // Handles a directive inside an HTML comment: "//@charset UTF-8-->" becomes "UTF-8".
            // replace removes every "-->" in the token.
            if (charsetName.endsWith("-->")) {
                charsetName = charsetName.replace("-->", "");
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug("Detected charset directive for charset : {}", charsetName);
            }

            // The keys are canonical charset names, so an alias that is not itself a key leads to
            // the warning and a null result.
            if (Charset.availableCharsets().containsKey(charsetName)) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Detected charset {}", charsetName);
                }

               return Charset.forName(charsetName);
            } else {
                _logger.warn("Specified charset was not in available charsets : {}", charsetName);
            }
        }

        // Null means no usable directive was found; callers then keep their default decoding.
        return null;
    }

    private static final Pattern _directivePattern = RegexUtil.getInstance().get("//@charset\\s+?([^\\s]+)");
    //----------------------------------------------------------------------
    //#endregion -----------------------------------------------------------
    //#endregion -----------------------------------------------------------
    //#endregion -----------------------------------------------------------
}
