// Stand-in for NeoForge's network routing (not served here): only what the mod calls.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The singleplayer connection between the server and the in-process client. Every payload is
 * encoded with its registered StreamCodec into a RegistryFriendlyByteBuf and decoded again, then
 * handed to the handler of the other side: server-bound with the connected ServerPlayer in the
 * context, client-bound (only for the connected player) with the client's player. Every send is
 * logged in {@link #sent}; payloads to players without a client are logged only. The game's own
 * menu packets (open screen, close container) take the same way to the client.
 */
public final class Network {
    public enum Flow { TO_SERVER, TO_CLIENT }

    public record Registration<T extends CustomPacketPayload>(Flow flow, String version, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    /** One payload as it arrived (decoded), or as it was sent to a player with no client. */
    public record Sent(Flow flow, ServerPlayer player, CustomPacketPayload payload, boolean delivered) {
    }

    private static final Map<ResourceLocation, Registration<?>> toServer = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> toClient = new LinkedHashMap<>();
    public static final List<Sent> sent = new ArrayList<>();
    private static ServerPlayer connected;
    private static Supplier<? extends Player> clientPlayer;

    private Network() {
    }

    public static <T extends CustomPacketPayload> void register(Flow flow, String version, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Map<ResourceLocation, Registration<?>> table = flow == Flow.TO_SERVER ? toServer : toClient;
        if (table.containsKey(type.id())) throw new IllegalStateException("Payload registered twice: " + type.id());
        table.put(type.id(), new Registration<>(flow, version, type, codec, handler));
    }

    public static List<Registration<?>> registrations() {
        List<Registration<?>> all = new ArrayList<>(toServer.values());
        all.addAll(toClient.values());
        return all;
    }

    /** Joins the in-process client: {@code player} is the server side, {@code client} yields the client's player. */
    public static void connect(ServerPlayer player, Supplier<? extends Player> client) {
        connected = player;
        clientPlayer = client;
    }

    public static void disconnect() {
        connected = null;
        clientPlayer = null;
    }

    public static void toServer(CustomPacketPayload payload) {
        if (connected == null) throw new IllegalStateException("No client connected to send " + payload.type().id());
        // The handler runs inside this call, before it returns. In the game the payload crosses
        // the connection and is handled later on the receiving side.
        CustomPacketPayload arrived = deliver(toServer, payload, connected);
        sent.add(new Sent(Flow.TO_SERVER, connected, arrived, true));
    }

    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        if (!toClient.containsKey(payload.type().id())) throw new IllegalStateException("Unregistered client-bound payload " + payload.type().id());
        // A player other than the connected one only gets a record with delivered false; in the
        // game the payload goes out over that player's connection.
        if (player != connected || clientPlayer == null) {
            sent.add(new Sent(Flow.TO_CLIENT, player, payload, false));
            return;
        }
        CustomPacketPayload arrived = deliver(toClient, payload, clientPlayer.get());
        sent.add(new Sent(Flow.TO_CLIENT, player, arrived, true));
    }

    /**
     * The game's open-screen packet, with NeoForge's extra data: on the player's client, the menu
     * type's factory makes the menu from the data, and the screen registered for the type
     * (RegisterMenuScreensEvent) opens on it. A type with no screen opens nothing, as in the game.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void openScreen(ServerPlayer player, MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf data) {
        // A player other than the connected one gets nothing, not even a record in sent.
        if (player != connected || clientPlayer == null) return;
        MenuScreens.ScreenConstructor constructor = StandInGame.load().menuScreens.get(type);
        if (constructor == null) return;
        Player client = clientPlayer.get();
        AbstractContainerMenu menu = type.create(containerId, client.getInventory(), data);
        client.containerMenu = menu;
        Minecraft.getInstance().setScreen((Screen) constructor.create(menu, client.getInventory(), title));
    }

    /** The game's container-close packet: the player's client closes its menu and screen. */
    public static void closeScreen(ServerPlayer player, int containerId) {
        if (player != connected || clientPlayer == null) return;
        Player client = clientPlayer.get();
        if (client.containerMenu.containerId != containerId) return;
        client.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T deliver(Map<ResourceLocation, Registration<?>> table, CustomPacketPayload payload, Player player) {
        Registration<T> registration = (Registration<T>) table.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        RegistryAccess registries = player.level().registryAccess();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(registries);
        registration.codec().encode(buffer, (T) payload);
        T decoded = registration.codec().decode(buffer);
        if (buffer.readableBytes() != 0)
            throw new IllegalStateException(buffer.readableBytes() + " bytes left after decoding " + payload.type().id());
        registration.handler().handle(decoded, new IPayloadContext(player));
        return decoded;
    }
}
