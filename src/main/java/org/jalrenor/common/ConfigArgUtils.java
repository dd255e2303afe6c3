/*
 * Checks for config fields that let null through and otherwise delegate to ArgUtils, building the
 * message from the field name. The numeric checks share getMessage, the pattern check compiles
 * every regex, and the type checks verify element classes before casting the collection. The
 * getSystemPropertyOrValue overloads read a JVM system property through a parser and fall back to
 * the given default when the property is absent or fails to parse.
 */
package org.jalrenor.common;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Method names: Start with 'require*'.
 * <p>
 * Method behavior: Throw IllegalArgumentException if requirement is not met.
 * Return the input if requirements are met or the value is null.
 * <p>
 * Important: The use of this class is wherever this modular does not know anything about the validation requirements.
 * For instance, config attributes should use this class to validate input as the validation requirements are defined
 * in the config itself. This utility class is a simple way to do such validation.
 */
public abstract class ConfigArgUtils {

    private static final Logger log = LoggerFactory.getLogger(ConfigArgUtils.class);

    private ConfigArgUtils() {
    }

    public static Long requirePositive(Long value, String fieldName) {
        // Null means the field was not configured and is returned unchecked; the same early return
        // comes before each numeric check below.
        if (value == null) {
            return null;
        }
        return ArgUtils.requirePositive(value, getMessage(fieldName, value));
    }

    public static Integer requirePositive(Integer value, String fieldName) {
        if (value == null) {
            return null;
        }
        return ArgUtils.requirePositive(value, getMessage(fieldName, value));
    }

    public static List<String> requireLegalPatterns(List<String> value, String fieldName) {
        // Null and empty lists are returned untouched. Otherwise every pattern is compiled, and
        // the first PatternSyntaxException, e.g. from "[a-", makes the whole list fail with the
        // field name in the message.
        if (Objects.isNull(value) || value.isEmpty()) {
            return value;
        }
        return ArgUtils.requireSatisfies(value,
                patterns -> {
                    try {
                        patterns.forEach(Pattern::compile);
                        return true;
                    } catch (PatternSyntaxException e) {
                        log.debug("failed to compile regex. ", e);
                        return false;
                    }
                },
                fieldName + " contains an illegal regular expression");
    }

    /**
     * For field "timeout" and value -5 this gives "'timeout' must be a positive number. Got -5";
     * the non-negative checks reuse the same wording.
     */
    private static String getMessage(String fieldName, Number value) {
        return "'" + fieldName + "' must be a positive number. Got " + value;
    }

    public static Integer getSystemPropertyOrValue(String systemProp, Integer defaultValue) {
        return getSystemPropertyOrValue(systemProp, Integer::valueOf, defaultValue);
    }

    public static Long getSystemPropertyOrValue(String systemProp, Long defaultValue) {
        return getSystemPropertyOrValue(systemProp, Long::valueOf, defaultValue);
    }

    public static Boolean getSystemPropertyOrValue(String systemProp, Boolean defaultValue) {
        return getSystemPropertyOrValue(systemProp, Boolean::valueOf, defaultValue);
    }

    public static String getSystemPropertyOrValue(String systemProp, String defaultValue) {
        return getSystemPropertyOrValue(systemProp, Function.identity(), defaultValue);
    }

    private static <T> T getSystemPropertyOrValue(String sysProp,
                                                  Function<String, T> valueOf,
                                                  T defaultValue) {

        // containsKey separates an absent property, which returns the default silently, from a
        // present one whose parse failure is logged as a warning before falling back. Integer
        // "abc" falls back, while Boolean.valueOf never throws and turns any text other than
        // "true" (ignoring case) into false.
        if (System.getProperties().containsKey(sysProp)) {
            try {
                return valueOf.apply(System.getProperty(sysProp));
            } catch (Exception e) {
                log.warn("Invalid value '{}' of system property '{}', using the default {}", System.getProperty(sysProp), sysProp, defaultValue);
                return defaultValue;
            }
        }

        return defaultValue;
    }

    public static Integer requireNonNegative(Integer value, String fieldName) {
        if (value == null) {
            return null;
        }
        return ArgUtils.requireNonNegative(value, getMessage(fieldName, value));
    }

    public static Long requireNonNegative(Long value, String fieldName) {
        if (value == null) {
            return null;
        }
        return ArgUtils.requireNonNegative(value, getMessage(fieldName, value));
    }

    public static Float requirePositive(Float value, String fieldName) {
        if (value == null) {
            return null;
        }
        return ArgUtils.requirePositive(value, getMessage(fieldName, value));
    }

    /**
     * Parameters come predicate first, the reverse of the order in ArgUtils.requireSatisfies.
     */
    public static <T> T requireSatisfies(Predicate<T> predicate, T value, String message) {
        if (value == null) {
            return null;
        }
        return ArgUtils.requireSatisfies(value, predicate, message);
    }

    public static <T, R extends T> List<R> requireType(@Nonnull List<? extends T> entities, Class<R> clazz, String fieldName) {
        return requireType(entities, clazz, List.class, fieldName);
    }


    public static <T, R extends T> Set<R> requireType(@Nonnull Set<? extends T> entities, Class<R> clazz, String fieldName) {
        return requireType(entities, clazz, Set.class, fieldName);
    }

    private static <T, R extends T, C extends Collection<? extends T>, RC extends Collection<R>>
    RC requireType(C entities, Class<R> clazz, Class<RC> collectionClazz, String fieldName) {

        // Every element must be an instance of clazz, otherwise an IllegalStateException is thrown
        // rather than the IllegalArgumentException used elsewhere; on success the same collection
        // is returned as a cast, not a copy.
        if (entities.stream().anyMatch(e -> !clazz.isInstance(e))) {
            throw new IllegalStateException("All " + fieldName + " entities must be of instance " + clazz.getName());
        }
        return collectionClazz.cast(entities);
    }
}
