// Stand-in for Create Radar's DataLinkBlockItem (not served here): only what the mod calls.
package com.happysg.radar.block.datalink;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

/** The data link item; pairing stores "SelectedFiltererPos" in its custom data. */
public class DataLinkBlockItem extends BlockItem {
    public DataLinkBlockItem(final Block block, final Properties properties) {
        super(block, properties);
    }
}
