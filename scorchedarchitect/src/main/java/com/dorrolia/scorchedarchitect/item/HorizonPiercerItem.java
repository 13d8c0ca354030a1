/*
 * A bow that fires a fast arrow without ammunition once drawn long enough. When AugmentCombat is
 * active for the stack and the user is a server player, both the per-tick draw and the release are
 * handed to AugmentCombat. Otherwise a release after at least CHARGE ticks spawns a
 * HorizonArrowEntity on the server, costs one durability and starts a 12-tick cooldown. onUseTick
 * signals the moment the draw becomes full. The cooldown is keyed to the item type, so it blocks
 * every stack of this bow.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.client.RelicItemVisuals;
import com.dorrolia.scorchedarchitect.combat.AugmentCombat;
import com.dorrolia.scorchedarchitect.combat.SwiftDraw;
import com.dorrolia.scorchedarchitect.entity.HorizonArrowEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.port.PortUse;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class HorizonPiercerItem extends BowItem {
    /**
     * Minimum draw ticks for a plain shot, also the point where the full-draw cue plays.
     */
    public static final int CHARGE = 40;
    /**
     * Awakened stacks show a different translated name.
     */
    @Override public Component getName(ItemStack stack){return AugmentEnchantments.awakened(stack)?Component.translatable("item.scorchedarchitect.starless_requiem"):super.getName(stack);}
    public HorizonPiercerItem(){super(PortItems.properties("horizon_piercer").durability(2048).enchantable(1).fireResistant().rarity(Rarity.EPIC));}
    public void initializeClient(Consumer<IClientItemExtensions> consumer){consumer.accept(new RelicItemVisuals());}
    /**
     * Drawing is refused while the cooldown runs.
     */
    @Override public InteractionResult use(Level level, Player player, InteractionHand hand){if(player.getCooldowns().isOnCooldown(getDefaultInstance()))return PortUse.fail(player.getItemInHand(hand));player.startUsingItem(hand);return PortUse.consume(player.getItemInHand(hand));}
    @Override public boolean releaseUsing(ItemStack stack, Level level, LivingEntity living, int left){
        // Draw age is use duration minus ticks left; on the augment path its result is returned
        // and the plain shot is skipped entirely.
        if(AugmentCombat.active(stack)&&living instanceof ServerPlayer wielder){boolean fired=AugmentCombat.release(wielder,stack,getUseDuration(stack,living)-left);return fired;}
        // Arrow starts at eye height with speed 6 and no spread; if the level rejects the entity,
        // no durability or cooldown is spent. Durability is taken from whichever hand holds the
        // bow.
        if(level instanceof ServerLevel server&&living instanceof Player player&&getUseDuration(stack,living)-left>=CHARGE&&!player.getCooldowns().isOnCooldown(getDefaultInstance())){HorizonArrowEntity arrow=new HorizonArrowEntity(EntityRegistry.HORIZON_ARROW.get(),server);arrow.setOwner(player);arrow.applyBowEnchantments(stack);arrow.setPos(player.getEyePosition());var direction=player.getLookAngle();arrow.shoot(direction.x,direction.y,direction.z,6,0);if(!server.addFreshEntity(arrow))return false;stack.hurtAndBreak(1,player,player.getUsedItemHand()==InteractionHand.MAIN_HAND?EquipmentSlot.MAINHAND:EquipmentSlot.OFFHAND);player.getCooldowns().addCooldown(BuiltInRegistries.ITEM.getKey(this),12);server.playSound(null,player.blockPosition(),SoundEvents.TRIDENT_THUNDER.value(),SoundSource.PLAYERS,.45F,1.6F);return true;}
        return false;
    }
    @Override public void onUseTick(Level level,LivingEntity player,ItemStack stack,int left){
        // Augment path: the cue only plays when not repeating and the draw crosses the augment's
        // own charge; returning stops the plain cue from also playing.
        if(AugmentCombat.active(stack)&&player instanceof ServerPlayer wielder){AugmentCombat.bowTick(wielder,stack,getUseDuration(stack,player)-left);if(!AugmentCombat.repeating(stack,wielder)&&SwiftDraw.crossed(wielder,getUseDuration(stack,player)-left,AugmentCombat.charge(stack,wielder)))level.playSound(null,wielder.blockPosition(),SoundEvents.BEACON_POWER_SELECT,SoundSource.PLAYERS,.4F,1.7F);return;}
        int age=getUseDuration(stack,player)-left;
        // SwiftDraw decides when age crosses CHARGE; the overlay text only reaches server players.
        if(level instanceof ServerLevel server&&SwiftDraw.crossed(player,age,CHARGE)){server.playSound(null,player.blockPosition(),SoundEvents.BEACON_POWER_SELECT,SoundSource.PLAYERS,.55F,1.7F);if(player instanceof ServerPlayer p)p.sendOverlayMessage(Component.literal("HORIZON PIERCER: fully drawn"));}
    }
    @Override public void appendHoverText(ItemStack stack,Item.TooltipContext level,TooltipDisplay display,Consumer<Component> text,TooltipFlag flag){text.accept(Component.literal("Hold to draw. Swift Draw accelerates the charge.").withStyle(ChatFormatting.GOLD));text.accept(Component.literal("A heavy charged arrow. Aim for the hands when they open.").withStyle(ChatFormatting.AQUA));text.accept(Component.literal("Ordinary arrow damage against other creatures. No ammunition needed.").withStyle(ChatFormatting.GRAY));}
}
