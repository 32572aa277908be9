/*
 * Resolves methods and fields by name on a class or its superclasses, makes each one found
 * accessible, and stores the outcome, misses included, in a per-class cache. compatible matches on
 * name, argument count and a caller-supplied predicate over the actual argument values. field
 * matches on name only. exact tries two alternative names against exact parameter types and throws
 * when neither exists.
 */
package net.lorvifen.gameeditor.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

/**
 * Cached reflective lookups that walk the class hierarchy; methods are cached per name and
 * argument types, and can be resolved under either a runtime or a mapped name.
 */
final class NpcPreviewReflection {
    private record MethodKey(String name, List<Class<?>> arguments) {
    }

    private static final class Lookup {
        final Map<MethodKey, Optional<Method>> methods = new ConcurrentHashMap<>();
        final Map<String, Optional<Field>> fields = new ConcurrentHashMap<>();
    }

    /**
     * ClassValue creates one Lookup the first time a class is queried and returns that same Lookup
     * afterward, while ConcurrentHashMap lets several threads read and fill the caches.
     */
    private static final ClassValue<Lookup> TYPES = new ClassValue<>() {
        @Override protected Lookup computeValue(Class<?> type) { return new Lookup(); }
    };

    private NpcPreviewReflection() {}

    static Method compatible(Class<?> type, String name, Object[] arguments, BiPredicate<Class<?>[], Object[]> matches) {
        if (type == null) return null;
        // The key uses the runtime classes of the arguments, with Void.class standing for null. A
        // String and an Integer in the same position are therefore cached separately, and so is a
        // null there.
        MethodKey key = new MethodKey(name, Arrays.stream(arguments).map(value -> value == null ? Void.class : value.getClass()).toList());
        Lookup lookup = TYPES.get(type);
        Optional<Method> cached = lookup.methods.get(key);
        // A cached empty Optional records an earlier miss, so a failed search is not repeated.
        if (cached != null) return cached.orElse(null);
        Method found = null;
        // Only methods declared on each class up the superclass chain are searched, not
        // interfaces, and the nearest class with a match wins.
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method candidate : cursor.getDeclaredMethods()) {
                if (candidate.getName().equals(name)
                        && candidate.getParameterCount() == arguments.length
                        && matches.test(candidate.getParameterTypes(), arguments)) {
                    candidate.setAccessible(true);
                    found = candidate;
                    break;
                }
            }
            if (found != null) break;
        }
        // The key leaves out the predicate, so a later call with the same name and argument
        // classes gets this cached result even if it passes a different predicate.
        lookup.methods.put(key, Optional.ofNullable(found));
        return found;
    }

    static Field field(Class<?> type, String name) {
        if (type == null) return null;
        return TYPES.get(type).fields.computeIfAbsent(name, ignored -> {
            for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
                try {
                    Field field = cursor.getDeclaredField(name);
                    field.setAccessible(true);
                    return Optional.of(field);
                } catch (NoSuchFieldException ignoredField) {
                    // Continue with the superclass.
                }
            }
            return Optional.<Field>empty();
        }).orElse(null);
    }

    static Method exact(Class<?> type, String runtimeName, String mappedName, Class<?>... parameters)
            throws NoSuchMethodException {
        // The "exact:" prefix and both names are part of the key, so these entries never share a
        // slot with compatible's entries in the same map.
        MethodKey key = new MethodKey("exact:" + runtimeName + "|" + mappedName, List.of(parameters));
        Optional<Method> cached = TYPES.get(type).methods.computeIfAbsent(key, ignored -> {
            for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
                // At each class level the runtime name is tried before the mapped name, so a
                // subclass declaring either name is found before a superclass declaring the other.
                for (String name : new String[]{runtimeName, mappedName}) {
                    try {
                        Method method = cursor.getDeclaredMethod(name, parameters);
                        method.setAccessible(true);
                        return Optional.of(method);
                    } catch (NoSuchMethodException ignoredMethod) {
                        // Try the next name.
                    }
                }
            }
            return Optional.empty();
        });
        if (cached.isPresent()) return cached.get();
        // Misses are cached as empty, so later calls with the same names and parameters throw
        // again without searching.
        throw new NoSuchMethodException(runtimeName + " / " + mappedName);
    }
}
