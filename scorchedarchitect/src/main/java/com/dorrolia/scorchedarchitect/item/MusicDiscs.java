/*
 * Registers one sound event and one jukebox-playable disc item per cue. Each item's supplier goes
 * into one of two lists chosen by the finalOnly flag. register must run once before the registries
 * are built; the flag makes later calls return early. items and finalItems resolve every supplier
 * on each call and return a new list.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.port.PortItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/** Registers the mod's jukebox songs and their music disc items. */
public final class MusicDiscs {
    /**
     * Set on the first register call so a second call cannot register the same names twice.
     */
    private static boolean registered;
    private static final List<Supplier<Item>> ITEMS = new ArrayList<>();
    /**
     * Discs whose finalOnly flag is false.
     */
    public static List<Item> items(){return ITEMS.stream().map(Supplier::get).toList();}
    private static final List<Supplier<Item>> FINAL_ITEMS = new ArrayList<>();
    /**
     * Discs registered with finalOnly true.
     */
    public static List<Item> finalItems(){return FINAL_ITEMS.stream().map(Supplier::get).toList();}

    private MusicDiscs(){}

    public static void register(){
        if(registered)return;
        registered=true;
        disc("aftermath",150,1);
        disc("assembly",83,2);
        disc("desperation_fury",307,3);
        disc("desperation_rise",332,4);
        disc("desperation_unabridged",219,5);
        disc("fracture",180,6);
        disc("inversion",201,7);
        disc("peace_after_the_final_stand",223,8);
        disc("peace_ashes_to_stars",218,9);
        disc("peace_black_sand_stars",230,10);
        disc("peace_freedom",204,11);
        disc("peace_returning_horizons",224,12);
        disc("peace_ruins_after_battle",218,13);
        disc("peace_tipped_scale",218,14);
        disc("peace_transformed_scale",219,15);
        disc("peace_windswept",209,1);
        disc("retaliation",218,2);
        disc("transition_swell",61,3);
        disc("unraveling",168,4);
        disc("waiting",194,5);
        // The explicit false behaves like the three-argument form, placing these in ITEMS.
        disc("desperation_not_my_voice",272,6,false);
        disc("desperation_before_i_bend",299,7,false);
        disc("desperation_behind_my_eyes",298,8,false);
        // These two carry finalOnly true and are the only entries in FINAL_ITEMS.
        disc("desperation_leave_it_here",246,9,true);
        disc("desperation_then_i_havent_lost",272,10,true);
    }

    private static void disc(String cue,int seconds,int signal){disc(cue,seconds,signal,false);}
    /**
     * Sound id is scorchedarchitect:record.<cue>, item id music_disc_<cue>, and the jukebox song
     * key scorchedarchitect:<cue>; each disc stacks to one and resists fire.
     */
    private static void disc(String cue,int seconds,int signal,boolean finalOnly){
        ModContent.SOUNDS.register("record."+cue,()->SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("scorchedarchitect","record."+cue)));
        (finalOnly?FINAL_ITEMS:ITEMS).add(ModContent.ITEMS.register("music_disc_"+cue,()->new Item(PortItems.properties("music_disc_"+cue).stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG,Identifier.fromNamespaceAndPath("scorchedarchitect",cue))))));
    }
}
