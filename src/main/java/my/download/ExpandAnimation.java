/*
 * Animates a view's layout height between a collapsed and an expanded value, expanding when state
 * is 0 and collapsing otherwise. setState must run before the animation starts. It captures the
 * view's margin layout params, which applyTransformation then edits on every frame, and it sets
 * the starting height and makes the view visible. With top-margin adjustment on, top margin plus
 * height stays equal to the expanded height while the size changes. Subclasses get
 * onAnimationFinished when the animation has ended.
 */
package my.download;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public abstract class ExpandAnimation extends Animation{
        private View target;
        private int expandedHeight,collapsedHeight;
        protected int state;
        private ViewGroup.MarginLayoutParams marginParams;
        private boolean adjustTopMargin;
        public int getState(){return state;}
        public void setState(int state0){
            state=state0;
            // The cast needs the target's layout params to be MarginLayoutParams.
            marginParams=(ViewGroup.MarginLayoutParams)target.getLayoutParams();
            marginParams.height=state==0?collapsedHeight:expandedHeight;
            target.setVisibility(View.VISIBLE);
        }
        public abstract void onAnimationFinished();
        public ExpandAnimation(View target0,int duration,int expandedHeight0,int collapsedHeight0,boolean adjustTopMargin0){
                setDuration(duration);
                target=target0;
                expandedHeight=expandedHeight0;
                collapsedHeight=collapsedHeight0;
                adjustTopMargin=adjustTopMargin0;
                setAnimationListener(new AnimationListener(){
                    @Override
                    public void onAnimationEnd(Animation animation){
                        // The callback runs only when the animation itself reports that it has
                        // ended.
                        if(animation.hasEnded())onAnimationFinished(); 
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation){}
                    @Override
                    public void onAnimationStart(Animation animation){}
                });
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                int newHeight;
                if(interpolatedTime<1){
                    if(state==0){
                            // For example, with expanded 200 and collapsed 40: at t=0.1 the height
                            // is 20, which is clamped to 40; at t=0.5 the height is 100 and the
                            // top margin is 100.
                            newHeight=Math.max(collapsedHeight,(int)(expandedHeight*interpolatedTime)); 
                            marginParams.height=newHeight;
                            if(adjustTopMargin)marginParams.topMargin=expandedHeight-newHeight;
                    }
                    else{
                            // Collapsing mirrors expanding through 1-t, so at t=0.9 the height is
                            // 20, which is clamped to 40.
                            newHeight=Math.max(collapsedHeight,(int)(expandedHeight*(1-interpolatedTime)));
                            marginParams.height=newHeight;
                            if(adjustTopMargin)marginParams.topMargin=expandedHeight-newHeight;
                    }                    
                    target.setLayoutParams(marginParams);                    
                }
                else{
                    if(state==0){
                            marginParams.height=expandedHeight;
                            if(adjustTopMargin)marginParams.topMargin=0;
                            target.setLayoutParams(marginParams);
                    }
                    else{
                        // A collapsed height of 0 hides the view with GONE rather than setting a
                        // zero height, so the height keeps its last frame value.
                        if(collapsedHeight==0)target.setVisibility(View.GONE);
                        else{
                            marginParams.height=collapsedHeight;
                            if(adjustTopMargin)marginParams.topMargin=expandedHeight-collapsedHeight;
                            target.setLayoutParams(marginParams); 
                        }
                    }                  
                }
        }
}
