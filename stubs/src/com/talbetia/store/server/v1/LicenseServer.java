// Stand-in for the vendor's store API (not the real product): the store's licence resource, used
// through a JAX-RS client proxy with basic authentication.
package com.talbetia.store.server.v1;

import java.util.Collection;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The store's licences: <code>GET v1/licenses?user=U&amp;mac=M1&amp;mac=M2&amp;instance=I</code>
 * below the store's address answers a JSON array of {@link LicenseInfo}.
 */
@Path("v1")
public interface LicenseServer {

    /**
     * @param user the store login
     * @param macAddresses the MAC addresses of the host
     * @param instanceID the ID of the installation
     * @return the user's licences for this host and installation
     */
    @GET
    @Path("licenses")
    @Produces(MediaType.APPLICATION_JSON)
    Collection<LicenseInfo> getLicense(@QueryParam("user") String user,
        @QueryParam("mac") Set<String> macAddresses, @QueryParam("instance") String instanceID);
}
