/*
 * Moves a FadeTask's view to a new random offset each time its fade animation ends, then replays
 * the animation. The ranges come from the view's free space along the shorter and longer screen
 * sides, minus margins and the top offset. In portrait, the horizontal offset uses the
 * shorter-side range and the vertical offset uses the longer-side range; in landscape the two
 * ranges swap. Despite their names, positionY is applied as translationX and positionX as
 * translationY.
 */
package com.bosch.myspin.serversdk;

import android.content.res.Configuration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class PlacementAnimationListener implements Animation.AnimationListener {
  public final FadeTask owner;
  public final Animation animation;

  public PlacementAnimationListener(FadeTask owner, AlphaAnimation animation) {
    this.owner = owner;
    this.animation = animation;
  }

  @Override
  public final void onAnimationStart(Animation animation) {
  }

  @Override
  public final void onAnimationEnd(Animation animation) {
    int xRange = owner.owner.shorterSide - owner.owner.getWidth() - owner.owner.smallMargin * 2;
    int yRange = owner.owner.longerSide - owner.owner.getHeight() - owner.owner.topOffset - owner.owner.smallMargin * 2;

    boolean isPortrait = owner.owner.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

    int negativeY = yRange / 2 - owner.owner.largeMargin;
    // Retrying only makes sense when both half-ranges exceed largeMargin; otherwise the first draw
    // is kept.
    boolean isFarEnoughY = negativeY > 0 && xRange / 2 - owner.owner.largeMargin > 0;

    // Bounds stay at least 1 because nextInt rejects zero or less. A yRange of 200 gives offsets
    // of -100..99 plus smallMargin.
    int rangeX = Math.max(1, yRange);
    int rangeY = Math.max(1, xRange);
    int positionX;
    int positionY;
    int i = 0;

    // pick a new random position, retrying up to ten times until it differs enough from the current one
    do {
      if (isPortrait) {
        positionX = ((int) (owner.owner.random.nextInt(rangeX) - yRange / 2.0)) + owner.owner.smallMargin;
        // Example: with shorterSide 1080, width 200 and smallMargin 10, xRange is 860, so this
        // gives nextInt(860) minus 430 plus 10, which is -420..439.
        positionY = ((int) (owner.owner.random.nextInt(rangeY) - xRange / 2.0)) + owner.owner.smallMargin;
      } else {
        positionX = ((int) (owner.owner.random.nextInt(rangeY) - xRange / 2.0)) + owner.owner.smallMargin;
        positionY = ((int) (owner.owner.random.nextInt(rangeX) - yRange / 2.0)) + owner.owner.smallMargin;
      }
    } while (isFarEnoughY && ++i <= 10 && Math.abs(positionY - owner.owner.getTranslationX()) <= owner.owner.largeMargin
        && Math.abs(positionX - owner.owner.getTranslationY()) <= owner.owner.largeMargin);
    owner.owner.setTranslationX(positionY);
    owner.owner.setTranslationY(positionX);
    // Restarting the animation lets the next onAnimationEnd pick another position, so the view
    // keeps moving.
    owner.owner.startAnimation(animation);
  }

  @Override
  public final void onAnimationRepeat(Animation animation) {
  }
}
