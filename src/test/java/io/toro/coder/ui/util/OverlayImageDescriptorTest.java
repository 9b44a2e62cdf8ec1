/*
 * Checks that OverlayImageDescriptor draws its overlay in the top-right corner of the base image.
 * It also checks that two equal builds give the very same cached Image from
 * CoderUIPlugin.getImage.
 */
package io.toro.coder.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import io.toro.coder.ui.CoderUIPlugin;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Test;

public class OverlayImageDescriptorTest {

    @BeforeClass
    public static void createDisplay() {
        // Creates a display on this thread if there is none yet, since images need one.
        Display.getDefault();
    }

    @Test
    public void overlayIsDrawnTopRightAndEqualBuildsShareOneImage() {
        Image base = CoderUIPlugin.getImage("database");
        Image image = CoderUIPlugin.getImage(new OverlayImageDescriptor.Builder(base)
                .topRight(CoderUIPlugin.getImageDescriptor("started_overlay")).build());
        ImageData data = image.getImageData();
        ImageData baseData = base.getImageData();
        ImageData overlayData = CoderUIPlugin.getImageDescriptor("started_overlay").getImageData(100);

        // Pixel (3,3) of the overlay is expected at (12,3) of the result, toward the top right.
        assertEquals(overlayData.palette.getRGB(overlayData.getPixel(3, 3)), data.palette.getRGB(data.getPixel(12, 3)));
        RGB baseCorner = baseData.palette.getRGB(baseData.getPixel(3, 12));
        // The bottom-left pixel keeps the base image's color.
        assertEquals(baseCorner, data.palette.getRGB(data.getPixel(3, 12)));
        // A second descriptor, built separately, must give the same Image, so equal builds are
        // expected to share one cache entry.
        assertSame(image, CoderUIPlugin.getImage(new OverlayImageDescriptor.Builder(base)
                .topRight(CoderUIPlugin.getImageDescriptor("started_overlay")).build()));
    }
}
