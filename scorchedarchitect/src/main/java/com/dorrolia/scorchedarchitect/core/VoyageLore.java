/*
 * Personalizes lore pages for a reader and supplies fixed names and descriptions for thirteen ruin
 * kinds. The pages come from CivilizationLore's array. Both forReader overloads index that array
 * directly, so callers check valid() first. The overloads either hand back the shared Page or
 * build a new record with "[player]" and "[bay]" swapped in, taking the bay word from ordinal().
 * ruinName and ruinTrace fold any int into 0..12, so every kind, negative included, maps to an
 * entry.
 */
package com.dorrolia.scorchedarchitect.core;

/** Sparse evidence left at ruins; all prose anchors to a concrete sight. */
public final class VoyageLore {
    /**
     * The restoration flag is copied unchanged into every personalized copy.
     */
    public record Page(String title, String author, String text, boolean restoration) {}

    /**
     * This holds the same array object as CivilizationLore.PAGES, so an element assigned through
     * either name shows through both.
     */
    public static final Page[] PAGES = CivilizationLore.PAGES;

    private VoyageLore() {}
    /**
     * An entry that fails this check makes forReader throw ArrayIndexOutOfBoundsException.
     */
    public static boolean valid(int entry) { return entry >= 0 && entry < PAGES.length; }

    /**
     * Only entry 20 is changed here. Its author is replaced outright by the name and "[player]" in
     * its text becomes the name, while its title and any "[bay]" marker stay as written. Every
     * other entry returns the shared instance.
     */
    public static Page forReader(int entry, String name) {
        Page page = PAGES[entry];
        if (entry != 20) return page;
        return new Page(page.title(), name,
            page.text().replace("[player]", name), page.restoration());
    }

    /**
     * The personal form for a reader with a bay: on the pages that carry them (16, 17, 20 and 23,
     * the title of 23 included), "[player]" becomes the name and "[bay]" the bay's ordinal word
     * counted from the door ("third" for bay 3). Entry must pass valid() first; other pages are
     * the shared instance.
     */
    public static Page forReader(int entry, String name, int bay) {
        Page page = PAGES[entry];
        // The bay card page is named through CivilizationLore's constant rather than a literal, so
        // it follows that constant's value.
        if (entry != 16 && entry != 17 && entry != 20 && entry != CivilizationLore.BAY_CARD_PAGE) return page;
        // The word is computed once and reused for both title and text.
        String word = ordinal(bay);
        // "[bay]" is replaced before "[player]", so a name that itself contains "[bay]" stays
        // literal. The author field only takes the name.
        return new Page(page.title().replace("[bay]", word).replace("[player]", name),
            page.author().replace("[player]", name),
            page.text().replace("[bay]", word).replace("[player]", name), page.restoration());
    }

    /** "first" to "tenth" for bays 1 to 10; other numbers get a numeric ordinal such as "12th". */
    static String ordinal(int n) {
        String[] words = {"first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth",
            "ninth", "tenth"};
        if (n >= 1 && n <= words.length) return words[n - 1];
        // Checking the last two digits catches the teen exceptions: 12 gives tens 12 and so
        // "12th", 21 gives "21st", and 111 gives tens 11 and so "111th".
        int tens = Math.floorMod(n, 100);
        int last = Math.floorMod(n, 10);
        String suffix = tens >= 11 && tens <= 13 ? "th" : last == 1 ? "st" : last == 2 ? "nd" : last == 3 ? "rd" : "th";
        return n + suffix;
    }

    /**
     * The kind is reduced modulo 13, so kind 14 yields "Lens Court" and kind -1 yields "The Buried
     * Colossus".
     */
    public static String ruinName(int kind) {
        return new String[]{
            "Wayfarer's Hall", "Lens Court", "Signal Cairn", "The Hollow Keep",
            "Ash Aqueduct", "The Broken Crossing", "Buried Kiln",
            "The Silent Quarter", "Processional Road", "Wind Observatory",
            "Choir Stones", "The Long Shelter", "The Buried Colossus"
        }[Math.floorMod(kind, 13)];
    }

    /**
     * This table follows the same thirteen-entry order as ruinName, so one kind gets a matching
     * name and trace; kind 0 pairs "Wayfarer's Hall" with the boarding bench text.
     */
    public static String ruinTrace(int kind) {
        return new String[]{
            "The luggage is still beside the boarding bench. Each sleeping bay has room for two people, but only one name was scratched into the door. Someone expected the others to arrive later.",
            "Four lens cradles face the same patch of sky. The workshop's furnace is cold. The newest charts have fewer marks than the older copies.",
            "The signal keeper built a home beneath the beacon. Its window faces the old road. The warning light could have been seen for miles, but there is no answering tower on the horizon.",
            "The gatehouse faces outward; the last barricade faced inward. The courtyard planters survived longer than the people guarding them. The road through the arch leads toward the summit.",
            "An inspection house watches two levels of arches. Black glass fills the channel where water once ran. Someone kept repairing the lower tier after the upper channel had already burned dry.",
            "Two bridgeheads face a missing span. The sheltered toll room became a refuge; its last route chart shows a crossing toward the observatory.",
            "The feed workshop has room for many workers. The kiln mouth has room for only one. Its firing channel points toward the city, away from the dunes; the last heat came from the wrong direction.",
            "Four unequal homes share one well. Their doors face each other across narrow lanes. The last family did not barricade its own door; it moved its sleeping bench into the neighbor's house.",
            "The viewing steps face the returning procession. The abandoned carts face the other way. On the smallest arch, someone counted departures until the tally was cut through by a scorch mark.",
            "The weather vane still points away from the summit. The instrument deck was enlarged twice. Its keeper was measuring a wind that grew hotter even on the calmest nights.",
            "The small theater has three choir rows and no throne. The side rooms held instruments, not guards. A space beside the last bench was left for a musician who always arrived late.",
            "The refuge has sleeping bays, a kitchen, and shelves facing an open reading terrace. Its doors are wider than the passage to the summit. Whoever drew the plan expected guests to leave again.",
            "The immense fingers still span the hot channel. The face is turned toward the road the travelers took. Sand covers the other arm, the legs, and most of the body; only the crossing remains clear."
        }[Math.floorMod(kind, 13)];
    }
}
