package com.talbetia.licenses;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Common base class for {@link LicenseBuilder} and {@link DerivedLicenseBuilder}.
 *
 *
 * @param <T> the implementing type to enable fluent builder methods
 */
abstract class AbstractLicenseBuilder<T extends AbstractLicenseBuilder<T>> {

    /**
     * The defaults below apply unless a setter overrides them. The constructor sets users and
     * consumers to 0 for types without the Server feature.
     */
    final LicenseTypes m_type;

    final String m_customer;

    String m_company = "";

    List<String> m_allowedUsers = new ArrayList<>();

    int m_maximumUsers = 5;

    int m_maximumConsumers = 20;

    int m_maximumCores = 8;

    Period m_userInactivityPeriod = License.DEFAULT_USER_INACTIVITY_PERIOD;

    /**
     * One year from the day the builder is created, not from when the license is built.
     */
    LocalDate m_expirationDate = LocalDate.now().plusYears(1);

    String m_comment = "";

    Map<Class<? extends HostIdentifier>, HostIdentifier> m_hostIdentifiers = new HashMap<>();

    String m_knimeId = "";

    Period m_gracePeriod = License.DEFAULT_GRACE_PERIOD;

    Period m_warningPeriod = License.DEFAULT_WARNING_PERIOD;

    /**
     * License format version written into the license. DerivedLicenseBuilder replaces it with the
     * master's version.
     */
    int m_licenseVersion = License.CURRENT_LICENSE_VERSION;

    /**
     * A license type without LicenseFeatures.Server starts with 0 users and 0 consumers. Later
     * setter calls can still raise these values.
     */
    protected AbstractLicenseBuilder(final LicenseTypes licenseType, final String company, final String customer) {
        m_type = licenseType;
        m_company = company;
        m_customer = customer;

        if (!licenseType.getFeatures().contains(LicenseFeatures.Server)) {
            m_maximumUsers = 0;
            m_maximumConsumers = 0;
        }
    }

    /**
     * Every setter uses this unchecked cast to return the concrete builder. It holds only while
     * each subclass passes itself as T.
     */
    public T licenseVersion(final int version) {
        m_licenseVersion = version;
        return (T)this;
    }

    /**
     * Sets the list of allowed user names. If no list is set, there are no
     * restrictions.
     *
     * @param userNames
     *            the names of the users permitted to execute
     * @return this license builder
     */
    public T allowedUsers(final Collection<String> userNames) {
        // Replaces any earlier list. Names are lowercased with Locale.US so the result does not
        // depend on the default locale. For example, "IVAN" becomes "ivan" even under a Turkish
        // locale. A null collection or a null name throws NullPointerException.
        m_allowedUsers = userNames.stream().map(u -> u.toLowerCase(Locale.US)).collect(Collectors.toList());
        return (T)this;
    }

    /**
     * Sets the maximum number of users allowed to use the software in a network
     * environment. If no number is set, the default is 5.
     *
     * @param number
     *            the maximum number of users
     * @return this {@link LicenseBuilder}
     */
    public T maximumUsers(final int number) {
        m_maximumUsers = number;
        return (T)this;
    }

    /**
     * Sets the maximum number of users allowed to use KNIME nodes with a remote
     * executor in a network environment. If no number is set, the default is 20.
     *
     * @param number
     *            the maximum number of consumers
     * @return this {@link LicenseBuilder}
     */
    public T maximumConsumers(final int number) {
        m_maximumConsumers = number;
        return (T)this;
    }

    /**
     * Sets the maximum number of cores permitted to execute.
     *
     * @param number
     *            the maximum number of cores.
     * @return this {@link LicenseBuilder}
     */
    public T maximumCores(final int number) {
        m_maximumCores = number;
        return (T)this;
    }

    /**
     * Sets the inactivity period when a user's license runs out.
     *
     * @param period
     *            the inactivity period
     * @return this {@link LicenseBuilder}
     */
    public T userInactivityPeriod(final Period period) {
        m_userInactivityPeriod = period;
        return (T)this;
    }

    /**
     * Sets the license's expiration date. In case of a subscription
     * license's, the expiration date marks the expiration of the subscription
     * period, while the building of the license sets the start date.
     * If not set, the default is one year.
     *
     * @param date
     *            the expiration date
     * @return this {@link LicenseBuilder}
     */
    public T expirationDate(final LocalDate date) {
        m_expirationDate = date;
        return (T)this;
    }

    /**
     * Sets the comment for the license.
     *
     * @param comment
     *            the license comment
     * @return this {@link LicenseBuilder}
     */
    public T comment(final String comment) {
        m_comment = comment;
        return (T)this;
    }

    /**
     * Bind the license to specific host environments. To register a new host identifier type, use
     * {@link License#registerHostIdentifierFactory(HostIdentifierFactory)}.
     *
     *
     * @param hostId a {@link HostIdentifier}
     * @return this {@link LicenseBuilder}
     */
    public T allowedHostIdentifier(final HostIdentifier hostId) {
        // Cannot use containsKey as we need isAssignableFrom (if sub class instance is passed)
        if (License.hostIdentifierFactories.stream()
            .noneMatch(f -> f.getHostIdentifierClass().isAssignableFrom(hostId.getClass()))) {
            // Thrown before the map is touched, so a rejected identifier leaves the builder
            // unchanged.
            throw new IllegalArgumentException("Host identifier type (" + hostId.getClass().getSimpleName()
                + ") not supported by the license. " + "It might need to be 'registered' first.");
        }
        // However, map.contains does contain the exact class only so we can store different instances of sub
        // classes
        // but if another instance with the "same" class is given, throw also an Exception here
        if (m_hostIdentifiers.containsKey(hostId.getClass())) {
            throw new IllegalArgumentException("A host identifier of the given class (" + hostId.getClass().getSimpleName()
                + ") is already present.");
        }
        // An identifier with no keys is not stored. It adds no restriction, and a later identifier
        // of the same class is still accepted.
        if (!hostId.getKeys().isEmpty()) {
            m_hostIdentifiers.put(hostId.getClass(), hostId);
        }
        return (T)this;
    }

    /**
     * Sets the KNIME user ID if binding the license to a specific KNIME user account.
     * @param id the KNIME user ID, <code>null</code> is treated as an empty ID
     * @return this {@link LicenseBuilder}
     */
    public T knimeId(final String id) {
        m_knimeId = id == null ? "" : id;
        return (T)this;
    }

    /**
     * Sets the grace period when a license expires i.e., the period until which the warning is displayed
     * and the software will still be executable.
     *
     * @param period
     *            the grace period
     * @return this {@link LicenseBuilder}
     */
    public T gracePeriod(final Period period) {
        this.m_gracePeriod = period;
        return (T)this;
    }

    /**
     * Sets the warning period when a license expires i.e., the period in which a warning is displayed
     * before going into grace period.
     *
     * @param period
     *            the warning period
     * @return this {@link LicenseBuilder}
     */
    public T warningPeriod(final Period period) {
        this.m_warningPeriod = period;
        return (T)this;
    }

}
