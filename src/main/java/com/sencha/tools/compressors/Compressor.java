/*
 * Defines the contract for turning source text into its compressed form.
 */
package com.sencha.tools.compressors;

public interface Compressor
{
     String compress(String data);
}
