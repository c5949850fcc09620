package com.talbetia.licenses;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builder to create a license.
 */
@SuppressWarnings("unchecked")
abstract class AbstractLicenseBuilder<T extends AbstractLicenseBuilder<T>> {
    final LicenseTypes m_type;

    final String m_customer;

    String m_company = "";

    final List<String> m_allowedUsers = new ArrayList<>();

    int m_maximumClientUsers = 5;

    int m_maximumWebPortalUsers = 50;

    int m_maximumWebserviceUsers = 50;

    Period m_userInactivityPeriod = License.DEFAULT_USER_INACTIVITY_PERIOD;

    /**
     * The default expiry is one year after the builder is created, not after build.
     */
    LocalDate m_expirationDate = LocalDate.now().plusYears(1);

    String m_comment = "";

    Map<Class<? extends HostIdentifier>, HostIdentifier> m_hostIdentifiers = new HashMap<>();

    String m_knimeId = "";

    Period m_gracePeriod = License.DEFAULT_GRACE_PERIOD;

    Period m_warningPeriod = License.DEFAULT_WARNING_PERIOD;

    boolean m_serverUsageAllowed;

    /**
     * This default is replaced by licenseVersion or, for derived licenses, by the master's
     * version.
     */
    int m_licenseVersion = License.CURRENT_LICENSE_VERSION;

    /**
    * Create a new builder for the given license type.
    * @param licenseType the license type to be created.
    * @param company name of the company the license belongs to. Can be empty but mustn't be null
    * @param customer specific name of the user (single human being). Can be empty but mustn't be null
    */
   protected AbstractLicenseBuilder(final LicenseTypes licenseType, final String company,
       final String customer) {
        m_type = licenseType;
        m_company = company;
        m_customer = customer;
        m_serverUsageAllowed = !licenseType.getFeatures().contains(LicenseFeatures.Server);
    }

   /**
    * Sets the version of the license which allows to properly serialize or deserialize the
    * license in a compatible way.
    * @param version the license version
    * @return a builder for licences
    */
    public T licenseVersion(final int version) {
        m_licenseVersion = version;
        // This unchecked cast is sound only while every subclass passes itself as T, as
        // DerivedLicenseBuilder does.
        return (T) this;
    }

   /**
     * @param userNames of users allowed to use this client version.
     * @return a builder for licences
     */
    public T allowedUsers(final Collection<String> userNames) {
        // This replaces rather than adds to any previously set users.
        m_allowedUsers.clear();
        // Names are stored lower-cased with Locale.US so the result does not depend on the default
        // locale. A null collection or a null name throws.
        userNames.stream().forEach(u -> m_allowedUsers.add(u.toLowerCase(Locale.US)));
        return (T) this;
    }

    /**
     * @param number of users who are allowed to simultaneously access KAP via the client
     * @return a builder for licences
     */
    public T maximumClientUsers(final int number) {
        m_maximumClientUsers = number;
        return (T) this;
    }

    /**
     * @param number of users who are allowed to simultaneously access KAP via the web-portal
     * @return a builder for licences
     */
    public T maximumWebPortalUsers(final int number) {
        m_maximumWebPortalUsers = number;
        return (T) this;
    }

    /**
     * @param number of users who are allowed to simultaneously access KAP via the web-services
     * @return a builder for licences
     */
    public T maximumWebserviceUsers(final int number) {
        m_maximumWebserviceUsers = number;
        return (T) this;
    }

    /**
     * @param period after which a user becomes inactive
     * @return a builder for licences
     */
    public T userInactivityPeriod(final Period period) {
        m_userInactivityPeriod = period;
        return (T) this;
    }

    /**
     * @param date the license will be invalid at (only date is used, absolute time is ignored)
     * @return a builder for licences
     */
    public T expirationDate(final LocalDate date) {
        m_expirationDate = date;
        return (T) this;
    }

    /**
     * @param comment used when printing the license. For example as the name of the machine where the installation owning
     *            the license is running on.
     * @return a builder for licences
     */
    public T comment(final String comment) {
        m_comment = comment;
        return (T) this;
    }

    /**
     * @param hostId a host (retrieved from an {@link HostIdentifierFactory}).
     * @return a builder for licences
     */
    public T allowedHostIdentifier(final HostIdentifier hostId) {
        // The factory found here is not used; the lookup only rejects identifier types that no
        // registered factory's class accepts.
        License.hostIdentifierFactories.stream()
            .filter(f -> f.getHostIdentifierClass().isAssignableFrom(hostId.getClass()))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Host identifier type ("+hostId.getClass().getSimpleName()
                    +") not supported by the license. It might need to be 'registered' first."));

        // The key is the exact runtime class, so each class may be added once; a subclass instance
        // is a separate key.
        if (m_hostIdentifiers.containsKey(hostId.getClass())) {
            throw new IllegalArgumentException(
                "A host identifier of the given class ("+hostId.getClass().getSimpleName()+") is already present.");
        }
        // An identifier without keys is dropped silently, so a later identifier of the same class
        // is not rejected.
        if (!hostId.getKeys().isEmpty()) {
            m_hostIdentifiers.put(hostId.getClass(), hostId);
        }
        return (T) this;
    }

    /**
     * @param id the KNIME id, <code>null</code> is stored as an empty string
     * @return a builder for licences
     */
    public T knimeId(final String id) {
        m_knimeId = id == null ? "" : id;
        return (T) this;
    }

    /**
     * @param period time after expiration date that licensed build might still be used
     * @return a builder for licences
     */
    public T gracePeriod(final Period period) {
        m_gracePeriod = period;
        return (T) this;
    }

    /**
     * @param period the warning period
     * @return a builder for licences
     */
    public T warningPeriod(final Period period) {
        m_warningPeriod = period;
        return (T) this;
    }

    /**
     * @param allowed if server usage should be allowed
     * @return a builder for licences
     */
    public T serverUsageAllowed(final boolean allowed) {
        m_serverUsageAllowed = allowed;
        return (T) this;
    }


}
