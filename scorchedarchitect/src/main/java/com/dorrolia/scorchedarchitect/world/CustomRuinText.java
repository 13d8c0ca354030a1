/*
 * Builds the text of the files placed in a custom ruin's folder. settings turns the folder name
 * into a display name and puts it into a TOML template that spells out every setting with its
 * default value. example starts from that same template for the name "Old Watchtower" and rewrites
 * parts of it by exact text replacement: it switches the ruin off and fills in sample biomes, an
 * offset and rewards. GUIDE is fixed text describing the folder layout, how to save structures,
 * and the commands. Everything is static and returns strings, with no shared state.
 */
package com.dorrolia.scorchedarchitect.world;

/** The files written into a ruin's folder: a complete example, and the guide to making more. */
final class CustomRuinText {

	/**
	 * Only static members are used, so no instance is ever made.
	 */
	private CustomRuinText() {}

	/** A real ruin, with every setting written out, waiting to be switched on. */
	static String example() {
		// Each replace needs its target to match the template in settings character for character,
		// including the newlines. String.replace leaves the text unchanged when the target is
		// absent, so rewording those template lines also changes what the example becomes. The
		// biomes target includes the start of the following comment because "biomes = []" alone
		// also occurs inside "except_biomes = []", and every occurrence would be replaced. The
		// header replacement swaps enabled = true for enabled = false along with the opening
		// comment lines. The other three replacements fill in values the template leaves at their
		// defaults.
		return settings("Old Watchtower")
			.replace("# Read when a world is opened, or with /architect ruins reload. "
				+ "Delete this file to get a fresh one.\n\nenabled = true\n",
				"# THIS IS THE EXAMPLE THAT COMES WITH THE MOD. It is switched off and does "
					+ "nothing until you change the next line.\n"
					+ "# Copy this folder and replace the two .nbt files to make your own ruin, "
					+ "or set enabled = true to try this one.\n"
					+ "# Read when a world is opened, or with /architect ruins reload.\n\n"
					+ "enabled = false\n")
			.replace("biomes = []\n\n# Biomes it must never",
				"biomes = [\"minecraft:plains\", \"minecraft:meadow\", "
					+ "\"minecraft:savanna\", \"#minecraft:is_forest\", \"#minecraft:is_taiga\"]\n\n"
					+ "# Biomes it must never")
			.replace("offset_y = 0", "offset_y = -1")
			.replace("rewards = []", "rewards = [\"minecraft:spyglass\", \"minecraft:emerald x4\"]");
	}

	/** Written for a ruin whose .nbt files were just found; every setting spelled out. */
	static String settings(String folder) {
		// The folder name becomes a readable name: old_watchtower -> "Old Watchtower".
		StringBuilder name = new StringBuilder();
		// Underscores and hyphens become spaces, quotes and backslashes are dropped, and the rest
		// is split on runs of whitespace. As a result, the name inserted between quotes in the
		// template holds no quote, backslash or line break. Only each word's first character is
		// upper-cased and the rest is kept as it is, so "my-BIG_ruin" gives "My BIG Ruin".
		for (String word : folder.replace('_', ' ').replace('-', ' ').replace("\"", "")
			.replace("\\", "").trim().split("\\s+")) {
			// Splitting an empty or all-whitespace folder name yields one empty string. It is
			// skipped here, so the name comes out empty instead of failing on charAt(0).
			if (!word.isEmpty()) {
				// A space is added only once name already holds a word, so the result has no
				// leading space and exactly one space between words: "old__watchtower" gives "Old
				// Watchtower".
				name.append(name.length() == 0 ? "" : " ")
					.append(Character.toUpperCase(word.charAt(0)))
					.append(word.substring(1));
			}
		}
		// A text block: the common indentation is stripped, each line ends in a newline, and the
		// closing delimiter on its own line leaves a final newline. The @NAME@ placeholder sits
		// inside quotes and is filled in only after the whole block is built.
		return """
			# The Scorched Architect - settings for one custom ruin.
			# Read when a world is opened, or with /architect ruins reload. Delete this file to get a fresh one.

			enabled = true

			# Shown to players.
			name = "@NAME@"


			# ---------- WHERE IT SPAWNS ----------
			[where]
			# "biomes"      = scattered through the biomes below
			# "coordinates" = only at the positions below
			# "both"
			spawn = "biomes"

			# Biomes it may spawn in. A # in front means a biome tag. An empty list means every biome.
			# Example: biomes = ["minecraft:plains", "minecraft:desert", "#minecraft:is_forest"]
			biomes = []

			# Biomes it must never spawn in. Same spelling.
			except_biomes = []

			# Positions, one for each ruin: "x y z", or "x ~ z" to stand on the ground there.
			# x and z are the middle of the ruin, y is its lowest course.
			# Example: coordinates = ["250 ~ -900", "1200 70 800"]
			coordinates = []

			# Built wherever one of these structures would have been, instead of it. Its own frequency and biomes then apply.
			# Example: replaces = ["minecraft:jungle_temple", "minecraft:desert_temple"]   (only "biomes" above adds more places)
			replaces = []

			# Any dimension works, including modded ones. "*" means every dimension.
			# Example: dimensions = ["minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"]
			dimensions = ["minecraft:overworld"]


			# ---------- HOW OFTEN IT SPAWNS (only for biomes) ----------
			[frequency]
			# Average distance in blocks between two of these ruins. Smaller is more common. 64 to 100000.
			# For comparison, villages are about 540 blocks apart and woodland mansions about 1280.
			# Where the ground or biome never suits it there is none, so the real distance can be larger.
			average_distance = 600

			# Out of 100 places where one could stand, how many get one.
			chance = 100

			# The most there can be in one dimension. 0 means no limit.
			limit = 0


			# ---------- HOW IT STANDS ----------
			[placement]
			# "surface", "ocean_floor", "cave" (on a floor underground or in the Nether), or "range" (anywhere between min_y and max_y,
			# such as buried or floating in the sky).
			height = "surface"

			# Moves it up or down after that. Use -1 if your structure includes the ground it stands on.
			offset_y = 0

			# For "cave" and "range".
			min_y = 0
			max_y = 64

			# How uneven the ground may be, in blocks. -1 means any.
			max_slope = 8

			# Whether "surface" may stand it on water or lava.
			on_water = false

			# "random", "none", 90, 180 or 270.
			rotation = "random"

			# Whether air saved in the structure clears what is there. Use false if your file is a box with empty corners, so that
			# it does not cut a box out of the hillside.
			air = true

			# Fills gaps under its lowest course: "auto" (the ground found below), "none", or a block such as "minecraft:stone".
			foundation = "auto"

			# Removes trees growing through it.
			clear_trees = true

			# Keeps clear of villages and other generated structures.
			avoid_structures = true

			# Only spawns where no player has spent time yet, so it can never land on a base. Ignored for coordinates.
			only_unexplored = true


			# ---------- RESTORING IT WITH THE FORGOTTEN GALAXY ----------
			[restoration]
			# Needs restored.nbt.
			enabled = true

			# How long the rebuilding takes, 3 to 120.
			seconds = 20

			# Whether the camera shows it being rebuilt. It stays with the player where there is no clear view.
			camera = true

			# Whether the player must have gathered all five lights.
			needs_all_five_lights = false

			# Told to players nearby when it is whole. Empty for the usual message.
			message = ""

			# Given once, to the player who restored it. Example: rewards = ["minecraft:diamond x3", "minecraft:book"]
			rewards = []


			# ---------- STRUCTURE FILES ----------
			[files]
			# A build larger than one structure block can be several files, each followed by where its corner goes:
			# Example: ruined = ["ruined_west.nbt", "ruined_east.nbt 48 0 0"]
			ruined = ["ruined.nbt"]
			restored = ["restored.nbt"]

			# Moves the restored build against the ruined one, if it was saved from a different corner.
			restored_offset = [0, 0, 0]
			"""
				.replace("@NAME@", name.toString());
	}

	/**
	 * Fixed text with no placeholders. Its incidental indentation is measured against the closing
	 * delimiter, so the extra spaces at the start of lines stay as the visible indentation of the
	 * written file. It names settings from the template, such as enabled, offset_y, air and the
	 * [files] lists, as well as the example_old_watchtower folder, so those names and this text
	 * have to change together.
	 */
	static final String GUIDE = """
		THE SCORCHED ARCHITECT - CUSTOM RUINS

		Add your own ruins to any world and any dimension, and restore them with the Forgotten Galaxy.
		Nothing has to be set up in game. Each ruin is a folder here with three files:

		      ruined.nbt      the broken version, which spawns in the world
		      restored.nbt    the finished version, which the Forgotten Galaxy rebuilds it into
		      ruin.toml       its settings: biomes or coordinates, how often, which dimensions, and more

		START FROM THE EXAMPLE
		   example_old_watchtower  is a complete ruin, switched off. Open its ruin.toml to see every setting explained.
		      To try it:          set  enabled = true  in its ruin.toml, then open a new world.
		      To make your own:   copy the folder, rename it, replace the two .nbt files, and set  enabled = true.
		   Or make an empty folder with just your .nbt files: the game writes a ruin.toml into it the next time it starts.
		   _guide/settings  has short settings to copy from: rare, like villages, one per world, at coordinates, in the Nether,
		   on the ocean floor, buried, floating, and builds made of several files.

		HOW TO SAVE A RUIN        (with pictures: open  _guide/how_to_save.html)
		   You need creative mode and commands.
		   1. Build the finished version.
		   2. /give @s minecraft:structure_block
		      Put it one block outside a bottom corner of your build, on the side of the lowest X and lowest Z (north-west),
		      level with the lowest layer you want to save.
		   3. Right-click it and press the button at the bottom left until it says  Save.
		         Structure Name      old_watchtower_restored
		         Relative Position   1  0  1
		         Structure Size      the width, height and depth of your build, such as  19  27  19   (48 at most)
		      Press  Done : a white outline shows what will be saved. If it holds the whole build, open it again and press  SAVE.
		   4. Now break it: knock it down, crack it, let it grow over. Leave the structure block where it is.
		      Open it again, change the name to  old_watchtower_ruined  and press  SAVE. The same corner and size keep them in line.
		   5. Find both files in your world folder:
		         saves/<world>/generated/minecraft/structures/        (the folder is called structure in the newest versions)
		      Copy them into a folder here and name them  ruined.nbt  and  restored.nbt.
		   6. Start the game, edit ruin.toml, and open your world.
		   If your build includes the layer of ground it stands on, set  offset_y = -1.
		   Empty corners are saved as air. Set  air = false, or fill them with structure voids (/give @s minecraft:structure_void),
		   if your build should not cut a box out of a hill.
		   For a chest with loot:  /data merge block <x> <y> <z> {LootTable:"minecraft:chests/simple_dungeon"}  before saving.
		   Larger than 48 blocks: save it in pieces with several structure blocks, and list them under [files] in ruin.toml.

		IN A DATA PACK, AND IN PLACE OF ANOTHER STRUCTURE
		   A data pack can hold custom ruins beside its other world generation:
		      data/<namespace>/scorchedarchitect/ruin/<name>.json     its settings: the same as ruin.toml, written in JSON
		      data/<namespace>/structure/<name>/ruined.nbt            (structures in 1.20.1 and older; either is read)
		      data/<namespace>/structure/<name>/restored.nbt
		   The ruin is then called <namespace>:<name>. Name another structure under where.replaces and the ruin is built wherever
		   that structure would have been, instead of it, for example jungle temples:
		      { "where": { "replaces": ["minecraft:jungle_temple"] } }
		   The structure keeps its place and how often it appears, and /locate still finds it there. Only land generated after
		   that changes; structures already built stay as they are. ruin.toml can use replaces too.
		   _guide/example_data_pack is a whole data pack that works as it is: copy it into saves/<world>/datapacks to try it,
		   or as the start of your own (its HOW_TO_USE.txt says how). _guide/settings/in_a_data_pack.json shows every setting.

		FINDING THEM   /locate structure scorchedarchitect:<name>      beside the game's own structures  (/locate scorchedarchitect:<name> in 1.18.2)
		   /locate structure <namespace>:<name>            for a ruin from a data pack
		   /locate ruin <name>                             only custom ruins

		GOOD TO KNOW
		- Ruins set to biomes spawn in land nobody has spent time in yet. Ruins set to coordinates are built as soon as a
		  player comes near, whatever is there.
		- A ruin that has spawned stays where it is if you change its settings later.
		- Files from older Minecraft versions work. Blocks from mods you do not have are left out.
		- Chests in your files can have loot tables. A chest that is the same in both files keeps what is in it.
		- On a server, this folder is the server's. Players need nothing extra.
		- A folder whose name starts with _ is ignored.
		- Problems are written to the log and told to operators; see them with  /architect ruins list

		Commands for operators (none are needed)
		   /architect ruins list            what was found, and anything wrong with it
		   /architect ruins reload          read this folder again
		   /architect ruins place <name>    build one where you stand, also one that is switched off
		""";
}
