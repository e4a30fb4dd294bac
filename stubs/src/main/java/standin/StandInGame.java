// Stand-in for NeoForge's loader and the game (not served here): starts the mod and runs a singleplayer session.
package standin;

import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.redstone.nixieTube.NixieTubeBlock;
import com.simibubi.create.content.redstone.nixieTube.NixieTubeRenderer;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterMenu;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads the mod once per JVM ({@link #load}) as NeoForge would: reads neoforge.mods.toml, builds the
 * ModList, constructs the @Mod class with its mod bus and container, attaches every
 * {@code @EventBusSubscriber} class (mod bus or {@link NeoForge#EVENT_BUS}), fires registration, payload
 * registration, config loading, common setup and the client's registration events and setup. Then
 * {@link #startSession} opens a singleplayer world (one ServerLevel, one ServerPlayer, the in-process
 * client), {@link #tick} runs game ticks with their events, {@link #stopSession} closes the world.
 * Runs and tests post other events on {@code NeoForge.EVENT_BUS} or {@link #modBus} directly.
 */
public final class StandInGame {
    static final String MOD_PACKAGE = "dev.dratebex";
    /** Where each mod the host can offer lives; a dependency is present when its classes are on the classpath. */
    private static final Map<String, String> HOSTED = Map.of("neoforge", "net/neoforged", "minecraft", "net/minecraft",
            "create", "com/simibubi/create", "sable", "dev/ryanhcode/sable", "create_radar", "com/happysg/radar",
            "createbigcannons", "rbasamoyai/createbigcannons", "simulated", "dev/simulated_team/simulated");
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(Registries.BLOCK,
            Registries.ARMOR_MATERIAL, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.CREATIVE_MODE_TAB);
    private static StandInGame instance;

    public final IEventBus modBus = new IEventBus();
    public final ModContainer container;
    public final String mixinConfig;
    public final Class<?> modClass;
    public final Object mod;
    public final Map<Class<?>, EventBusSubscriber.Bus> subscribers = new LinkedHashMap<>();
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> menuScreens = new LinkedHashMap<>();
    public final Set<ModelResourceLocation> extraModels = new LinkedHashSet<>();
    public final Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;
    /** The server's entities that the client has a copy of, with the copy. */
    private final Map<Entity, Entity> tracked = new LinkedHashMap<>();

    public static void main(String[] args) {
        StandInGame game = load();
        game.startSession();
        game.tick(args.length > 0 ? Integer.parseInt(args[0]) : 40);
        game.report(System.out);
        game.stopSession();
    }

    /** Loads the mod (once per JVM) and returns the game. */
    public static synchronized StandInGame load() {
        if (instance == null) instance = new StandInGame();
        return instance;
    }

    private StandInGame() {
        List<String> toml = readModsToml();
        String modId = value(toml, "modId");
        mixinConfig = value(toml, "config");
        container = new ModContainer(modId, modBus);
        Set<String> present = new TreeSet<>();
        // Mods named, comma-separated, in the standin.absentMods system property count as missing
        // even when their classes are on the classpath, so a run can try the mod without them.
        Set<String> absent = Set.of(System.getProperty("standin.absentMods", "").split(","));
        // Unlike the game's ModList, which holds every loaded mod, only ids on some modId line of
        // this mods.toml (the mod's own or a declared dependency) can be present here, and only
        // when HOSTED maps them to a class folder that exists.
        for (String line : toml)
            if (line.startsWith("modId") && HOSTED.containsKey(unquote(line)) && !absent.contains(unquote(line))
                    && getClass().getClassLoader().getResource(HOSTED.get(unquote(line))) != null) present.add(unquote(line));
        ModList.of(Map.of(modId, container), present);
        OtherModEntries.register(present);

        List<Class<?>> classes = modClasses();
        modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)
                && c.getAnnotation(Mod.class).value().equals(modId)).findFirst().orElseThrow();
        mod = construct(modClass);
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                    || !Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            subscribers.put(type, subscriber.bus());
        }

        for (ResourceKey<? extends Registry<?>> key : REGISTRY_ORDER)
            modBus.post(new RegisterEvent(key, BuiltInRegistries.REGISTRY.get(key.location())));
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ModConfig config : container.getConfigs())
            if (config.getType() != ModConfig.Type.SERVER) config.load(gameDir.resolve("config"));
        modBus.post(new FMLCommonSetupEvent());

        Minecraft client = Minecraft.getInstance();
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new RegisterKeyMappingsEvent(keyMappings));
        modBus.post(new RegisterMenuScreensEvent(menuScreens));
        // Simulated's own client setup gives its typewriter menu a screen (the chair's typewriter page opens it).
        if (present.contains("simulated")) new RegisterMenuScreensEvent(menuScreens).register(LinkedTypewriterMenu.TYPE,
                (MenuScreens.ScreenConstructor<LinkedTypewriterMenu, LinkedTypewriterScreen>) LinkedTypewriterScreen::new);
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(client.getEntityModels()));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        // Create's own client setup gives its nixie tubes their renderer (the mod's instruments draw them in the cabin).
        if (present.contains("create")) BlockEntityRenderers.register(((NixieTubeBlock) BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath("create", "nixie_tube"))).type, NixieTubeRenderer::new);
        modBus.post(new EntityRenderersEvent.AddLayers());
        modBus.post(new ModelEvent.RegisterAdditional(extraModels));
        // RegisterShadersEvent is left out: the game fires it inside a GL context, and its handlers call GL directly.
        modBus.post(new FMLClientSetupEvent());
    }

    /** Opens a singleplayer world: the server with its overworld and one player, and the client joined to it. */
    public void startSession() {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        server = new MinecraftServer();
        server.setSingleplayerProfile(profile);
        level = server.overworld();
        for (ModConfig config : container.getConfigs())
            if (config.getType() == ModConfig.Type.SERVER) config.load(gameDir.resolve("saves/world/serverconfig"));
        player = new ServerPlayer(server, level, profile);
        player.setPos(0.5, 64, 0.5);
        server.getPlayerList().placeNewPlayer(player);

        Minecraft client = Minecraft.getInstance();
        // The client level shares the server's registry access, where the game's client builds its
        // own copy from the registries the server syncs.
        ClientLevel clientLevel = new ClientLevel(level.dimension(), server.registryAccess());
        LocalPlayer local = new LocalPlayer(clientLevel);
        local.setUUID(player.getUUID());
        local.setPos(player.position());
        clientLevel.addEntity(local);
        client.level = clientLevel;
        client.player = local;
        client.gameMode = new MultiPlayerGameMode(() -> player);
        ServerLevel serverLevel = level;
        // Each server block change reaches the client level at once, with any block entity's
        // update tag, rather than in the batches the game's chunk holders send after the tick.
        serverLevel.blockUpdateListeners.add(pos -> {
            clientLevel.setServerVerifiedBlockState(pos, serverLevel.getBlockState(pos), 3);
            BlockEntity blockEntity = serverLevel.getBlockEntity(pos);
            if (blockEntity != null) clientLevel.handleBlockEntityData(pos, blockEntity.getUpdateTag(server.registryAccess()));
        });
        Network.connect(player, () -> Minecraft.getInstance().player);
        ChunkPos center = new ChunkPos(player.blockPosition());
        // ChunkWatchEvent.Watch fires only once, for a fixed 5 by 5 square of chunks around the
        // spawn, where the game fires it as each chunk within view distance is sent and again as
        // the player moves.
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, new ChunkPos(center.x + x, center.z + z), level));
    }

    /**
     * One game tick: the server and its levels, what the server sends the client after it (sub-levels,
     * entities), then the client (its open screen, level and tick events), which then takes the
     * server's time of day (the game's time packet).
     */
    public void tick() {
        server.tickServer(() -> false);
        // Only the Post tick events fire, after the whole server tick, whereas NeoForge also fires
        // LevelTickEvent.Pre, ServerTickEvent.Pre and ClientTickEvent.Pre and runs each level's
        // events inside that level's tick, so handlers on a Pre event never run here.
        for (ServerLevel each : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(each));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        sendSubLevels();
        sendEntities();
        Minecraft client = Minecraft.getInstance();
        if (client.screen != null) client.screen.tick();
        if (client.level == null) return;
        client.level.tick(() -> false);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(client.level));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // The time of day is copied every tick, where the game's server sends its time packet only
        // every 20 ticks.
        client.level.setDayTime(level.getDayTime());
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /**
     * What Sable sends the client: each sub-level of the server level has a twin in the client level
     * (same id and plot) that takes its pose and bounds; twins of removed sub-levels go.
     */
    private void sendSubLevels() {
        ClientLevel clientLevel = Minecraft.getInstance().level;
        if (level == null || clientLevel == null) return;
        ServerSubLevelContainer bodies = SubLevelContainer.getContainer(level);
        ClientSubLevelContainer twins = SubLevelContainer.getContainer(clientLevel);
        for (ClientSubLevel twin : twins.getAllSubLevels())
            if (bodies.getSubLevel(twin.getUniqueId()) == null) twins.remove(twin);
        for (ServerSubLevel body : bodies.getAllSubLevels()) {
            ClientSubLevel twin = twins.getSubLevel(body.getUniqueId());
            if (twin == null) twins.add(twin = new ClientSubLevel(clientLevel, body.getUniqueId(),
                    body.getPlot().toGlobal(new ChunkPos(0, 0)), body.getPlot().getSideLength()));
            twin.logicalPose().set(body.logicalPose());
            twin.renderPose().set(body.logicalPose());
            BoundingBox3dc box = body.boundingBox();
            twin.boundingBox().set(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
        }
    }

    /**
     * What the game's entity tracker sends the client: a copy of each server entity the client
     * knows how to make (seats), kept at its entity's place and gone with it, and who rides what.
     */
    private void sendEntities() {
        Minecraft client = Minecraft.getInstance();
        if (level == null || client.level == null || client.player == null) return;
        tracked.forEach((entity, copy) -> { if (entity.isRemoved()) copy.discard(); });
        tracked.keySet().removeIf(Entity::isRemoved);
        for (Entity entity : level.getAllEntities()) {
            // Only seats get a client copy, where the game's tracker sends every entity in range,
            // so other server entities never appear in the client level.
            if (tracked.containsKey(entity) || !(entity instanceof SeatEntity)) continue;
            Entity copy = new SeatEntity(client.level, entity.blockPosition());
            copy.setUUID(entity.getUUID());
            client.level.addEntity(copy);
            tracked.put(entity, copy);
        }
        Map<Entity, Entity> copies = new LinkedHashMap<>(tracked);
        copies.put(player, client.player);
        copies.forEach((entity, copy) -> {
            if (copy != client.player) copy.setPos(entity.position());
            Entity vehicle = copies.get(entity.getVehicle());
            if (copy.getVehicle() == vehicle) return;
            if (vehicle == null) copy.stopRiding();
            else copy.startRiding(vehicle);
        });
    }

    /** A right click on a block as the game runs it: on the client, then on the server; returns the server's result. */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        use(Minecraft.getInstance().player, hand, hit);
        return use(player, hand, hit);
    }

    private static InteractionResult use(Player user, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(user, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return event.getCancellationResult();
        Level world = user.level();
        ItemStack stack = user.getItemInHand(hand);
        // The sneak bypass looks only at the stack in the hand used, whereas the game skips the
        // block's own handling when either hand holds an item.
        if (event.getUseBlock() != TriState.FALSE && !(user.isShiftKeyDown() && !stack.isEmpty())) {
            BlockState state = world.getBlockState(hit.getBlockPos());
            ItemInteractionResult result = state.useItemOn(stack, world, user, hand, hit);
            if (result.consumesAction()) return result.result();
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(world, user, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        if (stack.isEmpty() || event.getUseItem() == TriState.FALSE) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(user, hand, hit));
    }

    /** Closes the world: the client leaves, the levels unload, the server stops. */
    public void stopSession() {
        Minecraft client = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        if (client.level != null) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(client.level));
        client.setScreen(null);
        client.level = null;
        client.player = null;
        tracked.clear();
        Network.disconnect();
        server.saveEverything(true, true, true);
        for (ServerLevel each : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(each));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        for (ModConfig config : container.getConfigs())
            if (config.getType() == ModConfig.Type.SERVER) config.getSpec().unload();
        server = null;
        level = null;
        player = null;
    }

    /** Prints what the mod registered: the entries of each DeferredRegister, payloads, configs, subscribers. */
    public void report(PrintStream out) {
        out.println("Mod " + container.getModId() + " (" + modClass.getName() + "), mixins " + mixinConfig);
        for (Field field : modClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != DeferredRegister.class) continue;
            DeferredRegister<?> register = (DeferredRegister<?>) get(field);
            List<String> names = register.getEntries().stream().map(DeferredHolder::getId).map(Object::toString).toList();
            out.println(register.getRegistryKey().location() + " (" + names.size() + "): " + String.join(", ", names));
        }
        out.println("payloads (" + Network.registrations().size() + "): " + String.join(", ", Network.registrations().stream()
                .map(r -> r.type().id() + (r.flow() == Network.Flow.TO_SERVER ? " ->server" : " ->client")).toList()));
        for (ModConfig config : container.getConfigs()) out.println("config " + config.getType() + ": " + config.getFileName());
        out.println("mod-bus subscribers: " + names(EventBusSubscriber.Bus.MOD));
        out.println("game-bus subscribers: " + names(EventBusSubscriber.Bus.GAME));
        out.println("key mappings " + keyMappings.size() + ", menu screens " + menuScreens.size() + ", extra models "
                + extraModels.size());
        if (server != null) out.println("ran " + server.getTickCount() + " ticks; game time " + level.getGameTime());
    }

    private String names(EventBusSubscriber.Bus bus) {
        return String.join(", ", subscribers.entrySet().stream().filter(e -> e.getValue() == bus)
                .map(e -> e.getKey().getName().substring(MOD_PACKAGE.length() + 1)).toList());
    }

    private Object construct(Class<?> type) {
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(p -> p == IEventBus.class ? modBus
                : p == ModContainer.class ? container : p == Dist.class ? Dist.CLIENT : null).toArray();
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Field field) {
        try {
            field.setAccessible(true);
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The compiled classes of the mod's package on the classpath (its mixins excepted: only a mixin host loads those). */
    private static List<Class<?>> modClasses() {
        Set<String> names = new TreeSet<>();
        try {
            ClassLoader loader = StandInGame.class.getClassLoader();
            for (URL url : java.util.Collections.list(loader.getResources(MOD_PACKAGE.replace('.', '/')))) {
                Path root = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(f -> f.toString().endsWith(".class")).forEach(f -> names.add(MOD_PACKAGE + "."
                            + root.relativize(f).toString().replace(f.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "")));
                }
            }
            List<Class<?>> classes = new ArrayList<>();
            for (String name : names) {
                if (name.startsWith(MOD_PACKAGE + ".mixin.")) continue;
                try {
                    classes.add(Class.forName(name, false, loader));
                } catch (ClassNotFoundException | LinkageError e) {
                    // A class built against an absent optional mod cannot load; the real loader skips it too.
                }
            }
            return classes;
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> readModsToml() {
        try (InputStream in = StandInGame.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            if (in == null) throw new IllegalStateException("META-INF/neoforge.mods.toml is not on the classpath");
            return Arrays.stream(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")).map(String::strip).toList();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unlike a TOML parser, this reads only the first line that starts with the key, so for modId
     * the mod's own [[mods]] entry must come before any dependency's modId line.
     */
    private static String value(List<String> toml, String key) {
        return toml.stream().filter(l -> l.startsWith(key + " ") || l.startsWith(key + "=")).map(StandInGame::unquote)
                .findFirst().orElseThrow(() -> new IllegalStateException("neoforge.mods.toml has no " + key));
    }

    private static String unquote(String line) {
        String value = line.substring(line.indexOf('=') + 1).strip();
        return value.startsWith("\"") ? value.substring(1, value.lastIndexOf('"')) : value;
    }
}
