/*
 * Supplies the EC2 private IP address, instance ID and product codes that the AWS host checks
 * compare against. getInstance picks an implementation on its first call and keeps it for every
 * later call. If the SDK's metadata class loads, calls go to EC2MetadataUtils; otherwise a warning
 * is logged and empty values are returned.
 */
package com.talbetia.licenses;

import com.amazonaws.util.EC2MetadataUtils;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstracts the access to AWS instance details. If the AWS SDK is not available, empty details are returned.
 *
 */
abstract class AWSDetailProvider {

    abstract String getPrivateIpAddress();

    abstract String getInstanceId();

    abstract List<String> getProductCodes();

    /**
     * Null until the first getInstance call, then the provider shared by all callers.
     */
    private static AWSDetailProvider instance;

    /**
     * Synchronized so that concurrent first calls create only one provider.
     */
    static synchronized AWSDetailProvider getInstance() {
        if (instance == null) {
            try {
                // Probing by name turns a missing SDK into a ClassNotFoundException, which the
                // catch below handles before the SDK-backed subclass is created.
                Class.forName("com.amazonaws.util.EC2MetadataUtils");
                instance = new AwsSDKDetailProvider();
            } catch (final ClassNotFoundException e) {
                Logger.getLogger(AWSDetailProvider.class.getName()).log(Level.WARNING,
                    "No AWS SDK installed, license manager is not able to verify AWS signatures", e);
                instance = new NoopDetailProvider();
            }
        }

        return instance;
    }

    private static class AwsSDKDetailProvider extends AWSDetailProvider {

        @Override
        String getPrivateIpAddress() {
            return EC2MetadataUtils.getPrivateIpAddress();
        }

        @Override
        String getInstanceId() {
            return EC2MetadataUtils.getInstanceId();
        }

        @Override
        List<String> getProductCodes() {
            return EC2MetadataUtils.getProductCodes();
        }

    }

    private static class NoopDetailProvider extends AWSDetailProvider {

        @Override
        String getPrivateIpAddress() {
            return "";
        }

        @Override
        String getInstanceId() {
            return "";
        }

        @Override
        List<String> getProductCodes() {
            // Empty values rather than null, so callers get no addresses, ID or codes on hosts
            // without the SDK.
            return Collections.emptyList();
        }

    }
}
