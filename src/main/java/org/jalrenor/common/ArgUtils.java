/*
 * Argument checks that return their input when a condition holds and throw
 * IllegalArgumentException with the caller's message otherwise. Most checks build a predicate and
 * pass it to requireSatisfies. requireMaxLength, requireBasicNameCharacters and the requireNullOr*
 * checks let null through, while the numeric, blank, pattern and non-null checks reject it.
 * Helpers for JSON-object detection and field-by-field equality sit alongside.
 */
package org.jalrenor.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Method names: Start with 'require*'.
 * Method behavior: Throw IllegalArgumentException if requirement is not met.
 * Return the input if requirements are met.
 * <p>
 * Important: In case of where the expected value is 'null', the calling code should handle that case beforehand
 */
@SuppressWarnings("unused")
public abstract class ArgUtils {

    private ArgUtils() {
    }

    private static final ObjectMapper objectMapper = new ObjectMapper();


    @Nonnull
    public static String requireMatches(String value, @Nonnull Pattern pattern, String message) {
        // Null fails before any matching is done; matches() needs the whole string to fit, so
        // "ab1" fails against [a-z]+.
        return requireSatisfies(value, v -> (v != null) && pattern.matcher(v).matches(), message);
    }

    @Nonnull
    public static String requireNonBlank(String value, String message) {
        return ArgUtils.requireSatisfies(value, StringUtils::isNotBlank, message);
    }

    /**
     * The predicate rejects null before the return unboxes to long, so null gives
     * IllegalArgumentException, not NullPointerException; the other overloads that return a
     * primitive work the same way.
     */
    public static long requirePositive(Long value, String message) {
        return requireSatisfies(value, v -> (v != null) && (v > 0), message);
    }

    public static float requirePositive(Float value, String message) {
        return requireSatisfies(value, v -> (v != null) && (v > 0), message);
    }

    public static int requirePositive(Integer value, String message) {
        return requireSatisfies(value, v -> (v != null) && (v > 0), message);
    }

    public static Long requireNullOrNonNegative(Long value, String message) {
        return requireSatisfies(value, v -> (v == null || v >= 0L), message);
    }

    public static long requireNonNegative(Long value, String message) {
        return requireSatisfies(value, v -> (v != null) && (v >= 0), message);
    }

    public static int requireNonNegative(Integer value, String message) {
        return requireSatisfies(value, v -> (v != null) && (v >= 0), message);
    }

    public static String requireMaxLength(String value, int maxLength, String message) {
        // Null passes; a limit of 3 accepts "abc" and rejects "abcd".
        return requireSatisfies(value, v -> (v == null) || (v.length() <= maxLength), message);
    }

    public static String requireBasicNameCharacters(String value, String message) {
        // The * lets an empty string pass; any character outside the set, such as "/", fails.
        return requireSatisfies(value, v -> (v == null) || (v.matches("[-a-zA-Z0-9._ ]*")), message);
    }

    public static String requireNullOrJson(String value, String message) {
        return requireSatisfies(value, ArgUtils::isNullOrJson, message);
    }

    /**
     * Null is valid but empty text is not; other text must parse to a top-level JSON object, so
     * "{}" passes while "[1]" or a parse error gives false.
     */
    public static boolean isNullOrJson(String str) {
        if (str == null) {
            return true;
        }

        if (str.isEmpty()) {
            return false;
        }

        try {
            return objectMapper.readTree(str).isObject();
        } catch (IOException e) {
            return false;
        }
    }

    public static <T> T requireNonNull(T value, String message) {
        return requireSatisfies(value, Objects::nonNull, message);
    }

    /**
     * Every match is collected rather than stopping early, so the message reports the count, e.g.
     * "(found 2 matching values)"; an empty array throws with 0.
     */
    public static <T> T requireExactlyOne(T[] values, Predicate<T> predicate, String message) {
        List<T> result = Stream.of(values)
                .filter(predicate)
                .collect(Collectors.toList());

        if (result.size() != 1) {
            throw new IllegalArgumentException(message + " (found " + result.size() + " matching values)");
        }

        return result.get(0);
    }

    public static <V> V requireSatisfies(V value, Predicate<V> predicate, String message) {
        if (!predicate.test(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    @SafeVarargs
    public static <T> T[] arrayOf(T... array) {
        return array;
    }

    /**
     * True only if every extractor yields equal values under areEqual; an empty extractor
     * collection gives true.
     */
    public static <T> boolean isObjectEquals(T o1, T o2, Collection<Function<T, Object>> valueExtractors) {
        return valueExtractors.stream().allMatch(extractor -> areEqual(extractor.apply(o1), extractor.apply(o2)));
    }

    /**
     * Values of different runtime classes never compare equal, so an ArrayList and a LinkedList
     * with the same items differ. Collections of the same class use mutual containsAll, which
     * ignores order and duplicate counts: [a, a, b] equals [b, a].
     */
    public static <T> boolean areEqual(T o1, T o2) {
        if (o1 == null) {
            return o2 == null;
        } else if (o2 == null) {
            return false;
        } else if (!o1.getClass().equals(o2.getClass())) {
            return false;
        } else if (o1 instanceof Collection) {
            return (((Collection<?>) o1).containsAll((Collection<?>) o2) && ((Collection<?>) o2).containsAll((Collection<?>) o1));
        }
        return o1.equals(o2);
    }

    /**
     * isInstance makes null fail and lets subclasses of clazz pass.
     */
    public static <T> T requireType(Object object, Class<T> clazz, String message) {
        if (!clazz.isInstance(object)) {
            throw new IllegalArgumentException(message);
        }

        return clazz.cast(object);
    }

    public static String requireHttpHttpsUrl(String url, String message) {
        return requireSatisfies(url, value -> {
            try {
                URL aUrl = new URL(value);
                if ("http".equals(aUrl.getProtocol()) || "https".equals(aUrl.getProtocol())) {
                    return true;
                }
                return false;
            } catch (MalformedURLException e) {
                return false;
            }
        }, message);
    }
}
