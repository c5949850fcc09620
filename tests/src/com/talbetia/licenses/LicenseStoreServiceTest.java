package com.talbetia.licenses;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class LicenseStoreServiceTest {

    @Test
    void defaultStoreComesFromTheDeclarativeService() {
        assertNotNull(LicenseStore.getDefaultStore());
    }
}
