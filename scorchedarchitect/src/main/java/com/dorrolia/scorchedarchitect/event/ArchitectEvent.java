/*
 * Event types posted about a boss fight, each holding the ScorchedArchitectEntity it concerns; the
 * subclasses add defeat, reset, phase-change and limb-break details. Enum values are exposed as
 * their name strings, so listeners only compare text.
 */
package com.dorrolia.scorchedarchitect.event;

import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import java.util.List;
import java.util.UUID;

import net.neoforged.bus.api.Event;

public abstract class ArchitectEvent extends Event {
    private final ScorchedArchitectEntity boss;

    protected ArchitectEvent(ScorchedArchitectEntity boss) { this.boss = boss; }

    public ScorchedArchitectEntity getBoss() { return boss; }

    /**
     * Copies the participant IDs at the moment of the call, so the returned list is unmodifiable
     * and does not follow later changes to the fight.
     */
    public List<UUID> getParticipants() { return List.copyOf(boss.combat().participantIds()); }

    public static final class Defeated extends ArchitectEvent {
        public Defeated(ScorchedArchitectEntity boss) { super(boss); }
    }

    public static final class Reset extends ArchitectEvent {
        public Reset(ScorchedArchitectEntity boss) { super(boss); }
    }

    public static final class PhaseChanged extends ArchitectEvent {
        private final Phase previous;
        private final Phase current;

        public PhaseChanged(ScorchedArchitectEntity boss, Phase previous, Phase current) {
            super(boss);
            this.previous = previous;
            this.current = current;
        }

        /**
         * Both getters call name() on the stored phases, so a PhaseChanged built with a null phase
         * fails here rather than when it is constructed.
         */
        public String getPreviousPhase() { return previous.name(); }
        public String getBossPhase() { return current.name(); }
    }

    public static final class LimbBroken extends ArchitectEvent {
        private final Part part;

        public LimbBroken(ScorchedArchitectEntity boss, Part part) {
            super(boss);
            this.part = part;
        }

        public String getPart() { return part.name(); }
    }
}
