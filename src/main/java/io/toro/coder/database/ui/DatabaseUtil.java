/*
 * Maps a database type and status to the icon and display label the database UI shows. The type
 * chooses a base image, and the status may add a top-right overlay on it.
 */
package io.toro.coder.database.ui;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.util.OverlayImageDescriptor;
import io.toro.martini.database.Database;

import org.eclipse.swt.graphics.Image;

/**
 * Being abstract with a private constructor means this class is never instantiated, so callers use
 * only its static helpers.
 */
public abstract class DatabaseUtil {

    private DatabaseUtil() {
    }

    /**
     * Falls back to the "database" image when the type is null or is not one of the four listed
     * types. A null status, or any status other than ERROR, STARTED or STOPPED, adds no overlay.
     * For example, MONGODB with STARTED gives the "mongodb" image with "started_overlay" at top
     * right.
     */
    public static Image getDatabaseImage(Database.Type type, Database.Status status) {
        Image base = null;
        if (type != null) {
            switch (type) {
                case CASSANDRA:
                    base = CoderUIPlugin.getImage("cassandra");
                    break;
                case JDBC:
                    base = CoderUIPlugin.getImage("jdbc");
                    break;
                case MONGODB:
                    base = CoderUIPlugin.getImage("mongodb");
                    break;
                case REDIS:
                    base = CoderUIPlugin.getImage("redis");
                    break;
                default:
                    base = CoderUIPlugin.getImage("database");
            }
        } else {
            base = CoderUIPlugin.getImage("database");
        }

        OverlayImageDescriptor.Builder overlayBuilder = new OverlayImageDescriptor.Builder(base);
        if (status != null) {
            switch (status) {
                case ERROR:
                    overlayBuilder.topRight(CoderUIPlugin.getImageDescriptor("error_overlay"));
                    break;
                case STARTED:
                    overlayBuilder.topRight(CoderUIPlugin.getImageDescriptor("started_overlay"));
                    break;
                case STOPPED:
                    overlayBuilder.topRight(CoderUIPlugin.getImageDescriptor("stopped_overlay"));
                    break;
                default:
                    break;
            }
        }

        // The builder always wraps the base image, so a result is built even when no overlay was
        // added.
        return CoderUIPlugin.getImage(overlayBuilder.build());
    }

    /**
     * JDBC and MONGODB get fixed spellings, while CASSANDRA, REDIS and UNRECOGNIZED are prettified
     * from the enum constant. A null type, or any other constant, returns null, which the caller
     * must handle.
     */
    public static String getDatabaseLabel(Database.Type type) {
        String label = null;
        if (type != null) {
            switch (type) {
                case CASSANDRA:
                    label = StringUtil.prettifyEnum(type);
                    break;
                case JDBC:
                    label ="JDBC";
                    break;
                case MONGODB:
                    label = "MongoDB";
                    break;
                case REDIS:
                    label = StringUtil.prettifyEnum(type);
                    break;
                case UNRECOGNIZED:
                    label = StringUtil.prettifyEnum(type);
                    break;
                default:
                    break;
            }
        }

        return label;
    }
}
