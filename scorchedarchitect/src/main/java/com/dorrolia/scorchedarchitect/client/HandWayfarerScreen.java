/*
 * Shows sixteen destination slots as cards in two columns and lets the player save, open, rename
 * or delete the selected one. select loads the chosen slot into the name box and status line, and
 * keeps a name-plus-info snapshot; each tick compares that snapshot with the slot so server
 * changes reload the card unless the player is typing. act sends the action number, slot index and
 * typed name as a HandTerminalPacket. Saving over a destination and deleting both need two clicks,
 * tracked by pending.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.item.HandWayfarerMenu;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.HandTerminalPacket;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class HandWayfarerScreen extends AbstractContainerScreen<HandWayfarerMenu> {
    private EditBox name;
    private Button save, open, remove, rename;
    /**
     * selected is the slot index 0 to 15; pending holds the action (16 or 17) waiting for its
     * confirming click, or -1.
     */
    private int selected = 0, pending = -1; private String synced = ""; private String status = "Select a destination, or save your current position.";

    public HandWayfarerScreen(HandWayfarerMenu menu, Inventory inv, Component title) { super(menu, inv, title, 342, 238); }

    @Override
    protected void init() {
        super.init();
        name = new EditBox(font, leftPos + 11, topPos + 184, 318, 14, Component.literal("Destination name"));
        name.setMaxLength(32); name.setBordered(false); name.setTextColor(0xffffd3a0); addRenderableWidget(name);
        save = addRenderableWidget(AtlasBookArt.ritualButton("Save here", leftPos + 8, topPos + 214, 79, 18, () -> act(16)));
        open = addRenderableWidget(AtlasBookArt.ritualButton("Open rift", leftPos + 90, topPos + 214, 79, 18, () -> act(18)));
        rename = addRenderableWidget(AtlasBookArt.ritualButton("Rename", leftPos + 172, topPos + 214, 79, 18, () -> act(19)));
        remove = addRenderableWidget(AtlasBookArt.ritualButton("Delete", leftPos + 254, topPos + 214, 79, 18, () -> act(17)));
        select(selected);
    }

    private void select(int index) {
        // Choosing any card cancels a pending confirmation.
        selected = index; pending = -1; ItemStack stack = menu.getSlot(index).getItem();
        name.setValue(stack.isEmpty() ? "" : stack.getHoverName().getString());
        // The snapshot joins the name with its info text, so a change to either reloads the card.
        synced = stack.isEmpty() ? "" : stack.getHoverName().getString() + HandWayfarerMenu.info(stack);
        status = stack.isEmpty() ? "Empty destination: Save here records your current location." : HandWayfarerMenu.info(stack);
        refresh();
    }
    /**
     * Open, rename and delete need a filled slot. The save and delete labels show the confirm
     * wording while their action is pending.
     */
    private void refresh() { boolean destination = menu.getSlot(selected).hasItem(); open.active = rename.active = remove.active = destination; save.setMessage(Component.literal(pending == 16 ? "Confirm save" : "Save here")); remove.setMessage(Component.literal(pending == 17 ? "Confirm delete" : "Delete")); }
    /**
     * A change is not applied while the name box has focus, so typing is not overwritten; it is
     * picked up on a later tick once focus leaves the box.
     */
    @Override protected void containerTick() { super.containerTick(); ItemStack stack = menu.getSlot(selected).getItem(); String value = stack.isEmpty() ? "" : stack.getHoverName().getString() + HandWayfarerMenu.info(stack); if (!value.equals(synced) && !name.isFocused()) select(selected); refresh(); }

    private void act(int action) {
        boolean destination = menu.getSlot(selected).hasItem();
        // Deleting, or saving over an existing destination, needs a second click to confirm
        if((action==17||action==16&&destination)&&pending!=action){pending=action;status=action==17?"Click Confirm delete to remove this destination.":"Click Confirm save to replace this destination.";refresh();return;}
        // Confirmed actions and open or rename (18 and 19) send at once, then clear pending and
        // set the status line for that action.
        ArchitectNetwork.sendToServer(new HandTerminalPacket(menu.containerId, action, selected, name.getValue())); pending=-1; status=action==16?"Location saved.":action==17?"Destination removed.":action==19?"Destination renamed.":"Walk through the rift to travel."; refresh();
    }
    /**
     * Columns split at x 172 and rows are 19 pixels apart with 18-pixel cards, so the 1-pixel gaps
     * miss. For x 200 and y 64, column 1, row (64 - 26) / 19 = 2 and 64 < 82, giving index 5. Rows
     * above 7 lie below the last card and return -1.
     */
    private int card(double mouseX, double mouseY) { int x = (int) mouseX - leftPos, y = (int) mouseY - topPos; if (x >= 8 && x < 334 && y >= 26 && y < 194) { int column = x >= 172 ? 1 : 0, row = (y - 26) / 19; if(row<=7&&y<26+row*19+18)return row*2+column; } return -1; }
    /**
     * Only button 0 selects a card; other clicks pass on to the screen's default handling.
     */
    private boolean click(double mouseX, double mouseY, int button) { int index=card(mouseX,mouseY); if (button == 0 && index >= 0) { select(index); return true; } return false; }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return click(event.x(), event.y(), event.button()) || super.mouseClicked(event, doubleClick); }
    /**
     * A focused name box takes every key but Escape.
     */
    @Override public boolean keyPressed(KeyEvent event) { if (name.isFocused() && event.key() != GLFW.GLFW_KEY_ESCAPE) { name.keyPressed(event); return true; } return super.keyPressed(event); }

    private void text(GuiGraphicsExtractor g,String s,int x,int y,int c){PortGui.text(g,font,s,x,y,c,false);}
    private String fit(String s,int w){return font.width(s)<=w?s:font.plainSubstrByWidth(s,w-6)+"..";}
    /**
     * Border color b, then fill f inset one pixel.
     */
    private void panel(GuiGraphicsExtractor g,int x,int y,int w,int h,int b,int f){g.fill(x,y,x+w,y+h,b);g.fill(x+1,y+1,x+w-1,y+h-1,f);}
    private void background(GuiGraphicsExtractor graphics) { int x=leftPos,y=topPos; panel(graphics,x,y,342,238,0xffad7447,0xff100e17); graphics.fill(x+2,y+2,x+340,y+21,0xff2b1b28); text(graphics,"WAYFARER",x+10,y+8,0xffffd3a0); text(graphics,"16 SAVED DESTINATIONS",x+204,y+8,0xffbaa1b8);
        // Cards are 162 wide at a 164-pixel column step, matching the hit test in card, and are
        // labelled with a two-digit number from 01.
        for (int index = 0; index < 16; ++index) { int cx=x+8+(index%2)*164, cy=y+26+(index/2)*19; ItemStack stack = menu.getSlot(index).getItem(); panel(graphics,cx,cy,162,18,index==selected?0xffe9a756:0xff554050,index==selected?0xff372438:0xff19141f); text(graphics,fit(String.format("%02d  ",index+1)+(stack.isEmpty()?"Uncharted":stack.getHoverName().getString()),124),cx+27,cy+5,stack.isEmpty()?0xff857787:0xffffd9af); }
        // The status line is cut to fit the 324-pixel panel.
        panel(graphics,x+8,y+181,326,18,0xff805b48,0xff1b1420); text(graphics,fit(status,324),x+9,y+202,0xffd4b5c5); }
    /**
     * Labels are drawn in background, so extractLabels draws nothing.
     */
    public void extractBackground(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float partialTick){background(graphics);} protected void extractLabels(GuiGraphicsExtractor graphics,int mouseX,int mouseY){} @Override public void extractRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float partialTick){super.extractRenderState(graphics,mouseX,mouseY,partialTick);extractTooltip(graphics,mouseX,mouseY);}
}
