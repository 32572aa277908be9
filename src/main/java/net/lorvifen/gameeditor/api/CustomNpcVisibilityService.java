/*
 * Reads and writes a CustomNPCs NPC's daytime availability and native visible mode through
 * reflection, and reports whether that NPC's native visibility should be bypassed. Each public
 * accessor first checks that the entity is a CustomNPCs NPC. It then reaches the display object
 * (and, for daytime, that object's availability) and calls the linked methods. The reflective
 * handles live in the nested Api holder, which resolves them once on first use, and any lookup or
 * call failure surfaces as an IllegalStateException naming the step. The mod-loaded check runs
 * before Api is touched, so nothing is linked when CustomNPCs is absent.
 */
package net.lorvifen.gameeditor.api;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import net.lorvifen.gameeditor.visibility.NpcRenderVisibilityProfile;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

/**
 * Reflective adapter for CustomNPCs' NPC display and availability state.
 */
public final class CustomNpcVisibilityService {

    /**
     * Daytime codes accepted by setDaytime and returned by daytime; any other value is rejected.
     */
    public static final int DAYTIME_ALWAYS = 0;
    public static final int DAYTIME_NIGHT = 1;
    public static final int DAYTIME_DAY = 2;

    /**
     * Cached reflective handle, filled on the first client-side call of bypassNativeVisibility.
     */
    private static Method clientManagedMethod;

    private CustomNpcVisibilityService() {
    }

    public static boolean isCustomNpc(Entity entity) {
        // The short-circuit order matters: Api.NPC_CLASS is reached only after ModList confirms
        // the mod, so a null entity or a missing mod returns false without initializing Api.
        return entity != null && ModList.get().isLoaded("customnpcs") && Api.NPC_CLASS.isInstance(entity);
    }

    public static int daytime(LivingEntity npc) {
        requireCustomNpc(npc);
        Object result = invoke(Api.GET_DAYTIME, availability(npc), "CustomNPCs availability daytime");
        if (!(result instanceof Number number)) {
            throw new IllegalStateException("CustomNPCs availability daytime returned a non-number result");
        }
        // A value outside 0..2 coming back from CustomNPCs throws IllegalArgumentException rather
        // than being passed on.
        return normalizeDaytime(number.intValue());
    }

    public static void setDaytime(LivingEntity npc, int daytime) {
        requireCustomNpc(npc);
        invoke(Api.SET_DAYTIME, availability(npc), "CustomNPCs availability daytime", normalizeDaytime(daytime));
    }

    public static int nativeVisibleMode(LivingEntity npc) {
        requireCustomNpc(npc);
        Object result = invoke(Api.GET_VISIBLE, display(npc), "CustomNPCs native visible mode");
        if (!(result instanceof Number number)) {
            throw new IllegalStateException("CustomNPCs native visible mode returned a non-number result");
        }
        // Any mode other than 1 reads as 0; for example, 2 and -1 both give 0.
        return number.intValue() == 1 ? 1 : 0;
    }

    public static void setNativeVisibleMode(LivingEntity npc, int mode) {
        requireCustomNpc(npc);
        // The mode is coerced the same way before writing, so only 1 stays 1.
        invoke(Api.SET_VISIBLE, display(npc), "CustomNPCs native visible mode", mode == 1 ? 1 : 0);
    }

    /**
     * Returns the NPC that owns a CustomNPCs display object, or null for anything else.
     */
    public static LivingEntity displayOwner(Object display) {
        // The type check keeps Field.get from throwing IllegalArgumentException on unrelated
        // objects.
        if (display == null || !ModList.get().isLoaded("customnpcs")
                || !Api.DISPLAY.getType().isInstance(display)) {
            return null;
        }
        Object owner = read(Api.DISPLAY_NPC, display, "CustomNPCs display owner");
        return owner instanceof LivingEntity livingEntity ? livingEntity : null;
    }

    /**
     * Whether the display's NPC is managed by DRM render visibility: on the server from the
     * visibility profile, on the client from the client cache looked up by reflection.
     */
    public static boolean bypassNativeVisibility(Object display) {
        LivingEntity npc = displayOwner(display);
        if (npc == null) {
            return false;
        }
        // Server-side entities use the profile directly; only client-side entities need the
        // reflective lookup.
        if (!npc.level().isClientSide()) {
            return NpcRenderVisibilityProfile.isManaged(npc);
        }
        try {
            Method method = clientManagedMethod;
            if (method == null) {
                // The class is loaded by name, so the client cache type is linked only when a
                // client-side entity is asked about.
                Class<?> type = Class.forName("net.lorvifen.gameeditor.client.NpcRenderVisibilityClient");
                method = type.getMethod("isManaged", int.class, UUID.class);
                clientManagedMethod = method;
            }
            // Only a Boolean TRUE result counts; null or any other value gives false.
            return Boolean.TRUE.equals(method.invoke(null, npc.getId(), npc.getUUID()));
        } catch (ClassNotFoundException exception) {
            throw apiFailure("Loading DRM client render visibility cache", exception);
        } catch (IllegalAccessException | NoSuchMethodException exception) {
            throw apiFailure("Linking DRM client render visibility cache", exception);
        } catch (InvocationTargetException exception) {
            // Unwraps the exception thrown inside isManaged so that the reported cause is the real
            // one.
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            throw apiFailure("Reading DRM client render visibility cache", cause);
        }
    }

    private static Object display(LivingEntity npc) {
        return read(Api.DISPLAY, npc, "CustomNPCs display");
    }

    private static Object availability(LivingEntity npc) {
        // Display and availability are re-read on every call, so replaced objects on the NPC are
        // picked up.
        Object availability = read(Api.AVAILABILITY, display(npc), "CustomNPCs availability");
        if (availability == null) {
            throw new IllegalStateException("CustomNPCs display has no availability state");
        }
        return availability;
    }

    private static void requireCustomNpc(LivingEntity npc) {
        if (!isCustomNpc(npc)) {
            throw new IllegalArgumentException("Expected a CustomNPCs NPC entity");
        }
    }

    private static int normalizeDaytime(int daytime) {
        if (daytime < DAYTIME_ALWAYS || daytime > DAYTIME_DAY) {
            throw new IllegalArgumentException(
                    "CustomNPCs daytime must be 0 (always), 1 (night), or 2 (day)");
        }
        return daytime;
    }

    /**
     * Only access failures are wrapped; an IllegalArgumentException from a target of the wrong
     * type is not caught here.
     */
    private static Object read(Field field, Object target, String operation) {
        try {
            return field.get(target);
        } catch (IllegalAccessException exception) {
            throw apiFailure(operation, exception);
        }
    }

    private static Object invoke(Method method, Object target, String operation, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (IllegalAccessException exception) {
            throw apiFailure(operation, exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            throw apiFailure(operation, cause);
        }
    }

    /**
     * The exception is returned rather than thrown, so callers write "throw apiFailure(...)" and
     * the compiler sees that the branch ends.
     */
    private static IllegalStateException apiFailure(String operation, Throwable cause) {
        return new IllegalStateException(
                operation + "; the installed CustomNPCs build is incompatible",
                cause);
    }

    /**
     * Holder whose static fields initialize in textual order on first access: DISPLAY must come
     * before the fields resolved from its type, and AVAILABILITY before the methods resolved from
     * its type. A failure here throws during class initialization, and later uses of Api then fail
     * with NoClassDefFoundError.
     */
    private static final class Api {
        private static final Class<?> NPC_CLASS = requiredClass(
                "noppes.npcs.entity.EntityNPCInterface");
        private static final Field DISPLAY = requiredField(
                NPC_CLASS, "display");
        private static final Field DISPLAY_NPC = requiredDeclaredField(
                DISPLAY.getType(), "npc");
        private static final Field AVAILABILITY = requiredField(
                DISPLAY.getType(), "availability");
        private static final Method GET_DAYTIME = requiredMethod(
                AVAILABILITY.getType(), "getDaytime");
        private static final Method SET_DAYTIME = requiredMethod(
                AVAILABILITY.getType(), "setDaytime", int.class);
        private static final Method GET_VISIBLE = requiredMethod(
                DISPLAY.getType(), "getVisible");
        private static final Method SET_VISIBLE = requiredMethod(
                DISPLAY.getType(), "setVisible", int.class);

        private static Class<?> requiredClass(String name) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException exception) {
                throw apiFailure("Loading required CustomNPCs class " + name, exception);
            }
        }

        /**
         * getField finds only public fields, including inherited ones.
         */
        private static Field requiredField(Class<?> owner, String name) {
            try {
                return owner.getField(name);
            } catch (NoSuchFieldException exception) {
                throw apiFailure(
                        "Linking required CustomNPCs field " + owner.getName() + "." + name,
                        exception);
            }
        }

        /**
         * getDeclaredField also finds non-public fields of this exact class, so access is opened
         * here; catching RuntimeException covers setAccessible refusing.
         */
        private static Field requiredDeclaredField(Class<?> owner, String name) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException | RuntimeException exception) {
                throw apiFailure(
                        "Linking required CustomNPCs field " + owner.getName() + "." + name,
                        exception);
            }
        }

        /**
         * getMethod finds only public methods, including inherited ones, with exactly these
         * parameter types.
         */
        private static Method requiredMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
            try {
                return owner.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException exception) {
                throw apiFailure(
                        "Linking required CustomNPCs method " + owner.getName() + "." + name,
                        exception);
            }
        }
    }
}
