/*
 * Runs a small demo: a lazy cache over an in-memory map prints each fetch so a reader can see
 * which lookups reach the source, then merges two YAML documents and prints the result.
 */
import java.util.List;
import java.util.Map;

import org.jalrenor.common.LazyCache;
import org.jalrenor.common.LazyCacheImpl;
import org.jalrenor.common.YamlUtils;

/**
 * Calls the library as a caller does: a lazy cache in front of a "database", and a YAML merge.
 */
public class Example {

    public static void main(String[] args) {
        Map<Integer, String> database = Map.of(1, "alice", 2, "bob", 3, "carol");
        LazyCache<Integer, String> users = new LazyCacheImpl<>(
                id -> {
                    System.out.println("fetching " + id);
                    return database.get(id);
                },
                ids -> {
                    System.out.println("fetching many " + ids);
                    return Map.of(2, database.get(2), 3, database.get(3));
                },
                () -> database);
        System.out.println("user 1: " + users.value(1).orElse("none"));
        System.out.println("user 1 again: " + users.value(1).orElse("none"));
        // Key 1 was cached by the first lookup, so only 2 and 3 should reach the many-key fetch,
        // which answers with exactly those two.
        System.out.println("users 1-3: " + users.getValues(List.of(1, 2, 3)));

        String defaults = "server:\n  port: 8080\n  hosts: [a, b]\nlogging: info\n";
        // Laid over the defaults, port becomes 9090, hosts is replaced by [c] instead of joined,
        // and the null drops logging.
        String overrides = "server:\n  port: 9090\n  hosts: [c]\nlogging: null\n";
        System.out.println("merged YAML:\n" + YamlUtils.getInstance().merge(defaults, overrides));
    }
}
