/*
 * Checks that an image key with no image still yields a descriptor: a placeholder 16 pixels wide
 * that is fully transparent at its center, unlike the opaque database icon.
 */
package io.toro.coder.ui;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.graphics.ImageData;
import org.junit.Test;

public class CoderUIPluginTest {

    @Test
    public void keyWithoutArtGetsBlankPlaceholder() {
        ImageData missing = CoderUIPlugin.getImageDescriptor("no_such_key").getImageData(100);
        ImageData database = CoderUIPlugin.getImageDescriptor(Images.DATABASE).getImageData(100);

        assertEquals(16, missing.width);
        assertEquals(0, missing.getAlpha(8, 8));
        assertEquals(255, database.getAlpha(8, 8));
    }
}
