// Stand-in for GeckoLib's AnimationController: a named controller whose handler picks the animation
// and speed each time it is processed; nothing is played.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
	private final T animatable;
	private final String name;
	/**
	 * Kept but never read here; GeckoLib blends into a new animation over these ticks.
	 */
	private final int transitionLength;
	private final AnimationStateHandler<T> stateHandler;
	private double animationSpeed = 1.0;
	private RawAnimation currentAnimation;

	public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
		this.animatable = animatable;
		this.name = name;
		this.transitionLength = transitionTickTime;
		this.stateHandler = handler;
	}

	public String getName() {
		return name;
	}

	public void setAnimationSpeed(double speed) {
		this.animationSpeed = speed;
	}

	public double getAnimationSpeed() {
		return animationSpeed;
	}

	public void setAnimation(RawAnimation animation) {
		this.currentAnimation = animation;
	}

	/** Asks the handler for this frame's animation; STOP clears it. */
	public PlayState process() {
		PlayState state = stateHandler.handle(new AnimationState<>(animatable, this));
		if (state == PlayState.STOP) {
			currentAnimation = null;
		}
		return state;
	}

	@FunctionalInterface
	public interface AnimationStateHandler<A extends GeoAnimatable> {
		PlayState handle(AnimationState<A> state);
	}
}
