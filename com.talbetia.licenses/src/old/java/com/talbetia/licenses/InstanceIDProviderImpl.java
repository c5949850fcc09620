/*
 * Returns the running KNIME installation's instance ID on request, taken straight from
 * KNIMEConstants.
 */
package com.talbetia.licenses;

import org.knime.core.node.KNIMEConstants;

class InstanceIDProviderImpl implements InstanceIDProvider {

    /** {@inheritDoc} */
    @Override
    public String getKNIMEInstanceID() {
        return KNIMEConstants.getKNIMEInstanceID();
    }

}
