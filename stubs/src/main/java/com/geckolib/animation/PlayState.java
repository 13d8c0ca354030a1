// Stand-in for GeckoLib's com.geckolib.animation.PlayState, written from the mod's callers.
package com.geckolib.animation;

public enum PlayState { CONTINUE, STOP }
