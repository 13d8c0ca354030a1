/*
 * Builds the "travelers" test command. With no argument it lists the explorer names recorded in
 * the arena's VoyageArchive and returns their count; "spawn <name> <pose>" passes the player, the
 * name and the pose index to TravelerEchoes.preview and reports whether placement worked.
 */
package com.dorrolia.scorchedarchitect.event;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.dorrolia.scorchedarchitect.world.TravelerEchoes;
import com.dorrolia.scorchedarchitect.world.VoyageArchive;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public final class TravelerTestCommands {
   private TravelerTestCommands(){}

   public static LiteralArgumentBuilder<CommandSourceStack> command(){
      var root=Commands.literal("travelers")
         .executes(c->{ServerLevel level=c.getSource().getServer().getLevel(WorldContent.ARENA); if(level==null)return 0;
            List<CompoundTag> visitors=VoyageArchive.get(level).visitors();
            // getStringOr falls back to "", so a tag without a Name adds an empty entry to the
            // list.
            String names=String.join(", ",visitors.stream().map(n->n.getStringOr("Name","")).toList());
            // The wording about the profile pool depends on whether more than one visitor is
            // recorded.
            c.getSource().sendSuccess(()->Component.literal("Recorded explorers: "+names+". New memorials use "+(visitors.size()>1?"these explorer profiles":"a varied pool of public Minecraft profiles")+". Preview: /architect test travelers spawn <name> <sitting|lying|pinned|prone>. Sitting and pinned poses need a wall ahead."),false);
            return visitors.size();});
      var name=Commands.argument("name",StringArgumentType.word()).suggests((ctx,b)->SharedSuggestionProvider.suggest(TravelerEchoes.PUBLIC_TRAVELERS,b));
      String[] poses={"sitting","lying","pinned","prone"};
      // The pose is copied into a per-iteration local because the lambda needs an effectively
      // final value; the index follows array order: sitting 0, lying 1, pinned 2, prone 3. Names
      // are suggested from PUBLIC_TRAVELERS, but any single word is accepted.
      for(int i=0;i<poses.length;i++){int pose=i;name.then(Commands.literal(poses[i]).executes(c->{boolean ok=TravelerEchoes.preview(c.getSource().getPlayerOrException(),StringArgumentType.getString(c,"name"),pose);if(ok)c.getSource().sendSuccess(()->Component.literal("Test memorial placed ahead. Its public skin loads asynchronously; right-click to inspect the named journal."),false);else c.getSource().sendFailure(Component.literal("No supported, unobstructed position found nearby. For sitting or pinned, stand near a solid wall. Use a valid Minecraft username."));return ok?1:0;}));}
      // The pose literals sit under the name argument, and the name node has no executes of its
      // own, so a pose is required.
      return root.then(Commands.literal("spawn").then(name));
   }
}
