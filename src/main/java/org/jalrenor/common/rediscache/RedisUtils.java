/*
 * Turns a collection of "host:port" strings into a Jedis cluster client. Each entry is parsed into
 * a HostAndPort, and entries that cannot be parsed are logged at debug level and dropped.
 * Construction fails if nothing usable remains. The connection config then always gets a socket
 * factory, either the caller's or the JVM default.
 */
package org.jalrenor.common.rediscache;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLSocketFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

@Slf4j
final class RedisUtils {

    static JedisCluster getRedisCluster(Collection<String> addresses, boolean useSSL, SSLSocketFactory sslSocketFactory) {
        if (addresses.isEmpty()) {
            throw new IllegalArgumentException("Initialize redis client cluster without address");
        }
        log.debug("Initialize redis client cluster {}", addresses);
        // Collecting into a set merges repeated entries, so ["a:6379", "a:6379", " "] yields a
        // single node.
        Set<HostAndPort> jedisHostAndPorts =
                addresses.stream().map(RedisUtils::getHostAndPort).filter(Optional::isPresent).map(Optional::get).collect(
                        Collectors.toSet());
        if (jedisHostAndPorts.isEmpty()) {
            throw new IllegalArgumentException("Initialize redis client cluster without valid address");
        }
        DefaultJedisClientConfig.Builder configBuilder = DefaultJedisClientConfig.builder().ssl(useSSL);
        if (sslSocketFactory != null) {
            configBuilder.sslSocketFactory(sslSocketFactory);
        } else {
            // The factory is set even when useSSL is false.
            configBuilder.sslSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        }

        return new JedisCluster(jedisHostAndPorts, configBuilder.build());
    }

    private static Optional<HostAndPort> getHostAndPort(String address) {
        if (StringUtils.isBlank(address)) {
            return Optional.empty();
        }
        // Exactly one colon is allowed, so "h:1:2" or an IPv6 literal splits into more than two
        // parts and is rejected.
        final String[] split = address.split(":");
        if (split.length != 2) {
            log.debug("Could not extract address and port from {}", address);
            return Optional.empty();
        }
        if (StringUtils.isBlank(split[0])) {
            log.debug("Could not extract host from {}", address);
            return Optional.empty();
        }
        // isNumeric accepts only digits, so ports such as "-1", "+80" or "80a" are rejected before
        // parseInt runs.
        if (!StringUtils.isNumeric(split[1])) {
            log.debug("Could not extract port from {}", address);
            return Optional.empty();
        }
        return Optional.of(new HostAndPort(split[0], Integer.parseInt(split[1])));
    }

    private RedisUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
