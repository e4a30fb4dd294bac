/*
 * Connects screen blocks that ride on Create contraptions to the cabin system. screens() reads
 * each carried block's NBT into Screen records, and faces() decides which sides display. shape()
 * turns their cells into a closed enclosure, or else an open cabin. cabins() builds one
 * CabinManager.Cabin per eligible contraption, backed by Host entities. Host.apply routes every
 * settings change through write(), which rewrites the contraption's block info and update tags and
 * then sends a Sync payload to tracking clients. Action payloads from clients can power a cabin
 * off or set its heading on the server.
 */
package dev.dratebex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.dratebex.client.MovingScreenView;
import dev.dratebex.mixin.ContraptionScreenAccessor;
import dev.dratebex.region.Enclosure;
import dev.dratebex.region.OpenCabin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MovingScreens {
    /**
     * Key of the sub-compound that holds a panel's mask and settings. A block carrying a panel
     * (mask non-zero) keeps its cabin data there instead of at the top level of its NBT.
     */
    public static final String PANEL = "drateBexPanel";

    /**
     * A non-zero mask marks a block carrying a panel. That mask then overrides every other source
     * of faces.
     */
    public record Screen(BlockPos pos, BlockState state, CabinSettings settings, int mask) {
    }

    /**
     * Sent from server to clients. The data field holds only the metadata() subset of the block
     * tag, and faces is the mask that has already been computed.
     */
    public record Sync(int entity, BlockPos pos, CompoundTag data, int faces) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(DrateBex.ID, "moving_screen"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Sync::entity, BlockPos.STREAM_CODEC, Sync::pos,
                ByteBufCodecs.COMPOUND_TAG, Sync::data, ByteBufCodecs.VAR_INT, Sync::faces, Sync::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The server acts on only two op values, 2 (power off) and 7 (set heading). Any other value is
     * ignored.
     */
    public record Action(int entity, int op, int value) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(DrateBex.ID, "moving_screen_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Action::entity, ByteBufCodecs.VAR_INT, Action::op,
                ByteBufCodecs.VAR_INT, Action::value, Action::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Returns an empty list for a removed contraption, or one without a contraption, so callers
     * can iterate the result without checks.
     */
    public static List<Screen> screens(AbstractContraptionEntity entity) {
        if (entity.isRemoved() || entity.getContraption() == null) {
            return List.of();
        }
        var screens = new ArrayList<Screen>();
        for (var info : entity.getContraption().getBlocks().values()) {
            var tag = info.nbt();
            // A missing PANEL compound reads back as empty, so its mask is 0.
            int mask = tag == null ? 0 : tag.getCompound(PANEL).getInt("mask");
            // Skips blocks that are neither screen blocks nor carry a panel.
            if (!DrateBex.isScreen(info.state()) && mask == 0) {
                continue;
            }
            // Settings are read from the panel compound for panels, from the block tag for screen
            // blocks, and from an empty tag when the block has no NBT.
            var settingsTag = tag == null ? new CompoundTag() : mask != 0 ? tag.getCompound(PANEL) : tag;
            var settings = CabinSettings.load(settingsTag.getCompound("cabin"), entity.level().registryAccess());
            if (settingsTag.contains("originOffset")) {
                // The offset is stored as a packed long relative to the block, and adding the
                // block position back restores the contraption-local origin. For example, a screen
                // at (2,1,0) with offset (-2,0,0) gives an origin of (0,1,0).
                settings.origin = info.pos().offset(BlockPos.of(settingsTag.getLong("originOffset")));
            }
            screens.add(new Screen(info.pos(), info.state(), settings, mask));
        }
        return screens;
    }

    /**
     * Faces are taken from the first non-zero source in this order: panel mask, manualFaces, the
     * FACES block property, then the door's facing and sides.
     */
    public static int faces(Screen screen) {
        if (screen.mask != 0) {
            return screen.mask;
        }
        int faces = screen.settings.manualFaces;
        if (faces == 0 && screen.state.hasProperty(DrateBex.DisplayBlock.FACES)) {
            faces = screen.state.getValue(DrateBex.DisplayBlock.FACES);
        }
        if (faces == 0 && DrateBex.isDoor(screen.state)) {
            var facing = screen.state.getValue(CockpitDoor.FACING);
            int sides = screen.state.getValue(CockpitDoor.SIDES);
            // Bit 1 of SIDES selects the door's facing side and bit 2 selects the opposite side. A
            // north-facing door (value 2) with SIDES 3 yields 4 | 8 = 12.
            if ((sides & 1) != 0) faces |= 1 << facing.get3DDataValue();
            if ((sides & 2) != 0) faces |= 1 << facing.getOpposite().get3DDataValue();
        }
        return faces;
    }

    /**
     * The closed enclosure is seeded from the first screen's cell and is accepted only if every
     * screen cell ends up as one of its walls. Otherwise the code builds an open cabin from the
     * face normals.
     */
    public static Enclosure.Result shape(List<Screen> screens) {
        if (screens.isEmpty()) {
            throw new IllegalArgumentException("No moving screens");
        }
        var screenCells = new HashSet<CabinCell>();
        for (var screen : screens) {
            screenCells.add(CabinManager.cell(screen.pos));
        }
        // An IllegalArgumentException thrown by Enclosure.detect, or by the connectivity check,
        // sends control to the open-cabin path.
        try {
            var shape = Enclosure.detect(screenCells, CabinManager.cell(screens.get(0).pos));
            if (!shape.walls().containsAll(screenCells)) {
                throw new IllegalArgumentException("Disconnected moving screens");
            }
            return shape;
        } catch (IllegalArgumentException closed) {
            // Not a closed enclosure: fall back to an open cabin built from the screen faces
            var faces = new ArrayList<OpenCabin.Face>();
            for (var screen : screens) {
                for (var direction : Direction.values()) {
                    if ((faces(screen) & (1 << direction.get3DDataValue())) != 0) {
                        // The direction's step vector becomes the outward normal of that face on
                        // the screen's cell.
                        faces.add(new OpenCabin.Face(CabinManager.cell(screen.pos),
                                direction.getStepX(), direction.getStepY(), direction.getStepZ()));
                    }
                }
            }
            return OpenCabin.detect(faces);
        }
    }

    /**
     * Runs only on the server. It gives each screen that has no faces at all a single manual face,
     * the one the player clicked. Screens that already have faces are left alone.
     */
    public static void prepare(AbstractContraptionEntity entity, Direction face) {
        if (entity.level().isClientSide) {
            return;
        }
        for (var screen : screens(entity)) {
            if (faces(screen) != 0) {
                continue;
            }
            // The settings are copied so that the Screen record's settings object is not changed
            // before write() persists it.
            var settings = screen.settings.copy();
            var selected = face;
            // A thin display can only show along its attachment axis. A click on another axis,
            // such as north on a display attached downward, selects the face opposite the
            // attachment, which here is up.
            if (screen.state.is(DrateBex.THIN_DISPLAY.get())
                    && selected.getAxis() != screen.state.getValue(ThinDisplayBlock.ATTACHED_FACE).getAxis()) {
                selected = screen.state.getValue(ThinDisplayBlock.ATTACHED_FACE).getOpposite();
            }
            settings.manualFaces = 1 << selected.get3DDataValue();
            write(entity, screen, settings);
        }
    }

    /**
     * Copies only the three keys that clients and update tags need, each as an independent copy,
     * so later edits to the source leave the result unchanged.
     */
    public static CompoundTag metadata(CompoundTag source) {
        var result = new CompoundTag();
        for (String key : new String[]{"cabin", "originOffset", PANEL}) {
            if (source.contains(key)) result.put(key, source.get(key).copy());
        }
        return result;
    }

    /**
     * Reaches the contraption's update-tag map through the mixin accessor. An existing entry keeps
     * its other keys, and the metadata keys are merged over them and replace any earlier values.
     */
    public static void updateTag(Contraption contraption, BlockPos pos, CompoundTag tag) {
        var tags = ((ContraptionScreenAccessor) contraption).omni$updateTags();
        var exact = tags.get(pos);
        var merged = exact == null ? metadata(tag) : exact.copy();
        merged.merge(metadata(tag));
        tags.put(pos, merged);
    }

    /**
     * Does nothing if the contraption no longer holds a block at this position. The NBT is copied
     * before editing, and a new block info replaces the old one.
     */
    public static void write(AbstractContraptionEntity entity, Screen screen, CabinSettings settings) {
        var info = entity.getContraption().getBlocks().get(screen.pos);
        if (info == null) {
            return;
        }
        var tag = info.nbt() == null ? new CompoundTag() : info.nbt().copy();
        var target = screen.mask != 0 ? tag.getCompound(PANEL) : tag;
        target.put("cabin", settings.save(entity.level().registryAccess()));
        if (settings.origin != null) {
            target.putLong("originOffset", settings.origin.subtract(screen.pos).asLong());
        }
        // getCompound returns a detached empty compound when PANEL is absent, so the edited panel
        // tag must be put back into the block tag.
        if (screen.mask != 0) tag.put(PANEL, target);
        var state = info.state();
        // Faces are recomputed from the new settings, so the stored FACES property matches what
        // clients receive in Sync.
        int faces = faces(new Screen(screen.pos, state, settings, screen.mask));
        if (state.hasProperty(DrateBex.DisplayBlock.FACES)) {
            state = state.setValue(DrateBex.DisplayBlock.FACES, faces);
        }
        entity.getContraption().getBlocks().put(screen.pos, new StructureTemplate.StructureBlockInfo(screen.pos, state, tag));
        updateTag(entity.getContraption(), screen.pos, tag);
        if (!entity.level().isClientSide) {
            PacketDistributor.sendToPlayersTrackingEntity(entity,
                    new Sync(entity.getId(), screen.pos, metadata(tag), faces));
        }
    }

    /**
     * Returns nothing unless experimental rendering is enabled. Only live contraptions that have a
     * controller resolving to a highlight structure, and that carry at least one screen, produce a
     * cabin.
     */
    static List<CabinManager.Cabin> cabins(ServerLevel level) {
        var result = new ArrayList<CabinManager.Cabin>();
        if (!RenderConfig.experimental()) {
            return result;
        }
        for (var entity : level.getAllEntities()) {
            if (!(entity instanceof AbstractContraptionEntity contraption) || contraption.isRemoved()) {
                continue;
            }
            var controller = HighlightStructures.controller(contraption);
            if (controller == null || HighlightStructures.at(level, controller) == null) {
                continue;
            }
            var found = screens(contraption);
            if (found.isEmpty()) {
                continue;
            }
            try {
                var shape = shape(found);
                // The screen with the highest revision provides the shared settings. orElseThrow
                // cannot fire because found is non-empty.
                var settings = found.stream().max(Comparator.comparingLong(screen -> screen.settings.revision)).orElseThrow().settings.copy();
                // When the stored id is not this contraption's UUID, the settings are rebound to
                // it and the cabin is published once so the correction reaches clients.
                boolean repair = !contraption.getUUID().equals(settings.id);
                settings.id = contraption.getUUID();
                // The origin moves to the shape's minimum corner.
                settings.moveOrigin(new BlockPos(shape.min().x(), shape.min().y(), shape.min().z()));
                var hosts = new ArrayList<CabinEntity>();
                for (var screen : found) {
                    var host = new Host(contraption, screen);
                    // Each host gets its own copy, so later changes to one host's settings do not
                    // alias the shared settings object.
                    host.settings = settings.copy();
                    hosts.add(host);
                }
                // The first host becomes the anchor, which the Action handler uses for its
                // distance check.
                var cabin = new CabinManager.Cabin(level, hosts.get(0), shape, settings);
                cabin.moving = contraption;
                cabin.members = List.copyOf(hosts);
                result.add(cabin);
                if (repair) cabin.publish();
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    /**
     * Returns true when the click is consumed. Only main-hand clicks on a screen position, with an
     * empty hand or the cabin selector, qualify. The client returns true at once so that the
     * server does the work.
     */
    public static boolean interact(AbstractContraptionEntity entity, Player player,
                                   BlockPos pos, Direction face, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND
                || !screens(entity).stream().anyMatch(screen -> screen.pos.equals(pos))) {
            return false;
        }
        var stack = player.getItemInHand(hand);
        if (!stack.is(DrateBex.CABIN_SELECTOR.get()) && !stack.isEmpty()) {
            return false;
        }
        if (entity.level().isClientSide) {
            return true;
        }
        if (!RenderConfig.experimental()) {
            // Shows an action-bar message and still consumes the click.
            player.displayClientMessage(Component.literal("低性能模式不支持运动结构上的屏幕分组。"), true);
            return true;
        }
        // Clicks from more than 8 blocks away are consumed without any effect.
        if (!entity.canInteractWithBlock(player, pos, 8.0)) {
            return true;
        }
        // Faces are written first and cabins are then rebuilt, so the lookup below sees a cabin
        // that includes this screen.
        prepare(entity, face);
        CabinManager.rebuild(entity.level());
        var cabin = CabinManager.moving(entity.level(), entity);
        if (cabin == null) {
            return true;
        }
        if (stack.is(DrateBex.CABIN_SELECTOR.get())) {
            CabinSelector.select(player, stack, cabin);
        } else {
            // With an empty hand the click toggles the cabin's power and publishes the new state.
            CabinManager.power(cabin, !cabin.settings.power, null, pos);
            cabin.publish();
            player.displayClientMessage(Component.literal(cabin.settings.power ? "座舱已开机" : "座舱已关机"), true);
        }
        return true;
    }

    public static void register(PayloadRegistrar registrar) {
        // The work is queued onto the server thread. The player, the entity and experimental mode
        // are all checked before anything changes.
        registrar.playToServer(Action.TYPE, Action.CODEC, (action, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.serverLevel().getEntity(action.entity()) instanceof AbstractContraptionEntity entity)
                    || entity.isRemoved() || !RenderConfig.experimental()) {
                return;
            }
            CabinManager.rebuild(player.level());
            var cabin = CabinManager.moving(player.level(), entity);
            // The player must be within 16 blocks of the anchor block.
            if (cabin == null || !entity.canInteractWithBlock(player, cabin.anchor.getBlockPos(), 16.0)) {
                return;
            }
            if (action.op() == 2) {
                CabinManager.power(cabin, false, player);
            } else if (action.op() == 7) {
                // floorMod keeps the heading in 0..359, so -90 becomes 270.
                cabin.settings.heading = Math.floorMod(action.value(), 360);
            } else {
                // Unknown ops return before publish, so nothing is broadcast for them.
                return;
            }
            cabin.publish();
        }));
        // Each Sync is handed to the client view on the main thread.
        registrar.playToClient(Sync.TYPE, Sync.CODEC, (sync, context) -> context.enqueueWork(() ->
                MovingScreenView.receive(sync)));
    }

    /**
     * CabinEntity built for a screen carried on a contraption. It always uses the display block's
     * default state and the contraption's level, and apply stores settings into the contraption's
     * block NBT through write() rather than into a placed block.
     */
    private static final class Host extends CabinEntity {
        final AbstractContraptionEntity entity;
        final Screen screen;

        Host(AbstractContraptionEntity entity, Screen screen) {
            super(screen.pos, DrateBex.DISPLAY.get().defaultBlockState());
            this.entity = entity;
            this.screen = screen;
            setLevel(entity.level());
            settings = screen.settings.copy();
        }

        @Override
        public void apply(CabinSettings settings) {
            this.settings = settings.copy();
            MovingScreens.write(entity, screen, settings);
        }
    }
}
