// Stand-in for the Minecraft/Forge type net.minecraft.util.profiling.ProfilerFiller, written from StageBox's calls.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    // host: a profiler that records nothing, for running reload listeners.
    ProfilerFiller EMPTY = new ProfilerFiller() {
        @Override
        public void push(String name) {
        }

        @Override
        public void pop() {
        }
    };

    void push(String name);

    void pop();
}
