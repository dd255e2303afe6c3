/*
 * Builds a Redis cluster client from a collection of "host:port" strings and holds it in
 * jedisCluster until close() releases it. The constructors all funnel into the three-argument one,
 * which parses each address through getHostAndPort, silently drops entries that fail parsing, and
 * fails fast when nothing usable remains. SSL use and the socket factory go into a
 * DefaultJedisClientConfig shared by all nodes. The LazyCache operations all throw
 * UnsupportedOperationException.
 */
package org.jalrenor.common;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

public class RedisCacheImpl<K, V> implements LazyCache<K, V>, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(RedisCacheImpl.class);
    /**
     * Package-private; assigned once, at the end of a successful constructor run, and read by
     * close().
     */
    JedisCluster jedisCluster;

    /**
     * Creates a new JedisCluster object associated with the given set of host and port as cluster and/or
     * single redis nodes
     */
    @SuppressWarnings("WeakerAccess")
    public RedisCacheImpl(@Nonnull final Collection<String> addresses, final boolean useSSL, final SSLSocketFactory sslSocketFactory) {
        // Rejects an empty collection before any parsing; a null collection fails here with a
        // NullPointerException from isEmpty().
        if (addresses.isEmpty()) {
            throw new IllegalArgumentException("Initialize redis client cluster without address");
        }
        log.debug("Initialize redis client cluster {}", addresses);
        // Unparseable entries become empty Optionals and are filtered out, so ["a:6379", "b"]
        // yields a one-node set rather than an error.
        Set<HostAndPort> jedisHostAndPorts = addresses.stream()
                .map(this::getHostAndPort)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());

        // Reached when every entry was dropped by getHostAndPort, e.g. ["b", ":6379"], giving a
        // message distinct from the empty-input case.
        if (jedisHostAndPorts.isEmpty()) {
            throw new IllegalArgumentException("Initialize redis client cluster without valid address");
        }

        // A socket factory is always set, falling back to the JVM default factory when none is
        // passed, whether or not useSSL is true.
        DefaultJedisClientConfig.Builder configBuilder = DefaultJedisClientConfig.builder().ssl(useSSL);
        if (sslSocketFactory != null) {
            configBuilder.sslSocketFactory(sslSocketFactory);
        }
        else {
            configBuilder.sslSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        }
        jedisCluster = new JedisCluster(jedisHostAndPorts, configBuilder.build());
    }

    /**
     * @param addresses host and port as cluster, example, "host1:port1" or single redis node, "host:port"
     */
    @SuppressWarnings("WeakerAccess")
    public RedisCacheImpl(@Nonnull final Collection<String> addresses, final boolean useSSL) {
        // Passing null selects the JVM default SSL socket factory in the main constructor.
        this(addresses, useSSL, null);
    }

    /**
     * @param addresses host and port as cluster, example, "host1:port1" or single redis node, "host:port"
     */
    @SuppressWarnings("WeakerAccess")
    public RedisCacheImpl(@Nonnull final Collection<String> addresses) {
        // SSL is off, and the default socket factory is still configured.
        this(addresses, false, null);
    }

    /**
     * Convert an address into a HostAndPort
     *
     * @param address address to be converted, format: host:port
     */
    private Optional<HostAndPort> getHostAndPort(final String address) {
        if (StringUtils.isBlank(address)) {
            return Optional.empty();
        }
        // Splits on every colon, so "host:" gives one part (trailing empty strings are dropped)
        // and "::1:6379" gives several; both are rejected by the length check.
        String[] split = address.split(":");
        if (split.length != 2) {
            log.debug("Could not extract address and port from {}", address);
            return Optional.empty();
        }
        if (StringUtils.isBlank(split[0])) {
            log.debug("Could not extract host from {}", address);
            return Optional.empty();
        }
        // isNumeric rejects an empty port, signs and spaces, but not size, so "h:99999999999"
        // passes here and parseInt then throws NumberFormatException out of the constructor.
        if (!StringUtils.isNumeric(split[1])) {
            log.debug("Could not extract port from {}", address);
            return Optional.empty();
        }
        return Optional.of(new HostAndPort(split[0], Integer.parseInt(split[1])));
    }

    @Override
    public void close() throws Exception {
        // The null check lets close() run without error even when jedisCluster was never assigned.
        if (jedisCluster != null) {
            jedisCluster.close();
        }
    }


    @Override
    public Optional<V> value(K key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public V valueFromCache(K lookup) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<K, Optional<V>> getValues(Collection<K> keys) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(K key, V value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<K, V> entries) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void limitCachingToCurrentThread() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void invalidateAll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean invalidate(K k) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void invalidate(Collection<K> k) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LazyCache<K, V> prefetch() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<K, V> asMap() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeCachingLimit(Class clazz) {
        throw new UnsupportedOperationException();
    }
}
