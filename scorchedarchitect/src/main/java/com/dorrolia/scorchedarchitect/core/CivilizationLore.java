/*
 * Holds the colony's fixed lore text: a static array of diary and recovered pages, constants that
 * point at particular entries in it, and two lookups that turn a traveler kind and a seed into a
 * title and a short passage. The page array is built once, when the class initializes. The literal
 * list is assembled through two small factory helpers, then passed to NightRollArchive.appendTo,
 * and the result is stored. The two traveler lookups use the same kind index against two parallel
 * twelve-entry arrays, so one kind gives a title and an opening passage at the same position. The
 * closing sentence of the passage is chosen separately from the seed.
 */
package com.dorrolia.scorchedarchitect.core;

/**
 * Colony diary pages, plus the diary voices of the traveler ghosts.
 */
public final class CivilizationLore {

    /**
     * The constructor is private, so the class cannot be instantiated from outside, and every
     * member is static. Callers use the class only as a namespace. They read PAGES and the index
     * constants directly and call travelerTitle and travelerText without creating an object.
     * Nothing in the class refers to an instance.
     */
    private CivilizationLore() {
    }

    /**
     * Builds a page whose last constructor argument is false. This helper and recovered pass the
     * same three strings through unchanged and differ only in that boolean. Which helper an entry
     * in the literal calls therefore fixes the page's flag. For example, "There is room" goes
     * through diary and gets false, while "The first names" goes through recovered and gets true.
     * The title, source and text are stored exactly as written here. Tokens such as "[player]" and
     * "[bay]" inside the text are not replaced by anything in this file.
     */
    private static VoyageLore.Page diary(String title, String source, String text) {
        return new VoyageLore.Page(title, source, text, false);
    }

    /**
     * Builds a page whose last constructor argument is true. It is the counterpart of diary, and
     * the two share everything except that flag. In the literal below it is used by the entries at
     * positions 16 to 19, 20 and 23. Those are the ledger, program, specification and
     * service-record pages, the long "[player]" account, and the "[bay]" door card. Every other
     * entry uses diary. Turning one of these into a diary page, or the reverse, only requires
     * switching the helper call. The index constants are not affected, because position in the
     * list does not change.
     */
    private static VoyageLore.Page recovered(String title, String source, String text) {
        return new VoyageLore.Page(title, source, text, true);
    }

    /**
     * The literal holds 26 pages, and the index constants below count into it from zero. "There is
     * room" is entry 0 and "The chalk in the joint" is entry 25. The whole literal is handed to
     * NightRollArchive.appendTo, and its return value becomes PAGES, so what PAGES holds beyond
     * these 26 comes from that call. Because the constants are plain positions, inserting,
     * deleting or reordering an entry before one of them moves it off its page. Any edit here
     * needs the constants checked again. Appending new pages after the last entry leaves every
     * existing index unchanged.
     */
    public static final VoyageLore.Page[] PAGES = NightRollArchive.appendTo(new VoyageLore.Page[]{
            diary("There is room", "Mara • arrivals clerk • Year 1",
                    "We asked the figure on the ridge what it cost to stay. He looked back at the unfinished hall, as if the answer might be written on it. Then he moved aside. 'There is room,' he said.\n\n"
                            + "The roof was finished before the children woke. He had worked through the night with one hand holding the beams and the other fitting them. He apologized for the noise.\n\n"
                            + "He told me he had crossed here from a country whose sun no longer rose. His makers had called him a builder. I asked whether they were coming too. He held the beam a little longer before he answered. 'No.'\n\n"
                            + "I kept the first ledger. There is no column for payment. He asked me to write everyone's name clearly so he could learn them.\n\n"
                            + "I am copying this page now because the gate is burning, and whoever comes after us will see only what he became. Please know that we had a reason to love him."),
            diary("The last rehearsal", "Sella • choir keeper • Year 43",
                    "He used to sit outside the open doors. The room was too small for him, though he had built it. We would leave the last verse for the voices at the back. He always waited for it.\n\n"
                            + "Our oldest melody came from him. He could remember only the part his makers sang while they worked. Corvane wrote a second voice for it; the first time we sang both, the Architect asked who had taught us the missing part.\n\n"
                            + "When he began forgetting us, we kept inviting him. Once, in the middle of a terrible winter, he remembered every name in the first row. We lived on that evening for years.\n\n"
                            + "Tonight the hall is full of people from the gate. We have moved the benches to make beds. Someone asked whether we ought to sing. I said yes. I thought he might hear us.\n\n"
                            + "I saw him at the northern windows. I lifted my hand. For a moment his eye rested on me.\n\n"
                            + "I cannot write what happened next. There are children below the organ. I have to find the other stair."),
            diary("The changed drawings", "Orin • pattern maker • Year 41",
                    "The first drawing on my bench was a hand that could hold stone without crushing it. He made me widen the pads because a mason sometimes stood on the load. We argued about the joint for three days. He was right.\n\n"
                            + "Inside his oldest wrist housing I found tool marks too fine for any chisel we owned. He said other hands had made those parts, under another sky. He let me copy their tolerances, but asked me to leave their names where they had engraved them.\n\n"
                            + "He had me fetch the plan for the nursery roof. He put his finger on the joint he'd invented to let the rafters give in a storm. I thought he meant to check it before winter. He took my narrow saw and went straight to that joint. He passed three roofs built by other hands on the way.\n\n"
                            + "The new drawings have no pads. They have restraints. Yesterday he asked how much force a shoulder could bear before it broke. I began explaining the safety margin. He said he had not asked how to keep it safe.\n\n"
                            + "We have stopped signing the work. That was our small refusal. It has not stopped the furnaces.\n\n"
                            + "Tonight we will open the bypass. The lower shop will be lost. If you find this, tell the next shift to stay above the red marks. We have tried to give everyone time."),
            diary("Across the open hand", "Iven • road surveyor • Year 43",
                    "The bridge was gone when we reached it. I could still hear the river through the dust. Bearer Seven lowered its hand into the gap. No one gave the signal.\n\n"
                            + "We crossed between the knuckles. Sella's youngest was asleep against my shoulder. Halfway over, something struck the giant's chest. The hand moved beneath us, then held.\n\n"
                            + "When we surveyed this road, he said the last road in his first home had carried people toward a gate that never opened. He checked our bridge loads himself. He checked them twice. I thought it was only caution.\n\n"
                            + "I do not know whether it chose to help. I know whose hands made it, and what those hands once meant.\n\n"
                            + "The last family is across. I cannot lift the man in the maintenance room. I have left him water and my lamp. I told him I would come back.\n\n"
                            + "I am writing that because I do not want to turn a promise I broke into a kinder story."),
            diary("Before the sky went quiet", "Corvane • final journal",
                    "I chose the chair by the western window. From here the broken ring is behind me. I wanted, at the end, to look at something that was not broken.\n\n"
                            + "If you came through the dunes, you have seen what he did. I will not ask you to look away from it. I knew many of the people whose books you may be carrying. They deserved more than to become evidence in my explanation.\n\n"
                            + "I met him before the gate had a name. I was trying to carry a box of instruments across sand that kept taking my feet. He picked up the box. He asked which side should face upward. That is the first thing I remember: something so large asking how to be careful.\n\n"
                            + "I was a musician before I was anything useful. I learned engineering because our instruments broke in the heat, and then because the pumps broke, and then because a giant's hand needed a part no one else could make. He taught me to draw the load before I drew the shape. We worked beside one another for years.\n\n"
                            + "When the stars began to disappear, I went with him to the upper chamber. We thought our lenses were failing. We compared old plates. The empty places were real. They spread between observations, as though something beyond the light had learned where to reach.\n\n"
                            + "He followed the darkness with the great ring. The opening did not shine. The sky behind it seemed further away than it ought to have been. Something came down through that absence. He put himself between it and the gallery. I remember his hand closing over the doorway. I remember being angry that he had shut me out.\n\n"
                            + "He returned before morning. He said the instruments needed cleaning. A week later he asked me the same question three times. A year later he could not remember the woman who brought tea to the workshop. I found him repairing her empty room after she had died. He said she would need it when she came home.\n\n"
                            + "The abyss did not replace him in a single night. It wore through him. His care became fear; his fear became possession. He began speaking of the settlers as things he could not allow to be taken. The words sounded enough like love that we helped him put locks on the gates. I helped. You should know that too.\n\n"
                            + "I watched a strand of it under my bench lens. While he lifted stone, it hung slack. When I asked him to think of a hinge we could make with one good hand, it swelled before his pencil touched the paper. Halfway through the drawing he asked whose hand was hurt. It was mine. A strand I teased loose shrivelled on the glass. The rest went on feeding inside him. A mind as strong as his could keep that parasite alive for years. Each new thing he imagined gave it another meal.\n\n"
                            + "There were clear days. He would stop in the middle of an order, look at what he was holding, and set it down as though it frightened him. Once he asked me to stay until he recognized the room. I stayed. I thought that meant there was time.\n\n"
                            + "I studied the old plates in secret. The missing stars formed the edge of the same absence I had seen above the ring. It had never left him. The body we could see was only where its hunger touched the world. What remained of my friend was still inside, trying to give that hunger a reason it could call kindness.\n\n"
                            + "Then the western district burned. I stopped looking for the explanation that would make him safe. An explanation is not a rescue. The people in those rooms were dead whether he remembered hurting them or not.\n\n"
                            + "I used the workshop to replace my left hand, then a lung, then more than I want to list. The others thought the scorches were only on the skin. I let them. Every repair bought another journey between the ruins, another recording, another person I might reach. The last repairs have bought me this balcony. I can hear one of them slowing as I write.\n\n"
                            + "The recordings are ours. The choir, the wind through the aqueduct, the small instrument I built when we were supposed to be making pumps. Some pieces never had an audience. If you hear them now, let them belong to the people who made them, not only to the disaster that outlived them.\n\n"
                            + "I carried five lights out of the ruined observations. I left them where there were still hands to keep watch. They are not enough to bring anyone back. Joined, perhaps they can help you make a place worth staying in. Repair a roof. Leave a door open. Make something that is allowed to be unfinished.\n\n"
                            + "If you crossed the dunes to reach this chair, you have already walked over the door. It is under the floor of this room, and it is sealed. I keyed it to the five lights: when every house they were carried from is whole again, it will open, and not before. What is below will explain the rest better than I can, and it will explain it to the right person.\n\n"
                            + "There are notes I have scratched out. If a darkness small enough to carry ever answers you, remember that size was never what limited its hunger. I will not give it another invitation by finishing those drawings.\n\n"
                            + "If the Architect is quiet when you find this, I hope there was a moment when he knew the weight had left him. I hope that without pretending it repairs what he did.\n\n"
                            + "The notebook beside the cylinder recorder is about the world before ours. I kept it apart from this account: his first grief belongs to the people he lost there. Read it if you need to understand why losing us frightened him so terribly.\n\n"
                            + "I have put the last score under the bench. It ends where I could no longer hold the pencil. You can finish it, or leave it as it is.\n\n"
                            + "My friend, I am sorry I mistook the days you remembered us for proof that you were coming home."),
            diary("A roof before morning", "Mara • an early letter",
                    "He found me asleep beside the unfinished wall. I woke beneath an awning, with my tools arranged where the rain of ash could not reach them. He had made a little shelter for the tools as well.\n\n"
                            + "My sister says I make him sound impossible. I told her to come and see the place. There is room for her."),
            diary("The first empty place", "Esen • observer • Year 19",
                    "The plate from last winter has a star above the left notch of the ridge. Tonight's does not. I cleaned the lens, checked the clock, and made the exposure again.\n\n"
                            + "The Architect asked me to preserve both plates. He said an error that survives a careful measurement deserves to be understood. I was proud he trusted me with them.\n\n"
                            + "There are three empty places now."),
            diary("The spare reeds", "Corvane • workshop note • Year 12",
                    "I made the pumps they asked for. With the remaining reeds I made a small instrument. He found me trying to tune it after everyone had gone.\n\n"
                            + "He held the lamp without speaking. When I finally found the note, he asked me to play it again.\n\n"
                            + "I have kept the first version. It has a terrible rattle. I cannot bring myself to repair that part."),
            diary("An unfamiliar question", "Esen • private notebook • Year 25",
                    "He asked whether I had always worked here. I thought he was teasing me. Then he asked how many years I had been alive.\n\n"
                            + "When I told him, he stood so still that I could hear the ring settling above us. He apologized and brought me the chart I needed. It was the wrong chart, but I took it.\n\n"
                            + "I do not know who to tell. Everyone is so glad he came back."),
            diary("The hours he remembered", "Tarin • signal keeper • Year 32",
                    "He knew my name today. He even remembered the cracked stair outside the lodge. He repaired it while we talked.\n\n"
                            + "Yesterday he ordered me to report every traveler leaving the city. Today he asked whether my daughter had returned from her apprenticeship.\n\n"
                            + "I have put the lamp in the window again. I am ashamed of how little it takes to make me hope."),
            diary("The permit desk", "Mara • departure ledger • Year 37",
                    "I delivered letters through this gate for eleven years before anyone asked who had allowed them to leave. The new desk sits on top of the old arrivals bench.\n\n"
                            + "He says the dunes are dangerous. They always were. He used to walk the road ahead of the caravans to make sure they could pass.\n\n"
                            + "I have begun keeping a second list. This one is for the names I let through without asking."),
            diary("A hand of my own", "Corvane • repair journal • Year 39",
                    "The replacement closes without pain now. I can play three notes together again. The skin above the wrist will hide the joint if I keep my sleeve down.\n\n"
                            + "He once told me that a repair should leave the thing more useful, not more ashamed. I wish I could ask him whether that includes a person.\n\n"
                            + "I wish I could trust the answer he would give tonight."),
            diary("Do not finish the circle", "Corvane • scraped field page",
                    "The instruments agree on an absence. I have rubbed the last line out. It was not a measurement; it was beginning to feel like an invitation.\n\n"
                            + "Sixteen points can describe the edge of an opening without explaining what waits behind it. Do not let a neat drawing persuade you that a thing has become understood.\n\n"
                            + "I am leaving the paper damaged. Let the damage be part of the warning."),
            diary("The unfinished stair", "Nera • mason • Year 9",
                    "We built the stair before we had the stone for the doorway. People sat there every evening to watch the workshop lights come on.\n\n"
                            + "He said we had accidentally finished a different building. He asked us to leave room for the seats when the door arrived.\n\n"
                            + "I am sitting there now. The doorway is gone again. The seats are still here."),
            diary("A place in the last row", "Sella • rehearsal book • Year 40",
                    "We left his place outside the doors. No one said we should, and no one put anything there.\n\n"
                            + "Corvane arrived late with oil on his sleeves. He apologized for missing the first verse. I told him we had not started.\n\n"
                            + "We waited another hour. Then we sang for the people who had come."),
            diary("The road after the fire", "Iven • last survey",
                    "I am no longer marking distances. I mark water, shade, a wall that will stand, a room that can be reached without crossing the river.\n\n"
                            + "There are lights in the high observatory. I think he made it there. I cannot tell him what happened to the others.\n\n"
                            + "I have drawn the road as carefully as I can. Someone may still need it after I do."),
            recovered("The first names", "Arrivals ledger • beneath the repaired counter",
                    "Mara, with two children. Sella, with a box of scores. Iven, carrying survey poles. Corvane, with instruments and no useful luggage. [player], with a lamp, who could not say where they had come from and asked only whether the hall had a window facing the road.\n\n"
                            + "He asked me not to write that part about the luggage. I left a space to cross it out.\n\n"
                            + "The Architect has signed the bottom of the page: There is room."),
            recovered("An ordinary evening", "Choir program • recovered from the archive",
                    "We began late because the Architect stopped to repair a roof on the way here. He apologized from the doorway while still holding the spare beam.\n\n"
                            + "Voices at the back, for the last verse: Tarin, Esen, [player].\n\n"
                            + "The children asked him to keep time. He was very careful not to shake the floor.\n\n"
                            + "I am saving this program because it was an ordinary evening, and I would like to remember how that felt."),
            recovered("Keep the workers clear", "Original hand specification • restored cabinet",
                    "Stop all motion while a worker is within the joints. A delayed load is a delayed load. It must not become a funeral.\n\n"
                            + "Widen the pads by one course. The masons stand on the stone before the sling is released.\n\n"
                            + "Signed in the Architect's hand. Orin's smaller note below: I have changed the drawing. You were right."),
            recovered("The crossing report", "Bearer Seven • recovered service record",
                    "Morning inspection complete. Left shoulder bearing replaced. Protective pads fitted. Crossing assignment accepted.\n\n"
                            + "The rest of the page is a surveyor's addition: We used the road you held. There is no report for what a road owes its bridge. I wanted there to be one."),
            recovered("Before I forget", "[player]",
                    "I have signed the receiving ledger. My bay is the [bay] from the door. If I find this page again, I need to know why I left it here.\n\n"
                            + "We could not take the roads. The Architect watched every departure, and even on his clear days he spoke of letting us leave as though it meant losing us for good. I used to think he would know me if I stood close enough. I no longer trust myself to try.\n\n"
                            + "The colony made copies of our bodies beneath this observatory. I saw mine before they wrapped it: my hands, the shape of my mouth, the small mark beside my eye. It did not breathe. There was nobody inside it. We were not making people to send away in our place. We were making somewhere for our own lives to go.\n\n"
                            + "The copies went first, hidden among the cargo while the last passage still held. The Overworld has living trees. Rain that cools the ground. I have looked at its charts so often that I can almost mistake wanting to see it for remembering it.\n\n"
                            + "Corvane showed me the instruments. The choir keeps the signal steady; the receivers find the body prepared for each of us. When my turn comes, I will lie down in the bay, and my soul will leave this body and cross into the one waiting there. This body will stay here, empty, with the cloth folded back from its face. If I ever stand before it, I will be looking at the life I stepped out of.\n\n"
                            + "The memories cannot go with me.\n\n"
                            + "I made him say it twice. I will know how to speak, how to hold a tool, how to get up when I fall. I will not remember this room. I will not remember the people who taught me those things. I will not remember why a certain song makes it hard to breathe.\n\n"
                            + "The first woman to cross answered the receiver. Her husband spoke to her, and she asked him who he was. Nobody in the room moved. He told her his name as gently as if they had only just met.\n\n"
                            + "I have spent all evening trying to decide which memory I am most afraid of losing. Every time I choose one, another person comes into it. There is no small part of this place I can take without wanting all the rest.\n\n"
                            + "I remember the Architect before the gates were locked. Once he sheltered a group of us from a sandstorm with his hand. He stayed until we had stopped shaking. I want the person who reads this to know that happened, even if that person is me, and by then the name means only something terrible.\n\n"
                            + "I have agreed to go. I am frightened of forgetting, and I am more frightened that if I stay there will be nobody left who could have remembered at all.\n\n"
                            + "Some of the others will not reach the instruments. Some have chosen to remain. Their stillness will not mean what mine means. I must not come back and tell myself that everyone escaped just because I did.\n\n"
                            + "Corvane is staying to hold the signal until the last crossing answers. I asked about his own receiving body. He looked toward the upstairs window and began checking my measurements again. I have written that down because I could not find a way to thank him that did not sound like goodbye.\n\n"
                            + "So. To the one reading this.\n\n"
                            + "You woke under a sky with a sun in it, in a body that already knew how to walk. Nobody could tell you where you had been born. One day you crossed back to this country with weapons, because this is where the monster was kept, and you killed the thing that was once the kindest person any of us had known. You carried the books of people you had loved. You stood in the hall where you sang. You walked over this door. None of it felt like yours.\n\n"
                            + "It was. Behind you, under the cloth, is the body I am writing this with. The mark beside its eye is yours. It is my account and it is your account. I wrote it before the crossing, with these hands, in the home we are about to forget.\n\n"
                            + "You came home. There is room.\n\n"
                            + "[player]"),
            diary("The hand that stayed", "Iven • beside the maker's plate",
                    "The plate calls it Bearer Seven. Under the name he wrote the maximum safe load, then crossed it out and wrote a lower one.\n\n"
                            + "I saw the hand settle when the last family crossed. Perhaps the ground moved. Perhaps a damaged bearing found its stop.\n\n"
                            + "I have left it as I found it. It does not need to stand again to have kept its promise."),
            diary("The world before ours", "Corvane • private study",
                    "He did not come from the dark above the ring. I need that distinction to survive me. The abyss found him here, years after the first roofs were built. His makers belonged to a different world.\n\n"
                            + "He called that world Vey. The word meant a shore in a language no living person here could speak. I copied it from the plate beneath his wrist. Around it were forty-three names, engraved at different depths. Some hands had trembled. These were his makers, not rulers, not gods: surveyors, masons, machinists, people trying to keep a country standing while its star failed.\n\n"
                            + "They built him to work where they could no longer survive. His eye measured load and distance. His hands could support a city wall while someone rebuilt its footing. The smaller carriers came later. Our Bearers were made from his memories of them, with gentler joints for the masons who climbed on their hands.\n\n"
                            + "There was no name for him on the plate. Only a work order: hold until everyone has crossed. He told me this without pride. It was the first sentence he remembered understanding.\n\n"
                            + "For a long time he did what they asked. He braced the heat collectors. He carried water beneath a frozen harbor. He built roofs over streets so the people could move between their houses without going into the wind. Every repair made the inhabited part of Vey smaller. He kept the removed house numbers in a workshop cabinet, in case the streets could be put back.\n\n"
                            + "His makers grew old. They taught their children to maintain him. The children grew old too. The last person able to open his eye housing was a woman called Anet. He remembered the sound of her climbing the service ladder and tapping the same loose rung with her heel. When I tightened a rung in our workshop, he asked me to leave it loose. I did not understand then.\n\n"
                            + "Anet and the remaining workers built a passage between worlds. They had measurements for the destination, but too little power to hold the passage open for a caravan. He offered the charge in his core. She refused: removing it would destroy the mind that held their records, their maps, their names. They argued until she was too tired to stand.\n\n"
                            + "He built the road to the passage anyway. He was still making its supports wider when Anet died. The other rooms had already gone quiet. For eleven years, by his own clock, he kept the collectors working for houses with no one in them. He knew their occupants were gone. Knowing did not tell his hands what to do in the morning.\n\n"
                            + "At last he opened the passage for himself. His body was too large to take through whole. The eye and the core crossed first; he left most of his hands behind, locked beneath the road. The country beyond the opening was black sand and volcanic heat. He had not felt warmth on an outer plate for longer than our civilization would exist.\n\n"
                            + "He made himself a body from the stone he found here. The proportions were wrong for a little while. The oldest drawings in the gate ledger show one wrist much larger than the other. He laughed when Mara pointed it out. I wish that drawing were what everyone remembered when they heard his name.\n\n"
                            + "He watched the stars before he built the observatory. They were not the constellations of Vey. He checked them every night anyway. When the first settlers arrived, he moved his measurements to make room for their tents. The word Architect began as a joke about how carefully he had arranged the drainage around six tents. He liked having a name somebody could say without giving him an order.\n\n"
                            + "He never asked us to replace his makers. He learned our songs. He taught us the names on his wrist. I think he was discovering that a second home did not have to erase the first. These were the years in which he was happiest. They were real years. What happened later must not be allowed to make them false.\n\n"
                            + "Then Esen brought him the plates with the missing stars. I saw how still he became. He had crossed worlds and built another country, and here was the same empty place opening in a sky he had finally trusted. He would not wait while somebody else investigated it.\n\n"
                            + "I cannot prove that the abyss killed the star above Vey. Nothing in his surviving records describes the opening we saw here. Similar grief is not evidence of the same cause. What I can say is that it found a mind already terrified of another empty city. It worked on that fear until shelter and imprisonment became the same answer to him.\n\n"
                            + "I once thought his care was a rule his makers had written. Then I read the safety revisions in his own hand, the ones nobody asked him to make. The work order said to hold until everyone had crossed. It did not say to remember the people who could not. It did not say to build them a place in the next country. Those things were his.\n\n"
                            + "I have copied the forty-three names onto the last sheet. Leave it in a dry room. If this place is ever repaired, let their names be kept beside ours. He carried them so far."),
            recovered("The [bay] bay", "Receiving ledger • the door card",
                    "[player]. Measured twice; the second measurement was the correct one.\n\n"
                            + "Signal answered at the fourth bell. The body did not wake. Sella folded the cloth back from the face so that the last of us could say goodbye to it properly.\n\n"
                            + "If the name on this card is your own, do not read the page beside the bay standing up."),
            diary("The last crossing", "Corvane • the final recording, transcribed",
                    "The last receiver answered at dawn. I have switched off the choir line. The hall is quiet in a way it has never been.\n\n"
                            + "There are ten bays and ten bodies, and nobody left to wrap the tenth. I have done it myself. I was never good with cloth.\n\n"
                            + "The Architect is quiet tonight. I think the signal was the last thing in this valley that sounded like a crowd, and he listened to it the way he used to listen to the back rows. Now that it has stopped, I am afraid of what he will listen for next.\n\n"
                            + "I am not going. Someone has to hold the door, so that the ones who crossed can come back and read what they wrote. I do not expect them to remember me. I would like them to be able to.\n\n"
                            + "If you are hearing this in the restored room, with the sky back where it belongs: the door below the stair is yours. It will not open while any of the other four houses still lies broken; I tied it to their lights so that nobody would go down early, or alone. Everything in that chamber was left on purpose. When the last of them stands again, go down. Read your card. Then sit."),
            diary("The chalk in the joint", "Orin • a loose sheet kept with the Sovereign Seal",
                    "I wedged a stick of blue chalk in the split across his wrist so Esen could measure it. By the time she'd uncapped her ink, the metal had grown around the chalk. All that showed was a blue hairline.\n\n"
                            + "While his hand lay still, a thread of shadow caught on my thumb. I was thinking of the latch I'd made for my daughter's door. For a few seconds I wanted, more than anything, to go home and prise it off. Then his fingers moved and the thread went back to him.\n\n"
                            + "Esen thinks the Abyss must cling to something strong enough to keep it alive. She thinks a challenger who keeps bringing the Architect down might come to seem a worthier holder. I felt it hesitate. That's enough for me to ask you to try.\n\n"
                            + "Take the Sovereign Seal back to the throne. Call him again. Each time you fight him, watch where the shadow goes when he falls. If it stays with you a little longer, we may yet get him free.\n\n"
                            + "This morning I found myself at my daughter's door with a screwdriver again. The second screw was halfway out before I thought to ask why. I've given Esen my tools."),
    });

    /* Indexes of individual pages in the list above. */

    public static final int FIRST_VICTORY_PAGE = 25;

    /**
     * Position 22 of the literal, counting from zero, is "The world before ours" (Corvane, private
     * study). It is the entry that traces the Architect's makers and his crossing into this world.
     * The index holds only while the twenty-two entries before it keep their number. Adding a page
     * anywhere among entries 0 to 21 would make this constant point at "The [bay] bay" instead.
     */
    public static final int ORIGIN_PAGE = 22;

    public static final int CROSSING_PAGE = 20;

    /**
     * Position 21 is "The hand that stayed", whose source line reads "beside the maker's plate".
     * It sits directly after the crossing account at 20 and before the origin page at 22. Those
     * three constants, together with the ones at 23, 24 and 25, form an unbroken run. Moving any
     * one of those six pages would shift the others' meaning as well.
     */
    public static final int PLATE_PAGE = 21;

    /**
     * Position 23 is the recovered page "The [bay] bay", whose source is "Receiving ledger • the
     * door card". Both its title and its text hold the "[bay]" token, and its text opens with
     * "[player]". Whatever substitutes those tokens works on the page this index selects, so a
     * misplaced index would show an unsubstituted card or the wrong page.
     */
    public static final int BAY_CARD_PAGE = 23;

    /**
     * Position 24 is "The last crossing", Corvane's transcribed final recording about the door
     * below the stair and the four other houses. It comes right after the bay card at 23.
     * FIRST_VICTORY_PAGE, at 25, points at the single entry that follows it, "The chalk in the
     * joint". That entry is also the last one in the literal.
     */
    public static final int LAST_RECORDING_PAGE = 24;

    /**
     * Maps any int kind onto one of the twelve titles. Math.floorMod keeps the index in 0 to 11
     * even for negative input, where the remainder operator could give a negative index and throw.
     * For example, kind 0 gives "The spare blanket", kind 13 gives 13 mod 12 = 1, "After the
     * signal", and kind -1 gives 11, "Leave the lamp". It uses the same reduction as the first
     * part of travelerText, so a caller passing the same kind to both gets a title and a passage
     * from the same position.
     */
    public static String travelerTitle(int kind) {
        return LAST_TITLES[Math.floorMod(kind, LAST_TITLES.length)];
    }

    public static String travelerText(int kind, long seed) {
        String[] ends = {
                "If someone finds this, use the lower road. The bridge above it is gone.",
                "I have put the page in the book so the wind will not take it.",
                "I can see a light on the next ridge. I will rest before I try to reach it.",
                "I heard the old music again tonight. For a moment I forgot where I was."
        };
        // The closing line is picked from the seed's upper bits.
        return LAST_WORDS[Math.floorMod(kind, LAST_WORDS.length)]
                + "\n\n" + ends[Math.floorMod((int) (seed >>> 23), ends.length)];
    }

    /**
     * Titles for the traveler ghosts, indexed by travelerTitle. Each title belongs to the
     * LAST_WORDS entry at the same position. For example, "The last cart" at 8 matches the passage
     * about the axle. Both lookups reduce kind modulo their own array's length, so the two arrays
     * must stay the same length and in the same order. If a thirteenth title were added without a
     * thirteenth passage, kind 12 would pair "13th title" with LAST_WORDS[0]. These static fields
     * are declared after the methods that read them. Only the methods use them, so they are set
     * before any call.
     */
    private static final String[] LAST_TITLES = {
            "The spare blanket", "After the signal", "The uncarried letter", "A room for two",
            "Under the third arch", "The folded map", "The cool side", "One more place",
            "The last cart", "When the wind changed", "A borrowed song", "Leave the lamp"
    };

    /**
     * Opening passages for the traveler ghosts, selected by kind in travelerText and followed by
     * one of the four seed-chosen closings. There are twelve entries, matching LAST_TITLES one to
     * one. Each string is split across lines with +, so the spaces at the ends of the fragments
     * are part of the text. Removing one would run two words together. An entry's position is its
     * identity. Reordering entries here without reordering the titles the same way breaks the
     * pairing.
     */
    private static final String[] LAST_WORDS = {
            "I left the spare blanket by the door. The people behind us had nothing to carry the child in. "
                    + "If they reach the hall, please give it to them. I cannot make my hands stop shaking enough to go back.",
            "The signal went out while I was climbing. I stayed until morning in case someone lit it again. "
                    + "I knew how the keeper sounded when he laughed. I had not expected to remember that more clearly than his face.",
            "The letter is for my sister. I have written the address on both sides. It is an address in a street "
                    + "that may not be there now. Please keep it anyway. I would like one thing to arrive where I meant it to go.",
            "We agreed to meet in the small room beside the stairs. I have kept the other side clear. I know what "
                    + "the sound from the city meant. I am still keeping it clear.",
            "The third arch held after the others fell. We waited beneath it for the hot rain to stop. I lent my cup "
                    + "to someone and never learned their name. I hope they still have it.",
            "I folded the map so the old house would not show. Then I could not remember where to turn. I have opened "
                    + "it again. I am tired of pretending that not looking makes a place less gone.",
            "We were told to stay on the cool side of the wall. The fire came from that side. I keep trying to "
                    + "remember whether I shut the workshop door. It cannot matter now, but I cannot stop thinking about it.",
            "We moved the beds together because the youngest would not sleep alone. I wish we had done that before "
                    + "there was a reason. There was always room if we moved things a little.",
            "I took the axle off the last cart to hold the door open. If the others come through, tell them not to "
                    + "spend time repairing it. What is on the cart can stay. They cannot.",
            "The wind changed before he arrived. Every lamp leaned toward the city. For years I watched those lamps "
                    + "to know whether the road was safe. I kept watching them after the road was gone.",
            "I do not know the name of the song. The musician played it while they repaired the bridge, and I have "
                    + "been humming the little part I remember. It helps me count my steps. I wish I knew what came after it.",
            "I have left the lamp where it can be seen from the dunes. It is not for me now. There is water beneath "
                    + "the bench and a dry place behind the wall. Please take them."
    };
}
