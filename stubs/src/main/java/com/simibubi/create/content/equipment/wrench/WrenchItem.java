// Stand-in for Create's WrenchItem (not served here): only what the mod calls.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.item.Item;

/**
 * Unlike Create's wrench, this item does nothing on blocks.
 */
public class WrenchItem extends Item {
    public WrenchItem(Properties properties) {
        super(properties);
    }
}
