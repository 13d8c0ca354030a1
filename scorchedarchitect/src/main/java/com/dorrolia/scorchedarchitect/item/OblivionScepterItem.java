/*
 * A held-use scepter that, when released on the server after at least 16 ticks, fires three gear
 * bolts in a narrow fan. If any bolt launches, it costs 3 durability, starts a 36-tick cooldown
 * for the item type and plays a sound. Use is refused during that cooldown or while
 * CinematicService holds the player.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.port.PortUse;

import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class OblivionScepterItem extends Item {
    public OblivionScepterItem(){super(PortItems.properties("eye_of_oblivion").durability(2048).repairable(ItemTags.NETHERITE_TOOL_MATERIALS).fireResistant().rarity(Rarity.EPIC));}
    /**
     * Both overloads return 72000 so the use lasts until released; draw time is 72000 minus
     * remaining.
     */
    @Override public int getUseDuration(ItemStack stack,LivingEntity actor){return getUseDuration(stack);}
    public int getUseDuration(ItemStack stack){return 72000;}
    @Override public ItemUseAnimation getUseAnimation(ItemStack stack){return ItemUseAnimation.BOW;}
    /**
     * Starting the draw is blocked by cooldown or a cinematic hold.
     */
    @Override public InteractionResult use(Level level,Player p,InteractionHand hand){if(p.getCooldowns().isOnCooldown(getDefaultInstance())||CinematicService.isHeld(p)) return PortUse.fail(p.getItemInHand(hand));p.startUsingItem(hand);return PortUse.consume(p.getItemInHand(hand));}
    @Override public boolean releaseUsing(ItemStack stack,Level level,LivingEntity living,int remaining){
        // The same checks are repeated at release because a cooldown or cinematic hold can begin
        // mid-draw; the client returns false.
        if(level.isClientSide()||!(living instanceof Player p)||getUseDuration(stack)-remaining<16||p.getCooldowns().isOnCooldown(getDefaultInstance())||CinematicService.isHeld(p)) return false;
        boolean launched=false;
        // Bolts start 0.7 blocks ahead of the eyes, turned -0.07, 0 and 0.07 radians about the
        // vertical axis; damage comes from the GEAR_SPELL config value. One successful launch is
        // enough.
        for(float a:new float[]{-.07F,0,.07F}) launched|=ArchitectBoltEntity.launchGear(p,p.getEyePosition().add(p.getLookAngle().scale(.7)),p.getLookAngle().yRot(a),((Double)ArchitectConfig.GEAR_SPELL.get()).floatValue());
        // Cost and cooldown are applied only when something launched.
        if(launched){p.getCooldowns().addCooldown(BuiltInRegistries.ITEM.getKey(this),36);stack.hurtAndBreak(3,p,p.getUsedItemHand()==InteractionHand.MAIN_HAND?EquipmentSlot.MAINHAND:EquipmentSlot.OFFHAND);level.playSound(null,p.blockPosition(),SoundEvents.BLAZE_SHOOT,SoundSource.PLAYERS,.7F,.75F);}
        return launched;
    }
    @Override public void appendHoverText(ItemStack stack,Item.TooltipContext level,TooltipDisplay display,Consumer<Component> lines,TooltipFlag flag){lines.accept(Component.translatable("tooltip.scorchedarchitect.eye_of_oblivion"));}
}
