/*
 * Every put helper reads a copy of the stack's custom-data tag, sets one key and writes the whole
 * tag back. Changes to a tag from read therefore reach the stack only through write.
 */
package com.dorrolia.scorchedarchitect.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Small helpers for reading and writing an item's custom-data component. */
public final class PortItemData {
    private PortItemData(){}
    public static boolean has(ItemStack stack){return stack.has(DataComponents.CUSTOM_DATA);}
    /**
     * Returns a copy, or an empty tag when the stack has no component.
     */
    public static CompoundTag read(ItemStack stack){return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();}
    /**
     * An empty tag removes the component rather than storing empty data, so has then reports
     * false.
     */
    public static void write(ItemStack stack,CompoundTag tag){if(tag.isEmpty())stack.remove(DataComponents.CUSTOM_DATA);else stack.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));}
    /**
     * Read-modify-write; an existing value under key is replaced.
     */
    public static void put(ItemStack stack,String key,Tag value){CompoundTag tag=read(stack);tag.put(key,value);write(stack,tag);}
    public static void putString(ItemStack stack,String key,String value){CompoundTag tag=read(stack);tag.putString(key,value);write(stack,tag);}
    public static void putBoolean(ItemStack stack,String key,boolean value){CompoundTag tag=read(stack);tag.putBoolean(key,value);write(stack,tag);}
    public static void putLong(ItemStack stack,String key,long value){CompoundTag tag=read(stack);tag.putLong(key,value);write(stack,tag);}
    public static void putInt(ItemStack stack,String key,int value){CompoundTag tag=read(stack);tag.putInt(key,value);write(stack,tag);}
}
