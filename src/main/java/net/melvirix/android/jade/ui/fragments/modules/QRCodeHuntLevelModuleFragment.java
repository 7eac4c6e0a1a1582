/*
 * Runs a timed QR code hunt game module, one turn per player. During a turn a tilt-driven game
 * model runs alongside the back camera's barcode detector, and each scanned code that matches one
 * still left in the module's list is removed and adds the module's reward to the model. After the
 * final loading pass, a turn goes start button, then countdown, then startTurn, then the
 * mUpdateTime ticker, then endTurn, and prepareTurn runs again after a pause until every player
 * has played. The last step either shows the multiplayer score screen or validates a solo score.
 * The handler's posted runnables and the code list guarded by mScanLock are the state that the
 * camera callbacks share with the turn cycle.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.camera.CameraSource;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker;
import net.melvirix.android.jade.camera.qrcode.BarcodeTrackerFactory;
import net.melvirix.android.jade.camera.qrcode.SafeQRCodeDetector;
import net.melvirix.android.jade.game.engine.Debug;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.qrcodeHuntLevel.QRCodeHuntLevelModel;
import net.melvirix.android.jade.game.qrcodeHuntLevel.QRCodeHuntLevelView;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class QRCodeHuntLevelModuleFragment extends GameModuleFragment<QRCodeHuntLevelModule> implements EventBus.EventBusListener, View.OnClickListener, BarcodeGraphicTracker.DetectionListener {

    private static final String TAG = QRCodeHuntLevelModuleFragment.class.getSimpleName();

    /**
     * Request code passed to the Play services error dialog when the vision dependencies are
     * unavailable.
     */
    private static final int REQUEST_GMS = 1111;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera permission
     * answer.
     */
    private static final int REQUEST_CAMERA = 2222;

    /**
     * Milliseconds between the big score appearing and loadNextModule in validate.
     */
    private static final int TRANSITION_DELAY = 1750;
    /**
     * Milliseconds showScore waits before playing the score sound and animating the big score
     * text.
     */
    private static final int SCORE_DELAY = 250;
    /**
     * Milliseconds between one turn's result message and the next prepareTurn call.
     */
    private static final int TURN_INTERVAL = 5000;
    /**
     * Length of the pre-turn countdown in milliseconds.
     */
    private static final int COUNTDOWN = 3000;
    /**
     * Bundle key used both by newInstance's arguments and by the saved instance state, so either
     * source restores the player count.
     */
    private static final String STATE_PLAYERS = "players";
    /**
     * Bounds for the timer tick spacing in milliseconds: mUpdateTime eases the interval from the
     * maximum toward the minimum as the turn runs.
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;

    /**
     * Wall-clock start of the running turn; mUpdateTime treats zero as no active turn and sets it
     * back to zero when time runs out.
     */
    private long mStartTime = 0;
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    /**
     * Set once the start button is pressed; canGoBack reads it to block leaving a multiplayer
     * module mid-game.
     */
    private boolean mGameStarted = false;
    /**
     * Wall-clock end of the countdown; zero means no countdown is running.
     */
    private long mEndTime = 0;

    /**
     * Stays true after the first validate call, so a second call skips reporting and only moves
     * on.
     */
    private boolean mValidated;

    /**
     * Number of turns to play; mScores is sized from it once in onCreate.
     */
    private int mPlayers = 0;
    private int mCurrentPlayerIndex = 0;
    /**
     * Latest score delivered by the event bus for the current turn.
     */
    private int mCurrentScore = 0;

    private TextView mBigScore;

    private ScoreTextAnimator mScoreAnimator;

    /**
     * Final score of each player, indexed by mCurrentPlayerIndex and written in endTurn.
     */
    private int [] mScores;

    private EventBus mEventBus;
    private QRCodeHuntLevelModel mGameModel;
    private QRCodeHuntLevelView mGameView;
    private TiltListener mTiltListener;
    private ProgressBar mProgress;

    private TextView tvScore;
    private View mTimerView;

    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private ViewGroup mContainer;
    private FloatingActionButton mStartButton;
    private FloatingActionButton mFabTorch;
    private ClickMeAnimator mFabStartAnimator;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private CameraSource mCameraSource;

    /**
     * Primary-strength collator used to compare scanned text with expected codes.
     */
    private Collator mCollator = null;
    /**
     * Codes not yet found in the current turn; null outside a turn. Reads and writes happen under
     * mScanLock.
     */
    private ArrayList<String> mQRCodes = null;
    /**
     * mTotal is the number of codes at turn start and mCounter the number found so far; the turn
     * ends early when they meet.
     */
    private int mTotal = 0;
    private int mCounter = 0;
    /**
     * Guards mQRCodes between endTurn clearing it and queued barcode checks reading it.
     */
    private final Object mScanLock = new Object();

    /**
     * Single-player factory: delegates with a player count of one.
     */
    public static ModuleFragment newInstance(String sid, String mid){
        return newInstance(sid, mid, 1);
    }

    /**
     * Stores the scenario id, module id and player count as arguments; onCreate reads the count
     * back under the same "players" key.
     */
    public static ModuleFragment newInstance(String sid, String mid, int players){
        ModuleFragment f = new QRCodeHuntLevelModuleFragment();
        Bundle bundle = new Bundle();
        bundle.putString("scenario", sid);
        bundle.putString("module", mid);
        bundle.putInt("players", players);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Restores the player count, preferring saved state over the creation arguments, then
     * allocates one score slot per player. With no saved state and no arguments the count stays
     * zero and mScores is empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            if(savedInstanceState.containsKey(STATE_PLAYERS)){
                mPlayers = savedInstanceState.getInt(STATE_PLAYERS);
            }
        }else if(getArguments() != null) {
            if(getArguments().containsKey(STATE_PLAYERS)){
                mPlayers = getArguments().getInt(STATE_PLAYERS);
            }
        }

        mEventBus = EventBus.getInstance();

        mScores = new int[mPlayers];
    }

    /**
     * Saves the player count so a recreated fragment keeps the same number of turns and score
     * slots.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PLAYERS, mPlayers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qrcode_hunt_level_module, container, false);
    }

    /**
     * Binds views, wires the start and torch buttons, creates the tilt listener and loads the
     * sounds, and only then returns early when no module is set. Without a module, the collator,
     * the camera, the time limit default and game loading are all skipped.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mContainer = view.findViewById(R.id.container);

        mStartButton = view.findViewById(R.id.fab_start);

        mFabTorch = view.findViewById(R.id.fab_torch);

        mPreview = view.findViewById(R.id.camera_preview);
        mGraphicOverlay = view.findViewById(R.id.graphic_overlay);

        mGameView = view.findViewById(R.id.game);
        mProgress = view.findViewById(android.R.id.progress);

        tvScore = view.findViewById(R.id.score);

        mTimerView = view.findViewById(R.id.timer);
        mTimerText = view.findViewById(R.id.timer_text);
        mTimerCircle = view.findViewById(R.id.timer_circle);

        mBigScore = view.findViewById(R.id.big_score);

        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mFabStartAnimator = new ClickMeAnimator(mStartButton);
        
        mStartButton.setOnClickListener(this);

        mFabTorch.setOnClickListener(this);

        mTiltListener = new TiltListener(getActivity());

        soundPlayer.loadSound(R.raw.countdown);
        soundPlayer.loadSound(R.raw.score_ring);
        soundPlayer.loadSound(R.raw.level_module_score_ring);
        soundPlayer.loadSound(R.raw.penalty_buzzer);

        if(module == null){
            return;
        }

        // PRIMARY strength makes the comparison ignore case and accent differences, so a scanned
        // "abc" matches an expected "ABC".
        mCollator = Collator.getInstance();
        mCollator.setStrength(Collator.PRIMARY);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        // The camera source is only built once permission exists. Otherwise
        // onRequestPermissionsResult or onResume builds it after a grant.
        if (PermissionUtils.checkCameraPermission(getActivity())) {
            createCameraSource();
        }

        // If no countdown timer is defined, use default value
        if(module.timeLimit <= 0){
            module.timeLimit = 10;
        }

        // Test mode switches on the engine's debug drawing of positions and collision boxes.
        Debug.DRAW_POSITIONS = module.testMode;
        Debug.DRAW_COLLISION_BOXES = module.testMode;
        
        updateScore();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadGame();
            }
        });

        applyTheme();
    }

    /**
     * Checks the camera permission again each time the fragment resumes. When the permission is
     * present, it builds the camera source if none exists (for example after an earlier start
     * failure nulled it), then starts the preview.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        // A permission check runs on every resume, so a permission revoked in settings is asked
        // for again.
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        } else {
            if (mCameraSource == null && module != null) {
                createCameraSource();
            }
            startCameraSource();
        }
    }

    /**
     * Applies the shared theme to the score card, its text, the progress bar, both buttons, the
     * timer views and the big score text.
     */
    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.score_card));
        Theme.getInstance().applyForCardviewText(tvScore);
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mStartButton);
        Theme.getInstance().applyPrimary(mFabTorch);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyAccent(mBigScore);
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        if (mPreview != null) {
            mPreview.stop();
        }
        super.onPause();
    }

    /**
     * Starts the UI refresh handler on the game view after the base class resumes.
     */
    @Override
    protected void resume(){
        super.resume();

        if(getUiRefreshHandler() != null) {
            getUiRefreshHandler().start(mGameView);
        }
    }

    /**
     * Releases the camera preview and the start button animation before the view hierarchy goes
     * away.
     */
    @Override
    public void onDestroyView() {
        if (mPreview != null) {
            mPreview.release();
        }
        if(mFabStartAnimator != null){
            mFabStartAnimator.release();
        }
        super.onDestroyView();
    }

    /**
     * Stops accelerometer updates first, so no tilt reaches a model being detached, then unlinks
     * the view from the model and drops the model.
     */
    @Override
    protected void onDestroyHelper(){
        if(mTiltListener != null){
            mTiltListener.deactivate();
        }
        if(mGameView != null){
            mGameView.setModel(null);
        }

        mGameModel = null;
    }

    /**
     * Advances the game model by the frame delta, truncated to a long, only while the module is
     * not paused and a model exists.
     */
    @Override
    public void update(float delta){
        if(!getPaused() && mGameModel != null){
            mGameModel.update((long) delta);
        }
    }

    /**
     * Shows the progress bar while loading runs.
     */
    @Override
    protected void firstPassLoadOnUiThread() {
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Runs off the UI thread, so the synchronous downloads of the background, music, level
     * background and marble assets block only this pass; each empty path is skipped. It then makes
     * this fragment the only event bus listener, builds the model, attaches it to the view and
     * starts feeding accelerometer tilt into the model.
     */
    @Override
    protected void secondPassLoadOnBackgroundThread() {
        super.secondPassLoadOnBackgroundThread();
        if(!Strings.isNullOrEmpty(module.background)){
            ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.background)));
        }
        if(!Strings.isNullOrEmpty(module.music)){
            ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.music)));
        }
        if(!Strings.isNullOrEmpty(module.levelBackground)){
            ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.levelBackground)));
        }
        if(!Strings.isNullOrEmpty(module.marble)){
            ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.marble)));
        }

        mEventBus.clearListeners();
        mEventBus.register(this);

        mGameModel = new QRCodeHuntLevelModel(getActivity().getApplicationContext(), module);
        mGameView.setModel(mGameModel);

        // The callback checks the model for null because onDestroyHelper sets it to null.
        mTiltListener.setOnTiltListener(new OnTiltListener() {
            @Override
            public void onTilt(float x, float y) {
                if(mGameModel != null){
                    mGameModel.tilt.set(x, y);
                }
            }
        });
        if(mTiltListener != null) {
            mTiltListener.activate();
        }
    }

    /**
     * Finishes loading, hides the progress bar, resets to the first player, starts the handlers
     * and the refresh loop, then prepares the first turn.
     */
    @Override
    protected void finalPassLoadOnUiThread() {
        onFinishedLoading();
        mProgress.setVisibility(View.GONE);
        mCurrentPlayerIndex = 0;
        startHandlers();
        resume();

        prepareTurn();
    }

    /**
     * Runs between turns. It stops detection and hides the overlay so scans in this gap are
     * ignored, and resets the model. While players remain, it zeroes the score and shows the start
     * button with a prompt naming the player 1-based. After the last turn, it clears all pending
     * callbacks and finishes the module.
     */
    private void prepareTurn(){
        if(mCameraSource != null){
            mCameraSource.stopDetector();
        }

        if(mGraphicOverlay != null){
            mGraphicOverlay.setVisibility(View.GONE);
        }

        if(mGameModel != null){
            mGameModel.reset();
        }

        if(mCurrentPlayerIndex < mPlayers) {
            mCurrentScore = 0;

            updateScore();

            if (module.multiplayer) {
                tvScore.setText(getString(R.string.multiplayer_module_message_player_prepare_yourself, mCurrentPlayerIndex + 1));
            } else {
                tvScore.setText(R.string.multiplayer_module_message_solo_prepare_yourself);
            }

            mTimerView.setVisibility(View.INVISIBLE);

            mStartButton.show();
            if(mFabStartAnimator != null) {
                mFabStartAnimator.start();
            }
        }else{
            if(handler != null){
                handler.removeCallbacksAndMessages(null);
            }

            // Multiplayer score: average player score over objective, times points, clamped.
            // Example: scores {6, 4}, objective 10, points 100 give average 5, ratio 0.5, module
            // score 50.
            if(module.multiplayer) {
                float gs = 0;

                for (int i = 0; i < mScores.length; i++) {
                    gs += mScores[i];
                }

                float gp = gs / mScores.length;
                gp /= module.objective;

                module.maxScore = module.points;
                module.score = (int) (gp * module.maxScore);
                module.score = Math.min(Math.max(module.score, 0), module.maxScore);

                // Sound and audio players are released before leaving for the score screen, which
                // replaces this fragment's container.
                releaseSoundPlayer();
                releaseAudioPlayer();

                SessionProvider.reportModuleScoreEvent(module);

                try {
                    // commitAllowingStateLoss lets the replacement commit even when the delayed
                    // call arrives after state was saved.
                    getFragmentManager().beginTransaction().replace(R.id.container, MultiplayerModuleScoreFragment.newInstance(scenarioId, moduleId, mScores)).addToBackStack(null).commitAllowingStateLoss();
                } catch(Exception e) {
                    Log.e(TAG, "Error loading module fragment", e);
                }
            }else{
                validate();
            }
        }
    }

    //-----------------------------------------------------------------------
    // First method called when the game starts, displays a tutorial instruction
    // before launching the start countdown.
    //-----------------------------------------------------------------------
    private void launchStartTimer(){

        // Shows the module's markdown instruction during the countdown, or a generic ready message
        // when none is set.
        if(!Strings.isNullOrEmpty(module.instruction)){
            MarkdownUtils.applyMarkdown(tvScore, module.instruction);
        }else{
            tvScore.setText(R.string.game_module_message_ready);
        }

        mStartButton.hide();

        mGameStarted = true;

        mTimerCircle.setTimerMode(true);
        mTimerCircle.setIntervalTime(COUNTDOWN);
        mTimerCircle.setPassedTime(0, true);

        mTimerText.setTime(COUNTDOWN, false, true);
        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);

        mTimerView.setVisibility(View.VISIBLE);

        // The countdown end is absolute wall time, so mUpdateStartTimer's text stays correct even
        // if its 25 ms ticks are delayed.
        mEndTime = System.currentTimeMillis() + COUNTDOWN;

        mTimerCircle.startIntervalAnimation();

        if(handler != null) {
            handler.post(mUpdateStartTimer);
        }

        playSound(R.raw.countdown);
    }

    /**
     * Starts a player's turn. It copies the expected codes into a fresh list, so removals never
     * touch module.codes, and sets the turn timer to the time limit. It then starts the ticker,
     * turns on detection and the overlay, and puts the model into PLAYING. Music loads
     * asynchronously and plays looped under a key that endTurn stops.
     */
    private void startTurn(){

        updateScore();

        mQRCodes = new ArrayList<String>();

        if (module != null && module.codes != null) {
            mQRCodes.addAll((ArrayList<String>) module.codes.clone());
        }

        // With an empty code list mTotal is zero and no scan can match, so such a turn only ends
        // by timeout.
        mCounter = 0;
        mTotal = mQRCodes.size();

        mStartTime = System.currentTimeMillis();

        mTimerCircle.setTimerMode(true);
        mTimerCircle.setIntervalTime(module.timeLimit * 1000);
        mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);

        mTimerText.setTime(module.timeLimit * 1000, false, true);
        mTimerCircle.startIntervalAnimation();

        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);

        mStartButton.hide();

        mTimerView.setVisibility(View.VISIBLE);

        if(handler != null) {
            handler.postDelayed(mUpdateTime, 0);
        }

        if(mCameraSource != null){
            mCameraSource.startDetector();
        }

        if(mGraphicOverlay != null){
            mGraphicOverlay.setVisibility(View.VISIBLE);
        }

        if(mGameModel != null){
            mGameModel.reset();
            mGameModel.setState(QRCodeHuntLevelModel.State.PLAYING);
        }

        if(!Strings.isNullOrEmpty(module.music)){
            
            String musicPath = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.music));
            
            // The callback plays the track only when the download produced a file; playback errors
            // are logged and the turn continues silently.
            ResourceLoader.downloadFile(getActivity(), musicPath).setCallback(new FutureCallback<File>() {
               @Override
               public void onCompleted(Exception e, File mp3) {
                   if(mp3 != null) {
                       try {
                           audioPlayer.playTrack("ambiance_music", Uri.fromFile(mp3), true);
                       } catch (Exception ex) {
                           Log.e(TAG, "Error loading music", ex);
                       }
                   }
               }
            });
        }
    }

    /**
     * Closes a turn, either on timeout from mUpdateTime or when checkBarcode finds the last code.
     * It stops the ticker and detection, stores the player's score, shows a rating, and schedules
     * prepareTurn after TURN_INTERVAL.
     */
    private void endTurn(){
        handler.removeCallbacks(mUpdateTime);

        int score = mCurrentScore;

        if(mGameModel != null) {
            mGameModel.reset();
        }

        // Stop camera detection; a check still queued then finds no codes
        if(mCameraSource != null){
            mCameraSource.stopDetector();
        }

        // Clearing the list under the lock makes any barcode check still queued on the handler
        // return without counting.
        synchronized (mScanLock){
            mQRCodes = null;
        }

        if(mGraphicOverlay != null){
            mGraphicOverlay.setVisibility(View.GONE);
        }

        if(audioPlayer != null){
            audioPlayer.stop("ambiance_music");
        }

        playSound(R.raw.buzzer);

        VibrationUtil.vibratePattern(getActivity(), 0, 100);

        mScores[mCurrentPlayerIndex] = score;

        // Rating uses score over objective, with the objective floored at 1 so zero cannot divide.
        // Example: objective 8 and score 6 give 0.75, rated good; score 2 gives 0.25, rated bad.
        float effort = (float) score / Math.max(module.objective, 1);
        int msg = R.string.multiplayer_module_result_bad;

        if(effort >= 1){
            msg = R.string.multiplayer_module_result_perfect;
        }else if(effort >= 0.75){
            msg = R.string.multiplayer_module_result_good;
        }else if(effort >= 0.33){
            msg = R.string.multiplayer_module_result_average;
        }

        tvScore.setText(msg);

        // Advancing the index here is what lets the delayed prepareTurn either start the next
        // player or finish the module.
        mCurrentPlayerIndex++;

        if(handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepareTurn();
                }
            }, TURN_INTERVAL);
        }
    }

    /**
     * The torch button toggles the flash. The start button stops its pulsing animation and begins
     * the countdown.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.fab_torch){
            toggleTorch();
        }else if(view.getId() == R.id.fab_start){
            if(mFabStartAnimator != null) {
                mFabStartAnimator.stop();
            }
            launchStartTimer();
        }
    }

    /**
     * Handle events received from the eventBus
     * Updates the score text on a score update and plays requested sounds
     * @param eventType event type
     * @param data event payload
     */
    @Override
    public void onEventReceived(int eventType, Object data){
        // Events arriving after destruction are dropped, since the handlers below touch the
        // activity and views.
        if(getDestroyed()){
            return;
        }
        // Type 1 carries the current score as an int; the text update is sent to the UI thread
        // with runOnUiThread. Type 8 carries a sound resource id to play.
        if(eventType == 1){
            mCurrentScore = (int) data;
            getActivity().runOnUiThread(() -> updateScore());

        }else if(eventType == 8){
            playSound((int) data);

        }else if(eventType == 7){
            QRCodeHuntLevelModel.State state = (QRCodeHuntLevelModel.State) data;

            if(state != QRCodeHuntLevelModel.State.WAITING){
                switch(state){
                    case GAME_OVER:
                        break;
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    // Score management
    //-----------------------------------------------------------------------
    private void validate(){
        setPaused(true);

        if(mGameModel != null) {
            mGameModel.setState(QRCodeHuntLevelModel.State.GAME_OVER);
        }

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Already validated
        if(mValidated){
            loadNextModule();
            return;
        }

        mValidated = true;

        // Solo score: the first player's score, floored at 0, over objective, times points, capped
        // at points. Example: 15 of objective 20 with 100 points gives 75; 30 would give 150,
        // capped to 100.
        float gp = Math.max(mScores[0], 0);

        module.maxScore = module.points;
        module.score = (int) ((gp / module.objective) * module.points);
        module.score = Math.min(module.score, module.maxScore);

        SessionProvider.reportModuleScoreEvent(module);

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        showScore(module.score);

        if(handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextModule();
                }
            }, TRANSITION_DELAY);
        }
    }

    /**
     * Shows mCurrentScore in the small score text.
     */
    private void updateScore(){
        tvScore.setText(getString(R.string.game_module_score_template, mCurrentScore));
    }

    /**
     * After SCORE_DELAY, animates the big score with a ring sound when positive; zero or less
     * shows the wasted message with the buzzer.
     */
    private void showScore(final int score){
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String text = getString(R.string.module_score_wasted);
                int scoreSound = R.raw.buzzer;

                if(score > 0){
                    text = getString(R.string.module_score_template, score);
                    scoreSound = R.raw.score_ring;
                }

                playSound(scoreSound);
                mScoreAnimator.start(text);
            }
        }, SCORE_DELAY);
    }

    //-----------------------------------------------------------------------
    // Camera management
    //-----------------------------------------------------------------------

    /**
     * Toggles the camera torch
     */
    private void toggleTorch() {

        if (mCameraSource == null) {
            return;
        }

        // Any mode other than the torch switches the torch on.
        if(Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())){
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

        }else{
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }

        updateFlashButton();
    }

    /**
     * Updates the torch button icon
     */
    private void updateFlashButton() {
        if(Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())) {
            mFabTorch.setImageResource(R.drawable.ic_flash_on);
        }else{
            mFabTorch.setImageResource(R.drawable.ic_flash_off);
        }
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        boolean hasCameraPermission = PermissionUtils.checkCameraPermission(getActivity());
        if (hasCameraPermission) {
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            Snackbar.make(mContainer, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        }
                    })
                    .show();
        }else{
            Snackbar.make(mContainer, R.string.permission_camera_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //Open the specific App Info page:
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package URI targets the details page of this app rather than the
                            // generic settings list.
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .show();
        }
    }

    /**
     * For each granted entry of a camera request, it builds and starts the camera source. Other
     * request codes go to the base class. Afterwards, a still-missing permission triggers the
     * snackbar prompt again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == REQUEST_CAMERA) {

            for (int position = 0; position < permissions.length; position++) {
                if (grantResults[position] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Camera permission denied");

                } else {
                    //Create the camera source
                    createCameraSource();

                    //Start Camera Preview
                    startCameraSource();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        }
    }
    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    protected void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, REQUEST_GMS);
            dlg.show();
        }
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Builds the QR detector and camera source. The tracker factory gets this fragment as its
     * detection listener, so every new or updated barcode reaches checkBarcode. A
     * not-yet-operational detector only logs, and so does low storage.
     */
    private void createCameraSource() {
        Context context = getActivity().getApplicationContext();

        //Setup safe QRcode detector
        SafeQRCodeDetector qDetector = new SafeQRCodeDetector(context);

        //Create the barcode graphic and inject it with the graphic overlay into the tracker factory
        BarcodeGraphic qGraphic = new BarcodeGraphic(mGraphicOverlay, Theme.getInstance().colorError);

        BarcodeTrackerFactory factory = new BarcodeTrackerFactory(this, mGraphicOverlay, qGraphic);

        qDetector.setProcessor(new MultiProcessor.Builder<Barcode>(factory).build());

        if(!qDetector.isOperational()) {

            // Note: The first time that an app using a Vision API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or face.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the sticky low-storage broadcast when one is
            // active, which marks the device as low on storage.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Log.w(TAG, "Low storage error");
            }
        }

        // Creates the back camera source; detection stays stopped until a turn starts.
        mCameraSource = new CameraSource.Builder(context, qDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedPictureSize(2048, 1536)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();

        // Detection starts stopped and the overlay hidden; only startTurn turns them on, so codes
        // scanned before a turn are ignored.
        mCameraSource.stopDetector();

        if(mGraphicOverlay != null){
            mGraphicOverlay.setVisibility(View.GONE);
        }

        updateFlashButton();
    }

    /**
     * A newly seen barcode and an updated one go through the same check.
     */
    @Override
    public void onDetectNewItem(int id, Barcode item, BarcodeGraphic graphic) {
        checkBarcode(item, graphic);
    }

    @Override
    public void onDetectUpdate(Detector.Detections<Barcode> detections, final Barcode item, BarcodeGraphic graphic) {
        checkBarcode(item, graphic);
    }

    /**
     * Posts the match to the handler, so counting and UI changes run on that handler's thread
     * rather than in the detector callback. Under the lock, the first expected code equal to the
     * scan, both trimmed and compared by the collator, is removed. Repeat scans of a counted code
     * therefore do not count again. A match recolours the graphic, plays a ring, counts, and adds
     * a positive reward. The last match ends the turn early.
     */
    private void checkBarcode(Barcode item, final BarcodeGraphic graphic){
        if(handler == null){
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean correct = false;

                synchronized (mScanLock){
                    if(mQRCodes == null){
                        return;
                    }

                    for(Iterator<String> it = mQRCodes.iterator(); it.hasNext();){
                        String s = it.next();
                        if(mCollator.compare(s.trim(), item.rawValue.trim()) == 0){
                            correct = true;
                            it.remove();
                            break;
                        }
                    }
                }

                if(correct) {
                    graphic.setColor(Theme.getInstance().colorConfirm);

                    playSound(R.raw.level_module_score_ring);

                    mCounter++;

                    if(mGameModel != null) {
                        if(module.reward > 0) {
                            mGameModel.addPoints(module.reward);
                        }
                    }

                    if(mCounter >= mTotal) {
                        if(handler != null) {
                            handler.removeCallbacks(mUpdateTime);
                        }
                        endTurn();
                    }
                }else{
                    graphic.setColor(Theme.getInstance().colorError);
                }
            }
        });

    }

    /**
     * Nothing happens when a tracked barcode leaves the frame.
     */
    @Override
    public void onDetectMissing(Detector.Detections<Barcode> detections, BarcodeGraphic graphic) {

    }

    //-----------------------------------------------------------------------
    // Updates
    //-----------------------------------------------------------------------

    private Runnable mUpdateStartTimer = new Runnable() {
        @Override
        public void run() {
            if(mEndTime > 0){
                long timeToGo = mEndTime - System.currentTimeMillis();

                if(timeToGo > 0){
                    if(mTimerText != null) {
                        mTimerText.setTime(timeToGo, false, true);
                    }
                }else{
                    mEndTime = 0;
                    if(mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }

                    startTurn();
                    return;
                }
            }

            if(handler != null) {
                handler.postDelayed(this, 25);
            }
        }
    };

    /**
     * Turn ticker, reposted every 25 ms. Example with a 30 s limit: at 25000 ms elapsed, 5000 ms
     * remain, so the under-10-second time display is used. At 0 it calls endTurn and stops
     * reposting.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if(mStartTime > 0 && module != null && module.timeLimit > 0){

                long time = System.currentTimeMillis();

                long elapsed = time - mStartTime;
                long timeToGo = (module.timeLimit * 1000) - elapsed;

                // The easing gets elapsed time, start 2000, change -1800 and the limit in ms, so
                // the tick spacing moves from BEEP_INTERVAL_MAX toward BEEP_INTERVAL_MIN over the
                // turn.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, module.timeLimit * 1000);

                if(timeToGo > 10000) {
                    if(mTimerText != null) {
                        mTimerText.setTime(timeToGo, false, true);
                    }

                }else if(timeToGo <= 0){
                    mStartTime = 0;
                    if(mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    endTurn();
                    return;

                }else{
                    if(mTimerText != null) {
                        mTimerText.setTime(timeToGo, true, true);
                    }
                }

                // The first tick plays at once when no beep has been played; later ticks wait
                // until the current interval has passed since the last one.
                if(mLastBeep == 0 || mLastBeep + mBeepInterval <= time) {
                    mLastBeep = time;
                    playSound(R.raw.timer_tick);
                }

            }

            if(handler != null) {
                handler.postDelayed(this, 25);
            }
        }
    };

    /**
     * In multiplayer, going back is allowed only before the start button is first pressed;
     * otherwise this override always returns false.
     */
    @Override
    public boolean canGoBack() {
        if(module != null && module.multiplayer){
            // Cannot go back during play
            return !mGameStarted;
        }

        return false;
    }

    /**
     * Turns accelerometer readings into x and y tilt in screen coordinates and passes them to the
     * registered OnTiltListener. Events reach it only between activate and deactivate.
     */
    public static class TiltListener implements SensorEventListener {

        private OnTiltListener mTiltListener;

        private int mRotation;
        private Activity mActivity;

        private SensorManager mSensorManager;

        public TiltListener(Activity activity){
            mActivity = activity;
            mRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        }

        public void setOnTiltListener(OnTiltListener l){
            mTiltListener = l;
        }

        /**
         * Registers for accelerometer events at game rate; it throws UnsupportedOperationException
         * when the system returns no sensor manager.
         */
        public void activate(){
            mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                throw new UnsupportedOperationException("Sensors not supported");
            }

            Sensor s = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
        }

        /**
         * Unregisters and clears the manager, so a repeated call does nothing.
         */
        public void deactivate(){
            if(mSensorManager != null){
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
            }
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            if (sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
                return;

            // Rotation is read again on every event, so turning the device changes the axis
            // mapping right away.
            if(mActivity != null) {
                mRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
            }

            float x = 0;
            float y = 0;

            // Swaps and negates the raw axes according to display rotation. Example: at
            // ROTATION_90, x takes the raw y value and y the raw x value. An unrecognised rotation
            // leaves both at 0.
            if(mRotation == Surface.ROTATION_0) {
                x = -sensorEvent.values[0];
                y = sensorEvent.values[1];
            }else if(mRotation == Surface.ROTATION_90) {
                x = sensorEvent.values[1];
                y = sensorEvent.values[0];
            }else if(mRotation == Surface.ROTATION_180) {
                x = sensorEvent.values[0];
                y = -sensorEvent.values[1];
            }else if(mRotation == Surface.ROTATION_270) {
                x = -sensorEvent.values[1];
                y = -sensorEvent.values[0];
            }

            if(mTiltListener != null){
                mTiltListener.onTilt(x, y);
            }
        }

        /**
         * Accuracy changes are ignored.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Callback receiving tilt already mapped to the current screen orientation.
     */
    public interface OnTiltListener {
        void onTilt(float x, float y);
    }
}
