/*
 * Supplies the instance ID by delegating directly to KNIMEConstants.getKNIMEInstanceID.
 */
package com.talbetia.licenses.internal;

import com.talbetia.licenses.InstanceIDProvider;

import org.knime.core.node.KNIMEConstants;

public class InstanceIDProviderImpl implements InstanceIDProvider {

	@Override
	public String getKNIMEInstanceID() {
		return KNIMEConstants.getKNIMEInstanceID();
	}
}
