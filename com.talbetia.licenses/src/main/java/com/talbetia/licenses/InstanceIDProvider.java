package com.talbetia.licenses;

/**
 * Interface to link the {@link License} class with an additional external source of an instance ID.
 *
 */
public interface InstanceIDProvider {

    /**
     * Returns the knime instance ID.
     *
     * @return the id or <code>null</code> if the id is not available
     */
    String getKNIMEInstanceID();
}
