/*
 * Builds Android view animations for page windows and for frame animations from descriptor
 * objects. createWindowAnimation handles an empty or "none" type, fills in a missing duration,
 * then dispatches on the descriptor's style to one of four builders. Each builder maps type and
 * subType either to one self-relative TranslateAnimation inside a linear AnimationSet or, for
 * fade, to a combined scale-and-alpha set. The reverse builders mirror the forward ones, so
 * reverse-in undoes slide-out and reverse-out undoes slide-in. createFrameAnimation separately
 * composes scale and translation under a named easing curve.
 */
package com.pelronor.hybird.md.engine.util;

import android.text.TextUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;

public class AnimationUtil {

  /**
   * Style codes compared against getAnimationStyle() in createWindowAnimation; only codes 1 to 4
   * have a builder, and every other value gets the blank animation.
   */
  public static final int STYLE_SLIDE_IN = 1;
  public static final int STYLE_SLIDE_OUT = 2;
  public static final int STYLE_REVERSE_IN = 3;
  public static final int STYLE_REVERSE_OUT = 4;
  public static final int STYLE_ZOOM_IN = 5;
  public static final int STYLE_UNUSED_SIX = 6;

  /**
   * Type and subType strings are compared with equals, so matching is exact and case-sensitive;
   * "FADE" or "From_Right" fall through to the blank animation.
   */
  public static final String ANIM_NONE = "none";
  public static final String ANIM_PUSH = "push";
  public static final String ANIM_MOVE_IN = "movein";
  public static final String ANIM_FADE = "fade";
  public static final String SUBTYPE_FROM_TOP = "from_top";
  public static final String SUBTYPE_FROM_BOTTOM = "from_bottom";
  public static final String SUBTYPE_FROM_LEFT = "from_left";
  public static final String SUBTYPE_FROM_RIGHT = "from_right";

  /**
   * In milliseconds; used both when a descriptor's duration is zero or negative and as the fixed
   * length of every scale-and-fade animation.
   */
  public static final long DEFAULT_DURATION = 300L;
  public static final long FRAME_DURATION = 10L;
  public static final int DEFAULT_STYLE = STYLE_SLIDE_IN;

  /**
   * Shared interpolator instances; factor 2.5 gives a steeper curve than 1.5. In
   * createScaleFadeAnimation the strong decelerate drives the scale and the mild decelerate drives
   * the alpha.
   */
  static final Interpolator DECELERATE_STRONG = new DecelerateInterpolator(2.5f);
  static final Interpolator DECELERATE_MILD = new DecelerateInterpolator(1.5f);
  static final Interpolator ACCELERATE_STRONG = new AccelerateInterpolator(2.5f);
  static final Interpolator ACCELERATE_MILD = new AccelerateInterpolator(1.5f);

  /**
   * Public and static, so one value is shared by every caller in the process; it starts as null.
   */
  public static WindowAnimation lastWindowAnimation = null;

  /**
   * A push from the right lasting 300 ms; the animation style is left at whatever WindowAnimation
   * holds by default.
   */
  public static WindowAnimation defaultWindowAnimation() {
    WindowAnimation animation = new WindowAnimation();
    animation.setSubType(SUBTYPE_FROM_RIGHT);
    animation.setType(ANIM_PUSH);
    animation.setDuration(DEFAULT_DURATION);
    return animation;
  }

  /**
   * Returns a no-op animation for a null descriptor, an empty or "none" type, an unknown style, or
   * a type or subType that the style's builder does not know, so callers always get a non-null
   * Animation.
   */
  public static Animation createWindowAnimation(WindowAnimation animation) {
    Animation anim;
    if (animation == null || TextUtils.isEmpty(animation.getType())) {
      anim = createBlankAnimation();
    } else if (animation.getType().equals(ANIM_NONE)) {
      anim = createBlankAnimation();
    } else {
      // 未设置时长时使用默认时长
      if (animation.getDuration() <= 0) {
        animation.setDuration(DEFAULT_DURATION);
      }

      //根据样式来选择动画

      switch (animation.getAnimationStyle()) {
        case STYLE_SLIDE_IN://创建进场动画
          anim = createSlideInAnimation(animation);
          break;
        case STYLE_SLIDE_OUT://创建离场动画
          anim = createSlideOutAnimation(animation);
          break;
        // Styles 5 and 6 fall through to the blank animation.
        case STYLE_REVERSE_IN:
          anim = createReverseInAnimation(animation);
          break;
        case STYLE_REVERSE_OUT:
          anim = createReverseOutAnimation(animation);
          break;
        default:
          anim = createBlankAnimation();
      }
    }

    return anim;

  }

  /**
   * Entering view for push or movein: it starts one own width or height away and ends at its
   * place. For example, with from_right on a 400 px wide view, fromXDelta 1.0 of self means it
   * starts 400 px to the right and slides to 0. For push and movein, subType must be non-null, or
   * equals throws NullPointerException. An unknown subType leaves anim null and yields the blank
   * animation.
   */
  private static Animation createSlideInAnimation(WindowAnimation animation) {
    String type = animation.getType();
    Animation anim = null;
    // 成组动画
    AnimationSet animSet = new AnimationSet(true);
    // 推移
    // 从右/左/上/下 1-(0)
    if (type.equals(ANIM_PUSH) || type.equals(ANIM_MOVE_IN)) {
      String subType = animation.getSubType();
      // 向左划
      if (subType.equals(SUBTYPE_FROM_RIGHT)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // 向右划
      } else if (subType.equals(SUBTYPE_FROM_LEFT)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // 向下划
      } else if (subType.equals(SUBTYPE_FROM_TOP)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // 向上划
      } else if (subType.equals(SUBTYPE_FROM_BOTTOM)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
      }
      // 淡入淡出
    } else if (type.equals(ANIM_FADE)) {
      // The view shrinks from 112.5% to full size about its centre while fading in from
      // transparent.
      return createScaleFadeAnimation(1.125f, 1f, 0f, 1f);
    }

    if (anim == null) {
      return createBlankAnimation();
    }
    // The duration goes on the child, while the set carries the interpolator; AnimationSet(true)
    // makes the set's LinearInterpolator apply to that child.
    anim.setDuration(animation.getDuration());
    animSet.setInterpolator(createLinearInterpolator(1));
    animSet.addAnimation(anim);
    return animSet;
  }

  /**
   * Leaving view. Push moves it out on the side opposite its subType, so from_right exits to the
   * left (X 0 to -1). Movein keeps it still for the full duration, so it stays in place while the
   * entering view covers it.
   */
  private static Animation createSlideOutAnimation(WindowAnimation animation) {
    String type = animation.getType();
    Animation anim = null;
    // 成组动画
    AnimationSet animSet = new AnimationSet(true);
    // 推移
    // 从右/左/上/下 1-(0)
    if (type.equals(ANIM_PUSH)) {
      String subType = animation.getSubType();
      // 向左划出去
      if (subType.equals(SUBTYPE_FROM_RIGHT)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // 向右划出去
      } else if (subType.equals(SUBTYPE_FROM_LEFT)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // 向下划出去
      } else if (subType.equals(SUBTYPE_FROM_TOP)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        // 向上划出去
      } else if (subType.equals(SUBTYPE_FROM_BOTTOM)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
      }
      // 淡入淡出
    } else if (type.equals(ANIM_FADE)) {
      // Shrinks slightly from 100% to 97.5% while fading out completely.
      return createScaleFadeAnimation(1f, 0.975f, 1f, 0f);
      // 融入
    } else if (type.equals(ANIM_MOVE_IN)) {
      anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
              TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
              TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
              TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
    }

    if (anim == null) {
      return createBlankAnimation();
    }
    anim.setDuration(animation.getDuration());
    animSet.setInterpolator(createLinearInterpolator(1));
    animSet.addAnimation(anim);
    return animSet;
  }

  /**
   * Mirror of createSlideOutAnimation. With push and from_right, the view comes back from the left
   * (-1 to 0); movein again holds the view still for the duration.
   */
  private static Animation createReverseInAnimation(WindowAnimation animation) {
    String type = animation.getType();
    Animation anim = null;
    // 成组动画
    AnimationSet animSet = new AnimationSet(true);
    // 推移
    // 从右/左/上/下 1-(0)
    if (type.equals(ANIM_PUSH)) {
      String subType = animation.getSubType();
      // 向右划进来
      if (subType.equals(SUBTYPE_FROM_RIGHT)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // 向左划进来
      } else if (subType.equals(SUBTYPE_FROM_LEFT)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // 向上划进来
      } else if (subType.equals(SUBTYPE_FROM_TOP)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // 向下划进来
      } else if (subType.equals(SUBTYPE_FROM_BOTTOM)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
      }
      // 淡入淡出
    } else if (type.equals(ANIM_FADE)) {
      // Grows from 97.5% back to 100% while fading in, the reverse of the slide-out fade.
      return createScaleFadeAnimation(0.975f, 1f, 0f, 1f);
      // 融入
    } else if (type.equals(ANIM_MOVE_IN)) {
      anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
              TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
              TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
              TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
    }

    if (anim == null) {
      return createBlankAnimation();
    }
    anim.setDuration(animation.getDuration());
    animSet.setInterpolator(createLinearInterpolator(1));
    animSet.addAnimation(anim);
    return animSet;
  }

  /**
   * Mirror of createSlideInAnimation. With from_right, the view leaves to the right (0 to 1);
   * movein is treated like push here, so the view that slid in slides back out the same way.
   */
  private static Animation createReverseOutAnimation(WindowAnimation animation) {
    String type = animation.getType();
    Animation anim = null;
    // 成组动画
    AnimationSet animSet = new AnimationSet(true);
    // 推移
    // 从右/左/上/下 1-(0)
    if (type.equals(ANIM_PUSH) || type.equals(ANIM_MOVE_IN)) {
      String subType = animation.getSubType();
      // 向右划出去
      if (subType.equals(SUBTYPE_FROM_RIGHT)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // 向左划出去
      } else if (subType.equals(SUBTYPE_FROM_LEFT)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // 向上划出去
      } else if (subType.equals(SUBTYPE_FROM_TOP)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        // 向下划出去
      } else if (subType.equals(SUBTYPE_FROM_BOTTOM)) {
        anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
      }
      // 淡入淡出
    } else if (type.equals(ANIM_FADE)) {
      // Grows from 100% to 107.5% while fading out.
      return createScaleFadeAnimation(1f, 1.075f, 1f, 0f);
    }

    if (anim == null) {
      return createBlankAnimation();
    }
    anim.setDuration(animation.getDuration());
    animSet.setInterpolator(createLinearInterpolator(1));
    animSet.addAnimation(anim);
    return animSet;
  }

  /**
   * Opacity 1 to 1 changes nothing on screen, yet it is a real Animation object that callers can
   * start and listen to like any other.
   */
  public static Animation createBlankAnimation() {
    return new AlphaAnimation(1.0f, 1.0f);
  }

  /**
   * Returns a new LinearInterpolator whatever style is passed in.
   */
  private static Interpolator createLinearInterpolator(int animationStyle) {
    return new LinearInterpolator();
  }

  /**
   * 缩放并淡入淡出
   *
   * @return Animation
   */
  private static Animation createScaleFadeAnimation(float scaleFrom, float scaleTo, float alphaFrom,
                                                    float alphaTo) {
    // AnimationSet(false) lets each child keep its own decelerate curve. The scale pivots at the
    // view's centre (0.5, 0.5 of self). Both children use DEFAULT_DURATION, so a descriptor's
    // duration has no effect on fade.
    AnimationSet animationSet = new AnimationSet(false);
    ScaleAnimation scaleAnimation = new ScaleAnimation(scaleFrom, scaleTo, scaleFrom, scaleTo,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    scaleAnimation.setInterpolator(DECELERATE_STRONG);
    scaleAnimation.setDuration(DEFAULT_DURATION);
    animationSet.addAnimation(scaleAnimation);

    AlphaAnimation alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
    alphaAnimation.setInterpolator(DECELERATE_MILD);
    alphaAnimation.setDuration(DEFAULT_DURATION);
    animationSet.addAnimation(alphaAnimation);

    return animationSet;
  }

  /**
   * anim must be non-null, and so must its curve (see getInterpolator). A negative duration is
   * clamped to 0. Scale runs from 0 to the given x and y about the top-left corner, and
   * translation runs from 0 to the given pixel offsets. The shared set interpolator, duration and
   * repeat count apply to both parts. When scale and translation are both null, the set is empty.
   */
  public static Animation createFrameAnimation(FrameAnimation anim) {
    AnimationSet animationSet = new AnimationSet(true);
    if (anim.duration < 0) {
      animationSet.setDuration(0);
    } else {
      animationSet.setDuration(anim.duration);
    }
    animationSet.setInterpolator(getInterpolator(anim.curve));
    animationSet.setRepeatCount(anim.repeatCount);

    if (anim.scale != null) {
      animationSet.addAnimation(
              new ScaleAnimation(0, anim.scale.x, 0, anim.scale.y));
    }

    if (anim.translation != null) {
      animationSet.addAnimation(
              new TranslateAnimation(0, anim.translation.x, 0, anim.translation.y));
    }

    return animationSet;
  }

  /**
   * Matches curve names exactly; an unmatched name yields linear.
   */
  private static Interpolator getInterpolator(String curve) {
    Interpolator interpolator;
    // A null curve throws NullPointerException here, because equals is called on it.
    if (curve.equals(EngineConstants.INTERP_EASE_IN)) {
      interpolator = new AccelerateInterpolator();
    } else if (curve.equals(EngineConstants.INTERP_EASE_INOUT)) {
      interpolator = new AccelerateDecelerateInterpolator();
    } else if (curve.equals(EngineConstants.INTERP_EASE_OUT)) {
      interpolator = new DecelerateInterpolator();
    } else if (curve.equals(EngineConstants.INTERP_LINEAR)) {
      interpolator = new LinearInterpolator();
    } else {
      interpolator = new LinearInterpolator();
    }

    return interpolator;
  }
}
