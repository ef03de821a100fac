/*
 * Draws three circles side by side that shrink and regrow in turn. createAnimators makes one
 * endless scale animator per circle. Each update writes into the shared scales array and asks for
 * a redraw, and draw reads that array to scale each circle about its own centre.
 */
package com.qualaro.android.booket.utilities.avloadingindicatorview.indicators;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.qualaro.android.booket.utilities.avloadingindicatorview.Indicator;

import java.util.ArrayList;

public class BallPulseIndicator extends Indicator {

    private float[] scales={1,1,1};

    @Override
    public void draw(Canvas canvas, Paint paint) {
        float circleSpacing=4;
        // Three diameters plus two 4px gaps fill the shorter side. For a 100x60 view the radius is
        // (60-8)/6≈8.67 and the centres land at 28.67, 50 and 71.33, so the middle circle sits on
        // the view's centre.
        float radius=(Math.min(getWidth(), getHeight())-circleSpacing*2)/6;
        float x=getWidth()/2-(radius*2+circleSpacing);
        float y=getHeight()/2;
        for(int i = 0; i< 3; i++){
            canvas.save();
            float translateX=x+radius*2*i+circleSpacing*i;
            canvas.translate(translateX,y);
            canvas.scale(scales[i],scales[i]);
            canvas.drawCircle(0,0,radius,paint);
            canvas.restore();
        }
    }

    @Override
    public ArrayList<ValueAnimator> createAnimators() {
        ArrayList<ValueAnimator> animators=new ArrayList<>();
        int[] delays={120,240,360};
        for(int i=0;i<3;i++){
            final int index=i;
            ValueAnimator scaleAnim=ValueAnimator.ofFloat(1,0.3f,1);
            scaleAnim.setDuration(750);
            // The animation repeats forever.
            scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
            // Starting at 120, 240 and 360 ms makes the pulse travel from left to right.
            scaleAnim.setStartDelay(delays[i]);
            addUpdateListener(scaleAnim, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index]=(float)animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            animators.add(scaleAnim);
        }
        return animators;
    }
}
