/*
 * Moves numbers kept in a player's script data from the server to the client over one versioned
 * channel. The client calls requestScriptValue, which sends a request packet. On the server thread
 * the handler charges a per-player request budget, reads the current value and an optional max
 * value through CustomNpcHudDataAccess, and sends a reply packet back to that same player. The
 * client handler passes the reply fields to a static client method by reflection. Both packet
 * constructors normalize storage, keys and numbers, so the same limits hold for packets built
 * locally and for packets decoded from the wire. register must run before any send, and it
 * registers only once.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.compat.CustomNpcHudDataAccess;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.lorvifen.gameeditor.network.ServerRequestBudget;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class HudDataNetwork{
    /**
     * Both acceptance checks compare the remote version to this string, so peers whose version
     * differs are refused.
     */
    private static final String PROTOCOL="1";
    /**
     * Keys are cut to this many characters before encoding, and the same value is the length limit
     * passed to writeUtf and readUtf.
     */
    private static final int MAX_KEY_CHARS=128;
    /**
     * Bound used by bounded: finite values are clamped into the range -1e12 to 1e12.
     */
    private static final double MAX_ABSOLUTE_VALUE=1e12D;
    /**
     * Per-player request budget over a one-second window; each request costs 1 unit, and a request
     * that cannot be paid for is dropped without a reply.
     */
    private static final ServerRequestBudget REQUESTS=new ServerRequestBudget(TimeUnit.SECONDS.toNanos(1L),64,64L,2048);
    /**
     * Reflected client methods, cached by method name only, so a second call with the same name
     * but different parameter types would reuse the first Method found.
     */
    private static final Map<String,Method> CLIENT_METHODS=new ConcurrentHashMap<>();
    private static final LorvifenNetChannel CHANNEL=LorvifenNetworkRegistry.newLorvifenNetChannel(
            Identifier.fromNamespaceAndPath("lorvifen_rpg_maker","hud_data"),
            ()->PROTOCOL,PROTOCOL::equals,PROTOCOL::equals);
    private static Class<?> clientClass;
    /**
     * Packet ids are handed out in registration order (request 0, reply 1), so both sides must
     * register the two messages in the same order.
     */
    private static int packetId;
    private static boolean registered;
    private HudDataNetwork(){}
    /**
     * The synchronized method and the registered flag make every call after the first do nothing,
     * so ids are never handed out twice.
     */
    public static synchronized void register(){if(registered)return;registered=true;
        CHANNEL.registerMessage(packetId++,RequestScriptValuePacket.class,RequestScriptValuePacket::encode,RequestScriptValuePacket::decode,RequestScriptValuePacket::handle,Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++,ScriptValuePacket.class,ScriptValuePacket::encode,ScriptValuePacket::decode,ScriptValuePacket::handle,Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Any RuntimeException raised while sending is dropped, so the HUD keeps drawing and this
     * value simply receives no update.
     */
    static void requestScriptValue(String storage,String key,String maxKey,double fallbackMax){
        try{CHANNEL.sendToServer(new RequestScriptValuePacket(storage,key,maxKey,fallbackMax));}catch(RuntimeException ignored){}
    }

    // Calls a static client-side method by reflection so this class stays loadable on a dedicated server.
    private static void client(String methodName,Class<?>[] types,Object... values){try{Class<?> client=clientClass;if(client==null){client=Class.forName("net.lorvifen.gameeditor.client.LorvifenGameEditorClient");clientClass=client;}
            // The method is looked up once per name; a failed lookup is wrapped in
            // IllegalStateException and, like failures inside invoke, is caught and logged below,
            // so a missing client method costs one log line per packet.
            Class<?> resolvedClient=client;Method method=CLIENT_METHODS.computeIfAbsent(methodName,name->{try{return resolvedClient.getMethod(name,types);}catch(ReflectiveOperationException exception){throw new IllegalStateException(exception);}});method.invoke(null,values);}
        catch(Throwable throwable){LorvifenGameEditorMod.log("DRM HUD data client dispatch failed: "+throwable.getClass().getSimpleName()+": "+throwable.getMessage());}
    }

    /**
     * Only two results are possible: " TempData " becomes "tempdata", while null, "" or "foo"
     * become "storeddata". Both fit the 16-character limit used when encoding.
     */
    private static String storage(String value){return"tempdata".equalsIgnoreCase(value==null?"":value.trim())?"tempdata":"storeddata";}
    /**
     * A null key becomes "", and a 200-character key keeps its first 128 characters after
     * trimming.
     */
    private static String key(String value){String clean=value==null?"":value.trim();return clean.length()<=MAX_KEY_CHARS?clean:clean.substring(0,MAX_KEY_CHARS);}
    /**
     * A non-finite input returns the fallback, which is not clamped itself; for example NaN with
     * fallback 100 gives 100, and 5e12 gives 1e12.
     */
    private static double bounded(double value,double fallback){if(!Double.isFinite(value))return fallback;return Math.max(-MAX_ABSOLUTE_VALUE,Math.min(MAX_ABSOLUTE_VALUE,value));}

    /**
     * Client-to-server request that names the storage, the key, an optional max key, and the max
     * to use when no max key can be read.
     */
    private static final class RequestScriptValuePacket{
        private final String storage;
        private final String key;
        private final String maxKey;
        private final double fallbackMax;
        /**
         * fallbackMax is kept at 0.001 or more, so the max sent back is never zero: -5 becomes
         * 0.001, and NaN becomes 100.
         */
        private RequestScriptValuePacket(String storage,String key,String maxKey,double fallbackMax){this.storage=HudDataNetwork.storage(storage);this.key=HudDataNetwork.key(key);this.maxKey=HudDataNetwork.key(maxKey);this.fallbackMax=Math.max(.001D,HudDataNetwork.bounded(fallbackMax,100.0D));}
        /**
         * The field order here must match decode exactly.
         */
        private static void encode(RequestScriptValuePacket packet,FriendlyByteBuf buffer){buffer.writeUtf(packet.storage,16);buffer.writeUtf(packet.key,MAX_KEY_CHARS);buffer.writeUtf(packet.maxKey,MAX_KEY_CHARS);buffer.writeDouble(packet.fallbackMax);}
        private static RequestScriptValuePacket decode(FriendlyByteBuf buffer){return new RequestScriptValuePacket(buffer.readUtf(16),buffer.readUtf(MAX_KEY_CHARS),buffer.readUtf(MAX_KEY_CHARS),buffer.readDouble());}
        /**
         * The read runs on the server's main thread through enqueueWork, and the packet is marked
         * handled at once, before that work runs.
         */
        private static void handle(RequestScriptValuePacket packet,Supplier<NetworkEvent.Context> supplier){NetworkEvent.Context context=supplier.get();context.enqueueWork(()->{ServerPlayer player=context.getSender();
                // No sender, a blank key or a spent budget each end the request without a reply.
                if(player==null||packet.key.isBlank()||!REQUESTS.tryAcquire(player.getUUID(),1L))return;
                // A blank maxKey skips the second read and uses a missing result, so the fallback
                // max is used.
                CustomNpcHudDataAccess.ReadResult current=CustomNpcHudDataAccess.readPlayer(player,packet.storage,packet.key);CustomNpcHudDataAccess.ReadResult maxValue=packet.maxKey.isBlank()?CustomNpcHudDataAccess.ReadResult.missing():CustomNpcHudDataAccess.readPlayer(player,packet.storage,packet.maxKey);
                // The reply repeats the request's storage and keys along with the result. For
                // example, with maxKey "" and fallbackMax 20, max is 20.
                double max=maxValue.available()?maxValue.value():packet.fallbackMax;CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(()->player),new ScriptValuePacket(packet.storage,packet.key,packet.maxKey,packet.fallbackMax,current.available(),current.value(),max));
            });context.setPacketHandled(true);}
    }

    /**
     * Server-to-client reply carrying the request's identity, whether the value exists, the value,
     * and the max.
     */
    private static final class ScriptValuePacket{
        private final String storage;
        private final String key;
        private final String maxKey;
        private final double fallbackMax;
        private final boolean available;
        private final double current;
        private final double max;
        /**
         * The constructor also runs on decode, so the client gets clamped values: a NaN current
         * becomes 0, and a non-finite max becomes fallbackMax, with a floor of 0.001. current is
         * sent even when available is false.
         */
        private ScriptValuePacket(String storage,String key,String maxKey,double fallbackMax,boolean available,double current,double max){this.storage=HudDataNetwork.storage(storage);this.key=HudDataNetwork.key(key);this.maxKey=HudDataNetwork.key(maxKey);this.fallbackMax=Math.max(.001D,HudDataNetwork.bounded(fallbackMax,100.0D));this.available=available;this.current=HudDataNetwork.bounded(current,0.0D);this.max=Math.max(.001D,HudDataNetwork.bounded(max,this.fallbackMax));}
        /**
         * The field order must match decode.
         */
        private static void encode(ScriptValuePacket packet,FriendlyByteBuf buffer){buffer.writeUtf(packet.storage,16);buffer.writeUtf(packet.key,MAX_KEY_CHARS);buffer.writeUtf(packet.maxKey,MAX_KEY_CHARS);buffer.writeDouble(packet.fallbackMax);buffer.writeBoolean(packet.available);buffer.writeDouble(packet.current);buffer.writeDouble(packet.max);}
        private static ScriptValuePacket decode(FriendlyByteBuf buffer){return new ScriptValuePacket(buffer.readUtf(16),buffer.readUtf(MAX_KEY_CHARS),buffer.readUtf(MAX_KEY_CHARS),buffer.readDouble(),buffer.readBoolean(),buffer.readDouble(),buffer.readDouble());}
        /**
         * The type array must match the client method's signature exactly, or the lookup fails and
         * only a log line is written.
         */
        private static void handle(ScriptValuePacket packet,Supplier<NetworkEvent.Context> supplier){NetworkEvent.Context context=supplier.get();context.enqueueWork(()->HudDataNetwork.client("receiveDrmHudScriptValue",new Class<?>[]{String.class,String.class,String.class,double.class,boolean.class,double.class,double.class},packet.storage,packet.key,packet.maxKey,packet.fallbackMax,packet.available,packet.current,packet.max));context.setPacketHandled(true);}
    }
}
