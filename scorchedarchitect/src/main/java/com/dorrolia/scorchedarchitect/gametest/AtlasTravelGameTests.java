/*
 * Checks that atlas travel can land a fake player on each of the five spires in the arena level.
 * For each index it asks AtlasTravel for a destination and requires one to exist. It then requires
 * SafePositions.canStand to accept it and the point to lie near QuietStars' site for that index.
 * The player is moved onto each landing before the next lookup, so every later destination is
 * computed with the player standing on the previous spire.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.SafePositions;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.QuietStars;
import com.dorrolia.scorchedarchitect.world.AtlasTravel;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class AtlasTravelGameTests {
    @GameTest(m_177043_ = "atlas_travel", m_177046_ = "empty", m_177042_ = 120)
    public static void all_five_spires_have_safe_actual_landing_points(GameTestHelper h) {
        ServerLevel level = h.m_177100_().m_7654_().m_129880_(WorldContent.ARENA);
        FakePlayer p = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "AtlasTravelQA"));
        p.m_6034_(0, 177, 0);
        // The count is taken before any lookup, so the final assertion catches any forced chunk
        // that a destination lookup adds and does not release.
        int forced = level.m_8902_().size();
        for (int i = 0; i < 5; i++) {
            CinematicMath.Point site = QuietStars.site(i);
            Optional<Vec3> landing = AtlasTravel.destination(p, i);
            h.m_246336_(landing.isPresent(),
                    "Generated spire has a safe roof landing: " + i);
            Vec3 at = landing.orElseThrow();
            h.m_246336_(SafePositions.canStand(p, at),
                    "Landing clears headroom, magma, lava and holes: " + i);
            // Horizontal distance uses x and z only, limited to 12, with a separate 9-block
            // vertical limit; for example, a landing 9 blocks east and 8 north of the site gives
            // hypot 12.04 and fails.
            h.m_246336_(Math.hypot(at.f_82479_ - site.x(), at.f_82481_ - site.z()) <= 12
                            && Math.abs(at.f_82480_ - site.y()) <= 9,
                    "Landing stays on the selected spire: " + i);
            p.m_146884_(at);
        }
        h.m_246336_(level.m_8902_().size() == forced, "Atlas leaves no forced chunk tickets");
        h.m_177412_();
    }
}
