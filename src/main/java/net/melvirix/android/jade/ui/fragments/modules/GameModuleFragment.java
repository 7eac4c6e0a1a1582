/*
 * Loads a game module in three passes: firstPassLoadOnUiThread runs on the main thread,
 * secondPassLoadOnBackgroundThread on a new thread, and finalPassLoadOnUiThread is posted back to
 * the main looper. Each step checks getDestroyed, so work stops once the fragment is gone.
 * Subclasses call onFinishedLoading when ready, after which onResume clears the pause flag that
 * onPause sets. startHandlers creates the UiRefreshHandler, and onDestroy stops it.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Handler;
import android.os.Looper;

import net.melvirix.android.jade.game.engine.UiRefreshHandler;
import net.melvirix.android.jade.models.Module;

public abstract class GameModuleFragment<T extends Module> extends ModuleFragment<T> {

    private UiRefreshHandler mUiRefreshHandler;
    private boolean mPaused = false;
    private boolean mLoaded = false;

    protected void loadGame(){
        firstPassLoadOnUiThread();

        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            if(!getDestroyed()){
                try {
                    secondPassLoadOnBackgroundThread();
                } catch(RuntimeException e) {
                    // The activity may be gone if the fragment was destroyed meanwhile.
                    if(!getDestroyed()){
                        throw e;
                    }
                }
            }
            main.post(() -> {
                // If the fragment was destroyed during the background pass, onDestroyHelper runs
                // here as well as from onDestroy, so subclasses must allow it to run twice.
                if(getDestroyed()){
                    // Undo what the background pass set up after the fragment was destroyed.
                    onDestroyHelper();
                }else{
                    finalPassLoadOnUiThread();
                }
            });
        }).start();
    }

    protected abstract void firstPassLoadOnUiThread();

    protected void secondPassLoadOnBackgroundThread() {}

    protected abstract void finalPassLoadOnUiThread();

    protected void onFinishedLoading(){
        mLoaded = true;
    }

    protected void startHandlers(){
        // Stopping the old handler first keeps two handlers from running at once.
        if(mUiRefreshHandler != null){
            mUiRefreshHandler.stop();
        }
        mUiRefreshHandler = new UiRefreshHandler(this);
    }

    protected void resume(){
        mPaused = false;
    }

    public UiRefreshHandler getUiRefreshHandler(){
        return mUiRefreshHandler;
    }

    public boolean getPaused(){
        return mPaused;
    }

    public void setPaused(boolean paused){
        mPaused = paused;
    }

    public abstract void update(float delta);

    protected void onDestroyHelper() {}

    @Override
    public void onResume(){
        super.onResume();
        // Until loading finishes the game stays paused, because resume only runs for a loaded
        // game.
        if(mLoaded){
            resume();
        }
    }

    @Override
    public void onPause(){
        mPaused = true;
        super.onPause();
    }

    @Override
    public void onDestroy(){
        if(mUiRefreshHandler != null){
            mUiRefreshHandler.stop();
        }
        onDestroyHelper();
        super.onDestroy();
    }
}
