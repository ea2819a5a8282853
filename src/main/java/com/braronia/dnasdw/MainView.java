/*
 * Provides the surface the drawing thread paints on and ties the thread's life to that surface:
 * the thread starts when the surface is created, and is stopped and awaited when the surface is
 * destroyed.
 */
package com.braronia.dnasdw;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {

	/** 线程类实例 */
	private MainThread mThread;
    
	
	/**
	 * 
	 * @param context
	 */
	public MainView(Context context) {
	    super(context);
	    // 得到SurfaceHolder对象
	    SurfaceHolder holder = getHolder();
	    // 注册SurfaceHolder.Callback
	    holder.addCallback(this);
	    // 建立线程对象
	    mThread = new MainThread(holder,context);

	}

	public MainThread getThread() {
	    return mThread;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
	        int height) {
	 
	}
	
	 // 对SurfaceHolder.Callback的实现 
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	    // 启动线程，开始游戏 (ｂ)
	    if (mThread.getState() == Thread.State.TERMINATED) {
	        mThread = new MainThread(holder, getContext());
	    }
	    mThread.setRunning(true);
	    mThread.start();
	}
	
	 // 对SurfaceHolder.Callback的实现 
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	    boolean retry = true;
	 
	    mThread.setRunning(false);
	    // join() is retried until it completes and interruptions are ignored, so this callback
	    // does not return while the thread may still draw.
	    while (retry) {
	        try {
	            mThread.join();
	            retry = false;
	        } catch (InterruptedException e) {
	        }
	    }
	    
	    System.out.println("over!");
	}

}
