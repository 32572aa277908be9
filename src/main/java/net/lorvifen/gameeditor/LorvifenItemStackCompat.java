/*
 * Converts item stack data to and from SNBT strings in two forms. The legacy form is the plain
 * custom-data compound. The components form is a compound whose only key,
 * lorvifen_rpg_maker:components, holds the stack's whole encoded component patch. stackDataString
 * writes the legacy form when the patch carries nothing beyond custom data, and applyLegacyTag,
 * matchesStackData, isValidLegacyTag and canonicalLegacyTag accept either form. Encoding and
 * decoding go through stackOps, which uses the server's registries on the server thread and
 * otherwise the lookup supplied through setClientRegistries.
 */
package net.lorvifen.gameeditor;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DynamicOps;

import java.util.function.Supplier;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class LorvifenItemStackCompat {
    private static final String COMPONENTS = "lorvifen_rpg_maker:components";
    /**
     * The default supplier returns null, so stackOps falls back to plain NbtOps until a client
     * lookup is installed. The field is volatile so a lookup set on one thread is seen by encoders
     * on other threads.
     */
    private static volatile Supplier<HolderLookup.Provider> clientRegistries = () -> null;

    /** Supplies the registry lookup used when stacks are encoded off the server thread. */
    public static void setClientRegistries(Supplier<HolderLookup.Provider> lookup) {
        clientRegistries = lookup;
    }

    private LorvifenItemStackCompat() {}

    public static CompoundTag legacyTag(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return new CompoundTag();
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // A stack without custom data yields a new empty tag rather than null.
        return customData == null ? new CompoundTag() : customData.copyTag();
    }

    public static String legacyTagString(ItemStack stack) {
        CompoundTag tag = legacyTag(stack);
        // No custom data maps to "" rather than "{}", so a blank stored value matches a bare
        // stack.
        return tag.isEmpty() ? "" : tag.toString();
    }

    public static String stackDataString(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        DataComponentPatch patch = stack.getComponentsPatch();
        String legacy = legacyTagString(stack);
        // The legacy string is used when the patch is empty, or when custom data is its only
        // change and that data is non-empty. A stack with only custom data {a:1} gives "{a:1}",
        // while adding a custom name switches to the components form.
        if (patch.isEmpty() || (!legacy.isEmpty() && patch.forget(t -> t == DataComponents.CUSTOM_DATA).isEmpty())) {
            return legacy;
        }
        try {
            // If encoding fails or does not produce a non-empty compound, the method returns the
            // legacy string instead.
            Tag encoded = DataComponentPatch.CODEC.encodeStart(stackOps(), patch).result().orElse(null);
            if (!(encoded instanceof CompoundTag components) || components.isEmpty()) {
                return legacy;
            }
            CompoundTag data = new CompoundTag();
            data.put(COMPONENTS, components);
            return data.toString();
        } catch (RuntimeException ignored) {
            return legacy;
        }
    }

    public static boolean matchesStackData(ItemStack stack, String snbt) {
        String stored = snbt == null ? "" : snbt.trim();
        // A blank stored value matches any stack, and an exact legacy string match succeeds
        // without parsing.
        if (stored.isEmpty() || stored.equals(legacyTagString(stack))) {
            return true;
        }
        if (stack == null || stack.isEmpty() || !stored.contains(COMPONENTS)) {
            return false;
        }
        // Builds a fresh stack of the same item, applies the stored components and compares item
        // and components. Stack count is not compared.
        ItemStack expected = new ItemStack(stack.getItem());
        return applyLegacyTag(expected, stored) && ItemStack.isSameItemSameComponents(expected, stack);
    }

    public static boolean applyLegacyTag(ItemStack stack, String snbt) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        String clean = snbt == null ? "" : snbt.trim();
        if (clean.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
            return true;
        }
        try {
            CompoundTag parsed = TagParser.parseCompoundFully(clean);
            if (parsed.contains(COMPONENTS)) {
                DataComponentPatch patch = readComponents(parsed);
                if (patch == null) {
                    return false;
                }
                // The patch is first applied to a one-item copy and checked with validateStrict,
                // so a patch that fails validation leaves the real stack untouched.
                ItemStack candidate = stack.copyWithCount(1);
                candidate.applyComponents(patch);
                if (ItemStack.validateStrict(candidate).result().isEmpty()) {
                    return false;
                }
                stack.applyComponents(patch);
                return true;
            }
            // The legacy form accepts either a {tag:{...}} wrapper or a bare compound. An empty
            // result clears custom data instead of storing an empty tag.
            CompoundTag legacyTag = legacyTagFrom(parsed);
            if (legacyTag.isEmpty()) {
                stack.remove(DataComponents.CUSTOM_DATA);
            } else {
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(legacyTag.copy()));
            }
            return true;
        } catch (CommandSyntaxException | RuntimeException ignored) {
            return false;
        }
    }

    /** An empty value is valid; a non-empty one must parse and hold a readable component patch. */
    public static boolean isValidLegacyTag(String snbt) {
        String clean = snbt == null ? "" : snbt.trim();
        if (clean.isEmpty()) {
            return true;
        }
        try {
            CompoundTag parsed = TagParser.parseCompoundFully(clean);
            return !parsed.contains(COMPONENTS) || readComponents(parsed) != null;
        } catch (CommandSyntaxException | RuntimeException ignored) {
            return false;
        }
    }

    /** Returns the tag in canonical form, or an empty string when it cannot be parsed. */
    public static String canonicalLegacyTag(String snbt) {
        String clean = snbt == null ? "" : snbt.trim();
        if (clean.isEmpty()) {
            return "";
        }
        try {
            CompoundTag parsed = TagParser.parseCompoundFully(clean);
            // Components strings are kept whole, while legacy strings are unwrapped from any "tag"
            // key. This gives "{tag:{a:1}}" and "{a:1}" the same canonical text.
            CompoundTag tag = parsed.contains(COMPONENTS) ? parsed : legacyTagFrom(parsed);
            return tag.isEmpty() ? "" : tag.toString();
        } catch (CommandSyntaxException ignored) {
            return "";
        }
    }

    private static DataComponentPatch readComponents(CompoundTag parsed) {
        // The components form must contain exactly one key whose value is a compound. Any extra
        // key makes the value unreadable here.
        if (parsed.size() != 1 || !(parsed.get(COMPONENTS) instanceof CompoundTag patch)) {
            return null;
        }
        return DataComponentPatch.CODEC.parse(stackOps(), patch).result().orElse(null);
    }

    private static DynamicOps<Tag> stackOps() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The server's registries are used only on its own thread, and any other thread uses the
        // client supplier.
        HolderLookup.Provider provider = server != null && server.isSameThread()
                ? server.registryAccess() : clientRegistries.get();
        return provider == null ? NbtOps.INSTANCE : provider.createSerializationContext(NbtOps.INSTANCE);
    }

    private static CompoundTag legacyTagFrom(CompoundTag parsed) {
        return (DrmNbt.contains(parsed, "tag", Tag.TAG_COMPOUND)
                ? parsed.getCompoundOrEmpty("tag") : parsed).copy();
    }
}
