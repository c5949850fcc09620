package com.talbetia.licenses;

import java.util.Optional;

/**
 * Exception which is thrown if a feature is missing a valid license. The exception can give the {@link License} that was
 * not valid and will offer a message describing the reason for the invalidity.
 *
 */
public class LicenseException extends Exception {

    /**
     * A fixed serialVersionUID keeps the serialized form compatible across recompilations.
     */
    private static final long serialVersionUID = -6039727229111458475L;

    /**
     * The license is not serialized with the exception. After deserialization this field is null
     * and getLicense returns an empty Optional.
     */
    private final transient License m_license;

    /**
     * Creates a new license exception with a given message.
     *
     * @param message the message
     */
    public LicenseException(final String message) {
        super(message);
        m_license = null;
    }

    /**
     * Creates a new license exception with a given message and a cause.
     *
     * @param message the message
     * @param cause the cause
     */
    public LicenseException(final String message, final Throwable cause) {
        super(message, cause);
        m_license = null;
    }

    /**
     * Creates a new license exception with a given message and an invalid license.
     *
     * @param message the message
     * @param license the invalid license, which will then be available through {@link #getLicense()}
     */
    public LicenseException(final String message, final License license) {
        super(message);
        m_license = license;
    }

    /**
     * Creates a new license exception with a given message, a cause and an invalid license.
     *
     * @param message the message
     * @param cause the cause
     * @param license the invalid license, which will then be available through {@link #getLicense()}
     */
    public LicenseException(final String message, final Throwable cause, final License license) {
        super(message, cause);
        m_license = license;
    }

    /**
     * @return the invalid license if available
     */
    public Optional<License> getLicense() {
        // The message-only and message-and-cause constructors leave this null, which gives an
        // empty Optional.
        return Optional.ofNullable(m_license);
    }

}
