/*
 * Runs tick-driven value tweens. fade registers an animation whose step maps elapsed ticks to an
 * eased value. Each call to tick advances every registered animation by one tick and drops those
 * whose step reports completion. It then runs the completion callbacks of the dropped animations.
 * Nothing moves unless the owner calls tick regularly.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

public final class AnimationScheduler {

    private final List<RunningAnim> running = new ArrayList<>();

    public void fade(float from, float to, int ticks, FloatConsumer onUpdate, Runnable onDone) {
        running.add(new RunningAnim(ticks, t -> {
            // With ticks at zero or less, progress is fixed at 1, so the first tick jumps straight
            // to the target value and never divides by zero. Over 4 ticks, tick 2 gives p = 0.5.
            float p = ticks <= 0 ? 1f : (float) t / ticks;
            onUpdate.accept(from + (to - from) * Easing.easeOutCubic(p));
            // Returning true marks the animation done once elapsed reaches ticks.
            return t >= ticks;
        }, onDone));
    }

    public void tick() {
        List<Runnable> finished = new ArrayList<>();
        for (var it = running.iterator(); it.hasNext(); ) {
            var a = it.next();
            // elapsed is incremented before the step runs, so the step first sees 1 and an n-tick
            // animation finishes on its nth tick.
            a.elapsed++;
            if (a.step.test(a.elapsed)) {
                if (a.onDone != null) {
                    // onDone runs after the loop, once the animation is out of the list.
                    finished.add(a.onDone);
                }
                it.remove();
            }
        }
        // Running callbacks outside the iterator loop lets a callback call fade again without
        // disturbing the iteration in progress.
        for (Runnable r : finished) {
            r.run();
        }
    }

    @FunctionalInterface
    public interface FloatConsumer {
        void accept(float value);
    }

    private static final class RunningAnim {
        final int duration;
        int elapsed;
        final IntPredicate step;
        final Runnable onDone;

        RunningAnim(int duration, IntPredicate step, Runnable onDone) {
            this.duration = duration;
            this.step = step;
            this.onDone = onDone;
        }
    }
}
