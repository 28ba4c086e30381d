/*
 * Implements Compressor by rejecting every compress call with UnsupportedOperationException.
 */
package com.sencha.tools.compressors.uglify;

import com.sencha.tools.compressors.Compressor;

public class UglifyCompressor implements Compressor
{
    @Override
    public String compress(String data)
    {
        throw new UnsupportedOperationException("Not Yet Implemented");
    }
}
