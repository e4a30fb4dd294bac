/*
 * Container screen for ChairMenu that sends every action as an inventory button id, which the menu
 * on the server interprets. The two top buttons send -1 and 0, the lever buttons send 20 to 23,
 * and the four frequency slots send 30 to 33 to take or 40 to 43 to put. Backgrounds, slot items
 * and strength labels are drawn from menu.host.chair().
 */
package dev.dratebex.client;

import dev.dratebex.chair.ChairMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** 控制方块界面：两个配置入口、两个拉杆参数与四个频率槽。 */
public final class ChairScreen extends AbstractContainerScreen<ChairMenu> {
  public static final String[] MODES = {"机身投影","雷达点图","航行仪表"};

  public ChairScreen(ChairMenu menu,Inventory inventory,Component title) {
    super(menu,inventory,title);
    imageWidth = 176;
    // A height of 252 leaves room for the inventory rows drawn from y 170 down to the hotbar at
    // 228.
    imageHeight = 252;
    inventoryLabelY = 158;
  }

  private void button(int x,int y,int width,String text,int id) {
    addRenderableWidget(Button.builder(Component.literal(text),ignored -> minecraft.gameMode
      .handleInventoryButtonClick(menu.containerId,id)).bounds(leftPos + x,topPos + y,width,18).build());
  }

  @Override
  protected void init() {
    super.init();
    button(8,17,78,"① 椅子设置",-1);
    button(89,17,79,"② 打字机配置",0);
    for(int i = 0; i < 2; i++) {
      // The left lever sends 20 for minus and 21 for plus; the right lever adds 2, sending 22 and
      // 23.
      button(8 + i * 84,129,20,"−",20 + i * 2);
      button(68 + i * 84,129,20,"＋",21 + i * 2);
    }
  }

  @Override
  public boolean mouseClicked(double mouseX,double mouseY,int button) {
    for(int i = 0; i < 4; i++) {// 频率槽点击通过按钮包发送：空手取出，持物放入。
      // i % 2 picks the slot within a lever's pair (22 px apart) and i / 2 picks the lever half
      // (84 px); slot 3 sits at x 31 + 22 + 84 = 137.
      int x = leftPos + 31 + i % 2 * 22 + i / 2 * 84;
      int y = topPos + 130;
      if(mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18) {
        // Empty cursor sends 30+i to take; otherwise 40+i to put. Returning true keeps the
        // superclass from also handling the click.
        if(minecraft.player.containerMenu.getCarried().isEmpty())
          minecraft.gameMode.handleInventoryButtonClick(menu.containerId,30 + i);
        else minecraft.gameMode.handleInventoryButtonClick(menu.containerId,40 + i);
        return true;
      }
    }
    return super.mouseClicked(mouseX,mouseY,button);
  }

  @Override
  protected void renderBg(GuiGraphics graphics,float partial,int mouseX,int mouseY) {
    graphics.fill(leftPos,topPos,leftPos + imageWidth,topPos + imageHeight,0xFF101A25);
    graphics.renderOutline(leftPos,topPos,imageWidth,imageHeight,0xFFCAAA63);
    graphics.fill(leftPos + 24,topPos + 38,leftPos + 42,topPos + 56,0xFF364350);
    graphics.drawString(font,"控制器模块槽",leftPos + 48,topPos + 43,0xFFAFBBC6,false);
    for(int i = 0; i < 36; i++) {// 玩家物品栏槽位背景。
      int x = leftPos + 8 + i % 9 * 18;
      // The first 27 slots fill three rows from y 170 in steps of 18; the last 9 form the hotbar
      // at y 228.
      int y = topPos + (i < 27 ? 170 + i / 9 * 18 : 228);
      graphics.fill(x - 1,y - 1,x + 17,y + 17,0xFF364350);
    }
    for(int i = 0; i < 4; i++) {// 频率槽背景与其中的物品。
      int x = leftPos + 31 + i % 2 * 22 + i / 2 * 84;
      int y = topPos + 130;
      graphics.fill(x,y,x + 18,y + 18,0xFF394451);
      // Items are read straight from the chair on the host, so the slots show whatever the
      // client-side chair holds.
      ItemStack item = menu.host.chair().frequencies[i];
      if(!item.isEmpty()) graphics.renderItem(item,x + 1,y + 1);
    }
    for(int i = 0; i < 2; i++) graphics.drawString(font,
      (i == 0 ? "左" : "右") + "拉杆 " + menu.host.chair().strength[i],leftPos + 8 + i * 84,topPos + 118,
      0xFFF0CB75,false);
  }

  @Override
  public void render(GuiGraphics graphics,int mouseX,int mouseY,float partial) {
    super.render(graphics,mouseX,mouseY,partial);
    this.renderTooltip(graphics,mouseX,mouseY);
    // Index 1 is the second button that init adds, the id 0 button, which is enabled only while
    // the chair reports installed().
    if(renderables.size() > 1 && renderables.get(1) instanceof Button invert) {
      invert.active = menu.host.chair().installed();
    }
  }
}
