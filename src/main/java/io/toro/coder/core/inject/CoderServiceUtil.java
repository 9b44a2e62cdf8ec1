package io.toro.coder.core.inject;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Looks services up in the OSGi service registry.
 */
public final class CoderServiceUtil {

    private CoderServiceUtil() {
    }

    /**
     * Returns the highest ranked service registered under the type; throws IllegalStateException
     * when there is none or when this class runs outside a started bundle.
     */
    public static <T> T getBundleService(Class<T> type) {
        Bundle bundle = FrameworkUtil.getBundle(CoderServiceUtil.class);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        ServiceReference<T> reference = context == null ? null : context.getServiceReference(type);
        T service = reference == null ? null : context.getService(reference);
        if (service == null) {
            throw new IllegalStateException("No " + type.getName() + " service is registered");
        }
        return service;
    }
}
