// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTest, written from the mod's callers.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method taking a GameTestHelper as a game test. The attributes keep the
 * obfuscated names the callers use: m_177042_ is timeoutTicks, m_177043_ the batch and
 * m_177046_ the structure template.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** timeoutTicks: ticks the test may take before it fails. */
    int m_177042_() default 100;

    /** batch: tests of one batch run together. */
    String m_177043_() default "defaultBatch";

    /** template: the structure the test runs in. */
    String m_177046_() default "";
}
