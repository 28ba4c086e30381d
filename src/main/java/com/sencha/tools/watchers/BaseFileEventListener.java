/*
 * Routes a FileEvent by its type to one of three callbacks, each empty here, so a subclass
 * overrides only the callbacks it needs.
 */
package com.sencha.tools.watchers;

/**
 * event listener with a helper method to
 * support all operations
 * 
 */
public abstract class BaseFileEventListener implements FileEventHandler, FileEventListener
{

	@Override
	public void process(FileEvent input)
	{
		switch (input.type)
		{
		case CREATED:
			this.onCreated(input.path);
			break;
		case DELETED:
			this.onDeleted(input.path);
			break;
		// MODIFIED and any other type land here.
		default:
			this.onModified(input.path);
		}
		
	}
	
	@Override
	public void onModified(String path) {}

	@Override
	public void onCreated(String path) {}

	@Override
	public void onDeleted(String path) {}
	
}
