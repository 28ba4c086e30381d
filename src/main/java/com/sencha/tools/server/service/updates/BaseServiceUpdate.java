/*
 * Empty common supertype for the update classes; it adds no members.
 */
package com.sencha.tools.server.service.updates;

public abstract class BaseServiceUpdate {
}
