/*
 * Sends editor JSON list, load, save and delete calls either to the network layer or straight to
 * ServerJsonStorage, depending on a mode fixed when the object is built. In local mode the work
 * runs on the calling thread, and the receiver callbacks are queued through Minecraft.execute.
 * Local load and save draw request ids from one shared counter and report success or failure with
 * that id. A local save or delete is followed by a fresh list request so views see the change. In
 * server mode the network call's return value is passed back unchanged.
 */
package net.lorvifen.gameeditor.client;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.minecraft.client.Minecraft;

/**
 * Routes editor JSON list, load, save and delete requests either to the server
 * or to local storage. Local results are delivered to the receiver on the
 * client thread.
 */
public final class EditorJsonPipeline {
    /**
     * Shared by every instance; local ids start at 1 and are counted apart from network ids.
     */
    private static final AtomicLong LOCAL_REQUEST_IDS = new AtomicLong();

    private final boolean serverAuthoritative;
    private final ServerJsonClientReceiver receiver;

    private EditorJsonPipeline(boolean serverAuthoritative,
            ServerJsonClientReceiver receiver) {
        this.serverAuthoritative = serverAuthoritative;
        this.receiver = Objects.requireNonNull(receiver, "receiver");
    }

    /**
     * Resolves whether the server owns the editor's JSON. When it does not, the
     * local game directory is set as the server game root.
     */
    public static EditorJsonPipeline forEditor(int entityId,
            ServerJsonClientReceiver receiver) {
        boolean serverAuthoritative = ClientServerContext.useServerJson(entityId);
        if (!serverAuthoritative) {
            Minecraft minecraft = Minecraft.getInstance();
            // Without a client instance the game root is left unchanged.
            if (minecraft != null) {
                LorvifenEditorPaths.setServerGameRoot(minecraft.gameDirectory.toPath());
            }
        }
        return new EditorJsonPipeline(serverAuthoritative, receiver);
    }

    public static EditorJsonPipeline forStorageMode(boolean serverAuthoritative,
            ServerJsonClientReceiver receiver) {
        return new EditorJsonPipeline(serverAuthoritative, receiver);
    }

    public static EditorJsonPipeline serverOnly(ServerJsonClientReceiver receiver) {
        return forStorageMode(true, receiver);
    }

    public boolean serverAuthoritative() {
        return serverAuthoritative;
    }

    public void requestList(String kind) {
        if (serverAuthoritative) {
            LorvifenGameEditorNetwork.requestServerJsonList(kind);
            return;
        }
        // The listing is read at once; the cache update and the receiver call then run together on
        // the client thread.
        List<String> entries = ServerJsonStorage.list(kind);
        deliver(() -> {
            ClientServerJsonListCache.update(kind, entries);
            receiver.receiveServerJsonList(kind, entries);
        });
    }

    public long requestLoad(String kind, String path) {
        if (serverAuthoritative) {
            return LorvifenGameEditorNetwork.requestServerJsonLoad(kind, path);
        }
        // The id is taken before loading so a failure is still reported under it.
        long requestId = LOCAL_REQUEST_IDS.incrementAndGet();
        try {
            String json = ServerJsonStorage.load(kind, path);
            deliver(() -> {
                // On success the result callback runs first, then the data callback.
                receiver.receiveServerJsonLoadResult(requestId, kind, path, true, json, "loaded");
                receiver.receiveServerJsonData(kind, path, json);
            });
        } catch (IOException | RuntimeException exception) {
            String detail = message(exception);
            deliver(() -> receiver.receiveServerJsonLoadResult(
                    requestId, kind, path, false, "", detail));
        }
        return requestId;
    }

    public long save(String kind, String path, String json) {
        if (serverAuthoritative) {
            return LorvifenGameEditorNetwork.saveServerJson(kind, path, json);
        }
        long requestId = LOCAL_REQUEST_IDS.incrementAndGet();
        try {
            ServerJsonStorage.save(kind, path, json);
            deliver(() -> receiver.receiveServerJsonSaveResult(requestId, kind, path, true, "saved"));
            // Refreshes the listing after a successful save so a new path appears.
            requestList(kind);
        } catch (IOException | RuntimeException exception) {
            String detail = message(exception);
            deliver(() -> receiver.receiveServerJsonSaveResult(requestId, kind, path, false, detail));
        }
        return requestId;
    }

    public void delete(String kind, String path) {
        if (serverAuthoritative) {
            LorvifenGameEditorNetwork.deleteServerJson(kind, path);
            return;
        }
        try {
            ServerJsonStorage.delete(kind, path);
            requestList(kind);
        } catch (IOException | RuntimeException exception) {
            // A failed delete is only logged; the receiver is not told.
            LorvifenGameEditorMod.log("local JSON delete failed: "
                    + kind + "/" + path + ": " + message(exception));
        }
    }

    private static String message(Throwable throwable) {
        // A null throwable gives "unknown error", and a null or blank message gives the simple
        // class name, such as "FileNotFoundException".
        if (throwable == null) return "unknown error";
        String message = throwable.getMessage();
        return message == null || message.isBlank()
                ? throwable.getClass().getSimpleName() : message;
    }

    private static void deliver(Runnable callback) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client instance the callback runs at once on the current thread.
        if (minecraft == null) {
            callback.run();
            return;
        }
        minecraft.execute(callback);
    }
}
