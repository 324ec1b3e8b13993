/*
 * Hosts a video ad screen that reads a VAST data string and a reward flag from its launching
 * intent. It then builds a full-screen transparent FrameLayout as its content and calls its player
 * setup and load steps in that order. The reward flag changes two behaviours: a back press does
 * nothing while it is set, and onDestroy picks which of two singletons to notify. Lifecycle
 * callbacks pass the current thread and a label to a_2.c.
 */
package com.igaworks.ssp.part.video.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.igaworks.ssp.e.f.a.a_2;
import com.igaworks.ssp.f.f.c.c_2;

public class IGAWVideoActivity extends Activity {

	private FrameLayout container = null;

	private String vastWebData = null;

	/**
	 * Read from the "is_reward_video_type" extra, defaulting to false; it decides both back-button
	 * handling and the onDestroy branch.
	 */
	private boolean rewardVideo = false;
	private Context context = null;
	
	private void initPlayer(){
		
	}
	
	private void loadVast(String vastVideoWebData){
				
	}
	
	/**
	 * If the first finish() call throws, it is called once more from the catch block.
	 */
	private void closeActivity(){
		try{
			this.finish();
		}catch (Exception e) {
			this.finish();
		}
	}
	
	/**
	 * Uses the context field, so it must run after onCreate assigns context, or it throws a
	 * NullPointerException. The container fills its parent in both directions and replaces any
	 * earlier content view.
	 */
	private void createContainer(){
		this.container = new FrameLayout(context.getApplicationContext());
		FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		containerLayoutParams.gravity = Gravity.TOP;
		this.container.setLayoutParams(containerLayoutParams);
		this.container.setBackgroundResource(android.R.color.transparent);		
		this.setContentView(this.container);
	}

	@Override
	public void onBackPressed() {
		a_2.c(Thread.currentThread(), "IGAWVideoActivity onBackPressed");
		// For a reward video the press is consumed without calling super, so the back key cannot
		// close the screen.
		if(this.rewardVideo)
			return;
		else{
			closeActivity();
		}
	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before createContainer, which depends on it.
		context = this;
		// If reading the intent throws, vastWebData stays null and rewardVideo stays false, and
		// setup still continues below.
		try{	
			Intent i = getIntent();
			this.vastWebData = i.getStringExtra("vast_video_web_data");
			this.rewardVideo = i.getBooleanExtra("is_reward_video_type", false);
			
			if(this.rewardVideo){
				i.getStringExtra("reward_video_complete_url");
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}

		createContainer();
		
		initPlayer();
		
		loadVast(this.vastWebData);
	
	}

	

	@Override
	public void onDestroy() {
		
		// Reward videos call c_2.c().b() only when c_2.c().a() is non-null; other videos call a(1)
		// on the other singleton only when its b() is non-null.
		if(this.rewardVideo){
			if(c_2.c().a() != null)
				c_2.c().b();
		}else{
			if(com.igaworks.ssp.f.d.c.a_2.c().b() != null)
				com.igaworks.ssp.f.d.c.a_2.c().a(1);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		a_2.c(Thread.currentThread(), "IGAWVideoActivity onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		a_2.c(Thread.currentThread(), "IGAWVideoActivity onResume");
		super.onResume();
	}

}
