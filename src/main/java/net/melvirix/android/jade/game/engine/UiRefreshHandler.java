/*
 * Runs the loop on the main looper, so update and invalidate happen on the UI thread; each tick
 * passes the milliseconds since the previous one.
 */
package net.melvirix.android.jade.game.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import net.melvirix.android.jade.ui.fragments.modules.GameModuleFragment;

// Frame loop (~16 ms) updating the game and redrawing its view; it ends while paused, start() restarts it.
public class UiRefreshHandler {

    private static final long FRAME = 16;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GameModuleFragment<?> mFragment;
    private View mView;
    private long mLast;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            // While paused, the tick is not posted again, so the loop ends until start runs.
            if(mFragment.getPaused()){
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Passes the elapsed time, not FRAME: about 16 ms, more if the main thread was busy.
            mFragment.update(now - mLast);
            mLast = now;
            if(mView != null){
                mView.invalidate();
            }
            mHandler.postDelayed(this, FRAME);
        }
    };

    public UiRefreshHandler(GameModuleFragment<?> fragment){
        mFragment = fragment;
    }

    public void start(View view){
        // Drops any pending tick, so repeated starts never run two loops.
        mHandler.removeCallbacks(mFrame);
        mView = view;
        // Reset so the first update gets about 16 ms, not the time spent stopped.
        mLast = SystemClock.uptimeMillis();
        mHandler.postDelayed(mFrame, FRAME);
    }

    public void stop(){
        mHandler.removeCallbacks(mFrame);
        mView = null;
    }
}
