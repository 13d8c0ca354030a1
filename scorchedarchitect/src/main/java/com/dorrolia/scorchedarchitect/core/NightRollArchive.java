/*
 * Appends a fixed block of twenty-one story pages to an existing page array, and tracks which of
 * them have been found in a long bit set where bit n stands for page ID n. The fifteen collectable
 * pages hold IDs FIRST to MARGINS - 1, in five chapters of three. source maps a chapter and a role
 * number to one of those IDs. record sets that page's bit and unlocks each margin page whose two
 * paired pages are both present. recordingReady tests that all fifteen collectable bits are set,
 * and lead names where the first missing page lies. appendTo must receive exactly FIRST pages so
 * that array index and page ID agree.
 */
package com.dorrolia.scorchedarchitect.core;

import com.dorrolia.scorchedarchitect.core.VoyageLore.Page;
import java.util.Arrays;

/** Archive pages, margin notes and the final recording of the night roll. */
public final class NightRollArchive {
  private NightRollArchive() {}

  /**
   * ID of the first appended page; pages 0 to 25 come from the array passed to appendTo, so these
   * IDs match array indices only while that array has exactly this length.
   */
  public static final int FIRST = 26;
  /**
   * First of five margin-page IDs, 41 to 45, one per entry of PAIRS; RECORDS holds fifteen
   * collectable pages before them, so 26 + 15 = 41.
   */
  public static final int MARGINS = 41;
  /**
   * ID of the last page in RECORDS, directly after the five margin pages (41 + 5 = 46); source can
   * return it, but record ignores it.
   */
  public static final int RECORDING = 46;

  /**
   * Role numbers per chapter: row c holds the three roles whose pages are IDs FIRST + 3c to FIRST
   * + 3c + 2, so row 1, column 0 (role 50) gives 26 + 3 + 0 = 29. Roles such as 36 and 37 appear
   * in more than one row and resolve by chapter.
   */
  private static final int[][] SOURCES = {
      {37, 36, 39}, {50, 36, 37}, {27, 33, 30}, {25, 37, 27}, {38, 55, 63}
  };
  /**
   * Pairs of collectable-page offsets from FIRST; pair i unlocks margin page MARGINS + i once both
   * pages are recorded, so {0, 4} needs IDs 26 and 30 and yields ID 41. Each offset must stay
   * below 15 to name a collectable page.
   */
  private static final int[][] PAIRS = {{0, 4}, {3, 6}, {1, 10}, {7, 12}, {11, 14}};
  /**
   * One hint per collectable page, indexed by offset from FIRST; lead groups them in threes to
   * match the chapter rows of SOURCES, so entry 7 belongs to chapter 7 / 3 = 2.
   */
  private static final String[] LEADS = {
      "the chart drawers", "a waiting bench", "a folded score",
      "the organ console", "a choir bench",
      "the chart drawers", "a furnace vent", "a drafting table",
      "a furnace pipe", "a bearing housing",
      "the survey drawer", "a vent grille", "a star chart",
      "the research folio in the study", "the field satchel in the study"
  };
  /**
   * Pages in ID order starting at FIRST: fifteen collectable pages, then five margin pages in
   * PAIRS order, then the recording. Inserting or reordering an entry shifts every later ID, so
   * the constants, SOURCES, PAIRS and LEADS would all go out of step together.
   */
  private static final Page[] RECORDS = {
      page("The erased column", "Mara · Gate arrivals drawer",
          "There were thirty-one spaces in the last column of the night roll. Someone had rubbed every name out with bread. "
              + "The paper held the dents. I laid a sheet over it and ran the side of a pencil across. Here came Lio with his backward L. "
              + "Here came old Ansa, who always added the names of her hens.\n\n"
              + "I had taken the blanks for a list of the dead. There are greasy little finger marks along the margin. "
              + "Whoever took the names off had children helping.\n\n"
              + "A brass half-ticket was caught behind the drawer. One edge has been cut like a flight of stairs. "
              + "We used straight shears at the gate. The choir keeper had the other kind."),
      page("What the bench weighed", "Gate porter · pencilled under a bench",
          "Lift this end first. The leg with the iron shoe twists loose. Please put it back when you're done. "
              + "Ansa sits here every morning to give her bad knee a rest.\n\n"
              + "On the last shift I moved this bench six times. A child would sit down carrying a parcel, count to twenty, "
              + "then get up empty-handed. By morning there were thirty-one little bundles inside the seat. "
              + "Socks, spare keys, a wooden hen with one wheel. Everything had a house number tied to it.\n\n"
              + "If you're the porter who comes after me, the labels went in the survey drawer aboard Seven. "
              + "The things can wait. People will ask about their keys first."),
      page("A gate signal in two hands", "A torn score · gatehouse",
          "The printed part calls for three equal strokes on the gate bell. In the margin somebody has written a fourth, "
              + "very soft, with time for a breath before it. There are blue threads stuck to the paste that holds the correction down.\n\n"
              + "A second hand has put a child's words beneath the notes. One for the kettle, two for the tea. "
              + "The last word is missing. You can work out where a child would clap.\n\n"
              + "The guard's entry for that hour says no alarm sounded. The guard was my father. "
              + "He had worked here for nineteen years and could hear that bell from our kitchen. "
              + "I would like to know what he thought he heard."),
      page("The short fourth note", "Sella · organ console",
          "I taught them a washing song because the little ones knew it already. If I played it slowly the grown-ups could count "
              + "the children past each doorway without calling anybody's name. Calling a name had started to bring the eye round.\n\n"
              + "I made a fourth note with the soft stop. Outside, the porters answered on the gate bell. "
              + "It sounded beautifully ordinary. Somebody in the yard went on wringing out a shirt.\n\n"
              + "Lio insisted there had to be a word for the clap. He chose home. We reached the last bar at the same moment the furnace fans stopped. "
              + "If anyone ever puts these hours in order, use the fans. All the clocks in the choir were fast."),
      page("The coat with both halves", "Ansa · sewing packet beneath a choir bench",
          "A ticket for a child was supposed to tear in two. One half stayed with the porter and one went inside the child's coat. "
              + "I have found a coat with both halves in it. I nearly went out into the fire looking for the child who had been left behind.\n\n"
              + "Then I felt the seam. The halves made a staircase when I put them edge to edge. "
              + "Sella had cut six more pairs like this with her music shears. They were meant to fit a hand in the dark. "
              + "You could find the right grown-up without striking a light.\n\n"
              + "I have sewn the first pair back inside the coat. It belongs to my grandson. He's the one who paints hens on everything."),
      page("A stop that draws no air", "Organ mender · basilica chart cabinet",
          "The upper register lost its breath every time the new stop was drawn. I went down into the wind chest expecting a mouse "
              + "and found a speaking tube. Someone had scraped the bore clean. I put my ear to it and heard a woman in the furnace yard "
              + "asking for a number.\n\n"
              + "I said eight, because eight is the number painted on the stop. She laughed and said she had been asking "
              + "how many were left in the choir.\n\n"
              + "This is my final bill for the repair. One leather washer, no charge for labour. "
              + "Leave the tube open. The maker's stamp on its collar is a square with a corner missing. "
              + "You'll see its mate at the furnace vent."),
      page("Eleven minutes of cold", "Shift engineer · furnace vent inspection card",
          "The fan stood idle for eleven minutes. I put my hand against the grille. "
              + "The heat went straight up the chimney and the ash in the lower flue settled. "
              + "Through the blades I could hear shoes on the bricks below. The sound was small enough that I heard one buckle dragging.\n\n"
              + "The office form has two boxes for an interruption, fault or sabotage. I left both empty. "
              + "Under cause I wrote: there was a child with a loose shoe.\n\n"
              + "The vent collar has a square missing one corner. If the voice on the speaking tube ever asks who stopped the fan, "
              + "give her my name. She had counted thirty when the buckle came past."),
      page("The pattern maker's receipt", "Orin · furnace writing desk",
          "I am taking one narrow saw, two chalk sticks and the little hinge with a bird cut into the leaf. "
              + "My daughter files birds into all my samples so I can find them at home.\n\n"
              + "This morning the Architect bent over the bench to see whether the hinge would turn. "
              + "As I worked out a new place for the pin, something dark along his thumb tightened. "
              + "When I repeated a design I'd made a hundred times, it lay still. "
              + "He asked me to think of another way. It was the first time he had ever begged me for a drawing.\n\n"
              + "The saw goes back in the drawer. The chalk goes to Esen. "
              + "I have put the hinge in her field bag. I don't trust myself to keep carrying it."),
      page("Warm pipe, cold pipe", "Kiln apprentice · marks on a furnace pipe",
          "The pipe that goes to the laundry is warm. Its neighbour is cold. When the fans are turning you have to lay your "
              + "cheek against the metal to hear the organ through it. When the fans stop, you can hear somebody on the other end breathing.\n\n"
              + "The last message I heard was a question. Could the hand hold a whole shift if they stood two abreast? "
              + "I tapped yes with my ring. The answer travelled up both pipes. A minute later the cold one grew warm under my palm.\n\n"
              + "I used to think Seven lifted the crossing on its own that night. Somebody had to tell it how much weight was coming. "
              + "Look at the bearing on the arm. The new load is still punched beside the old one."),
      page("The second load mark", "Iven · Colossus bearing housing",
          "The first punch mark gives the load for a carriage. The second is much shallower. Thirty-one people in wet clothes "
              + "make an awkward number to express in carriage loads. I worked it out on the back of an organ programme "
              + "and tapped the new mark myself.\n\n"
              + "Seven held steady while we filed past. The smallest boy let go of my sleeve to put his hand on the metal. "
              + "He said he could feel it shaking. I could too.\n\n"
              + "I had been told the machine would hold until everyone had crossed. That night I learned how many other hands "
              + "it took to make good on those words. Keep the fan card with the bearing rub. They belong in the same account."),
      page("Lost property, west crossing", "Survey drawer · inside the Colossus",
          "Keys received without their owners: thirty-one. Keys claimed at the west crossing: thirty. I kept the last one for a week. "
              + "The tag showed a hen with one wheel and an address behind the gate.\n\n"
              + "Ansa came up the arm after dark and asked if I had anything of her grandson's. When I gave her the key "
              + "she started laughing and couldn't stop. He had been in such a hurry to collect the wooden bird "
              + "that he had left her standing outside their quarters.\n\n"
              + "I have struck out the last number with one line so a later clerk can still read it. "
              + "If the gate roll is ever found, please do the same there. Let people see what the numbers used to say."),
      page("The hand drawn from memory", "Maintenance fitter · behind the Colossus vent",
          "There are two drawings inside the inspection cover. Iven's shows the hand as it was built. "
              + "The other shows the same hand pulling the pins out of its own wrist. "
              + "The second drawing is the Architect's. Look at the notch for the mason's thumb. No copy we made had that little courtesy in it.\n\n"
              + "He came to the cover while I was cleaning it. For a moment he could remember putting the notch there. "
              + "Then he laid his thumb in it and began to pull.\n\n"
              + "I sent a rubbing to the Melted Observatory. Esen was testing whether the thing that fed inside him knew "
              + "the difference between inventing a hand and remembering how to break one."),
      page("A plate taken between thoughts", "Esen · observatory star chart",
          "I made two exposures through the same slit. For the first, Orin recited the parts of an old hinge. "
              + "For the second he had to invent one that a person could open with a bandaged thumb. I rang a glass once when he found the answer.\n\n"
              + "Only the second plate shows a thread reaching away from the Architect. I copied the interval from the glass "
              + "to the shutter on the back. The dark tip had crossed half the bench before Orin spoke. "
              + "The drawing wasn't on paper yet.\n\n"
              + "Try reading this beside the receipt from his furnace desk. Afterward we searched the room for the sample with the bird on it. "
              + "I had forgotten I was carrying it."),
      page("What a severed thread weighs", "Halvard · research folio in the study",
          "I cut a strand free onto a clean lens. For seven breaths it had weight. By the eighth the balance stood level and there was a dry ring "
              + "where it had lain. The strand still attached to his wrist kept feeding.\n\n"
              + "We had been trying to make the Architect forget how to build, in the hope of starving the thing. "
              + "He sat with us through a whole afternoon of that treatment. When Sella asked for a stool, he sketched one on the table "
              + "with a wet finger before he could help himself. I wiped it away. I think that hurt him more than the instruments did.\n\n"
              + "I closed the experiment that evening. If it needs a living maker, the next question is whether it can be persuaded to change hands. "
              + "I won't make him smaller to save him."),
      page("A bird cut into brass", "Esen · field satchel in the study",
          "The hinge is wrapped in a square of blue wool. Orin's little bird has lost the tip of its tail to the file. "
              + "It turns easily in one hand. Someone wore a bright place into the leaf with a thumb.\n\n"
              + "I found him outside his daughter's door with two screws in his mouth. He handed me the screwdriver. "
              + "Neither of us said what would have happened if I had come a minute later.\n\n"
              + "I put a clean cylinder on the study desk. I want a record of somebody making that hinge from start to finish, "
              + "including the part where we set the tools down. If another hand ever takes the darkness, that might be the part they need to hear."),
      page("In the margin: the stair cut", "Two pieces · gate and basilica",
          "The teeth in the ticket from Mara's drawer fit the ticket in Ansa's coat. Laid together, the edges make steps "
              + "broad enough for a thumb to count. Each pair of tickets guided a child back to a familiar hand in the dark.\n\n"
              + "The blank column at the gate now reads differently. Somebody scraped off the names of people who still had coats to claim. "
              + "In the faint pencil impression, Lio has drawn two feet beneath his backward L. He meant his name to walk away."),
      page("In the margin: the lost beat", "Two times · basilica and furnace",
          "Align the fourth note of Sella's washing song with the minute the fan stopped. The eleven missing minutes in the furnace ledger are "
              + "the eleven minutes the children spent in the lower flue. The singers above them kept time for the engineer.\n\n"
              + "The gate guard who denied hearing an alarm told the truth as far as the Architect could understand it. He heard people singing over their washing. "
              + "For one night an ordinary piece of music made a passage that the Architect had never drawn."),
      page("In the margin: one spare key", "Two inventories · gate and crossing",
          "Thirty-one bundles went into the gate bench. Thirty-one keys reached the west crossing. "
              + "The final strike through the surveyor's tally is in the same blue pencil as the hen on the gate tag.\n\n"
              + "There is no list of where those families went afterward. There is evidence enough to put one morning back into the world: "
              + "a grandmother waiting outside a borrowed room, a child running back down the passage with a wooden bird, "
              + "and a key that still fit."),
      page("In the margin: the second plate", "Two witnesses · forge and observatory",
          "The furnace receipt gives the shape of the thought on Esen's second exposure. Orin was working out a hinge for an injured hand. "
              + "That is what drew the thread across the bench. The scars in the metal date from later, after he'd already found the answer.\n\n"
              + "It was possible to hurt the Architect until the Abyss loosened its hold. Something new in the mind of a strong challenger "
              + "gave it a reason to reach across the gap. Orin's fear was that both conditions could be met by the same person."),
      page("In the margin: a maker's thumb", "Two impressions · Colossus and study",
          "Lay the rubbing of Seven's thumb beside the hinge from the satchel. Each maker left a small place for another person's hand. "
              + "Both makers later reached for that exact place when they felt the urge to take their own work apart.\n\n"
              + "Esen tucked a slip into the wrapping: 'After the study is whole again, bring the journal to the music cylinder on my colleague's desk. "
              + "I left the last turn of the handle for whoever puts this together.'"),
      page("The last turn of the handle", "Study cylinder · the other take",
          "A plane passes across a board. A woman asks Orin to go slowly so the microphone can catch the difference between a blade that bites "
              + "and one that skates. In the distance somebody sings the washing song. The little clap at the end is perfectly audible.\n\n"
              + "Orin describes a hinge for a child coming home with both hands full. Halfway through, his voice changes. "
              + "He starts explaining how to lift a door off the pins from the street. The woman calls him by his name. "
              + "There is a long silence, then the clatter of a plane being laid on its side.\n\n"
              + "Esen speaks close to the horn. 'That is how little time there may be between the thought you feed it and the thing it sends you home to do. "
              + "If fighting him again draws it into your hand, have somebody there who knows what you were making.'\n\n"
              + "The needle runs on. A child comes in asking for the brass bird. You hear a drawer open, a key turn, "
              + "and Orin ask his daughter to hold the other end of the board. They finish the hinge together.")
  };

  /**
   * Returns a new array of 47 pages: the given 26, then RECORDS from index FIRST. Any other input
   * length throws IllegalStateException, because every fixed ID here assumes the appended pages
   * start exactly at FIRST. The input array itself is not modified.
   */
  static Page[] appendTo(Page[] former) {
    if (former.length != FIRST) throw new IllegalStateException("Archive page IDs changed");
    // copyOf pads the new tail with nulls, which the arraycopy below overwrites completely.
    Page[] all = Arrays.copyOf(former, former.length + RECORDS.length);
    System.arraycopy(RECORDS, 0, all, FIRST, RECORDS.length);
    return all;
  }

  /**
   * Resolves the page a role unlocks in a chapter, or returns -1 when the chapter is outside 0 to
   * 4 or the role is not listed for it. Example: chapter 2, role 30 matches column 2 of {27, 33,
   * 30} and returns 26 + 6 + 2 = 34.
   */
  public static int source(int chapter, int role) {
    if (chapter < 0 || chapter >= SOURCES.length) return -1;
    // Role 56 in the last chapter leads to the recording.
    if (chapter == 4 && role == 56) return RECORDING;
    // Scans only the three columns of this chapter's row; the first matching column wins.
    for (int i = 0; i < 3; i++) if (SOURCES[chapter][i] == role) return FIRST + chapter * 3 + i;
    return -1;
  }

  /**
   * Adds page id to the found set and recomputes margin unlocks. Ids outside FIRST to MARGINS - 1,
   * including margin pages and RECORDING, return the set unchanged, so margin bits are only ever
   * set as derived results here. Recording the same id twice gives the same set.
   */
  public static long record(long old, int id) {
    if (id < FIRST || id >= MARGINS) return old;
    // Bits 26 to 45 all fit in a 64-bit long, so none of these shifts wraps.
    long out = old | (1L << id);
    // Every pair is rechecked on each call, not only pairs that contain id, so a set built
    // elsewhere also gains any margins it already qualifies for. Example: with bit 26 already set,
    // recording 30 completes pair 0 and sets bit 41.
    for (int i = 0; i < PAIRS.length; i++) {
      // Mask of both pages in the pair; the equality test passes only when both bits are present,
      // not just one.
      long directions = (1L << (FIRST + PAIRS[i][0])) | (1L << (FIRST + PAIRS[i][1]));
      if ((out & directions) == directions) out |= (1L << (MARGINS + i));
    }
    return out;
  }

  /**
   * True once all fifteen collectable page bits are set; margin bits and the RECORDING bit make no
   * difference.
   */
  public static boolean recordingReady(long found) {
    // Every page bit from FIRST up to, but not including, MARGINS.
    long pieces = ((1L << MARGINS) - 1) - ((1L << FIRST) - 1);
    // The mask is (2^41 - 1) - (2^26 - 1), which leaves bits 26 to 40 set; all other bits of found
    // are masked off before the comparison.
    return (found & pieces) == pieces;
  }

  /**
   * Returns a hint for the lowest-numbered collectable page not yet in found, naming its place by
   * chapter. Example: with bits 26 and 27 set but not 28, i = 2 gives "Try a folded score at "
   * followed by QuietStars.NAMES[0] and a full stop. Once all fifteen bits are set, the fixed
   * closing hint is returned whatever the margin bits hold.
   */
  public static String lead(long found) {
    for (int i = 0; i < LEADS.length; i++) {
      if ((found & (1L << (FIRST + i))) == 0) {
        // i / 3 turns the page offset into its chapter index, matching the three-per-chapter
        // layout of SOURCES.
        return "Try " + LEADS[i] + " at " + QuietStars.NAMES[i / 3] + ".";
      }
    }
    return "The last cylinder belongs on the desk in the restored study.";
  }

  /**
   * Builds each appended page with the last Page argument fixed at false.
   */
  private static Page page(String title, String author, String body) {
    return new Page(title, author, body, false);
  }
}
