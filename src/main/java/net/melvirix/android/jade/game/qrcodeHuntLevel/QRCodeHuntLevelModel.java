/*
 * Holds the level's state and steps the marble physics. Only while the state is PLAYING, update
 * applies the tilt as acceleration, moves the marble and stops it at the walls. After construction
 * or reset, a caller must call setState(PLAYING), feed tilt and call update with elapsed
 * milliseconds. Score and state changes go out on the shared EventBus.
 */
package net.melvirix.android.jade.game.qrcodeHuntLevel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.google.common.base.Strings;

import java.io.File;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;

/**
 * A marble rolled by the device tilt inside the level, the 0..1 square.
 * Events: 1 = new score (Integer), 7 = new state, 8 = sound to play (Integer raw id).
 */
public class QRCodeHuntLevelModel {

    public enum State { WAITING, PLAYING, GAME_OVER }

    public static final float MARBLE_RADIUS = 0.05f;
    // Level units per s² for 1 m/s² of tilt: from rest, a full tilt (9.81) crosses the level in about 1 s.
    private static final float ACCELERATION = 0.2f;

    /**
     * Written by the caller and read on each update, scaled by ACCELERATION.
     */
    public final PointF tilt = new PointF();
    /**
     * The marble's centre in level units; it starts in the middle.
     */
    public final PointF position = new PointF();
    public final Bitmap levelBackground, marble;

    private final PointF mVelocity = new PointF();
    private final EventBus mEventBus = EventBus.getInstance();
    private State mState;
    private int mScore;
    private boolean mOnEdge;

    public QRCodeHuntLevelModel(Context context, QRCodeHuntLevelModule module){
        levelBackground = loadBitmap(context, module.levelBackground);
        marble = loadBitmap(context, module.marble);
        reset();
    }

    private static Bitmap loadBitmap(Context context, String id){
        // With no id there is no bitmap; a null bitmap makes the view draw a plain shape instead.
        if(Strings.isNullOrEmpty(id)){
            return null;
        }
        File f = ResourceLoader.downloadFileSync(context, ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(id)));
        // Null when no file is returned.
        return f == null ? null : BitmapFactory.decodeFile(f.getPath());
    }

    public void update(long ms){
        if(mState != State.PLAYING){
            return;
        }
        float dt = ms / 1000f;
        // Velocity changes first, then position moves with the new velocity. With tilt.x 9.81 and
        // 16 ms, velocity x grows by about 0.031 and, from rest, x moves about 0.0005.
        mVelocity.offset(tilt.x * ACCELERATION * dt, tilt.y * ACCELERATION * dt);
        position.offset(mVelocity.x * dt, mVelocity.y * dt);

        // The centre stays one radius from each wall, so the marble is fully inside. At x 0.97, x
        // is set to 0.95 and velocity x to 0, so the marble stops without bouncing.
        float min = MARBLE_RADIUS;
        float max = 1 - MARBLE_RADIUS;
        boolean edge = false;
        if(position.x <= min || position.x >= max){
            position.x = Math.min(Math.max(position.x, min), max);
            mVelocity.x = 0;
            edge = true;
        }
        if(position.y <= min || position.y >= max){
            position.y = Math.min(Math.max(position.y, min), max);
            mVelocity.y = 0;
            edge = true;
        }
        // One buzz per contact: the marble resting against the edge does not buzz again.
        if(edge && !mOnEdge){
            mEventBus.post(8, R.raw.penalty_buzzer);
        }
        mOnEdge = edge;
    }

    public void reset(){
        position.set(0.5f, 0.5f);
        mVelocity.set(0, 0);
        mOnEdge = false;
        mScore = 0;
        // Set directly, so reset posts no state event and no score event.
        mState = State.WAITING;
    }

    public void setState(State state){
        mState = state;
        // Posted even when the state is unchanged.
        mEventBus.post(7, state);
    }

    public void addPoints(int points){
        mScore += points;
        // Listeners get the running total, not the points just added.
        mEventBus.post(1, mScore);
    }
}
