package io.toro.coder.ui;

import java.net.URL;
import java.util.Map;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

/**
 * Images and colours of the IDE. An image key names icons/&lt;key&gt;.png, read through this class's
 * own resources; a key without art gets the blank placeholder. Images are held by JFace's shared
 * resource manager, which hands out one image per equal descriptor, and colours by its colour
 * registry.
 */
public final class CoderUIPlugin {

    public static final String PLUGIN_ID = "io.toro.coder.database.ui";

    static final String PLACEHOLDER = "placeholder";

    private static final Map<String, RGB> DEFAULT_COLORS = Map.of(
            "CODER_COLOR_STRING", new RGB(42, 0, 255),
            "CODER_COLOR_NUMBER", new RGB(0, 128, 0),
            "CODER_COLOR_SQL_KEYWORD", new RGB(127, 0, 85));

    private CoderUIPlugin() {
    }

    public static ImageDescriptor getImageDescriptor(String key) {
        URL url = CoderUIPlugin.class.getResource("/icons/" + key + ".png");
        if (url == null) {
            url = CoderUIPlugin.class.getResource("/icons/" + PLACEHOLDER + ".png");
        }
        return ImageDescriptor.createFromURL(url);
    }

    public static ImageDescriptor getDisabledImageDescriptor(String key) {
        return ImageDescriptor.createWithFlags(getImageDescriptor(key), SWT.IMAGE_DISABLE);
    }

    public static Image getImage(String key) {
        return getImage(getImageDescriptor(key));
    }

    /**
     * Must be called on the UI thread. Equal descriptors give the same image, which lives as long
     * as the display.
     */
    public static Image getImage(ImageDescriptor descriptor) {
        return JFaceResources.getResources().create(descriptor);
    }

    /**
     * Keys without a default colour and not registered elsewhere give null, the control's own
     * colour.
     */
    public static Color getColor(String key) {
        ColorRegistry registry = JFaceResources.getColorRegistry();
        if (!registry.hasValueFor(key) && DEFAULT_COLORS.containsKey(key)) {
            registry.put(key, DEFAULT_COLORS.get(key));
        }
        return registry.get(key);
    }
}
