// Stand-in for Minecraft (written from this mod's callers): marks a static game-test method.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** The structure the test runs in. */
    String template() default "";

    /** Ticks the test may take before it fails. */
    int timeoutTicks() default 100;
}
