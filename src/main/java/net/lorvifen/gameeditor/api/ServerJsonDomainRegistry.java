/*
 * Keeps server JSON domains in a static map locked on the class and keyed by trimmed, lowercase
 * kind.
 */
package net.lorvifen.gameeditor.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** 他modがJSONドメインを追加登録できる口。同じkindの再登録は上書きする。 */
public final class ServerJsonDomainRegistry {
    private static final Map<String, ServerJsonDomain> DOMAINS = new LinkedHashMap<>();

    private ServerJsonDomainRegistry() {
    }

    public static synchronized void register(ServerJsonDomain domain) {
        if (domain == null) {
            throw new IllegalArgumentException("server JSON domain is null");
        }
        // put replaces an earlier domain of the same kind, but that kind keeps its original
        // position in all().
        DOMAINS.put(normalizeKind(domain.kind()), domain);
    }

    public static synchronized Optional<ServerJsonDomain> get(String kind) {
        return Optional.ofNullable(DOMAINS.get(normalizeKind(kind)));
    }

    public static synchronized List<ServerJsonDomain> all() {
        // Unmodifiable copy in first-registration order.
        return List.copyOf(DOMAINS.values());
    }

    private static String normalizeKind(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
