// Stand-in for the other mods' own registrations (not served here): only the entries the mod looks up by id.
package standin;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.logistics.depot.DepotBlock;
import com.simibubi.create.content.redstone.displayLink.source.ItemNameDisplaySource;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.nixieTube.NixieTubeBlock;

import java.util.List;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import rbasamoyai.createbigcannons.cannon_mount.CannonMountBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBarrelBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.SolidShotBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.PowderChargeBlock;

/** Registers, for each present mod, the blocks and items the mod names by registry id or players place. */
final class OtherModEntries {
    private OtherModEntries() {
    }

    static void register(Set<String> present) {
        // These go straight into the registries before the mod is constructed, so they exist
        // before any of the mod's RegisterEvents. In the game, other mods' entries arrive during
        // those same events.
        if (present.contains("create")) create();
        if (present.contains("create_radar")) createRadar();
        if (present.contains("createbigcannons")) createBigCannons();
        if (present.contains("simulated")) simulated();
    }

    private static void create() {
        // The redstone link players place to drive the mod's link receivers or to hear its levers.
        ResourceLocation link = ResourceLocation.fromNamespaceAndPath("create", "redstone_link");
        // Every block here is built from default properties, so it has zero hardness and breaks at
        // once. The other mods' own blocks set their own hardness.
        RedstoneLinkBlock linkBlock = Registry.register(BuiltInRegistries.BLOCK, link, new RedstoneLinkBlock(BlockBehaviour.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, link, new BlockItem(linkBlock, new Item.Properties()));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, link, linkBlock.type);
        // A depot whose held item the instruments read, and the item-name display source registered for it.
        ResourceLocation depot = ResourceLocation.fromNamespaceAndPath("create", "depot");
        DepotBlock depotBlock = Registry.register(BuiltInRegistries.BLOCK, depot, new DepotBlock(BlockBehaviour.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, depot, new BlockItem(depotBlock, new Item.Properties()));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, depot, depotBlock.type);
        DisplaySource.BY_BLOCK.register(depotBlock, List.of(new ItemNameDisplaySource()));
        // A nixie tube, drawn in the cabin by the mod's instruments (its renderer is registered on the client).
        ResourceLocation nixie = ResourceLocation.fromNamespaceAndPath("create", "nixie_tube");
        NixieTubeBlock nixieBlock = Registry.register(BuiltInRegistries.BLOCK, nixie, new NixieTubeBlock(BlockBehaviour.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, nixie, new BlockItem(nixieBlock, new Item.Properties()));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, nixie, nixieBlock.type);
    }

    private static void createRadar() {
        // The blocks players place, each with its item (a click of the data link's on a controller pairs it),
        // then their block-entity types, each made on this first use valid for the block registered here.
        ResourceLocation controller = com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlock.ID;
        Registry.register(BuiltInRegistries.ITEM, controller, new BlockItem(Registry.register(BuiltInRegistries.BLOCK, controller,
                new com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlock(BlockBehaviour.Properties.of())), new Item.Properties()));
        ResourceLocation radar = com.happysg.radar.block.radar.RadarBlock.ID;
        Registry.register(BuiltInRegistries.ITEM, radar, new BlockItem(Registry.register(BuiltInRegistries.BLOCK, radar,
                new com.happysg.radar.block.radar.RadarBlock(BlockBehaviour.Properties.of())), new Item.Properties()));
        ResourceLocation receiver = com.happysg.radar.block.arad.rwr.RadarWarningReceiverBlock.ID;
        Registry.register(BuiltInRegistries.ITEM, receiver, new BlockItem(Registry.register(BuiltInRegistries.BLOCK, receiver,
                new com.happysg.radar.block.arad.rwr.RadarWarningReceiverBlock(BlockBehaviour.Properties.of())), new Item.Properties()));
        ResourceLocation link = com.happysg.radar.block.datalink.DataLinkBlock.ID;
        Registry.register(BuiltInRegistries.ITEM, link, new com.happysg.radar.block.datalink.DataLinkBlockItem(Registry.register(
                BuiltInRegistries.BLOCK, link, new com.happysg.radar.block.datalink.DataLinkBlock(BlockBehaviour.Properties.of())), new Item.Properties()));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, controller,
                com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity.TYPE);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, radar, com.happysg.radar.block.radar.RadarBlockEntity.TYPE);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, receiver, com.happysg.radar.block.arad.rwr.RadarWarningReceiverBlockEntity.TYPE);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, link, com.happysg.radar.block.datalink.DataLinkBlockEntity.TYPE);
    }

    private static void createBigCannons() {
        // A cannon players build: barrel blocks, loaded by a click with a powder charge or a shot.
        ResourceLocation powder = ResourceLocation.fromNamespaceAndPath("createbigcannons", "powder_charge");
        Block powderBlock = Registry.register(BuiltInRegistries.BLOCK, powder, new PowderChargeBlock(BlockBehaviour.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, powder, new BlockItem(powderBlock, new Item.Properties()));
        ResourceLocation shot = ResourceLocation.fromNamespaceAndPath("createbigcannons", "solid_shot");
        Block shotBlock = Registry.register(BuiltInRegistries.BLOCK, shot, new SolidShotBlock(BlockBehaviour.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, shot, new BlockItem(shotBlock, new Item.Properties()));
        ResourceLocation barrel = ResourceLocation.fromNamespaceAndPath("createbigcannons", "cannon_barrel");
        BigCannonBarrelBlock barrelBlock = Registry.register(BuiltInRegistries.BLOCK, barrel, new BigCannonBarrelBlock(BlockBehaviour.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, barrel, new BlockItem(barrelBlock, new Item.Properties()));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, barrel, barrelBlock.type);
        // The mount a bare-hand click assembles the cannon on top of it with.
        ResourceLocation mount = ResourceLocation.fromNamespaceAndPath("createbigcannons", "cannon_mount");
        CannonMountBlock mountBlock = Registry.register(BuiltInRegistries.BLOCK, mount, new CannonMountBlock(BlockBehaviour.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, mount, new BlockItem(mountBlock, new Item.Properties()));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, mount, mountBlock.type);
    }

    private static void simulated() {
        // The linked typewriter: the chair's module item and the block it forwards controller clicks to.
        ResourceLocation typewriter = ResourceLocation.fromNamespaceAndPath("simulated", "linked_typewriter");
        Block block = Registry.register(BuiltInRegistries.BLOCK, typewriter, new Block(BlockBehaviour.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, typewriter, new BlockItem(block, new Item.Properties()));
    }
}
