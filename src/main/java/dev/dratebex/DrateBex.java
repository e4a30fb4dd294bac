/*
 * Declares every block, item, block entity type, menu, armor material and creative tab of the
 * omni_display mod through deferred registers, then attaches those registers and the packet,
 * config and setup listeners to the mod event bus in the constructor. Each holder's supplier runs
 * only when its registry is filled, so suppliers may call get() on holders of registries filled
 * earlier, such as items on blocks. Static helpers classify block states as doors or screens.
 * DisplayEntity also drives the trapdoor hatch slide on the client.
 */
package dev.dratebex;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity;

import dev.dratebex.chair.ChairBlock;
import dev.dratebex.chair.ChairCompat;
import dev.dratebex.chair.ChairMenu;
import dev.dratebex.chair.ChairPackets;
import dev.dratebex.region.HatchSlide;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("omni_display")
public final class DrateBex {
	public static final String ID = "omni_display";

	public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
			DeferredRegister.create(Registries.ARMOR_MATERIAL, ID);
	/**
	 * Copies iron's defense, enchantability, equip sound, repair ingredient, toughness and
	 * knockback resistance, so the helmet plays like iron and differs only in its single texture
	 * layer.
	 */
	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> HELMET_MATERIAL =
			ARMOR_MATERIALS.register("display_helmet", () -> {
				// Read inside the supplier, so the iron holder is already bound when this runs.
				ArmorMaterial iron = ArmorMaterials.IRON.value();
				return new ArmorMaterial(iron.defense(), iron.enchantmentValue(), iron.equipSound(),
						iron.repairIngredient(), List.of(
								new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath(ID, "display_helmet"))),
						iron.toughness(), iron.knockbackResistance());
			});
	public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, ID);
	public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, ID);
	public static final DeferredRegister<BlockEntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);
	public static final DeferredRegister<CreativeModeTab> TABS =
			DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);
	public static final DeferredRegister<MenuType<?>> MENUS =
			DeferredRegister.create(Registries.MENU, ID);

	public static final DeferredHolder<Block, ChairBlock> CHAIR =
			BLOCKS.register("linear_chair", ChairBlock::new);
	public static final DeferredHolder<Item, BlockItem> CHAIR_ITEM =
			ITEMS.register("linear_chair",
					() -> new BlockItem(CHAIR.get(), new Item.Properties()));
	/**
	 * Typed as plain BlockEntity because ChairCompat::create chooses the instance; build(null)
	 * gives no data-fixer type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BlockEntity>> CHAIR_ENTITY =
			ENTITIES.register("linear_chair",
					() -> BlockEntityType.Builder.<BlockEntity>of(
							ChairCompat::create, CHAIR.get()).build(null));
	/**
	 * IMenuTypeExtension.create lets ChairMenu's constructor receive the extra buffer the server
	 * sends when the menu opens.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<ChairMenu>> CHAIR_MENU =
			MENUS.register("linear_chair", () -> IMenuTypeExtension.create(ChairMenu::new));

	public static final DeferredHolder<Block, ReticleBlock> RETICLE =
			BLOCKS.register("aiming_projector", ReticleBlock::new);
	public static final DeferredHolder<Item, BlockItem> RETICLE_ITEM =
			ITEMS.register("aiming_projector",
					() -> new ReticleBlock.ProjectorItem(RETICLE.get()));
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ReticleBlock.Entity>> RETICLE_ENTITY =
			ENTITIES.register("aiming_projector",
					() -> BlockEntityType.Builder.of(ReticleBlock.Entity::new, RETICLE.get()).build(null));

	public static final DeferredHolder<Block, DisplayBlock> DISPLAY = BLOCKS.register("display",
			() -> new DisplayBlock(Block.Properties.of().strength(2f)));
	public static final DeferredHolder<Block, ThinDisplayBlock> THIN_DISPLAY =
			BLOCKS.register("thin_display", ThinDisplayBlock::new);
	public static final DeferredHolder<Block, CockpitTrapdoor> TRAPDOOR =
			BLOCKS.register("cockpit_trapdoor", CockpitTrapdoor::new);
	public static final DeferredHolder<Item, BlockItem> TRAPDOOR_ITEM =
			ITEMS.register("cockpit_trapdoor",
					() -> new BlockItem(TRAPDOOR.get(), new Item.Properties()));
	public static final DeferredHolder<Item, BlockItem> THIN_ITEM = ITEMS.register("thin_display",
			() -> new ScreenNamedItem(THIN_DISPLAY.get(), new Item.Properties()));
	public static final DeferredHolder<Item, ScreenPanelItem> PANEL_ITEM =
			ITEMS.register("screen_panel", () -> new ScreenPanelItem(new Item.Properties()));
	public static final DeferredHolder<Item, DisplayHelmet> HELMET =
			ITEMS.register("display_helmet", DisplayHelmet::new);
	public static final DeferredHolder<Item, DataReaderTool> DATA_READER =
			ITEMS.register("data_reader", DataReaderTool::new);
	public static final DeferredHolder<Item, HudLocator> HUD_LOCATOR =
			ITEMS.register("hud_locator", () -> new HudLocator(new Item.Properties().stacksTo(1)));
	public static final DeferredHolder<Item, CabinSelector> CABIN_SELECTOR =
			ITEMS.register("cabin_selector",
					() -> new CabinSelector(new Item.Properties().stacksTo(1)));
	public static final DeferredHolder<Item, HighlightTool> HIGHLIGHT_TOOL =
			ITEMS.register("highlight_tool",
					() -> new HighlightTool(new Item.Properties().stacksTo(1)));
	public static final DeferredHolder<Item, BlockItem> ITEM = ITEMS.register("display",
			() -> new ScreenNamedItem(DISPLAY.get(), new Item.Properties()));
	/**
	 * One type is shared by the display, thin display and trapdoor blocks, so a block entity of
	 * this type can hold any of those three states.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DisplayEntity>> ENTITY =
			ENTITIES.register("display",
					() -> BlockEntityType.Builder.of(DisplayEntity::new, DISPLAY.get(),
							THIN_DISPLAY.get(), TRAPDOOR.get()).build(null));

	/**
	 * Block entity for the screen blocks; hatchMotion only matters while the state is the
	 * trapdoor.
	 */
	public static final class DisplayEntity extends CabinEntity {
			private final HatchSlide hatchMotion = new HatchSlide();
		public DisplayEntity(BlockPos pos, BlockState state) {
			super(pos, state);
		}
			// Feeds the trapdoor's open state before and after the change so the client-side slide animates
			@Override public void setBlockState(BlockState state) {
				// The level check covers a state set before the entity is attached. The old open
				// value is fed before super and the new one after, in that order; swapping them
				// would record the change backwards.
				if (level != null && level.isClientSide
						&& getBlockState().is(TRAPDOOR.get()))
					hatchMotion.value(getBlockState().getValue(CockpitTrapdoor.OPEN), level.getGameTime());
				super.setBlockState(state);
				if (level != null && level.isClientSide && state.is(TRAPDOOR.get())) hatchMotion.value(state.getValue(CockpitTrapdoor.OPEN), level.getGameTime());
			}
			public float hatchAnimation(float partialTick) {
				// Precondition: the current state must be the trapdoor's, since getValue throws
				// for a property the state lacks. Time is game ticks plus the partial tick, for
				// example tick 200 at partial 0.5 gives 200.5, so the slide moves smoothly between
				// ticks; with no level it falls back to 0.
				return (float)hatchMotion.value(getBlockState().getValue(CockpitTrapdoor.OPEN), level == null ? 0 : level.getGameTime() + partialTick);
			}
	}

	public static final DeferredHolder<Block, CockpitDoor> DOOR =
			BLOCKS.register("cockpit_door", CockpitDoor::new);
	public static final DeferredHolder<Item, DoubleHighBlockItem> DOOR_ITEM =
			ITEMS.register("cockpit_door",
					() -> new DoubleHighBlockItem(DOOR.get(), new Item.Properties()));
	/**
	 * Same CockpitDoor class as DOOR, built with true; splitDoor() tells the two apart by block
	 * identity, not by class.
	 */
	public static final DeferredHolder<Block, CockpitDoor> SPLIT_DOOR =
			BLOCKS.register("split_cockpit_door", () -> new CockpitDoor(true));
	public static final DeferredHolder<Item, DoubleHighBlockItem> SPLIT_DOOR_ITEM =
			ITEMS.register("split_cockpit_door",
					() -> new DoubleHighBlockItem(SPLIT_DOOR.get(), new Item.Properties()));

	/**
	 * The icon is the display item, and the order of the accept calls sets the order items appear
	 * in the tab.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
			TABS.register("main", () -> CreativeModeTab.builder()
					.title(Component.translatable("itemGroup.omni_display"))
					.icon(() -> new ItemStack(ITEM.get())).displayItems((parameters, out) -> {
						out.accept(ITEM.get());
						out.accept(PANEL_ITEM.get());
						out.accept(THIN_ITEM.get());
						out.accept(DOOR_ITEM.get());
						out.accept(SPLIT_DOOR_ITEM.get());
						out.accept(TRAPDOOR_ITEM.get());
						out.accept(HIGHLIGHT_TOOL.get());
						out.accept(HUD_LOCATOR.get());
						out.accept(CABIN_SELECTOR.get());
						out.accept(HELMET.get());
						out.accept(RETICLE_ITEM.get());
						out.accept(DATA_READER.get());
						out.accept(CHAIR_ITEM.get());
					}).build());

	/**
	 * A method reference is needed because SlidingDoorBlockEntity takes its own type; DOOR_ENTITY
	 * is read only when a door entity is created, after registration, so its later declaration
	 * does not matter.
	 */
	private static SlidingDoorBlockEntity newDoorEntity(BlockPos pos, BlockState state) {
		return new SlidingDoorBlockEntity(DOOR_ENTITY.get(), pos, state);
	}

	/**
	 * Matches by class, so both DOOR and SPLIT_DOOR count.
	 */
	public static boolean isDoor(BlockState state) {
		return state.getBlock() instanceof CockpitDoor;
	}

	public static boolean splitDoor(BlockState state) {
		return state.is(SPLIT_DOOR.get());
	}

	/**
	 * True for the display, thin display, both cockpit doors and the trapdoor.
	 */
	public static boolean isScreen(BlockState state) {
		return state.is(DISPLAY.get()) || state.is(THIN_DISPLAY.get()) || isDoor(state)
				|| state.is(TRAPDOOR.get());
	}

	/**
	 * Both door blocks share this type, and each of their entities comes from newDoorEntity.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SlidingDoorBlockEntity>> DOOR_ENTITY =
			ENTITIES.register("cockpit_door",
					() -> BlockEntityType.Builder.of(DrateBex::newDoorEntity, DOOR.get(),
							SPLIT_DOOR.get()).build(null));

	/**
	 * The config is of SERVER type, so its values are kept per world and sent to clients by the
	 * server.
	 */
	public DrateBex(IEventBus bus, ModContainer container) {
		container.registerConfig(ModConfig.Type.SERVER,
				RenderConfig.SPEC);
		bus.addListener(RenderPackets::register);
		bus.addListener(CabinPackets::register);
		bus.addListener(ChairPackets::register);
		bus.addListener(LaserPackets::register);
		// enqueueWork runs the registration on the main thread after parallel setup; RETICLE is
		// bound by common setup because registries are filled before it.
		bus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(() -> MovingInteractionBehaviour.REGISTRY
				.register(RETICLE.get(), new LaserInteraction())));
		// A DeferredRegister adds nothing unless registered on the mod bus, so each one declared
		// above must appear here.
		ARMOR_MATERIALS.register(bus);
		BLOCKS.register(bus);
		ITEMS.register(bus);
		ENTITIES.register(bus);
		MENUS.register(bus);
		TABS.register(bus);
	}

	/**
	 * Full-size screen block; FACES is a 0 to 63 value, which fits six bits.
	 */
	public static class DisplayBlock extends Block implements EntityBlock {
		public static final IntegerProperty FACES = IntegerProperty.create("screen_faces", 0, 63);
		public DisplayBlock(Properties properties) {
			super(properties);
			// New blocks start with FACES at 0.
			registerDefaultState(defaultBlockState().setValue(FACES, 0));
		}
		@Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			super.createBlockStateDefinition(builder);
			builder.add(FACES);
		}
		@Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
			super.onPlace(state, level, pos, oldState, moved);
			// Runs only when a different block was here before, so changing FACES on an existing
			// display does not call ScreenFaces.placed again.
			if (!oldState.is(state.getBlock())) ScreenFaces.placed(level, pos);
		}
		@Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
			// Server side only, and only when a different block takes this place; a state change
			// of the same block such as a FACES update is not reported to CabinManager. It runs
			// before super.onRemove.
			if (!level.isClientSide && !newState.is(this)) CabinManager.broken(level, pos);
			super.onRemove(state, level, pos, newState, moved);
		}
		@Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
			return new DisplayEntity(pos, state);
		}
	}
}
