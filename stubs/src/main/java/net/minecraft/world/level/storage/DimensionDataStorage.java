// Stand-in for Minecraft's DimensionDataStorage: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.mojang.logging.LogUtils;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved data of one dimension: loaded on first use from data/<id>.dat, written back when dirty. */
public class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path file(Identifier id) {
        Path folder = "minecraft".equals(id.getNamespace()) ? dataFolder : dataFolder.resolve(id.getNamespace());
        return folder.resolve(id.getPath() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T existing = get(type);
        if (existing != null) return existing;
        // New data is not marked dirty here, so it is saved only after setDirty; Minecraft stores
        // new data through set, which marks it.
        T created = type.constructor().get();
        cache.put(type, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        if (cache.containsKey(type)) return (T) cache.get(type);
        T loaded = read(type).orElse(null);
        // A miss is not cached, so each later get reads the disk again; Minecraft remembers the
        // miss.
        if (loaded != null) cache.put(type, loaded);
        return loaded;
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
        data.setDirty();
    }

    private <T extends SavedData> Optional<T> read(SavedDataType<T> type) {
        Path file = file(type.id());
        if (!Files.isRegularFile(file)) return Optional.empty();
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            // No DataVersion is read or written and dataFixType is ignored, so files skip
            // Minecraft's data fixing.
            Tag tag = NbtIo.readAnyTag(new DataInputStream(in));
            if (!(tag instanceof CompoundTag root)) return Optional.empty();
            Tag data = root.get("data");
            return data == null ? Optional.empty()
                    : type.codec().parse(registries.createSerializationContext(NbtOps.INSTANCE), data).result();
        } catch (IOException | RuntimeException e) {
            LogUtils.getLogger().error("Could not load data {}", file, e);
            return Optional.empty();
        }
    }

    /** Writes every dirty entry to its file. */
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (data.isDirty()) write(type, data);
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path file = file(type.id());
        Optional<Tag> encoded = type.codec().encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), (T) data).result();
        if (encoded.isEmpty()) {
            LogUtils.getLogger().error("Could not encode data {}", type.id());
            return;
        }
        CompoundTag root = new CompoundTag();
        root.put("data", encoded.get());
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
                DataOutputStream stream = new DataOutputStream(out);
                NbtIo.writeAnyTag(root, stream);
                stream.flush();
            }
            data.setDirty(false);
        } catch (IOException e) {
            LogUtils.getLogger().error("Could not save data {}", file, e);
        }
    }
}
