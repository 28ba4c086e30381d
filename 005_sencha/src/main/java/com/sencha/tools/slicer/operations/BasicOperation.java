package com.sencha.tools.slicer.operations;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.slicer.Model;
import com.sencha.tools.slicer.Operation;
import com.sencha.util.ImagePool;

import java.awt.image.BufferedImage;

import org.slf4j.Logger;

/**
 * Base class that provides common operations to the majority of operation types
 * 
 */
public abstract class BasicOperation implements Operation
{

	/**
	 * Shared by every operation built on this base.
	 */
	private static final Logger _logger = SenchaLogManager.getLogger();
	


	/**
	 * Draws one slice into a pooled scratch image and hands the w x h result to the writer.
	 */
	@Override
	public void perform(ImagePool scratch, BufferedImage source, Model.Slice slice, Operation.Writer writer) 
	{
		_logger.debug("Generating image content for {}", slice.getPath());
		
		int w = this.getWidth(slice);
		int h = this.getHeight(slice);
		
		// The pool entry is taken before the size check, so the finally block releases it even on
		// the early return.
		ImagePool.Entry entry = scratch.get(w, h);
		try
		{
			
			// TODO this needs to pull open "zero size" slices for most operations
			// if dimensions 'could not' be optimized out
			if (w == 0 || h == 0)
			{
				_logger.warn("No slice generated for {} : {} x {}", slice.getPath(), w, h);
				return;
			}
			
			BufferedImage image = entry.getImage();
			
			// execute must draw from the top-left corner of target; only the region from (0,0) to
			// (w,h) is written out.
			this.execute(source, image, slice);
			// Cropping to w x h means only the requested area is saved, whatever the size of the
			// pooled image.
			writer.save(image.getSubimage(0, 0, w, h), slice.getPath());
		}
		finally
		{
			entry.release();
		}
	}

	
	/**
	 * Gets the pixel width of the operation
	 * 
	 * @param slice
	 * @return
	 */
	protected abstract int getWidth(Model.Slice slice);
	
	/**
	 * Gets the pixel height of the operation
	 * @param slice
	 * @return
	 */
	protected abstract int getHeight(Model.Slice slice);
	
	protected abstract void execute(BufferedImage source, BufferedImage target, Model.Slice slice);
	
	protected BasicOperation() 
	{
		
	}
	


}
