/*
 * Loads the consecutive assets main0.png, main1.png and so on into bitmaps, reversing a byte-wise
 * XOR on each file, then draws them one at a time on the surface, scaled to keep their aspect
 * ratio. Each image is held at full opacity for a little over a second and then fades out over
 * about a second before the next one starts. After the last image the loop stops and the hosting
 * Main is asked to launch its target. The timing fields form a two-phase state machine that
 * resetPaintConfig() restarts and doDraw() advances once per frame.
 */
package com.braronia.dnasdw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainThread extends Thread {
    
	 // 用于绘图的Surface 
	private SurfaceHolder mSurfaceHolder = null;
	private Context mContext = null;
	// 游戏的当前状 
	private boolean mRun = false;	
	/**
	 * Set only after every image has been shown, so run() hands off to Main; a stop caused by the
	 * view leaves it false.
	 */
	private boolean mOver = false;	
	
	private Bitmap[] mBitmap;
	/**
	 * Index of the bitmap being drawn; reaching mBitmap.length ends the sequence.
	 */
	private int mIndex = 0;
	private Paint mPaint = null;
    private int mAlpha = 255;
    /**
     * Timestamp of the previous frame, used to measure the time between frames.
     */
    private long mMillis = 0;
    /**
     * Milliseconds spent in the current phase; zero also marks the start of a phase.
     */
    private long mShownMillis = 0;
    /**
     * False while an image is held, true while it fades.
     */
    private boolean mModifyAlpha = false;
    
    private Rect mDstRect;
    private Rect mSrcRect;

	/**
	 * 
	 * @param surfaceHolder
	 * @param context
	 */
	public MainThread(SurfaceHolder surfaceHolder, Context context) {
		mSurfaceHolder = surfaceHolder;
		mContext = context;
		
		mPaint = new Paint();
		
		// count the consecutive main<N>.png assets
		int count = 0;
		// Probing stops at the first missing index, so with main0, main1 and main3 the count is 2
		// and main3 is never loaded.
		for(int ii=0; ; ii++){
			String path = "main" + ii + ".png";
			try{
				mContext.getAssets().open(path).close();
			}catch(IOException e){
				break;
			}
			count++;
		}
		
		try{
		// With no image found, the exception is only printed and construction goes on with an
		// empty array.
		if(count < 1){
			throw new Exception("Missed File main0.png");
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		mBitmap = new Bitmap[count];
		for(int ii=0; ii<count; ii++){
			String path = "main" + ii + ".png";
	        byte[] buff = new byte[1024];
	        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	        InputStream in = null; 
	        try {
	            in = mContext.getAssets().open(path);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	
	        int len = 0;
	        
	        // Copies the whole asset into memory in 1024-byte chunks until read() returns -1.
	        do {
	            try {
	                len = in.read(buff);
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            
	            if (len == -1) {
	                break;
	            }
	            buffer.write(buff, 0, len);
	        } while(len != -1);
	        try {
	            in.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	
	        byte[] data = buffer.toByteArray();
	        
	        // assets are XOR-obfuscated with a repeating key
	        byte[] xor = "DNAsdw".getBytes();
	        // Byte i is XORed with key byte i % key length, so the key repeats along the data.
	        for (int i = 0; i < data.length; i++) { 
	        	data[i] ^= xor[i % xor.length]; 
	        }	
	        
	        mBitmap[ii] = BitmapFactory.decodeByteArray( data , 0, data.length);
	        
		}
	}



	 // 实际进行绘图 
	private void doDraw(Canvas canvas) {
		// This runs again after every resetPaintConfig(), so the layout is recomputed for the
		// current image and the frame clock restarts at each phase.
		if(mShownMillis==0){
			mDstRect = canvas.getClipBounds();
			mSrcRect = new Rect(0, 0, mBitmap[mIndex].getWidth(), mBitmap[mIndex].getHeight());
			float dstRatio = ((float)mDstRect.width()) / mDstRect.height();
			float srcRatio = ((float)mSrcRect.width()) / mSrcRect.height();
			// Wider image: fit the width and pad top and bottom; with a 1080x1920 canvas and a
			// 1000x1000 image the height is 1080, the padding is (1920-1080)/2=420, top 420 and
			// bottom 1500.
			if(srcRatio>dstRatio){
				int padding = (mDstRect.height() - (mDstRect.width()*mSrcRect.height()/mSrcRect.width())) / 2;
				int bottom = mDstRect.height() - padding;
				mDstRect.top = padding;
				mDstRect.bottom = bottom;
			}else if(srcRatio<dstRatio){
				int padding = (mDstRect.width() - (mDstRect.height()*mSrcRect.width()/mSrcRect.height()))/2;
				int right = mDstRect.width() - padding;
				mDstRect.left = padding;
				mDstRect.right = right;
			}
			
			mMillis = System.currentTimeMillis();
			
			this.resetPaintConfig();
		}
		mPaint.setAlpha(mAlpha);
		canvas.drawColor(0xFFFFFFFF);        // Always clear with white
        canvas.drawBitmap(mBitmap[mIndex], new Rect(0, 0, mBitmap[mIndex].getWidth(), mBitmap[mIndex].getHeight()), mDstRect, mPaint);
        System.out.println("left:0 righ:"+mBitmap[mIndex].getWidth()+" top:0 bottom:"+mBitmap[mIndex].getHeight());
              
        // Sleeps for whatever remains of 16 ms since the last frame, so frames come no faster than
        // about 60 per second.
        long millis = System.currentTimeMillis() - mMillis;
        if(millis<16){
        	try {
				sleep(16-millis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        long t = System.currentTimeMillis();
        millis = t - mMillis;
        mShownMillis += millis;
        if(mModifyAlpha){
        	// When the fade ends, advance to the next image, or mark the sequence over and stop
        	// the loop after the last one.
        	if(mShownMillis>1000){
        		mModifyAlpha = false;
        		mIndex++;
        		if(mIndex<mBitmap.length){
        			this.resetPaintConfig();
        		}else{
        			mOver = true;
        			this.setRunning(false);
        		}
        	}else{
        		// Linear fade: at 500 ms, 255*0.5 gives 127 and the alpha is 128.
        		mAlpha = 255 - (int)(255*mShownMillis/1000f);
        	}
        }else{
        	// After holding for 1000 ms, switch to fading; the reset gives the fade its own full
        	// second.
        	if(mShownMillis>1000){
        		mModifyAlpha = true;
        		this.resetPaintConfig();
        	}
        }
        mMillis = t;
	}
	
	/**
	 * Restores full opacity and zeroes the phase time, which makes the next doDraw() redo the
	 * layout and restart the clock.
	 */
	public void resetPaintConfig(){
		mAlpha = 255;
		mShownMillis = 0;
	}

	/**
	 * 游戏的主体部分：定时的画面刷新
	 */
	@Override
	public void run() {
	    while (mRun) {
	        Canvas c = null;
	        try {
	        	// 获取画布
	            c = mSurfaceHolder.lockCanvas();
	            synchronized (mSurfaceHolder) {
	            	// 绘图
	            	doDraw(c);
	            }
	        } finally {
	            // The finally block releases a locked canvas even when drawing throws.
	            if (c != null) {
	            	// 解锁画布
	                mSurfaceHolder.unlockCanvasAndPost(c);
	            }
	        }
	    }
	    
	    // Both a finished sequence and a stop from the view end the loop; only the first launches
	    // Main's target, and the cast needs the context to be a Main.
	    if(mOver){
	    	((Main)mContext).startActivity();
	    }

	}
	
	/**
	 * 
	 * @param b
	 */
	public void setRunning(boolean b) {
		mRun = b;
	}

}
