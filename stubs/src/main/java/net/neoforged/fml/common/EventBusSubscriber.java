// Stand-in for FML's net.neoforged.fml.common.EventBusSubscriber, written from the mod's callers.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * Classes carrying this annotation have their static @SubscribeEvent methods subscribed at load:
 * mod-bus events (IModBusEvent) go to the mod's bus, all others to NeoForge.EVENT_BUS. Only on the
 * sides listed in value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

    String modid() default "";
}
