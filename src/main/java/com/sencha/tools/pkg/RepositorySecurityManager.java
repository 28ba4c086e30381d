package com.sencha.tools.pkg;

/**
 * Manages security activation for a repository (see {@link Repository#getSecurityManager()}).
 * No repository supports one yet, so it has no operations.
 */
public interface RepositorySecurityManager {
}
