// Stand-in for the vendor's store API (not the real product): the JSON provider for the store's
// client proxy; Jackson's JAX-RS provider does the work, collections included.
package com.talbetia.store.server.providers;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

/**
 * Reads and writes JSON, e.g. collections of beans, with Jackson; fields it does not know are ignored.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class JacksonListSerializer extends JacksonJsonProvider {

    /** Constructor */
    public JacksonListSerializer() {
        super(new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false));
    }
}
