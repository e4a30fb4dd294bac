// Stand-in for Create's MenuBase (not served here): only what the mod calls.
package com.simibubi.create.foundation.gui.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** A menu opened on some holder, usually a block entity. */
public abstract class MenuBase<T> extends AbstractContainerMenu {
    public Player player;
    public Inventory playerInventory;
    public T contentHolder;

    protected MenuBase(MenuType<?> type, int id, Inventory inventory, T contentHolder) {
        super(type, id);
        this.player = inventory.player;
        this.playerInventory = inventory;
        this.contentHolder = contentHolder;
    }
}
