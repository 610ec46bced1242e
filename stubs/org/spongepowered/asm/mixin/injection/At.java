// Stand-in for the Minecraft/Forge type org.spongepowered.asm.mixin.injection.At, written from StageBox's calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.CLASS)
public @interface At {
    // Injection point name, e.g. "HEAD" or "RETURN".
    String value();
}
