/*
 * Registers the mod's blocks, items, block entity types and creative tab through four deferred
 * registers, and defines the full-cube display block with its block entity. The static holders are
 * created when the class loads. They only resolve after the constructor attaches the registers to
 * the mod event bus, so every cross-reference between entries goes through get() inside a
 * supplier. The static predicates sort block states into doors, split doors and screen blocks, and
 * MovingScreens uses them to pick out screens carried on contraptions.
 */
package dev.dratebex;

import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(DrateBex.ID)
public final class DrateBex {
    /**
     * Namespace for every registry entry here, for the creative tab's translation key and for the
     * packet ids in MovingScreens.
     */
    public static final String ID = "omni_display";
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, ID);
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);

    public static final DeferredHolder<Block, DisplayBlock> DISPLAY = BLOCKS.register("display",
            () -> new DisplayBlock(BlockBehaviour.Properties.of().strength(2.0f)));
    public static final DeferredHolder<Block, ThinDisplayBlock> THIN_DISPLAY = BLOCKS.register("thin_display",
            ThinDisplayBlock::new);
    public static final DeferredHolder<Block, CockpitTrapdoor> TRAPDOOR = BLOCKS.register("cockpit_trapdoor",
            CockpitTrapdoor::new);
    /**
     * The block is fetched inside the supplier, so the lookup waits until the item registry is
     * populated, by which point the block holder is bound.
     */
    public static final DeferredHolder<Item, BlockItem> TRAPDOOR_ITEM = ITEMS.register("cockpit_trapdoor",
            () -> new BlockItem(TRAPDOOR.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> THIN_ITEM = ITEMS.register("thin_display",
            () -> new ScreenNamedItem(THIN_DISPLAY.get(), new Item.Properties()));
    public static final DeferredHolder<Item, ScreenPanelItem> PANEL_ITEM = ITEMS.register("screen_panel",
            () -> new ScreenPanelItem(new Item.Properties()));
    public static final DeferredHolder<Item, HudLocator> HUD_LOCATOR = ITEMS.register("hud_locator",
            () -> new HudLocator(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, CabinSelector> CABIN_SELECTOR = ITEMS.register("cabin_selector",
            () -> new CabinSelector(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, HighlightTool> HIGHLIGHT_TOOL = ITEMS.register("highlight_tool",
            () -> new HighlightTool(new Item.Properties().stacksTo(1)));

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final DeferredHolder<Item, BlockItem> ITEM =
            ITEMS.register("display", () -> new ScreenNamedItem((Block) DISPLAY.get(), new Item.Properties()));
    /**
     * One block entity type is valid for the full display, the thin display and the trapdoor.
     * Passing null to build means no data-fixer type is attached.
     */
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DisplayEntity>> ENTITY =
            ENTITIES.register("display", () -> BlockEntityType.Builder.of(DisplayEntity::new,
                    DISPLAY.get(), THIN_DISPLAY.get(), TRAPDOOR.get()).build(null));
    /**
     * The plain cockpit door. The split variant below is the same class constructed with true.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final DeferredHolder<Block, CockpitDoor> DOOR = BLOCKS.register("cockpit_door",
            CockpitDoor::new);
    public static final DeferredHolder<Item, DoubleHighBlockItem> DOOR_ITEM = ITEMS.register("cockpit_door",
            () -> new DoubleHighBlockItem(DOOR.get(), new Item.Properties()));
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final DeferredHolder<Block, CockpitDoor> SPLIT_DOOR = BLOCKS.register("split_cockpit_door",
            () -> new CockpitDoor(true));
    public static final DeferredHolder<Item, DoubleHighBlockItem> SPLIT_DOOR_ITEM = ITEMS.register(
            "split_cockpit_door", () -> new DoubleHighBlockItem(SPLIT_DOOR.get(), new Item.Properties()));
    /**
     * The tab icon is the display item. The accept calls fix the order in which items appear in
     * the tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup." + ID))
                    .icon(() -> new ItemStack(ITEM.get()))
                    .displayItems((parameters, output) -> {
                        output.accept(ITEM.get());
                        output.accept(PANEL_ITEM.get());
                        output.accept(THIN_ITEM.get());
                        output.accept(DOOR_ITEM.get());
                        output.accept(SPLIT_DOOR_ITEM.get());
                        output.accept(TRAPDOOR_ITEM.get());
                        output.accept(HIGHLIGHT_TOOL.get());
                        output.accept(HUD_LOCATOR.get());
                        output.accept(CABIN_SELECTOR.get());
                    })
                    .build());

    /**
     * Create's sliding-door block entity, shared by both cockpit door blocks.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<SlidingDoorBlockEntity>> DOOR_ENTITY =
                    ENTITIES.register("cockpit_door", () -> BlockEntityType
                            .Builder.of(DrateBex::newDoorEntity, DOOR.get(), SPLIT_DOOR.get()).build(null));

    /**
     * This runs only when a door block entity is created, after registration, so DOOR_ENTITY.get()
     * is already bound even though it refers to its own holder.
     */
    private static SlidingDoorBlockEntity newDoorEntity(
            BlockPos pos, BlockState state) {
        return new SlidingDoorBlockEntity(
                DOOR_ENTITY.get(), pos, state);
    }

    /**
     * The instanceof check matches both DOOR and SPLIT_DOOR, since both are CockpitDoor instances.
     */
    public static boolean isDoor(BlockState state) {
        return state.getBlock() instanceof CockpitDoor;
    }

    public static boolean splitDoor(BlockState state) {
        return state.is(SPLIT_DOOR.get());
    }

    /**
     * This is true for five blocks: display, thin display, either cockpit door and the trapdoor.
     */
    public static boolean isScreen(BlockState state) {
        return state.is(DISPLAY.get()) || state.is(THIN_DISPLAY.get())
                || isDoor(state) || state.is(TRAPDOOR.get());
    }

    /**
     * Attaching the four registers to the bus is what makes the static holders resolvable. The two
     * packet listeners add the payload handlers, including those of MovingScreens.
     */
    public DrateBex(IEventBus bus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, RenderConfig.SPEC);
        bus.addListener(RenderPackets::register);
        bus.addListener(CabinPackets::register);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        TABS.register(bus);
    }

    public static class DisplayBlock extends Block implements EntityBlock {
        /**
         * Bitmask of which of the six faces show a screen, with bit index
         * Direction.get3DDataValue(). The range 0..63 covers all six bits. For example, north
         * (value 2) gives 4, and north plus south gives 12.
         */
        public static final IntegerProperty FACES = IntegerProperty.create("screen_faces", 0, 63);

        public DisplayBlock(Properties properties) {
            super(properties);
            // Zero means no face is set, so a freshly placed block starts with no screen faces.
            registerDefaultState(defaultBlockState().setValue(FACES, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(FACES);
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
            // Skipped on the client, and skipped when the replacement is this same block, for
            // example when only FACES changes. A state update therefore is not reported as the
            // block being broken.
            if (!level.isClientSide && !replacement.is(this)) {
                CabinManager.broken(level, pos);
            }
            super.onRemove(state, level, pos, replacement, moved);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new DisplayEntity(pos, state);
        }
    }

    /**
     * Concrete block entity for displays. All behaviour comes from CabinEntity.
     */
    public static final class DisplayEntity extends CabinEntity {
        public DisplayEntity(BlockPos pos, BlockState state) {
            super(pos, state);
        }
    }
}
