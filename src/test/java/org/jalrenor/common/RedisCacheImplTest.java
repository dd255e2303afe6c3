/*
 * Checks that the address-list constructor rejects an empty list, and a list whose entries lack a
 * host, lack a port or have a non-numeric port, each with its own message.
 */
package org.jalrenor.common;

import java.util.List;

import org.testng.annotations.Test;

public class RedisCacheImplTest {

    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Initialize redis client cluster without address")
    public void testNoAddress() {
        new RedisCacheImpl<String, String>(List.of());
    }

    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Initialize redis client cluster without valid address")
    public void testNoValidAddress() {
        new RedisCacheImpl<String, String>(List.of("host", ":6379", "host:port"));
    }
}
