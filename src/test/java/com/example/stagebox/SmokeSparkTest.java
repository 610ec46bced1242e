/*
 * Tests smoke machines and spark fountains in a running game, from the speaker screen down to the
 * particles. stage wires one of each behind a speaker. Tests change settings through screen clicks
 * or by calling applySettings on the server block entity, tick the game, then read block states,
 * settings and the client particle engine. spawned counts the particles in their first tick, and
 * assertTiming checks those per-tick counts against a compact spec of each mode's pattern. Other
 * tests check the per-tick particle caps as distance and crowding grow, and that control packets
 * are refused for unwired devices or a closed menu.
 */
package com.example.stagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.block.SmokeMachineBlock;
import com.example.stagebox.block.SparkFountainBlock;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.example.stagebox.client.particle.StageBoxSmokeParticle;
import com.example.stagebox.client.particle.StageBoxSparkParticle;
import com.example.stagebox.network.SpeakerSmokeMachineControlPacket;
import com.example.stagebox.network.SpeakerSparkFountainControlPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainSettings;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.main.Launcher;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SmokeSparkTest {
    private static final BlockPos SPEAKER = new BlockPos(0, 64, 2);
    /**
     * Both devices sit at z 4, each just behind one of the wires that stage lays at z 3 south of
     * the speaker.
     */
    private static final BlockPos SMOKE = new BlockPos(0, 64, 4);
    private static final BlockPos SPARK = new BlockPos(1, 64, 4);

    @Test
    void bothWiredRunFromTheSpeakerScreen() {
        Launcher game = stage();
        game.use(SPEAKER);
        game.tick(2);
        assertTrue(game.click("Devices") && game.click("Smoke Machines"));
        game.tick(3);
        // Exactly one smoke machine is listed as connected.
        assertTrue(game.screenText().toString().contains("1 connected"));
        // Chained with &&, so a failed click skips the rest; the density slider is set to its far
        // end.
        assertTrue(game.click("Mode: Continuous") && game.slide("Density", 1.0) && game.click("Apply"));
        game.tick(3);
        // Power has not been touched yet, so active is false while the chosen mode 1 is stored
        // along with the other expected values.
        assertEquals(new SmokeMachineSettings(false, false, 1, 200, 100, 75, 60, 120, 100), smoke(game).getSettings());
        // The power click takes effect without Apply: the ACTIVE check below expects the smoke
        // machine running after this click alone.
        assertTrue(game.click("Power: Off"));
        assertTrue(game.click("Spark Fountains"));
        game.tick(3);
        // Labels show the current value, so clicking Gold moves the colour on; the sparks checked
        // below are expected to be white.
        assertTrue(game.click("Color: Gold") && game.click("Power: Off"));
        game.tick(2);
        assertTrue(game.serverLevel.getBlockState(SMOKE).getValue(SmokeMachineBlock.ACTIVE)
                && game.serverLevel.getBlockState(SPARK).getValue(SparkFountainBlock.ACTIVE));

        // Sixty ticks let both devices build up enough particles for the counts below.
        game.tick(60);
        List<Particle> smoke = live(game, StageBoxSmokeParticle.class);
        List<Particle> sparks = live(game, StageBoxSparkParticle.class);
        assertTrue(smoke.size() > 5 && sparks.size() > 100);
        assertTrue(sparks.stream().allMatch(p -> p.getColor() == SparkFountainColor.WHITE.rgb()));
        Particle puff = smoke.get(smoke.size() - 1), spark = sparks.get(sparks.size() - 1); // the newest
        Vec3 puffAt = puff.getPos(), sparkAt = spark.getPos();
        // Smoke leaves from the machine's front: the newest puff is over the block's x column,
        // past its south face at z 5, and within the block's height.
        assertTrue(Math.abs(puffAt.x - 0.5) < 0.5 && puffAt.z > 5.0 && puffAt.y > 64 && puffAt.y < 65);
        // Sparks rise: the newest one is inside the fountain's x and z footprint and above y 64.7.
        assertTrue(Math.abs(sparkAt.x - 1.5) < 0.5 && Math.abs(sparkAt.z - 4.5) < 0.5 && sparkAt.y > 64.7);
        game.tick(1);
        // One tick later, the same particles have moved on, with the puff further south and the
        // spark higher.
        assertTrue(puff.getPos().z > puffAt.z && spark.getPos().y > sparkAt.y);

        // Clicking "Power: On" switches the fountain off; the smoke tab is then reopened so its
        // machine can be switched off the same way.
        assertTrue(game.click("Power: On") && game.click("Smoke Machines"));
        game.tick(3);
        assertTrue(game.click("Power: On"));
        game.tick(3);
        // For 40 ticks no new particle of either kind may appear, and the smoke block must leave
        // its ACTIVE state.
        assertEquals(0, sum(spawned(game, 40)));
        assertFalse(game.serverLevel.getBlockState(SMOKE).getValue(SmokeMachineBlock.ACTIVE));
    }

    @Test
    void eachModeKeepsItsTiming() {
        Launcher game = stage();
        // per mode: {0, rate} steady; {period} a smooth wave; {period, -1 - slack} a puff a period; else {period, on windows}
        double[][] smokeModes = {{0, 0.84}, {51, 0, 10}, {105, 0, 6}, {133, 0, 44}, {78}, {100}, {0, 1.0}, {0, 0.48}, {64, -2}, {114}};
        // Window pairs are half-open phase ranges; {76, 0, 3, 7, 10} means on in phases 0 to 2 and
        // 7 to 9 of a 76-tick cycle.
        double[][] sparkModes = {{0, 7.94}, {81, 0, 9}, {37, 0, 8}, {76, 0, 3, 7, 10}, {94, 0, 3, 7, 10, 14, 17}, {65}, {86},
                {12, 0, 3}, {0, 4.96}, {54, -1}};
        for (int mode = 0; mode < 10; mode++) {
            // The settings go straight to the server block entities, skipping the screen, with
            // both devices active and the mode set to the loop index.
            smoke(game).applySettings(new SmokeMachineSettings(true, false, mode, 200, 100, 75, 60, 120, 100), SPEAKER, false);
            spark(game).applySettings(new SparkFountainSettings(true, false, mode, 7, 100, 100, 100, 30, 100, 100, 0), SPEAKER, false);
            // Three ticks let the mode switch settle before counting starts.
            game.tick(3);
            // Counts for the longer of the two periods doubled plus 12, with a floor of 120: smoke
            // mode 3 with period 133 runs 278 ticks, while steady mode 0 runs 120.
            int[][] counts = spawned(game, (int) Math.max(Math.max(smokeModes[mode][0], sparkModes[mode][0]) * 2 + 12, 120));
            // A smoke tick counts as on from 1 new particle, a spark tick from 4.
            assertTiming(counts[0], 1, smokeModes[mode], "smoke " + mode);
            assertTiming(counts[1], 4, sparkModes[mode], "spark " + mode);
        }
    }

    @Test
    void emissionStaysWithinTheParticleBudget() {
        Launcher game = TestGame.start();
        for (int i = 0; i < 65; i++) {
            // The first 60 are smoke machines in two rows of 30 at z 6 and 7, x from -15 to 14;
            // the last five are fountains at x -2 to 2, z 9.
            BlockPos pos = i < 60 ? new BlockPos(i % 30 - 15, 64, 6 + i / 30) : new BlockPos(i - 62, 64, 9);
            game.place(i < 60 ? "smoke_machine" : "spark_fountain", pos, Direction.SOUTH);
            if (game.serverLevel.getBlockEntity(pos) instanceof SmokeMachineBlockEntity machine) { // 0.84 a tick: 50 wanted
                machine.applySettings(new SmokeMachineSettings(true, false, 0, 200, 100, 75, 60, 120, 100), SPEAKER, false);
            } else { // 78 a tick each: 391 a tick wanted
                ((SparkFountainBlockEntity) game.serverLevel.getBlockEntity(pos)).applySettings(
                        new SparkFountainSettings(true, false, 0, 7, 100, 200, 1000, 30, 100, 100, 0), SPEAKER, false);
            }
        }
        // Near the devices, the per-tick maxima are expected to stop at 48 smoke and 384 sparks,
        // below what is asked for.
        int[][] near = spawned(game, 10);
        assertEquals(48, Arrays.stream(near[0]).max().getAsInt());
        assertEquals(384, Arrays.stream(near[1]).max().getAsInt());
        // Further away the spark cap drops: at z 60.5 the most in a tick is 128, and at z 120.5
        // nothing spawns at all.
        game.move(0.5, 64, 60.5);
        assertEquals(128, Arrays.stream(spawned(game, 5)[1]).max().getAsInt());
        game.move(0.5, 64, 120.5);
        assertEquals(0, sum(spawned(game, 5)));

        game.move(0.5, 64, 0.5);
        // Spawns 1800 smoke particles, then 12000 spark particles, at (0, 70, 0).
        for (int i = 0; i < 13800; i++) { // other smoke and sparks fill the budgets
            game.minecraft.particleEngine.createParticle((i < 1800 ? StageBox.STAGEBOX_SMOKE_PARTICLE : StageBox.SPARK_PARTICLE).get(), 0, 70, 0, 0, 0, 0);
        }
        game.tick(1);
        // With those alive, the devices are expected to spawn nothing for 20 ticks.
        assertEquals(0, sum(spawned(game, 20)));
    }

    @Test
    void aDeviceNotWiredIsRefused() {
        Launcher game = stage();
        // Both loose devices sit on the wire row at z 3, one beyond each end.
        BlockPos looseSmoke = new BlockPos(-1, 64, 3);
        BlockPos looseSpark = new BlockPos(2, 64, 3);
        game.place("smoke_machine", looseSmoke, Direction.EAST); // fronts on the wire: not joined
        game.place("spark_fountain", looseSpark, Direction.WEST);
        game.use(SPEAKER);
        game.tick(2);
        assertTrue(game.click("Devices") && game.click("Smoke Machines"));
        game.tick(3);
        assertTrue(game.screenText().toString().contains("1 connected"));
        assertTrue(game.click("Spark Fountains"));
        game.tick(3);
        assertTrue(game.screenText().toString().contains("1 connected"));

        var smokeOn = SmokeMachineSettings.defaults().withActive(true);
        var sparkOn = SparkFountainSettings.defaults().withActive(true);
        // Each pass sends one packet per kind, for the loose device first and the wired one
        // second.
        for (int i = 0; i < 2; i++) {
            StageBoxNetwork.sendToServer(new SpeakerSmokeMachineControlPacket(SPEAKER, i == 0 ? looseSmoke : SMOKE, smokeOn));
            StageBoxNetwork.sendToServer(new SpeakerSparkFountainControlPacket(SPEAKER, i == 0 ? looseSpark : SPARK, sparkOn));
        }
        game.tick(2);
        // Only the wired pair may have been switched on.
        assertFalse(((SmokeMachineBlockEntity) game.serverLevel.getBlockEntity(looseSmoke)).getSettings().active()
                || ((SparkFountainBlockEntity) game.serverLevel.getBlockEntity(looseSpark)).getSettings().active());
        assertTrue(smoke(game).getSettings().active() && spark(game).getSettings().active());

        game.move(0.5, 64, 30.5); // the speaker menu closes: wired ones are refused too
        game.tick(2);
        assertNull(game.screen());
        // These switch-off requests come after the menu closed, so both devices are still expected
        // to be active.
        StageBoxNetwork.sendToServer(new SpeakerSmokeMachineControlPacket(SPEAKER, SMOKE, smokeOn.withActive(false)));
        StageBoxNetwork.sendToServer(new SpeakerSparkFountainControlPacket(SPEAKER, SPARK, sparkOn.withActive(false)));
        game.tick(2);
        assertTrue(smoke(game).getSettings().active() && spark(game).getSettings().active());
    }

    /**
     * Checks per-tick counts against a spec whose first entry is the period, or 0 for a steady
     * rate, and fails through the assertions it makes.
     */
    private static void assertTiming(int[] counts, int threshold, double[] spec, String what) {
        String all = what + " " + Arrays.toString(counts);
        if (spec[0] == 0) {
            // In the steady case the total must equal rate times ticks within 1.5; for example
            // 0.84 over 120 ticks gives about 100.8.
            assertEquals(spec[1] * counts.length, Arrays.stream(counts).sum(), 1.5, all);
            return;
        }
        int period = (int) spec[0];
        if (spec.length == 1) {
            // Sliding 10-tick sums: bins[t] adds counts t to t+9, so n counts give n - 9 bins.
            int[] bins = new int[counts.length - 9];
            for (int t = 0; t < bins.length; t++) {
                bins[t] = Arrays.stream(counts, t, t + 10).sum();
            }
            for (int t = 0; t + period < bins.length; t++) {
                // Each sum must match the sum one period later within 2.
                assertEquals(bins[t], bins[t + period], 2, all);
            }
            var spread = Arrays.stream(bins).summaryStatistics();
            // The sums must also vary by at least 4, so a flat output cannot pass as a wave.
            assertTrue(spread.getMax() - spread.getMin() >= 4, all);
            return;
        }
        boolean[] on = new boolean[counts.length];
        for (int t = 0; t < on.length; t++) {
            // A tick is on when at least threshold new particles appeared in it.
            on[t] = counts[t] >= threshold;
        }
        if (spec[1] < 0) {
            int last = -1;
            for (int t = 1; t < on.length; t++) {
                if (on[t] && !on[t - 1]) {
                    // Off-to-on edges must be a period apart within a slack of -1 - spec[1]; {64,
                    // -2} gives a slack of 1, so gaps of 63 to 65 ticks. The first edge has no
                    // earlier one to compare with.
                    assertTrue(last < 0 || Math.abs(t - last - period) <= -1 - spec[1], all);
                    last = t;
                }
            }
            // An edge after tick period must exist, so puffs keep starting beyond the first cycle.
            assertTrue(last > period, all);
            return;
        }
        // Tries each phase offset; the pattern fits if, for some offset, every tick is on exactly
        // when its phase falls inside a window [spec[w], spec[w+1]).
        for (int offset = 0; offset < period; offset++) {
            boolean matches = true;
            for (int t = 0; t < on.length && matches; t++) {
                int phase = (t + offset) % period;
                boolean inWindow = false;
                for (int w = 1; w < spec.length; w += 2) {
                    // For example {51, 0, 10} expects on in phases 0 to 9 and off in phases 10 to
                    // 50.
                    inWindow |= phase >= spec[w] && phase < spec[w + 1];
                }
                matches = on[t] == inWindow;
            }
            if (matches) {
                return;
            }
        }
        throw new AssertionError("no phase fits: " + all);
    }

    private static Launcher stage() {
        Launcher game = TestGame.start();
        game.place("stagebox_speaker", SPEAKER, Direction.NORTH);
        game.place("red_speaker_wire", SPEAKER.south(), Direction.NORTH);
        game.place("blue_speaker_wire", SPEAKER.south().east(), Direction.NORTH);
        game.place("smoke_machine", SMOKE, Direction.SOUTH);
        game.place("spark_fountain", SPARK, Direction.SOUTH);
        // Two ticks after placing let the wiring settle before a test starts.
        game.tick(2);
        return game;
    }

    private static SmokeMachineBlockEntity smoke(Launcher game) {
        return (SmokeMachineBlockEntity) game.serverLevel.getBlockEntity(SMOKE);
    }

    private static SparkFountainBlockEntity spark(Launcher game) {
        return (SparkFountainBlockEntity) game.serverLevel.getBlockEntity(SPARK);
    }

    private static int sum(int[][] counts) {
        // Adds every tick's count for both kinds.
        return Arrays.stream(counts).flatMapToInt(Arrays::stream).sum();
    }

    private static List<Particle> live(Launcher game, Class<?> kind) {
        // Keeps the engine's list order and any particle that is an instance of kind.
        return game.minecraft.particleEngine.getParticles().stream().filter(kind::isInstance).toList();
    }

    /** New smoke [0] and sparks [1] in each of n ticks (a new particle is ticked once by the tick's end). */
    private static int[][] spawned(Launcher game, int n) {
        int[][] counts = new int[2][n];
        for (int i = 0; i < n; i++) {
            game.tick(1);
            for (Particle particle : game.minecraft.particleEngine.getParticles()) {
                // Age 1 marks a particle added during this tick; any particle that is not smoke,
                // whatever its kind, is counted in row 1.
                if (particle.getAge() == 1) {
                    counts[particle instanceof StageBoxSmokeParticle ? 0 : 1][i]++;
                }
            }
        }
        return counts;
    }
}
