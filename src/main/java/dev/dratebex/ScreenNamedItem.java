package dev.dratebex;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** Block item of a screen block; screen items show their name in the HUD's cyan. */
public final class ScreenNamedItem extends BlockItem {
    public ScreenNamedItem(Block block, Properties properties) { super(block, properties); }

    @Override public Component getName(ItemStack stack) { return name(super.getName(stack)); }

    /**
     * Styles a copy, so the given component keeps its own style.
     */
    public static Component name(Component name) { return name.copy().withStyle(ChatFormatting.AQUA); }
}
