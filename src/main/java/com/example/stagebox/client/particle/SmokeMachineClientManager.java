/*
 * Spawns client-side smoke particles for smoke machine block entities. For each machine it checks
 * that the machine is active and close enough to the camera, then takes a per-tick emission rate
 * from the mode's time-based envelope. That rate is scaled by density, the particle option,
 * distance and the number of live particles, then handed to the machine's accumulator. The
 * accumulator returns how many particles to spawn, capped per machine, per game tick across all
 * machines, and by the active-particle ceiling. Each particle's nozzle origin, velocity and look
 * come from the settings and mode multipliers, with a vanilla smoke particle used if the custom
 * one cannot be created. Static fields hold the shared per-tick spawn count and the next allowed
 * warning time; clear resets them.
 */
package com.example.stagebox.client.particle;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.SmokeMachineBlock;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Static-only holder with a private constructor, so every caller shares the budget and warning
 * fields below.
 */
public final class SmokeMachineClientManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Machines farther than this many blocks from the camera reset and emit nothing; the squared
     * copy lets the check skip a square root.
     */
    public static final double MAX_EMISSION_DISTANCE = 96.0D;
    /**
     * Hard ceiling on live custom smoke particles, and the base for the 70% pressure threshold
     * (1260) in particleBudgetScale.
     */
    public static final int MAX_ACTIVE_PARTICLES = 1800;
    /**
     * Total spawns allowed across all machines within one game tick of one level.
     */
    public static final int MAX_SPAWN_PER_TICK = 48;
    /**
     * Per-machine cap for one call, applied before the global and active budgets.
     */
    private static final int MAX_SPAWN_PER_MACHINE_TICK = 4;

    /**
     * Nozzle geometry in block units measured from the block centre; a forward offset of 0.535
     * places the nozzle just past the block face at 0.5.
     */
    private static final double NOZZLE_FORWARD_OFFSET = 0.535D;
    private static final double NOZZLE_HEIGHT = 0.421875D;
    private static final double NOZZLE_HALF_WIDTH = 0.14D;
    private static final double NOZZLE_HALF_HEIGHT = 0.09D;
    private static final double MAX_EMISSION_DISTANCE_SQR = MAX_EMISSION_DISTANCE * MAX_EMISSION_DISTANCE;
    /**
     * 100 ticks is 5 seconds at 20 ticks per second; it serves as both the stall threshold and the
     * gap between warnings.
     */
    private static final long DIAGNOSTIC_INTERVAL_TICKS = 100L;
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Together with budgetGameTime, identifies which level and tick globalSpawnedThisTick is
     * counting; Long.MIN_VALUE means no tick has been seen yet.
     */
    private static ClientLevel budgetLevel;
    private static long budgetGameTime = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means no warning has been logged yet, so the first claim always succeeds.
     */
    private static long nextWarningGameTime = Long.MIN_VALUE;
    private static int globalSpawnedThisTick;

    private SmokeMachineClientManager() {
    }

    public static void processMachine(
            Level rawLevel,
            BlockPos pos,
            BlockState state,
            SmokeMachineBlockEntity machine
    ) {
        // Only client levels are handled; removed machines, or machines belonging to another
        // level, return without touching any state.
        if (!(rawLevel instanceof ClientLevel level) || machine.isRemoved() || machine.getLevel() != level) {
            return;
        }

        SmokeMachineSettings settings = machine.getSettings();
        // Inactive machines reset their client emission state and emit nothing.
        if (!settings.active()) {
            machine.resetClientEmissionState();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Skips levels that are not the one being rendered, or when there is no camera entity,
        // without resetting emission state.
        if (minecraft.level != level || minecraft.cameraEntity == null) {
            return;
        }

        Vec3 cameraPosition = minecraft.gameRenderer.getMainCamera().getPosition();
        double distanceSqr = distanceToCameraSqr(pos, cameraPosition);
        if (distanceSqr > MAX_EMISSION_DISTANCE_SQR) {
            machine.resetClientEmissionState();
            return;
        }

        long gameTime = level.getGameTime();
        // Has to run before globalSpawnedThisTick is read below, so the first machine processed in
        // a new tick starts from zero.
        beginBudgetTick(level, gameTime);

        // Exhaustive switch over the vanilla particle option; lower settings thin the smoke rather
        // than turning it off.
        double particleSettingScale = switch (minecraft.options.particles().get()) {
            case ALL -> 1.0D;
            case DECREASED -> 0.55D;
            case MINIMAL -> 0.15D;
        };
        SmokeMachineMode mode = SmokeMachineMode.byId(settings.mode());
        double modeRate = emissionRate(settings, gameTime, pos);

        // Only the gated modes (PULSE, INTERMITTENT, BURST, RANDOM) can yield zero, during their
        // off phases; they reset the emission watch so these expected gaps are not treated as
        // stalls.
        if (modeRate <= 0.0D) {
            if (mode != SmokeMachineMode.CONTINUOUS) {
                machine.resetClientEmissionWatch();
            }
            return;
        }

        int activeParticles = StageBoxSmokeParticle.getActiveCount();
        // Example: CONTINUOUS 0.42 at 100% density, DECREASED 0.55, 72 blocks away (0.625) and low
        // particle load (1.0) gives 0.42 × 0.55 × 0.625 ≈ 0.144.
        double requested = modeRate
                * (settings.densityPercent() / 100.0D)
                * particleSettingScale
                * distanceDensityScale(distanceSqr)
                * particleBudgetScale(activeParticles);
        // Each budget floors at zero; with 46 spawned this tick and 1799 active, machineLimit =
        // min(4, min(2, 1)) = 1.
        int remainingGlobalBudget = Math.max(0, MAX_SPAWN_PER_TICK - globalSpawnedThisTick);
        int remainingActiveBudget = Math.max(0, MAX_ACTIVE_PARTICLES - activeParticles);
        int machineLimit = Math.min(MAX_SPAWN_PER_MACHINE_TICK, Math.min(remainingGlobalBudget, remainingActiveBudget));
        // The machine receives the fractional rate and the cap, and returns how many whole
        // particles to spawn in this call.
        int requestedCount = machine.accumulateClientEmission(requested, machineLimit);
        // Keeps the last spawn's diagnostic name for the logs; it stays as a placeholder when
        // nothing was requested.
        String customResult = requestedCount > 0 ? "not_called" : "waiting_for_accumulator";
        for (int i = 0; i < requestedCount; i++) {
            SpawnResult result = spawnSmokeParticle(minecraft, level, pos, state, settings);
            customResult = result.diagnosticName;
            // Fallback and unexpected particles also count as spawned; only a missing FACING
            // property leaves the budget and emission record untouched.
            if (result.spawned) {
                globalSpawnedThisTick++;
                machine.recordClientEmission(gameTime);
            }
            // Tries to warn on every fallback, but claimWarningSlot allows at most one warning per
            // interval.
            if (result == SpawnResult.VANILLA_FALLBACK) {
                warnCustomParticleFailure(
                        gameTime,
                        pos,
                        state,
                        settings,
                        distanceSqr,
                        minecraft.options.particles().get().name(),
                        requested,
                        requestedCount,
                        machine.getClientEmissionAccumulator(),
                        customResult
                );
            }
        }

        // Runs after every call that reaches this point, including calls that requested zero
        // particles, so a continuous machine stuck at zero can still be reported.
        warnIfEmissionStalled(
                gameTime,
                pos,
                state,
                machine,
                settings,
                mode,
                distanceSqr,
                minecraft.options.particles().get().name(),
                requested,
                requestedCount,
                customResult
        );
    }

    /**
     * Resets the shared budget and warning state and the custom particle active count, so the next
     * tick starts with an empty budget.
     */
    public static void clear(Level level) {
        budgetLevel = null;
        budgetGameTime = Long.MIN_VALUE;
        nextWarningGameTime = Long.MIN_VALUE;
        globalSpawnedThisTick = 0;
        StageBoxSmokeParticle.clearActiveCount();
    }

    private static void beginBudgetTick(ClientLevel level, long gameTime) {
        // A change of level or of game time starts a new budget window; two calls in the same tick
        // and level share one counter.
        if (budgetLevel != level || budgetGameTime != gameTime) {
            budgetLevel = level;
            budgetGameTime = gameTime;
            globalSpawnedThisTick = 0;
        }
    }

    /**
     * Squared distance from the block centre to the camera.
     */
    private static double distanceToCameraSqr(BlockPos pos, Vec3 cameraPosition) {
        double x = pos.getX() + 0.5D - cameraPosition.x;
        double y = pos.getY() + 0.5D - cameraPosition.y;
        double z = pos.getZ() + 0.5D - cameraPosition.z;
        return x * x + y * y + z * z;
    }

    /**
     * Returns the per-tick emission rate for the machine's mode at this game time; gated modes
     * return zero outside their on windows.
     */
    private static double emissionRate(SmokeMachineSettings settings, long gameTime, BlockPos pos) {
        SmokeMachineMode mode = SmokeMachineMode.byId(settings.mode());
        double frequency = normalizedFrequency(settings.frequencyPercent());
        // Per-position offset so neighbouring machines do not pulse in lockstep.
        int phaseOffset = Math.floorMod((int) (pos.asLong() ^ (pos.asLong() >>> 32)), 4096);
        return switch (mode) {
            case CONTINUOUS -> 0.42D;
            case PULSE -> {
                // Period runs from 76 ticks at frequency 0 down to 24 at frequency 1; it is on for
                // max(4, period/5) ticks, e.g. 15 of 76 or 4 of 24.
                int period = scaledPeriod(frequency, 76, 24);
                int phase = Math.floorMod(gameTime + phaseOffset, period);
                yield phase < Math.max(4, period / 5) ? 0.88D : 0.0D;
            }
            case INTERMITTENT -> {
                // Period 180..80 ticks; on for max(24, period/3), e.g. 60 of 180 or 26 of 80, at a
                // lower rate than PULSE.
                int period = scaledPeriod(frequency, 180, 80);
                int phase = Math.floorMod(gameTime + phaseOffset, period);
                yield phase < Math.max(24, period / 3) ? 0.52D : 0.0D;
            }
            case BURST -> {
                // Six ticks at the highest fixed rate in each period of 156..48 ticks.
                int period = scaledPeriod(frequency, 156, 48);
                int phase = Math.floorMod(gameTime + phaseOffset, period);
                yield phase < 6 ? 1.75D : 0.0D;
            }
            case WAVE -> {
                // A raised cosine runs 0→1→0 over one period and is then smoothed, so the rate
                // moves between 0.10 and 0.72 and peaks at mid-period.
                int period = scaledPeriod(frequency, 120, 32);
                double phase = cyclicPhase(gameTime, phaseOffset, period);
                double wave = 0.5D - 0.5D * Math.cos(phase * Mth.TWO_PI);
                yield 0.10D + 0.62D * smoothstep(wave);
            }
            case RAMP -> {
                // Smooth rise over the first 72% of the period and a quicker fall over the last
                // 28%, giving a rate between 0.08 and 0.78.
                int period = scaledPeriod(frequency, 150, 44);
                double phase = cyclicPhase(gameTime, phaseOffset, period);
                double envelope = phase < 0.72D
                        ? smoothstep(phase / 0.72D)
                        : 1.0D - smoothstep((phase - 0.72D) / 0.28D);
                yield 0.08D + 0.70D * envelope;
            }
            case SWELL -> {
                // Low plateau at 0.18 until 18% of the period, rise until 40%, full until 68%,
                // fall until 90%, then low again; the rate spans about 0.21 to 0.80.
                int period = scaledPeriod(frequency, 170, 52);
                double phase = cyclicPhase(gameTime, phaseOffset, period);
                double envelope;
                if (phase < 0.18D) {
                    envelope = 0.18D;
                } else if (phase < 0.40D) {
                    envelope = Mth.lerp(smoothstep((phase - 0.18D) / 0.22D), 0.18D, 1.0D);
                } else if (phase < 0.68D) {
                    envelope = 1.0D;
                } else if (phase < 0.90D) {
                    envelope = Mth.lerp(smoothstep((phase - 0.68D) / 0.22D), 1.0D, 0.18D);
                } else {
                    envelope = 0.18D;
                }
                yield 0.08D + 0.72D * envelope;
            }
            // ROLLING and HAZE emit at a steady rate, and their look differs only through the
            // spawn multipliers.
            case ROLLING -> 0.50D;
            case HAZE -> 0.24D;
            case RANDOM -> randomEmissionRate(gameTime, phaseOffset, frequency, pos);
        };
    }

    private static double normalizedFrequency(int frequencyPercent) {
        // Maps a frequency percent of 10..200 onto 0..1, e.g. 105 → 0.5; values outside that range
        // clamp to the ends.
        return Mth.clamp((frequencyPercent - 10) / 190.0D, 0.0D, 1.0D);
    }

    private static int scaledPeriod(double frequency, int slowTicks, int fastTicks) {
        // Interpolates from the slow period to the fast one and rounds; e.g. 0.5 between 76 and 24
        // gives 50. The clamp keeps the result inside [fast, slow].
        return Mth.clamp((int) Math.round(Mth.lerp(frequency, slowTicks, fastTicks)), fastTicks, slowTicks);
    }

    private static double cyclicPhase(long gameTime, int phaseOffset, int period) {
        // Fraction of the way through the current period, in [0, 1).
        return Math.floorMod(gameTime + phaseOffset, period) / (double) period;
    }

    private static double randomEmissionRate(long gameTime, int phaseOffset, double frequency, BlockPos pos) {
        // Splits shifted time into a cycle index and a tick within the cycle; hashing the position
        // with the cycle index gives each cycle a fixed puff that is the same on every call in
        // that cycle.
        int period = scaledPeriod(frequency, 94, 30);
        long shiftedTime = gameTime + phaseOffset;
        long cycle = Math.floorDiv(shiftedTime, period);
        int phase = Math.floorMod(shiftedTime, period);
        long hash = mix64(pos.asLong() ^ (cycle * -7046029254386353131L));
        // Three hash bits give 0..7, so a puff lasts 3..10 ticks.
        int puffTicks = 3 + (int) ((hash >>> 9) & 7L);
        // Ten hash bits scaled from 0..1023 give a strength between 0.45 and 1.35.
        double strength = 0.45D + ((hash >>> 17) & 1023L) / 1023.0D * 0.90D;
        return phase < puffTicks ? strength : 0.0D;
    }

    // SplitMix64-style bit mixer for deterministic per-cycle randomness.
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    private static double smoothstep(double value) {
        double clamped = Mth.clamp(value, 0.0D, 1.0D);
        // Cubic 3x² − 2x³ on the clamped input; 0.25 → 0.156, 0.5 → 0.5, with zero slope at both
        // ends.
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    /**
     * Full density up to 48 blocks, then linear down to 0.25 at 96; e.g. 72 blocks → 0.625.
     */
    private static double distanceDensityScale(double distanceSqr) {
        double distance = Math.sqrt(distanceSqr);
        if (distance <= 48.0D) {
            return 1.0D;
        }
        return Mth.lerp(Mth.clamp((distance - 48.0D) / 48.0D, 0.0D, 1.0D), 1.0D, 0.25D);
    }

    private static double particleBudgetScale(int activeParticles) {
        // Below 1260 active particles there is no reduction; above that the scale falls linearly
        // to 0.08 at 1800, e.g. 1530 → pressure 0.5 → 0.54.
        double pressureStart = MAX_ACTIVE_PARTICLES * 0.70D;
        if (activeParticles <= pressureStart) {
            return 1.0D;
        }
        double pressure = (activeParticles - pressureStart) / (MAX_ACTIVE_PARTICLES - pressureStart);
        return Mth.lerp(Mth.clamp(pressure, 0.0D, 1.0D), 1.0D, 0.08D);
    }

    private static void warnIfEmissionStalled(
            long gameTime,
            BlockPos pos,
            BlockState state,
            SmokeMachineBlockEntity machine,
            SmokeMachineSettings settings,
            SmokeMachineMode mode,
            double distanceSqr,
            String particleSetting,
            double requested,
            int requestedCount,
            String customResult
    ) {
        // Only CONTINUOUS machines are checked. The warning slot is claimed last, so it is only
        // used when a warning is actually logged.
        if (mode != SmokeMachineMode.CONTINUOUS
                || !machine.hasClientEmissionStalled(gameTime, DIAGNOSTIC_INTERVAL_TICKS)
                || !claimWarningSlot(gameTime)) {
            return;
        }

        LOGGER.warn(
                "[StageBox Smoke] Active machine has not emitted for 5s: pos={}, active={}, sync={}, mode={}, density={}%, distance={}, particleSetting={}, accumulator={}, activeSmoke={}, globalSpawnedThisTick={}, requestedRate={}, requestedCount={}, customCreateResult={}",
                pos,
                state.getValue(SmokeMachineBlock.ACTIVE),
                settings.syncWithSpeaker(),
                mode,
                settings.densityPercent(),
                diagnosticNumber(Math.sqrt(distanceSqr)),
                particleSetting,
                diagnosticNumber(machine.getClientEmissionAccumulator()),
                StageBoxSmokeParticle.getActiveCount(),
                globalSpawnedThisTick,
                diagnosticNumber(requested),
                requestedCount,
                customResult
        );
    }

    private static void warnCustomParticleFailure(
            long gameTime,
            BlockPos pos,
            BlockState state,
            SmokeMachineSettings settings,
            double distanceSqr,
            String particleSetting,
            double requested,
            int requestedCount,
            double accumulator,
            String customResult
    ) {
        // Shares its slot with the stall warning, so at most one warning of either kind is logged
        // per 100 ticks.
        if (!claimWarningSlot(gameTime)) {
            return;
        }

        LOGGER.warn(
                "[StageBox Smoke] Failed to create stagebox_smoke particle; spawned vanilla fallback: pos={}, active={}, sync={}, mode={}, density={}%, distance={}, particleSetting={}, accumulator={}, activeSmoke={}, globalSpawnedThisTick={}, requestedRate={}, requestedCount={}, customCreateResult={}",
                pos,
                state.getValue(SmokeMachineBlock.ACTIVE),
                settings.syncWithSpeaker(),
                SmokeMachineMode.byId(settings.mode()),
                settings.densityPercent(),
                diagnosticNumber(Math.sqrt(distanceSqr)),
                particleSetting,
                diagnosticNumber(accumulator),
                StageBoxSmokeParticle.getActiveCount(),
                globalSpawnedThisTick,
                diagnosticNumber(requested),
                requestedCount,
                customResult
        );
    }

    // Rate-limits diagnostic warnings to one per interval.
    private static boolean claimWarningSlot(long gameTime) {
        // Claiming a slot moves the next allowed time 100 ticks ahead of the current game time.
        if (nextWarningGameTime != Long.MIN_VALUE && gameTime < nextWarningGameTime) {
            return false;
        }
        nextWarningGameTime = gameTime + DIAGNOSTIC_INTERVAL_TICKS;
        return true;
    }

    private static double diagnosticNumber(double value) {
        // Rounds to three decimals for log output, e.g. 0.41666 → 0.417.
        return Math.round(value * 1000.0D) / 1000.0D;
    }

    /**
     * Builds one particle at a jittered nozzle point, with its velocity and look taken from the
     * settings and mode; the result tells the caller whether it counts against the budget.
     */
    private static SpawnResult spawnSmokeParticle(
            Minecraft minecraft,
            ClientLevel level,
            BlockPos pos,
            BlockState state,
            SmokeMachineSettings settings
    ) {
        // Without a facing there is no forward direction, so nothing is spawned and the result
        // does not count as spawned.
        if (!state.hasProperty(SmokeMachineBlock.FACING)) {
            return SpawnResult.INVALID_STATE;
        }

        Direction facing = state.getValue(SmokeMachineBlock.FACING);
        SmokeMachineMode mode = SmokeMachineMode.byId(settings.mode());
        // Spread at 100% is 0.5 for default modes; the clamp keeps it within 0..1.5 after the mode
        // multiplier.
        double spreadScale = Mth.clamp((settings.spreadPercent() / 200.0D) * modeSpreadMultiplier(mode), 0.0D, 1.5D);
        double speedScale = (settings.outputSpeedPercent() / 100.0D) * modeOutputMultiplier(mode);
        // Default mode at 100% output gives 0.035 + 0.120 = 0.155 blocks per tick along the
        // facing.
        double forwardSpeed = 0.035D + 0.120D * speedScale;
        double lateralSpread = 0.004D + 0.060D * spreadScale;
        double verticalSpread = 0.003D + 0.024D * spreadScale;
        // The triangular samples lie in [-1, 1] and cluster near zero, so most particles stay
        // close to the nozzle axis.
        double sideVelocity = triangular() * lateralSpread;
        double verticalVelocity = triangular() * verticalSpread;
        // Rotates the facing a quarter turn in the horizontal plane, (x, z) → (-z, x); facing
        // north (0, -1) gives right = east (1, 0).
        int rightX = -facing.getStepZ();
        int rightZ = facing.getStepX();
        double velocityX = facing.getStepX() * forwardSpeed + rightX * sideVelocity;
        double velocityZ = facing.getStepZ() * forwardSpeed + rightZ * sideVelocity;
        // Rise is scaled like spread and clamped to 0..1.5; it sets both the initial upward speed
        // and the upward acceleration.
        double riseScale = Mth.clamp((settings.risePercent() / 200.0D) * modeRiseMultiplier(mode), 0.0D, 1.5D);
        double velocityY = 0.0015D + riseScale * 0.006D + verticalVelocity;
        double riseAcceleration = 0.00008D + riseScale * 0.0006D;
        // Jitters the lifetime by ±12% (e.g. 100 ticks → 88..112), then clamps it to the settings'
        // lifetime bounds.
        int lifetime = Mth.clamp((int) Math.round(settings.lifetimeTicks() * modeLifetimeMultiplier(mode)
                * (0.88D + RANDOM.nextDouble() * 0.24D)), SmokeMachineSettings.MIN_LIFETIME_TICKS, SmokeMachineSettings.MAX_LIFETIME_TICKS);
        float size = (0.26F + RANDOM.nextFloat() * 0.12F) * (float) modeSizeMultiplier(mode);
        float alpha = (0.20F + RANDOM.nextFloat() * 0.08F) * (float) modeAlphaMultiplier(mode);
        // Random sign with a magnitude between 0.0035 and 0.0095.
        float spin = (RANDOM.nextBoolean() ? 1.0F : -1.0F) * (0.0035F + RANDOM.nextFloat() * 0.0060F);
        double turbulence = (0.00018D + spreadScale * 0.00042D) * modeTurbulenceMultiplier(mode);
        // The origin is spread ±0.14 sideways and ±0.09 vertically, and pushed 0..0.035 further
        // forward.
        double nozzleSideOffset = triangular() * NOZZLE_HALF_WIDTH;
        double nozzleVerticalOffset = triangular() * NOZZLE_HALF_HEIGHT;
        double nozzleDepthOffset = RANDOM.nextDouble() * 0.035D;
        double nozzleX = getNozzleOriginX(pos, facing, rightX, nozzleSideOffset, nozzleDepthOffset);
        double nozzleY = pos.getY() + NOZZLE_HEIGHT + nozzleVerticalOffset;
        double nozzleZ = getNozzleOriginZ(pos, facing, rightZ, nozzleSideOffset, nozzleDepthOffset);
        // The particle engine returns null when it cannot make a particle of this type.
        Particle particle = minecraft.particleEngine.createParticle(
                StageBox.STAGEBOX_SMOKE_PARTICLE.get(),
                nozzleX,
                nozzleY,
                nozzleZ,
                velocityX,
                velocityY,
                velocityZ
        );
        if (particle == null) {
            // The vanilla fallback uses the same position and velocity but gets none of the custom
            // lifetime, size, alpha or motion settings.
            level.addParticle(
                    ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    nozzleX,
                    nozzleY,
                    nozzleZ,
                    velocityX,
                    velocityY,
                    velocityZ
            );
            return SpawnResult.VANILLA_FALLBACK;
        }
        // Only the custom particle type can be configured; any other type is returned as
        // unexpected but still counts as spawned.
        if (particle instanceof StageBoxSmokeParticle smokeParticle) {
            smokeParticle.configure(
                    lifetime,
                    size,
                    alpha,
                    riseAcceleration,
                    spin,
                    rightX,
                    rightZ,
                    turbulence,
                    riseScale
            );
            return SpawnResult.CUSTOM;
        }
        return SpawnResult.UNEXPECTED_PARTICLE;
    }

    private static double getNozzleOriginX(BlockPos pos, Direction facing, int rightX, double sideOffset, double depthOffset) {
        // Block centre, plus the forward and depth offsets along the facing, plus the side offset
        // along the right vector; the Z version below mirrors it.
        return pos.getX() + 0.5D + facing.getStepX() * (NOZZLE_FORWARD_OFFSET + depthOffset) + rightX * sideOffset;
    }

    private static double getNozzleOriginZ(BlockPos pos, Direction facing, int rightZ, double sideOffset, double depthOffset) {
        return pos.getZ() + 0.5D + facing.getStepZ() * (NOZZLE_FORWARD_OFFSET + depthOffset) + rightZ * sideOffset;
    }

    private static double modeOutputMultiplier(SmokeMachineMode mode) {
        // BURST, ROLLING and HAZE adjust each spawn property through these switches, and every
        // other mode keeps a factor of 1.0.
        return switch (mode) {
            case BURST -> 1.08D;
            case ROLLING -> 0.72D;
            case HAZE -> 0.55D;
            default -> 1.0D;
        };
    }

    private static double modeSpreadMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 1.12D;
            case ROLLING -> 1.30D;
            case HAZE -> 1.45D;
            default -> 1.0D;
        };
    }

    private static double modeRiseMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 0.85D;
            case ROLLING -> 0.60D;
            case HAZE -> 0.50D;
            default -> 1.0D;
        };
    }

    private static double modeLifetimeMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 1.08D;
            case ROLLING -> 1.15D;
            case HAZE -> 1.35D;
            default -> 1.0D;
        };
    }

    private static double modeSizeMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 1.08D;
            case ROLLING -> 1.15D;
            case HAZE -> 0.72D;
            default -> 1.0D;
        };
    }

    private static double modeAlphaMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 1.05D;
            case ROLLING -> 0.90D;
            case HAZE -> 0.52D;
            default -> 1.0D;
        };
    }

    private static double modeTurbulenceMultiplier(SmokeMachineMode mode) {
        return switch (mode) {
            case BURST -> 1.10D;
            case ROLLING -> 1.70D;
            case HAZE -> 0.65D;
            default -> 1.0D;
        };
    }

    // Symmetric triangular distribution in [-1, 1], peaked at 0.
    private static double triangular() {
        return RANDOM.nextDouble() - RANDOM.nextDouble();
    }

    /**
     * The spawned flag decides whether a spawn counts against the tick budget and is recorded on
     * the machine; the name is what the warnings log.
     */
    private enum SpawnResult {
        CUSTOM(true, "custom_created"),
        VANILLA_FALLBACK(true, "custom_null_vanilla_fallback"),
        UNEXPECTED_PARTICLE(true, "unexpected_particle_type"),
        INVALID_STATE(false, "missing_facing_state");

        private final boolean spawned;
        private final String diagnosticName;

        SpawnResult(boolean spawned, String diagnosticName) {
            this.spawned = spawned;
            this.diagnosticName = diagnosticName;
        }
    }
}
