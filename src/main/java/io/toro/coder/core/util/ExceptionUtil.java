package io.toro.coder.core.util;

import io.toro.coder.ui.CoderUIPlugin;

import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * An error status with one child per stack frame, so the details of a shown error list the
     * trace. A null message falls back to the exception's own description.
     */
    public static MultiStatus createMultiStatus(String message, Throwable exception) {
        IStatus[] frames = Arrays.stream(exception.getStackTrace())
                                 .map(frame -> new Status(IStatus.ERROR, CoderUIPlugin.PLUGIN_ID, frame.toString()))
                                 .toArray(IStatus[]::new);
        return new MultiStatus(CoderUIPlugin.PLUGIN_ID, IStatus.ERROR, frames,
                message == null ? exception.toString() : message, exception);
    }
}
