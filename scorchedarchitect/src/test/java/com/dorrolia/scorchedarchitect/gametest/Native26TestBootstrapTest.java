package com.dorrolia.scorchedarchitect.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class Native26TestBootstrapTest {
    /**
     * With -Dscorchedarchitect.nativeTests=true the launcher (in its own JVM, as the mod loads once
     * per JVM) registers every game test, and /test runall runs each and prints its result and
     * the counts.
     */
    @Test
    void runallRunsEveryRegisteredGameTest() throws IOException, InterruptedException {
        String output = host.Session.launch(Files.createTempDirectory("gametests"), host.Launcher.class, "/test runall\nquit\n",
                "-Dscorchedarchitect.nativeTests=true");
        Matcher total = Pattern.compile("Running (\\d+) tests").matcher(output);
        assertTrue(total.find(), output);
        int registered = Integer.parseInt(total.group(1));
        int methods = Native26TestBootstrap.HOLDERS.stream().mapToInt(c -> (int) java.util.Arrays.stream(
                c.getDeclaredMethods()).filter(m -> m.isAnnotationPresent(net.minecraft.gametest.framework.GameTest.class)).count()).sum();
        assertEquals(methods, registered, "every @GameTest method is registered");
        // Game tests of the escrow and of the remnant's loot pass: their results are reported as they came.
        assertTrue(output.contains("architectgametests.armor_escrow_conserves_equipment: passed"), output);
        assertTrue(output.contains("architectgametests.remnant_inventory_survives_nbt_and_waits: passed"), output);
    }
}
