/*
 * Emits client-side spark particles for one spark fountain block at a time. processFountain skips
 * fountains that are inactive, out of camera range or not in the current client level. For the
 * rest it multiplies a mode-dependent emission rate by density, intensity, particle-setting,
 * distance and crowding scales, and hands that rate to the block entity, which returns how many
 * sparks to spawn under a cap. Static counters shared by every fountain limit spawns per game
 * tick; they reset when the level or game time changes, or when clear is called. Each spark's
 * upward speed comes from a table built by simulating StageBoxSparkParticle's drag and gravity, so
 * the spark peaks near the requested height.
 */
package com.example.stagebox.client.particle;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.SparkFountainBlock;
import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.spark.SparkFountainSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SparkFountainClientManager {
    /**
     * Upper bound on live sparks as counted by StageBoxSparkParticle; both the spawn cap in
     * processFountain and budgetScale measure against it.
     */
    public static final int MAX_ACTIVE_PARTICLES = 12000;
    public static final int MAX_SPAWN_PER_TICK = 384;
    public static final int MAX_DISTANT_SPAWN_PER_TICK = 128;
    public static final int MAX_SPAWN_PER_FOUNTAIN_TICK = 192;
    /**
     * Kept squared in MAX_EMISSION_DISTANCE_SQR so the range test needs no square root.
     */
    public static final double MAX_EMISSION_DISTANCE = 96.0D;

    private static final double MAX_EMISSION_DISTANCE_SQR = MAX_EMISSION_DISTANCE * MAX_EMISSION_DISTANCE;
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Spawn budget shared by all fountains; beginBudgetTick zeroes the two counters whenever the
     * level or game time differs from these two keys.
     */
    private static ClientLevel budgetLevel;
    private static long budgetGameTime = Long.MIN_VALUE;
    private static int globalSpawnedThisTick;
    private static int distantSpawnedThisTick;

    private SparkFountainClientManager() {
    }

    public static void processFountain(Level level, BlockPos pos, BlockState state, SparkFountainBlockEntity blockEntity) {
        // Only the client level that owns a live block entity emits; calls with a server level or
        // a removed entity return here.
        if (!(level instanceof ClientLevel clientLevel)
                || blockEntity.isRemoved()
                || blockEntity.getLevel() != clientLevel) {
            return;
        }

        SparkFountainSettings settings = blockEntity.getSettings();
        // Only inactive and out-of-range fountains call resetClientEmission; the other early
        // returns leave the block entity's emission state untouched.
        if (!settings.active()) {
            blockEntity.resetClientEmission();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != clientLevel || minecraft.cameraEntity == null) {
            return;
        }
        if (!state.hasProperty(SparkFountainBlock.FACING)) {
            return;
        }

        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        double centerX = pos.getX() + 0.5D;
        double centerY = pos.getY() + 0.5D;
        double centerZ = pos.getZ() + 0.5D;
        double cameraDeltaX = centerX - camera.x;
        double cameraDeltaY = centerY - camera.y;
        double cameraDeltaZ = centerZ - camera.z;
        double distanceSqr = cameraDeltaX * cameraDeltaX
                + cameraDeltaY * cameraDeltaY
                + cameraDeltaZ * cameraDeltaZ;
        // Compares squared distances, e.g. a fountain 100 blocks away gives 10000, which exceeds
        // 9216, so it stops emitting.
        if (distanceSqr > MAX_EMISSION_DISTANCE_SQR) {
            blockEntity.resetClientEmission();
            return;
        }

        long gameTime = clientLevel.getGameTime();
        // Must run before the counters are read below, so the first fountain processed in a new
        // tick starts from zero.
        beginBudgetTick(clientLevel, gameTime);

        double particleSettingScale = switch (minecraft.options.particles().get()) {
            case ALL -> 1.0D;
            case DECREASED -> 0.55D;
            case MINIMAL -> 0.18D;
        };
        double baseEmissionRate = emissionRate(settings, gameTime, pos) * densityScale(settings.densityPercent())
                * intensityEmissionScale(settings.intensityPercent())
                * particleSettingScale
                * distanceScale(distanceSqr)
                * budgetScale(StageBoxSparkParticle.getActiveCount());

        // Only fountains beyond 48 blocks are held to the extra distant budget; 48 is also where
        // distanceScale starts to drop.
        boolean nearCamera = distanceSqr <= 48.0D * 48.0D;
        int globalRemaining = MAX_SPAWN_PER_TICK - globalSpawnedThisTick;
        if (!nearCamera) {
            globalRemaining = Math.min(globalRemaining, MAX_DISTANT_SPAWN_PER_TICK - distantSpawnedThisTick);
        }
        // Example: with 300 sparks already spawned this tick, a distant fountain after 100 distant
        // spawns gets min(84, 28) = 28; with 11990 live particles that becomes min(28, 10) = 10,
        // which the per-fountain cap of 192 leaves at 10.
        int allowedByParticleCap = Math.min(globalRemaining, MAX_ACTIVE_PARTICLES - StageBoxSparkParticle.getActiveCount());
        // Math.max keeps the cap from going negative once the counts already exceed their limits.
        int allowedThisTick = Math.min(MAX_SPAWN_PER_FOUNTAIN_TICK, Math.max(0, allowedByParticleCap));
        int spawnCount = blockEntity.accumulateClientEmission(baseEmissionRate, allowedThisTick);

        for (int i = 0; i < spawnCount; i++) {
            // Only sparks that actually became StageBoxSparkParticle count against the budgets.
            if (spawnSpark(minecraft, pos, settings, gameTime, i)) {
                globalSpawnedThisTick++;
                if (!nearCamera) {
                    distantSpawnedThisTick++;
                }
            }
        }
    }

    /**
     * Zeroes all shared budget state and the live particle count, so the next beginBudgetTick call
     * starts a fresh tick.
     */
    public static void clear(Level level) {
        budgetLevel = null;
        budgetGameTime = Long.MIN_VALUE;
        globalSpawnedThisTick = 0;
        distantSpawnedThisTick = 0;
        StageBoxSparkParticle.clearActiveCount();
    }

    private static void beginBudgetTick(ClientLevel level, long gameTime) {
        if (budgetLevel != level || budgetGameTime != gameTime) {
            budgetLevel = level;
            budgetGameTime = gameTime;
            globalSpawnedThisTick = 0;
            distantSpawnedThisTick = 0;
        }
    }

    /**
     * Returns sparks per tick before any scaling. Frequency becomes a speed from 0 to 1 that
     * shortens each mode's period from its slow length to its fast length. offset folds the packed
     * position into 0 to 4095 and shifts the clock per fountain, so fountains at different
     * positions can run out of phase.
     */
    private static double emissionRate(SparkFountainSettings settings, long gameTime, BlockPos pos) {
        SparkFountainMode mode = SparkFountainMode.byId(settings.mode());
        double speed = normalized(settings.frequencyPercent(), SparkFountainSettings.MIN_FREQUENCY, SparkFountainSettings.MAX_FREQUENCY);
        int offset = Math.floorMod((int) (pos.asLong() ^ (pos.asLong() >>> 32)), 4096);
        double fountainRate = 8.0D;
        return switch (mode) {
            case FOUNTAIN -> fountainRate;
            case BURST -> windowRate(gameTime, offset, scaledPeriod(speed, 120, 38), Math.min(settings.durationTicks(), 9), 18.0D);
            case PULSE -> windowRate(gameTime, offset, scaledPeriod(speed, 54, 18), Math.min(settings.durationTicks(), 8), 12.0D);
            case DOUBLE -> multiBurstRate(gameTime, offset, scaledPeriod(speed, 110, 38), 2, 7, 18.0D);
            case TRIPLE -> multiBurstRate(gameTime, offset, scaledPeriod(speed, 136, 48), 3, 7, 16.0D);
            case WAVE -> {
                int period = scaledPeriod(speed, 100, 26);
                // WAVE follows a cosine from 1.5 at phase 0 up to 11.5 at phase 0.5 and back down.
                double phase = (double) Math.floorMod(gameTime + offset, period) / period;
                yield 1.5D + 10.0D * (0.5D - 0.5D * Math.cos(phase * (float) (Math.PI * 2.0D)));
            }
            case BUILDUP -> {
                int period = scaledPeriod(speed, 130, 38);
                double phase = (double) Math.floorMod(gameTime + offset, period) / period;
                // BUILDUP rises smoothly over the first 82% of the period and falls over the last
                // 18%, so the rate runs from 0.8 up to 13.8.
                double ramp = phase < 0.82D ? smoothstep(phase / 0.82D) : 1.0D - smoothstep((phase - 0.82D) / 0.18D);
                yield 0.8D + ramp * 13.0D;
            }
            case RAPID -> {
                int period = scaledPeriod(speed, 18, 6);
                int phase = Math.floorMod(gameTime + offset, period);
                // RAPID emits 12 during the first three ticks of each 6 to 18 tick period and a
                // trickle of 0.5 otherwise.
                yield phase < 3 ? 12.0D : 0.5D;
            }
            case TWINKLE -> 5.0D;
            case RANDOM -> randomRate(gameTime, offset, speed, pos);
        };
    }

    /**
     * Emits rate during the first window ticks of each period; Math.max(1, window) keeps a
     * one-tick burst even when the duration is 0.
     */
    private static double windowRate(long gameTime, int offset, int period, int window, double rate) {
        return Math.floorMod(gameTime + offset, period) < Math.max(1, window) ? rate : 0.0D;
    }

    /**
     * Fires three-tick bursts that start every spacing ticks: with 2 bursts and spacing 7, phases
     * 0 to 2 and 7 to 9 emit and the rest of the period is silent.
     */
    private static double multiBurstRate(long gameTime, int offset, int period, int burstCount, int spacing, double rate) {
        int phase = Math.floorMod(gameTime + offset, period);
        for (int burst = 0; burst < burstCount; burst++) {
            int start = burst * spacing;
            if (phase >= start && phase < start + 3) {
                return rate;
            }
        }
        return 0.0D;
    }

    /**
     * Each cycle of the period hashes its own position and cycle index, so window and strength
     * stay fixed within a cycle and change between cycles. Unsigned shifts keep both parts
     * non-negative, giving a window of 2 to 7 ticks and a strength of 5 to 18.
     */
    private static double randomRate(long gameTime, int offset, double speed, BlockPos pos) {
        int period = scaledPeriod(speed, 82, 22);
        long shifted = gameTime + offset;
        long cycle = Math.floorDiv(shifted, period);
        int phase = Math.floorMod(shifted, period);
        long hash = mix64(pos.asLong() ^ (cycle * 0x9E3779B97F4A7C15L));
        int window = 2 + (int) ((hash >>> 8) % 6L);
        double strength = 5.0D + ((hash >>> 16) & 0x3FFL) / 1023.0D * 13.0D;
        return phase < window ? strength : 0.0D;
    }

    /**
     * Starts the spark at a random point on a small nozzle disc above the block centre; the square
     * root spreads start points evenly over the disc's area. Width scales both the nozzle radius
     * (0.055 at width 100) and the sideways speed. Returns false when the engine yields no
     * StageBoxSparkParticle.
     */
    private static boolean spawnSpark(Minecraft minecraft, BlockPos pos, SparkFountainSettings settings, long gameTime, int localIndex) {
        double width = settings.widthPercent() / 100.0D;
        double intensityForce = intensityForceScale(settings.intensityPercent());
        double nozzleRadius = 0.035D + width * 0.020D;
        double startAngle = RANDOM.nextDouble() * (float) (Math.PI * 2.0D);
        double startRadius = Math.sqrt(RANDOM.nextDouble()) * nozzleRadius;
        double x = pos.getX() + 0.5D + Math.cos(startAngle) * startRadius;
        double y = pos.getY() + 0.735D;
        double z = pos.getZ() + 0.5D + Math.sin(startAngle) * startRadius;

        double horizontalAngle = RANDOM.nextDouble() * (float) (Math.PI * 2.0D);
        double horizontalSpeed = (0.014D + RANDOM.nextDouble() * 0.075D) * width * intensityForce;
        double dx = Math.cos(horizontalAngle) * horizontalSpeed;
        double dz = Math.sin(horizontalAngle) * horizontalSpeed;
        // Jitters the requested height by up to 4% either way.
        double targetHeight = settings.heightBlocks() * (0.96D + RANDOM.nextDouble() * 0.08D);

        SparkFountainMode mode = SparkFountainMode.byId(settings.mode());
        if (mode == SparkFountainMode.BURST) {
            targetHeight *= 1.08D;
        } else if (mode == SparkFountainMode.WAVE) {
            // WAVE scales height between 0.94 and 1.06 along a sine of time plus spark index, so
            // sparks spawned in the same tick step along the wave.
            targetHeight *= 0.94D + 0.12D * (0.5D + 0.5D * Mth.sin((gameTime + localIndex) * 0.24F));
        } else if (mode == SparkFountainMode.TWINKLE) {
            targetHeight *= 0.86D + RANDOM.nextDouble() * 0.28D;
        }
        // Intensity force is applied after calibration, so intensity above 100 overshoots the
        // requested height and intensity below 100 falls short of it.
        double dy = launchVelocityForHeight(targetHeight) * intensityForce;

        Particle particle = minecraft.particleEngine.createParticle(StageBox.SPARK_PARTICLE.get(), x, y, z, dx, dy, dz);
        if (!(particle instanceof StageBoxSparkParticle spark)) {
            return false;
        }

        // Lifetime is at least 1.75 times the time to apex, so sparks live on into their fall,
        // then clamped to 12 to 140 ticks; e.g. duration 20 with a 30-tick apex gives ceil(52.5) =
        // 53.
        int derivedLifetime = (int) Math.ceil(apexTicks(dy) * 1.75D);
        int lifetime = Mth.clamp(Math.max(settings.durationTicks(), derivedLifetime), 12, 140);
        float intensityVisual = (float) intensityVisualScale(settings.intensityPercent());
        float size = (0.060F + RANDOM.nextFloat() * 0.045F) * (0.90F + intensityVisual * 0.10F);
        float alpha = Mth.clamp((0.88F + RANDOM.nextFloat() * 0.12F) * intensityVisual, 0.45F, 1.0F);
        int rgb = resolveColor(settings, gameTime, localIndex);
        int sparkle = settings.sparklePercent();
        if (SparkFountainMode.byId(settings.mode()) == SparkFountainMode.TWINKLE) {
            sparkle = Math.min(SparkFountainSettings.MAX_SPARKLE, (int) Math.round(sparkle * 1.45D));
            size *= 0.82F;
        }
        spark.configure(lifetime, size, alpha, rgb, sparkle);
        return true;
    }

    /**
     * Fixed colours return their RGB. RAINBOW hue advances 0.012 per tick and 0.137 per spark
     * index, plus up to 0.08 of random jitter, then wraps with % 1.0.
     */
    private static int resolveColor(SparkFountainSettings settings, long gameTime, int localIndex) {
        SparkFountainColor color = SparkFountainColor.byId(settings.color());
        if (color != SparkFountainColor.RAINBOW) {
            return color.rgb();
        }
        float hue = (float) ((gameTime * 0.012D + localIndex * 0.137D + RANDOM.nextDouble() * 0.080D) % 1.0D);
        return Mth.hsvToRgb(hue, 0.82F, 1.0F);
    }

    private static double distanceScale(double distanceSqr) {
        double distance = Math.sqrt(distanceSqr);
        if (distance <= 48.0D) {
            return 1.0D;
        }
        // Example: at 72 blocks, (72 - 48) / 48 = 0.5 gives 0.65; the clamp bottoms out at 0.30
        // from 96 blocks on.
        return Mth.lerp(Mth.clamp((distance - 48.0D) / 48.0D, 0.0D, 1.0D), 1.0D, 0.30D);
    }

    /**
     * Keeps full rate up to 70% of the cap (8400 live), then falls linearly to 0.08 at the cap;
     * e.g. 10200 live gives pressure 0.5 and a scale of 0.54.
     */
    private static double budgetScale(int active) {
        double start = MAX_ACTIVE_PARTICLES * 0.70D;
        if (active <= start) {
            return 1.0D;
        }
        double pressure = (active - start) / (MAX_ACTIVE_PARTICLES - start);
        return Mth.lerp(Mth.clamp(pressure, 0.0D, 1.0D), 1.0D, 0.08D);
    }

    /**
     * Piecewise linear: 0 to 100 maps to 0 to 1, then steeper segments reach 1.8 at 200, 4.6 at
     * 500 and 8.5 at 1000; e.g. 350 gives 3.2.
     */
    private static double densityScale(int densityPercent) {
        if (densityPercent <= 100) {
            return densityPercent / 100.0D;
        }
        if (densityPercent <= 200) {
            return Mth.lerp((densityPercent - 100) / 100.0D, 1.0D, 1.8D);
        }
        if (densityPercent <= 500) {
            return Mth.lerp((densityPercent - 200) / 300.0D, 1.8D, 4.6D);
        }
        return Mth.lerp((densityPercent - 500) / 500.0D, 4.6D, 8.5D);
    }

    /**
     * Gives 0.92 at intensity 10 or less, 1.0 at 100 and 1.08 at 200; e.g. 55 gives 0.96.
     */
    private static double intensityForceScale(int intensityPercent) {
        if (intensityPercent <= 100) {
            return Mth.lerp(Mth.clamp((intensityPercent - 10) / 90.0D, 0.0D, 1.0D), 0.92D, 1.0D);
        }
        return Mth.lerp((intensityPercent - 100) / 100.0D, 1.0D, 1.08D);
    }

    /**
     * Maps intensity 10 to 200 linearly, with clamping; at 105 the emission scale is exactly 1.0.
     */
    private static double intensityEmissionScale(int intensityPercent) {
        return Mth.lerp(Mth.clamp((intensityPercent - 10) / 190.0D, 0.0D, 1.0D), 0.85D, 1.15D);
    }

    private static double intensityVisualScale(int intensityPercent) {
        return Mth.lerp(Mth.clamp((intensityPercent - 10) / 190.0D, 0.0D, 1.0D), 0.78D, 1.12D);
    }

    /**
     * Interpolates between whole-block entries, so 6.25 blocks lies 25% of the way from entry 6 to
     * entry 7. Clamping to 0 to 24 keeps both indices in range; entry 0 is 0, so heights under one
     * block interpolate up from rest.
     */
    private static double launchVelocityForHeight(double requestedHeight) {
        double height = Mth.clamp(requestedHeight, 0.0D, MAX_CALIBRATED_HEIGHT);
        int lower = Mth.floor(height);
        int upper = Math.min(MAX_CALIBRATED_HEIGHT, lower + 1);
        return Mth.lerp(height - lower, LAUNCH_VELOCITY_BY_HEIGHT[lower], LAUNCH_VELOCITY_BY_HEIGHT[upper]);
    }

    // For each whole block height, binary-searches the launch speed whose simulated apex reaches it.
    private static double[] buildLaunchVelocityTable() {
        double[] velocities = new double[MAX_CALIBRATED_HEIGHT + 1];
        for (int height = 1; height <= MAX_CALIBRATED_HEIGHT; height++) {
            double low = 0.0D;
            double high = 4.0D;
            // Thirty-two halvings narrow the 0 to 4 bracket, and the midpoint of the final bracket
            // is stored; index 0 is never written and stays 0.0.
            for (int iteration = 0; iteration < 32; iteration++) {
                double candidate = (low + high) * 0.5D;
                if (simulatedApexHeight(candidate) < height) {
                    low = candidate;
                } else {
                    high = candidate;
                }
            }
            velocities[height] = (low + high) * 0.5D;
        }
        return velocities;
    }

    /**
     * Adds velocity to height, then multiplies by DRAG and subtracts GRAVITY, stopping once
     * velocity is no longer positive or after 200 ticks.
     */
    private static double simulatedApexHeight(double initialVelocity) {
        double height = 0.0D;
        double velocity = initialVelocity;
        for (int tick = 0; tick < 200 && velocity > 0.0D; tick++) {
            height += velocity;
            velocity = velocity * StageBoxSparkParticle.DRAG - StageBoxSparkParticle.GRAVITY;
        }
        return height;
    }

    /**
     * Closed form of the same update: velocity reaches zero when DRAG^n = GRAVITY / (GRAVITY + (1
     * - DRAG) * v), so n is the log of that ratio over log DRAG, returned with a fractional part.
     */
    private static double apexTicks(double initialVelocity) {
        double numerator = StageBoxSparkParticle.GRAVITY;
        double denominator = StageBoxSparkParticle.GRAVITY + (1.0D - StageBoxSparkParticle.DRAG) * initialVelocity;
        return Math.log(numerator / denominator) / Math.log(StageBoxSparkParticle.DRAG);
    }

    private static double normalized(int value, int min, int max) {
        return Mth.clamp((double) (value - min) / (max - min), 0.0D, 1.0D);
    }

    /**
     * Interpolates from slow at speed 0 to fast at speed 1 and rounds; e.g. speed 0.5 between 120
     * and 38 gives 79. The clamp keeps the result between fast and slow, so the period is never
     * zero for these callers.
     */
    private static int scaledPeriod(double speed, int slow, int fast) {
        return Mth.clamp((int) Math.round(Mth.lerp(speed, slow, fast)), fast, slow);
    }

    /**
     * Cubic 3x² - 2x³ on the clamped input: 0.5 stays 0.5 and 0.25 gives 0.15625.
     */
    private static double smoothstep(double value) {
        double clamped = Mth.clamp(value, 0.0D, 1.0D);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    /**
     * Declared below its users but as a constant static final int it is a compile-time constant,
     * so buildLaunchVelocityTable already sees 24 when the next line runs.
     */
    private static final int MAX_CALIBRATED_HEIGHT = 24;
    private static final double[] LAUNCH_VELOCITY_BY_HEIGHT = buildLaunchVelocityTable();

    /**
     * Two rounds of xor-shift and multiply spread every input bit across the output, so
     * consecutive cycle values give unrelated hashes.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
