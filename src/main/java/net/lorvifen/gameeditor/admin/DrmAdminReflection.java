/*
 * Memoizes reflective lookups so that each probe for an optional class or public method is
 * resolved once. Class names map to an Optional in one shared map. Methods are cached per
 * declaring class through a ClassValue, keyed by name and parameter types. Misses are cached as
 * empty, so a failed lookup is not retried. type and require turn misses into checked exceptions,
 * while find returns null.
 */
package net.lorvifen.gameeditor.admin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Cached reflection lookups for optional classes and methods. */
final class DrmAdminReflection {
    private static final ClassValue<ConcurrentHashMap<Key, Optional<Method>>> METHODS = new ClassValue<>() {
        @Override
        protected ConcurrentHashMap<Key, Optional<Method>> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };
    private static final ConcurrentHashMap<String, Optional<Class<?>>> TYPES = new ConcurrentHashMap<>();

    private DrmAdminReflection() {
    }

    static Class<?> type(String binaryName) throws ClassNotFoundException {
        // Loads without initializing the class, using this class's loader, and treats linkage
        // errors as absent.
        return TYPES.computeIfAbsent(binaryName, name -> {
            try {
                return Optional.of(Class.forName(name, false, DrmAdminReflection.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError ignored) {
                return Optional.empty();
            }
        }).orElseThrow(() -> new ClassNotFoundException(binaryName));
    }

    static Method find(Class<?> type, String name, Class<?>... parameters) {
        // List.of copies the parameter array into an immutable list with value equality, so the
        // record key matches equal signatures; it rejects null elements.
        Key key = new Key(name, List.of(parameters));
        return METHODS.get(type).computeIfAbsent(key, ignored -> {
            try {
                return Optional.of(type.getMethod(name, parameters));
            } catch (NoSuchMethodException | SecurityException exception) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    static Method require(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
        Method method = find(type, name, parameters);
        if (method == null) throw new NoSuchMethodException(type.getName() + '.' + name);
        return method;
    }

    private record Key(String name, List<Class<?>> parameters) {
    }
}
