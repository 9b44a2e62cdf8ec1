/*
 * Draws a base image with an optional overlay that is aligned to the top and right edges, and
 * takes its size from the base. The Builder collects the base and the overlay and makes the
 * descriptor. Equality compares the base image by identity and the overlay by equals, and hashCode
 * follows the same rule.
 */
package io.toro.coder.ui.util;

import java.util.Objects;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * A base image with an optional overlay drawn in its top right corner. Descriptors of the same base
 * image and overlay are equal, so image caches keyed by descriptor hold one image for them.
 */
public final class OverlayImageDescriptor extends CompositeImageDescriptor {

    private final Image base;
    private final ImageDescriptor topRight;

    private OverlayImageDescriptor(Image base, ImageDescriptor topRight) {
        this.base = base;
        this.topRight = topRight;
    }

    @Override
    protected void drawCompositeImage(int width, int height) {
        drawImage(createCachedImageDataProvider(base), 0, 0);
        if (topRight != null) {
            CachedImageDataProvider overlay = createCachedImageDataProvider(topRight);
            // The overlay's right edge meets the composite's right edge: with a 16 pixel wide base
            // and a 7 pixel wide overlay, it is drawn at x = 16 - 7 = 9.
            drawImage(overlay, width - overlay.getWidth(), 0);
        }
    }

    @Override
    protected Point getSize() {
        return new Point(base.getBounds().width, base.getBounds().height);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OverlayImageDescriptor
                && ((OverlayImageDescriptor) obj).base == base
                && Objects.equals(((OverlayImageDescriptor) obj).topRight, topRight);
    }

    @Override
    public int hashCode() {
        // The identity hash matches the identity comparison of base in equals.
        return Objects.hash(System.identityHashCode(base), topRight);
    }

    public static class Builder {

        private final Image base;
        private ImageDescriptor topRight;

        public Builder(Image base) {
            this.base = base;
        }

        public Builder topRight(ImageDescriptor overlay) {
            this.topRight = overlay;
            return this;
        }

        public OverlayImageDescriptor build() {
            return new OverlayImageDescriptor(base, topRight);
        }
    }
}
