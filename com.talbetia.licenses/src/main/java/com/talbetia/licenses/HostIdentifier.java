package com.talbetia.licenses;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base class for identifying a host that a license is allowed to run on. The corresponding {@link HostIdentifierFactory
 * factory} must be registered by {@link License#registerHostIdentifierFactory(HostIdentifierFactory)}.
 *
 */
public abstract class HostIdentifier {

    /**
     * Keys are trimmed once at construction and are exposed only through an unmodifiable view.
     */
    private final List<String> m_keys;

    HostIdentifier(final String... keys) {
        // A null array or a null key throws NullPointerException.
        m_keys = Stream.of(keys).map(String::trim).collect(Collectors.toList());
    }

    protected List<String> getKeys() {
        return Collections.unmodifiableList(m_keys);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_keys == null) ? 0 : m_keys.hashCode());
        return result;
    }

    /**
     * Equal only for the same concrete class with equal keys in the same order. ["a","b"] and
     * ["b","a"] are not equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        HostIdentifier other = (HostIdentifier)obj;
        return Objects.equals(m_keys, other.m_keys);
    }


    /**
     * Joins keys with "," and no escaping. HostIdentifierFactory.create(String) splits on the same
     * character, so a key containing a comma comes back as two keys.
     */
    String asString() {
        return m_keys.stream().collect(Collectors.joining(","));
    }

    /**
     *
     * @return <code>true</code> if this host info does match the one passed in the constructor
     */
    public abstract boolean checkHost();

    /** A new or a singleton instance of a {@link HostIdentifierFactory} instance. */
    public abstract HostIdentifierFactory<? extends HostIdentifier> getFactory();

    @Override
    public String toString() {
        return asString();
    }

}
