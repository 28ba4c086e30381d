package com.sencha.tools.watchers;

import com.sencha.util.CollectionUtil;

/**
 * handler for filesystem events
 *
 */
public interface FileEventHandler extends CollectionUtil.Action<FileEvent>
{

}
