/*
 * Holds one widget's geometry and styling: its box, borders, four radius values, offsets and
 * gradient settings. slice uses these to cut images from the given Slicer into up to three sprites
 * and saves them with the suffixes "-corners", "-sides" and "-bg". The frame sprites are made only
 * when frameWidth is positive. The background strip is made only when gradient is true.
 * gradientDirection "left" or "right" switches each sprite to the horizontal layout, and any other
 * value, including null, uses the vertical layout. The public fields are filled from outside, and
 * box, borders, radius and offsets must all be non-null before slice runs.
 */
package com.sencha.tools.slicer.data;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.slicer.Slicer;
import com.sencha.tools.slicer.Sprite;
import com.sencha.util.MathUtil;

import org.slf4j.Logger;

public class Widget {

    private static final Logger _logger = SenchaLogManager.getLogger();

    public BoxData box;
    public boolean gradient;
    public String gradientDirection;
    public int frameWidth;
    public BorderData borders;
    public RadiusData radius;
    public OffsetsData offsets;
    public ConfigData config;
    public boolean reverse;
    public String baseCls;

    public Widget slice(Slicer slicer) {
        // These zeros are all overwritten from radius and borders below, so neither of those may
        // be null.
        int radiusTL = 0,
            radiusBR = 0,
            radiusBL = 0,
            radiusTR = 0,
            frameTop = 0,
            frameLeft = 0,
            frameRight = 0,
            frameBottom = 0;

        int frameSize = frameWidth;
        int frameT = frameWidth;


        radiusTL = radius.tl;
        radiusTR = radius.tr;
        radiusBL = radius.bl;
        radiusBR = radius.br;
        frameTop = borders.top;
        frameLeft = borders.left;
        frameRight = borders.right;
        frameBottom = borders.bottom;

        // Each frame edge is as thick as the largest of its two adjacent radius values and that
        // side's border width. For example, tl=4, tr=6 and top=2 give frameTT=6. By the fields it
        // reads, frameLT is the left edge and frameLB is the right edge.
        int frameTT = MathUtil.max(radiusTL, radiusTR, frameTop);
        int frameTB = MathUtil.max(radiusBL, radiusBR, frameBottom);
        int frameLT = MathUtil.max(radiusTL, radiusBL, frameLeft);
        int frameLB = MathUtil.max(radiusTR, radiusBR, frameRight);
        // The content area is the box minus both frame edges and both offsets. For example, width
        // 100, frameLT 6, frameLB 6 and offsets of 2 and 2 give 84.
        int contentWidth = box.width - (frameLT + frameLB + this.offsets.left + this.offsets.right);
        int contentHeight = box.height - (frameTT + frameTB + this.offsets.top + this.offsets.bottom);

        if (this.frameWidth > 0) {
            Sprite spriteFrameCorners = new Sprite(slicer, this);
            spriteFrameCorners.radius = this.frameWidth;


            // Horizontal layout: the four corners are added first. Then setOffsets is given left
            // plus frameSize and then left plus twice frameSize before each of the two vertical
            // sides, which are frameT*4 tall.
            if ("left".equals(gradientDirection) || "right".equals(gradientDirection)) {
                spriteFrameCorners
                    .addCorner(box.x, box.y, frameWidth, frameT)
                    .addCorner(box.right - frameSize, box.y, frameWidth, frameT)
                    .addCorner(box.x, box.bottom - frameSize, frameWidth, frameT)
                    .addCorner(box.right - frameSize, box.bottom - frameSize, frameWidth, frameT)
                    .setOffsets(spriteFrameCorners.left + frameSize, spriteFrameCorners.top)
                    .addVerticalSide(box.x + this.offsets.left, box.y + frameSize + this.offsets.top, frameSize, (frameT * 4))
                    .setOffsets((spriteFrameCorners.left + (frameSize * 2)), spriteFrameCorners.top)
                    .addVerticalSide(box.right - frameSize - this.offsets.right, box.y + frameSize + this.offsets.top, frameSize, (frameT * 4));
            } else {
                // Vertical layout: top and bottom strips, each frameSize wide at x + frameSize,
                // followed by the same four corners.
                spriteFrameCorners
                    .addHorizontalSide(box.x + frameSize, box.y, frameSize, frameT)
                    .addHorizontalSide(box.x + frameSize, box.bottom - frameT, frameSize, frameT)
                    .addCorner(box.x, box.y, frameWidth, frameT)
                    .addCorner(box.right - frameSize, box.y, frameWidth, frameT)
                    .addCorner(box.x, box.bottom - frameSize, frameWidth, frameT)
                    .addCorner(box.right - frameSize, box.bottom - frameSize, frameWidth, frameT);
            }

            // The logged location uses the same suffix that is passed to save on the next line.
            _logger.debug("Saving sprite {}", spriteFrameCorners.getOutputLocation("-corners"));

            spriteFrameCorners.save("-corners");

            Sprite spriteFrameSides = new Sprite(slicer, this);
            spriteFrameSides.radius = this.frameWidth;

            // Side strips span the content area: top and bottom strips are contentWidth long and
            // frameTT or frameTB thick, while left and right strips are contentHeight long and
            // frameLT or frameLB wide.
            if ("left".equals(gradientDirection) || "right".equals(gradientDirection)) {
                spriteFrameSides.addHorizontalSide(box.x + frameLT + this.offsets.left, box.y, (contentWidth), frameTT, false, gradient)
                    .addHorizontalSide(box.x + frameLT + this.offsets.left, box.bottom - frameTB, (contentWidth), frameTB, false, gradient);
            } else {
                spriteFrameSides.addVerticalSide(box.x, box.y + frameTT, frameLT, contentHeight, gradient, false);
                spriteFrameSides.addVerticalSide(box.right - frameLB, box.y + frameTT, frameLB, contentHeight, gradient, false);
            }

            _logger.debug("Saving sprite {}", spriteFrameSides.getOutputLocation("-sides"));

            spriteFrameSides.save("-sides");
        }

        // The background does not depend on frameWidth. It is a strip one pixel thick across the
        // content, starting at the content origin after the frame and offsets.
        if (gradient) {
            Sprite spriteContentBody = new Sprite(slicer, this);
            spriteContentBody.radius = 1;

            if ("left".equals(gradientDirection) || "right".equals(gradientDirection)) {
                spriteContentBody.addHorizontalSide(box.x + frameLT + this.offsets.left, box.y + frameTT + this.offsets.top, contentWidth, 1, false, true);
            } else {
                spriteContentBody.addVerticalSide(box.x + frameLT + this.offsets.left, box.y + frameTT + this.offsets.top, 1, contentHeight, true, true);
            }
            _logger.debug("Saving sprite {}", spriteContentBody.getOutputLocation("-bg"));
            spriteContentBody.save("-bg");
        }
        // Returns this so calls can be chained.
        return this;
    }
}
