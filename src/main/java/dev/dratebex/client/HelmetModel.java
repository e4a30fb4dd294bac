/*
 * Supplies the head model used when the mod's helmet item is worn. layer builds a humanoid mesh
 * whose head is an empty part carrying fourteen small boxes and whose hat is empty, on a 128×128
 * texture. layers registers that builder under LAYER on the mod bus. The client item extension
 * bakes the layer into one shared HumanoidModel the first time a head-slot model is requested.
 * reload clears that cache on AddLayers, so the next request bakes it again.
 */
package dev.dratebex.client;

import dev.dratebex.DrateBex;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client-only helmet armor model; its layer is registered in RegisterLayerDefinitions and baked lazily. */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HelmetModel {
	public static final ModelLayerLocation LAYER = new ModelLayerLocation(
			ResourceLocation.fromNamespaceAndPath("omni_display", "display_helmet"), "main");
	/**
	 * Null until the first head-slot request, and again after each AddLayers; one instance serves
	 * every entity wearing the helmet.
	 */
	private static HumanoidModel<?> model;

	public static LayerDefinition layer() {
		// The body, arm and leg parts from createMesh are kept as they are; only head and hat are
		// replaced below.
		MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0f);
		PartDefinition root = mesh.getRoot();
		// The head part itself has no cubes, so everything drawn comes from its children; they all
		// use PartPose.ZERO and so move with the head.
		PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
		// Coordinates are in model pixels relative to the head pivot. The vanilla head spans x -4
		// to 4, so the 9-wide crown from -4.5 to 4.5 stands half a pixel out on each side, and its
		// y range of -9 to -7 straddles the head top at -8.
		head.addOrReplaceChild("crown", CubeListBuilder.create().texOffs(0, 0).addBox(-4.5f, -9f, -4.5f, 9f, 2f, 9f), PartPose.ZERO);
		head.addOrReplaceChild("rear", CubeListBuilder.create().texOffs(38, 0).addBox(-4.5f, -7f, 3.5f, 9f, 7f, 1f), PartPose.ZERO);
		head.addOrReplaceChild("left_cheek", CubeListBuilder.create().texOffs(60, 0).addBox(-4.5f, -7f, -3.5f, 1f, 7f, 7f), PartPose.ZERO);
		head.addOrReplaceChild("right_cheek", CubeListBuilder.create().texOffs(78, 0).addBox(3.5f, -7f, -3.5f, 1f, 7f, 7f), PartPose.ZERO);
		head.addOrReplaceChild("brow", CubeListBuilder.create().texOffs(96, 0).addBox(-4.5f, -8f, -5.5f, 9f, 1f, 1f), PartPose.ZERO);
		// Visor and brow sit at z -5.5 to -4.5, just in front of the face plane at z -4.
		head.addOrReplaceChild("visor", CubeListBuilder.create().texOffs(0, 16).addBox(-4.5f, -7f, -5.5f, 9f, 4f, 1f), PartPose.ZERO);
		head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(22, 16).addBox(-4.5f, -3f, -5f, 9f, 2f, 2f), PartPose.ZERO);
		head.addOrReplaceChild("chin", CubeListBuilder.create().texOffs(46, 16).addBox(-3f, -1f, -4.5f, 6f, 1f, 3f), PartPose.ZERO);
		head.addOrReplaceChild("left_module", CubeListBuilder.create().texOffs(66, 16).addBox(-5.5f, -6f, -1.5f, 1f, 4f, 4f), PartPose.ZERO);
		head.addOrReplaceChild("right_module", CubeListBuilder.create().texOffs(78, 16).addBox(4.5f, -6f, -1.5f, 1f, 4f, 4f), PartPose.ZERO);
		head.addOrReplaceChild("top_rail", CubeListBuilder.create().texOffs(90, 16).addBox(-1f, -9.5f, -3f, 2f, 1f, 6f), PartPose.ZERO);
		head.addOrReplaceChild("left_light", CubeListBuilder.create().texOffs(108, 16).addBox(-5.6f, -5f, -1.625f, 1f, 1f, 3f), PartPose.ZERO);
		head.addOrReplaceChild("right_light", CubeListBuilder.create().texOffs(118, 16).addBox(4.6f, -5f, -1.625f, 1f, 1f, 3f), PartPose.ZERO);
		head.addOrReplaceChild("chin_connector", CubeListBuilder.create().texOffs(0, 26).addBox(-1f, -2.8f, -5.2f, 2f, 1f, 1f), PartPose.ZERO);
		// Replacing hat with an empty part keeps the child name that HumanoidModel looks up, while
		// drawing nothing for it.
		root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
		return LayerDefinition.create(mesh, 128, 128);
	}

	@SubscribeEvent
	public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) { event.registerLayerDefinition(LAYER, HelmetModel::layer); }

	@SubscribeEvent
	public static void reload(EntityRenderersEvent.AddLayers event) { model = null; }

	@SubscribeEvent
	public static void extensions(RegisterClientExtensionsEvent event) {
		event.registerItem(new IClientItemExtensions() {
			@Override public HumanoidModel<?> getHumanoidArmorModel(LivingEntity living, ItemStack stack,
					EquipmentSlot slot, HumanoidModel<?> base) {
				// Any slot other than HEAD gets the base model back unchanged.
				if (slot != EquipmentSlot.HEAD) return base;
				if (model == null) model = new HumanoidModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(LAYER));
				// Visibility is reset on every call because the one cached model is shared. Hiding
				// everything and then showing only the head means only the helmet boxes render,
				// not the body and limb cubes from createMesh.
				model.setAllVisible(false);
				model.head.visible = true;
				return model;
			}
		}, DrateBex.HELMET.get());
	}
}
