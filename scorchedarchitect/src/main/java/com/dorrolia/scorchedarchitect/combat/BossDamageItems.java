/*
 * Tracks which item a player's damage came from, as an item id stored under ORIGIN on item stacks
 * and in entity persistent data, and gates boss damage on configured item allow and deny lists.
 * Projectiles are tagged when fired or spawned, through record or joined, so that sourceItem can
 * trace a later hit: for a direct hit it takes the player's action item, otherwise a projectile's
 * recorded id, then a weapon exposed through a getWeaponItem method. mayDamage is the entry point
 * for hits: it asks allows and, on refusal, shows a throttled overlay hint.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.ItemFilterRules;
import com.dorrolia.scorchedarchitect.item.PortItemData;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BossDamageItems {
	public static final String ORIGIN="ArchitectDamageItem";
	private BossDamageItems(){}
	/** Item id recorded on the stack, falling back to the stack's own item id. */
	public static String origin(ItemStack stack){
		if(PortItemData.has(stack)){
			String recorded=PortItemData.read(stack).getStringOr(ORIGIN,"");
			// A recorded id is used only if it passes ItemFilterRules.itemId; a missing or
			// rejected one falls through to the stack's own id.
			if(ItemFilterRules.itemId(recorded))return recorded;
		}
		return EndgameGear.itemId(stack);
	}
	/**
	 * Tags the given stack in place and returns that same stack; empty stacks and ids rejected by
	 * ItemFilterRules.itemId are left untouched.
	 */
	public static ItemStack markCopy(ItemStack copy,String id){
		if(!copy.isEmpty()&&ItemFilterRules.itemId(id))PortItemData.putString(copy,ORIGIN,id);
		return copy;
	}
	/**
	 * Stamps the projectile with the weapon's origin id so that sourceItem can later read it from
	 * the damage's direct entity.
	 */
	public static void record(Entity projectile,ItemStack weapon){
		String id=origin(weapon);
		if(ItemFilterRules.itemId(id))projectile.getPersistentData().putString(ORIGIN,id);
	}
	// Cached per class: the public getWeaponItem() method, if the type exposes one.
	private static final ClassValue<Optional<Method>> WEAPON=new ClassValue<>(){
		// ClassValue caches this result per class, so repeated lookups skip getMethod and a
		// missing method is remembered as empty.
		protected Optional<Method> computeValue(Class<?> type){
			try{
				return Optional.of(type.getMethod("getWeaponItem"));
			}catch(NoSuchMethodException ignored){
				return Optional.empty();
			}
		}
	};
	/**
	 * Returns EMPTY when source is null, the method is absent, the call throws, or it returns
	 * something that is not an ItemStack.
	 */
	private static ItemStack storedWeapon(Object source){
		if(source==null)return ItemStack.EMPTY;
		try{
			Optional<Method> method=WEAPON.get(source.getClass());
			if(method.isPresent()&&method.get().invoke(source) instanceof ItemStack stack)return stack;
		}catch(ReflectiveOperationException|RuntimeException ignored){
		}
		return ItemStack.EMPTY;
	}
	public static void joined(Entity entity){
		// Runs on the server only and never overwrites an id already present, such as one stamped
		// earlier by record.
		if(entity.level().isClientSide()||entity.getPersistentData().contains(ORIGIN))return;
		if(entity instanceof Projectile projectile&&projectile.getOwner() instanceof Player owner){
			// The owner's current action item wins; the projectile's own stored weapon is only the
			// fallback.
			String id=EncounterCombatItemView.actionItem(owner);
			if(id.isEmpty()){
				ItemStack weapon=storedWeapon(entity);
				if(!weapon.isEmpty())id=origin(weapon);
			}
			if(ItemFilterRules.itemId(id))entity.getPersistentData().putString(ORIGIN,id);
		}
	}
	/**
	 * Resolves the item id behind a hit: an arrow with a recorded id gives that id, a projectile
	 * without one but exposing getWeaponItem gives that stack's origin, and if nothing matches the
	 * player's action item is returned.
	 */
	private static String sourceItem(ServerPlayer p,DamageSource source){
		Entity direct=source.getDirectEntity();
		// The player hit directly, so the action item is used, else the main-hand stack's origin.
		if(direct==p){
			String action=EncounterCombatItemView.actionItem(p);
			return action.isEmpty()?origin(p.getMainHandItem()):action;
		}
		if(direct!=null){
			String recorded=direct.getPersistentData().getStringOr(ORIGIN,"");
			if(ItemFilterRules.itemId(recorded))return recorded;
		}
		// storedWeapon accepts a null direct entity, so sources without one fall through to the
		// DamageSource itself.
		ItemStack stored=storedWeapon(direct);
		if(stored.isEmpty())stored=storedWeapon(source);
		if(!stored.isEmpty())return origin(stored);
		return EncounterCombatItemView.actionItem(p);
	}
	/**
	 * Unparsable ids and AIR both give null.
	 */
	public static Item item(String itemId){
		Identifier itemKey=Identifier.tryParse(itemId);
		if(itemKey==null)return null;
		Item item=BuiltInRegistries.ITEM.getValue(itemKey);
		return item==null||item==Items.AIR?null:item;
	}
	/**
	 * Tag membership is tested on a throwaway one-item stack; unparsable ids give false.
	 */
	public static boolean tag(String itemId,String tagId){
		Identifier itemKey=Identifier.tryParse(itemId),tagKey=Identifier.tryParse(tagId);
		if(itemKey==null||tagKey==null)return false;
		Item item=BuiltInRegistries.ITEM.getValue(itemKey);
		if(item==null)return false;
		return new ItemStack(item).is(TagKey.create(Registries.ITEM,tagKey));
	}
	public static boolean allows(ServerPlayer p,DamageSource source){
		List<?extends String> allowed=ArchitectConfig.DAMAGE_ITEM_WHITELIST.get(),denied=ArchitectConfig.DAMAGE_ITEM_BLACKLIST.get();
		// With both lists empty the source item is not resolved at all.
		if(allowed.isEmpty()&&denied.isEmpty())return true;
		String id=sourceItem(p,source);
		// The tag predicate captures id, so tag entries in either list are checked against the
		// same resolved item.
		return ItemFilterRules.allowed(id,allowed,denied,t->tag(id,t));
	}
	public static boolean mayDamage(ServerPlayer p,DamageSource source){
		if(allows(p,source))return true;
		long now=p.level().getGameTime();
		// Example: a refusal at game tick 1000 stores 1040, so refusals up to 1039 stay silent and
		// the next from 1040 shows it again; the stored value defaults to 0, so the first refusal
		// always shows it.
		if(now>=p.getPersistentData().getLongOr("ArchitectItemFilterHint",0L)){
			p.getPersistentData().putLong("ArchitectItemFilterHint",now+40L);
			p.sendOverlayMessage(Component.literal("This weapon is blocked by the Architect item rules."));
		}
		return false;
	}
}
