/*
 * Pairs a HostIdentifier subclass with a constructor function, an internal name and a display
 * label. It builds instances of that subclass from keys given as an array, a collection or one
 * comma-separated string. Every create overload ends in the same constructor function.
 */
package com.talbetia.licenses;

import java.util.Collection;
import java.util.function.Function;

/**
 * Creates {@link HostIdentifier} instances from their keys.
 *
 * @param <H> specific host identifier sub class
 */
public class HostIdentifierFactory<H extends HostIdentifier> {
    private Class<H> m_clazz;
    private Function<String[], H> m_instanceCreator;
    private String m_name;
    private String m_label;

    HostIdentifierFactory(final Class<H> clazz, final Function<String[], H> instanceCreator, final String name,
        final String label) {
        m_clazz = clazz;
        m_instanceCreator = instanceCreator;
        m_name = name;
        m_label = label;
    }

    /**
     * License builders test this with isAssignableFrom, so one registered factory also admits
     * instances of subclasses of this class.
     */
    public Class<H> getHostIdentifierClass(){
        return m_clazz;
    }

    String getName() {
        return m_name;
    }

    /**
     * @return the human readable label of the host identifier type
     */
    public String getLabel() {
        return m_label;
    }

    public H create(final String... keys) {
        return m_instanceCreator.apply(keys);
    }

    public H create(final Collection<String> keys) {
        return m_instanceCreator.apply(keys.toArray(new String[keys.size()]));
    }

    public H create(final String keys) {
        // Inverse of the comma join in HostIdentifier.asString: "i-1 , i-2" gives the keys "i-1"
        // and "i-2" after trimming.
        final String[] arr = keys.split(",");
        for (int i = 0; i < arr.length; i++) {
            arr[i] = arr[i].trim();
        }
        return m_instanceCreator.apply(arr);
    }
}
