/*
 * Static helpers for reaching classes in optional mods by name. They check that a mod and class
 * are present, load classes, look up entity types by namespaced id, and call public constructors,
 * instance methods, static methods and enum constants. The three invocation helpers rewrap
 * InvocationTargetException as a ReflectiveOperationException whose message names the member and
 * the underlying cause, with that cause attached. Every class is loaded through this class's class
 * loader.
 */
package net.lorvifen.gameeditor.skill;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.ModList;

/** Reflection helpers for support libraries exposed by optional mods. */
public final class NpcSkillReflection {
    private NpcSkillReflection() {}

    public static boolean modLoaded(String modId, String requiredClass) {
        try {
            // The mod check short-circuits, so an absent mod never triggers a class lookup. The
            // class is loaded without initialization only to confirm it exists, and any failure
            // yields false.
            return ModList.get().isLoaded(modId)
                    && Class.forName(requiredClass, false, NpcSkillReflection.class.getClassLoader()) != null;
        } catch (ClassNotFoundException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static Class<?> type(String name) throws ClassNotFoundException {
        // Unlike modLoaded, this initializes the class.
        return Class.forName(name, true, NpcSkillReflection.class.getClassLoader());
    }

    public static EntityType<?> entityType(String id) {
        // The split limit of 2 means only the first colon separates the parts; mod:a:b gives
        // namespace mod and path a:b. Without a colon the result is null.
        String[] parts = id == null ? new String[0] : id.split(":", 2);
        if (parts.length != 2) return null;
        return LorvifenRegistryUtil.entityType(Identifier.fromNamespaceAndPath(
                parts[0], parts[1]));
    }

    public static Object construct(String className, Class<?>[] types, Object... args)
            throws ReflectiveOperationException {
        Class<?> type = type(className);
        // getConstructor and getMethod find only public members whose parameter types match
        // exactly.
        Constructor<?> constructor = type.getConstructor(types);
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException exception) {
            throw invocationFailure(className + " constructor", exception);
        }
    }

    public static Object invoke(
            Object target, String methodName, Class<?>[] types, Object... args)
            throws ReflectiveOperationException {
        if (target == null) throw new IllegalArgumentException("reflection target is null: " + methodName);
        // The lookup uses the target's runtime class, not a declared type.
        Method method = target.getClass().getMethod(methodName, types);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException exception) {
            throw invocationFailure(target.getClass().getName() + "." + methodName, exception);
        }
    }

    public static Object invokeStatic(
            String className, String methodName, Class<?>[] types, Object... args)
            throws ReflectiveOperationException {
        Class<?> type = type(className);
        Method method = type.getMethod(methodName, types);
        try {
            // A null receiver is how Method.invoke calls a static method.
            return method.invoke(null, args);
        } catch (InvocationTargetException exception) {
            throw invocationFailure(className + "." + methodName, exception);
        }
    }

    public static Object enumConstant(String className, String name)
            throws ReflectiveOperationException {
        Class<?> type = type(className);
        if (!type.isEnum()) {
            // A non-enum is reported as a reflective exception so callers handle it like a missing
            // member. An unknown constant name, by contrast, throws IllegalArgumentException from
            // Enum.valueOf.
            throw new NoSuchFieldException(className + " is not an enum");
        }
        return Enum.valueOf((Class) type, name);
    }

    private static ReflectiveOperationException invocationFailure(
            String member, InvocationTargetException exception) {
        // Uses the wrapper itself when it carries no cause.
        Throwable cause = exception.getCause() == null ? exception : exception.getCause();
        return new ReflectiveOperationException(member + " failed: "
                + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
    }
}
