/*
 * Runs a QR code hunt in which the user points the back camera at codes and each code matching an
 * entry of the module's list counts once. Camera frames feed a detector whose tracker factory
 * reports to onDetectNewItem and onDetectUpdate. checkBarcode posts the comparison to handler,
 * where a match is removed from a working copy of the list, the counter rises and detection pauses
 * for RESET_DELAY; finding the last code calls validate. mScanLock and mCodeValidated are shared
 * between the detector callbacks and the runnables posted to handler. With a time limit,
 * mUpdateTime ticks every 25 ms, beeps faster as time runs out and calls validate at zero.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.camera.CameraSource;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker;
import net.melvirix.android.jade.camera.qrcode.BarcodeTrackerFactory;
import net.melvirix.android.jade.camera.qrcode.SafeQRCodeDetector;
import net.melvirix.android.jade.models.modules.QRCodeHuntModule;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * Module screen that acts as the click listener for its buttons and as the detection listener for
 * every barcode tracker it creates.
 */
public class QRCodeHuntModuleFragment extends ModuleFragment<QRCodeHuntModule> implements View.OnClickListener, BarcodeGraphicTracker.DetectionListener {

   private static final String TAG = QRCodeHuntModuleFragment.class.getSimpleName();
   /**
    * Bundle key for the start time, so a recreated fragment keeps counting from the original start
    * instead of restarting the timer.
    */
   private static final String STATE_START_TIME = "start_time";
   /**
    * Delay in milliseconds shared by three runnables: hiding the wrong-code message, restarting
    * the detector after a match, and re-enabling wrong-code vibrations.
    */
   private static final int RESET_DELAY = 3000;
   /**
    * Milliseconds between showing the score and calling loadNextModule.
    */
   private static final int TRANSITION_DELAY = 1750;
   private static final int SCORE_DELAY = 250;
   /**
    * The tick interval starts at BEEP_INTERVAL_MAX (2000 ms) and is eased toward BEEP_INTERVAL_MIN
    * (200 ms) over the whole time limit.
    */
   private static final int BEEP_INTERVAL_MAX = 2000;
   private static final int BEEP_INTERVAL_MIN = 200;

   private ViewGroup mContainer;
   private CameraSourcePreview mPreview;
   protected GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
   private CardView instructionCard, messageCard;
   private TextView tvInstruction, tvMessage;
   private CountingTimerView mTimerText;
   private CircleTimerView mTimerCircle;
   private FloatingActionButton mFabTorch, mFabContinue;
   private TextView mBigScore;
   private ScoreTextAnimator mScoreAnimator;
   private View mModuleConfirmation;

   /**
    * Zero means unset; onCreate replaces it with the current time or with the saved value.
    */
   private long mStartTime = 0;
   /**
    * mTotal is the number of codes at start; mCounter counts codes found so far.
    */
   private int mTotal = 0;
   private int mCounter = 0;
   /**
    * Zero means no tick has played yet, so the first mUpdateTime run ticks at once.
    */
   private long mLastBeep = 0;
   private long mBeepInterval = BEEP_INTERVAL_MAX;
   private Easing mBeepEasing = new Linear();

   /**
    * Compares scanned text with expected codes; its strength is set in onViewCreated.
    */
   private Collator mCollator = null;
   /**
    * Working copy of the module's codes; each match is removed, so the same code cannot be counted
    * twice.
    */
   private ArrayList<String> mQRCodes = null;

   // Whether wrong-code vibrations are paused / whether current scan has been validated
   private Boolean mVibrationsDisabled = false, mCodeValidated = false;

   /**
    * Guards the scan of mQRCodes and the mCodeValidated checks made from the detector callbacks
    * and the handler runnable.
    */
   private final Object mScanLock = new Object();

   /**
    * Set by the first validate call, which scores the module; any later call goes straight to the
    * next module.
    */
   private boolean mValidated;

   private CameraSource mCameraSource;

   private static final int REQUEST_GMS = 1111;
   private static final int REQUEST_CAMERA = 2222;

   /**
    * Stores the scenario and module identifiers in the fragment arguments under the keys
    * "scenario" and "module".
    */
   public static ModuleFragment newInstance(String scenario, String module) {
      QRCodeHuntModuleFragment fragment = new QRCodeHuntModuleFragment();
      Bundle bundle = new Bundle();
      bundle.putString("scenario", scenario);
      bundle.putString("module", module);
      fragment.setArguments(bundle);

      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Restores the saved start time, so the elapsed time keeps running across recreation.
      if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
         mStartTime = savedInstanceState.getLong(STATE_START_TIME);
      }

      // On a first creation, or when the saved value was zero, the clock starts now.
      if(mStartTime == 0) {
         mStartTime = System.currentTimeMillis();
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putLong(STATE_START_TIME, mStartTime);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_qrcode_hunt_module, parent, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      mContainer = view.findViewById(R.id.container);
      mPreview = view.findViewById(R.id.camera_preview);
      mGraphicOverlay = view.findViewById(R.id.graphic_overlay);
      instructionCard = view.findViewById(R.id.instruction_card);
      tvInstruction = view.findViewById(R.id.instruction);
      mTimerText = view.findViewById(R.id.timer_text);
      mTimerCircle = view.findViewById(R.id.timer_circle);
      messageCard = view.findViewById(R.id.message_card);
      tvMessage = view.findViewById(R.id.message);
      mFabTorch = view.findViewById(R.id.fab_torch);
      mFabContinue = view.findViewById(R.id.fab_continue);
      mModuleConfirmation = view.findViewById(R.id.module_confirmation);

      mBigScore = view.findViewById(R.id.big_score);
      mScoreAnimator = new ScoreTextAnimator(mBigScore);
      mFabTorch.setOnClickListener(this);
      mFabContinue.setOnClickListener(this);
      mModuleConfirmation.setOnClickListener(this);
      view.findViewById(R.id.fab_confirm).setOnClickListener(this);
      view.findViewById(R.id.fab_cancel).setOnClickListener(this);

      // Without a module, the listeners are set, but the codes, timer, camera and theme are left
      // untouched.
      if(module == null) {
         return;
      }

      playMusic();

      mCounter = 0;
      // Cloned so that removing matches leaves module.codes intact; validate still reads its size
      // for maxScore.
      mQRCodes = (ArrayList<String>)module.codes.clone();
      mTotal = mQRCodes.size();

      // Allow to accept some input mismatch
      mCollator = Collator.getInstance();
      // Primary strength ignores case and accent differences, so a scanned "CAFÉ" matches an
      // expected "cafe".
      mCollator.setStrength(Collator.PRIMARY);

      // When there is an instruction, the card shows it. Otherwise the instruction text shows the
      // counter at once. updateCounter later overwrites this text after each find.
      if(!Strings.isNullOrEmpty(module.instruction)) {
         MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
         instructionCard.setVisibility(View.VISIBLE);
      } else {
         updateCounter();
      }

      // Without permission the source is built later, in onRequestPermissionsResult or onResume.
      if(PermissionUtils.checkCameraPermission(getActivity())) {
         createCameraSource();
      }

      // timeLimit is in seconds. setPassedTime uses the possibly restored start time, so after
      // recreation the circle resumes at the elapsed fraction.
      if(module.timeLimit > 0) {
         mTimerCircle.setTimerMode(true);
         mTimerCircle.setIntervalTime(module.timeLimit * 1000);
         mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
         mTimerText.setTime(module.timeLimit * 1000, false, true);
         mTimerCircle.startIntervalAnimation();
         mTimerText.elapsedTimeStr(true, true);
         mTimerText.showTime(true);
         getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
         // A zero delay starts the mUpdateTime loop, which then reposts itself every 25 ms.
         if(handler != null) {
            handler.postDelayed(mUpdateTime, 0);
         }
      }

      soundPlayer.loadSound(R.raw.score_ring);

      applyTheme();
   }

   @Override
   public void onResume() {
      super.onResume();

      // When permission was granted outside this flow, for example from the settings screen, the
      // source is still null here and is built before starting.
      if(!PermissionUtils.checkCameraPermission(getActivity())) {
         requestCameraPermission();
      } else {
         if(mCameraSource == null && module != null) {
            createCameraSource();
         }
         startCameraSource();
      }
   }

   @Override
   protected void applyTheme() {
      super.applyTheme();

      Theme.getInstance().apply(instructionCard);
      Theme.getInstance().applyForCardviewText(tvInstruction);
      Theme.getInstance().apply(messageCard);
      Theme.getInstance().applyForCardviewText(tvMessage);
      Theme.getInstance().apply(mFabContinue);
      Theme.getInstance().applyPrimary(mFabTorch);
      Theme.getInstance().apply(mTimerText);
      Theme.getInstance().apply(mTimerCircle);
      Theme.getInstance().applyAccent(mBigScore);
      Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
   }

   @Override
   public void onPause() {
      // The preview is only stopped here; it is released in onDestroyView.
      if (mPreview != null) {
         mPreview.stop();
      }
      super.onPause();
   }

   @Override
   public void onDestroyView() {
      if (mPreview != null) {
         mPreview.release();
      }
      super.onDestroyView();
   }

   @Override
   public void onClick(View v) {
      // Continue opens the confirmation overlay. Confirm validates. Cancel, or a tap on the
      // overlay itself, closes it.
      if(v.getId() == R.id.fab_torch) {
         toggleTorch();
      } else if(v.getId() == R.id.fab_continue) {
         showConfirmation();
      } else if(v.getId() == R.id.fab_confirm) {
         validate();
      } else if(v.getId() == R.id.fab_cancel) {
         dismissConfirmation();
      } else if(v.getId() == R.id.module_confirmation) {
         dismissConfirmation();
      }
   }

   private void updateCounter() {
      // Formats the found and total counts into the instruction text, for example 2 of 5.
      tvInstruction.setText(getString(R.string.qrcode_hunt_counter_template, mCounter, mTotal));
   }

   private void toggleTorch() {
      // Does nothing until a camera source exists; otherwise it switches between torch and off.
      if(mCameraSource == null) {
         return;
      }

      if(Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())) {
         mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
      } else {
         mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
      }

      updateFlashButton();
   }

   private void updateFlashButton() {
      // Reads the flash mode back from the source, so the icon reflects what the source reports.
      // mCameraSource must not be null here.
      if (Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())) {
         mFabTorch.setImageResource(R.drawable.ic_flash_on);
      } else {
         mFabTorch.setImageResource(R.drawable.ic_flash_off);
      }
   }

   /**
    * Returns at once if permission is already held. Both Snackbars stay up until acted on.
    */
   private void requestCameraPermission() {
      if(PermissionUtils.checkCameraPermission(getActivity())) {
         return;
      }

      // If the system asks for a rationale, the action requests the permission again. Otherwise
      // the action opens this app's details page in system settings.
      if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
         Snackbar.make(mContainer, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
         }).show();
      } else {
         Snackbar.make(mContainer, R.string.permission_camera_denied_explanation, Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Intent intent = new Intent();
               intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
               intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               startActivity(intent);
            }
         }).show();
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Each granted entry builds and starts a new camera source. A denied entry is only logged.
      if (requestCode == REQUEST_CAMERA) {
         for (int i = 0; i < permissions.length; i++) {
            if ( grantResults[i] == PackageManager.PERMISSION_DENIED) {
               Log.i(TAG, "Camera permission denied");
            } else {
               createCameraSource();
               startCameraSource();
            }
         }
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // If permission is still missing after the result, the Snackbar is shown again.
      if(!PermissionUtils.checkCameraPermission(getActivity())) {
         requestCameraPermission();
      }
   }

   protected void startCameraSource() throws SecurityException {
      // check that the device has play services available.
      int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
            getActivity().getApplicationContext());
      // Shows the Play Services error dialog but does not return; the start is still attempted.
      if (code != ConnectionResult.SUCCESS) {
         Dialog dlg =
               GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, REQUEST_GMS);
         dlg.show();
      }

      if (mCameraSource != null) {
         // On failure the source is released and set to null, so the next onResume can build a
         // fresh one.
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
    * Wires detector, trackers and camera. The MultiProcessor asks the factory for one tracker per
    * detected barcode, and the factory is given this fragment as listener. Every outline starts in
    * the error color until a match recolors it.
    */
   private void createCameraSource() {
      Context context = getActivity().getApplicationContext();

      // Detector converting camera frames into QR codes
      SafeQRCodeDetector barcodeDetector = new SafeQRCodeDetector(context);

      BarcodeGraphic barcodeGraphic = new BarcodeGraphic(mGraphicOverlay, Theme.getInstance().colorError);
      BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this, mGraphicOverlay, barcodeGraphic);
      barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

      // The detector can be created before its dependencies are ready. A non-null result from
      // registerReceiver with a null receiver means the low-storage broadcast is sticky, which is
      // logged as a likely cause.
      if (!barcodeDetector.isOperational()) {
         Log.w(TAG, "Detector dependencies are not yet available");

         // Check for low storage.
         IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
         boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

         if (hasLowStorage) {
            Log.w(TAG, "Low storage error");
         }
      }

      // Creates the back camera source with a high resolution.
      CameraSource.Builder builder = new CameraSource.Builder(getActivity().getApplicationContext(), barcodeDetector)
            .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(1600, 1024)
            .setRequestedPictureSize(2048, 1536)
            .setRequestedFps(15.0f)
            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

      mCameraSource = builder.build();
      // Syncs the torch icon with the new source's flash mode.
      updateFlashButton();
   }

   private void validate() {
      // Removing every pending callback also stops the mUpdateTime loop and any pending message,
      // scan or vibration reset.
      if(handler!= null) {
         handler.removeCallbacksAndMessages(null);
      }

      if(mValidated) {
         loadNextModule();
         return;
      }

      mValidated = true;

      // Score counts only found codes, for example 3 found at 10 points with 5 codes gives score
      // 30 and maxScore 50.
      module.score = this.mCounter * module.points;
      module.maxScore = module.codes.size() * module.points;

      SessionProvider.reportModuleScoreEvent(module);

      if(handler != null) {
         handler.removeCallbacksAndMessages(null);
      }

      showScore(module.score);

      // After reporting and showing the score, moves on once TRANSITION_DELAY has passed.
      if(handler != null) {
         handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               loadNextModule();
            }
         }, TRANSITION_DELAY);
      }
   }

   private void showConfirmation() {
      mModuleConfirmation.setVisibility(View.VISIBLE);
   }

   private void dismissConfirmation() {
      mModuleConfirmation.setVisibility(View.GONE);
   }

   private void showScore(final int score) {
      // Waits SCORE_DELAY before showing the score. A score of zero shows the wasted text with the
      // buzzer; a positive score shows the template with the ring.
      mBigScore.postDelayed(new Runnable() {
         @Override
         public void run() {
            int soundFile = R.raw.buzzer;
            String text = getString(R.string.module_score_wasted);
            if(score > 0) {
               text = getString(R.string.module_score_template, score);
               soundFile = R.raw.score_ring;
            }
            playSound(soundFile);
            mScoreAnimator.start(text);
         }
      }, SCORE_DELAY);
   }

   /** Can user go back to previous module ? (disables back key) */
   @Override
   public boolean canGoBack() {
      // A module with a time limit never allows going back; otherwise the base class decides.
      if (module != null && module.timeLimit >0) return  false;
      return super.canGoBack();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back closes a visible confirmation overlay, but the key is still passed to the base class.
      if(keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
         dismissConfirmation();
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onKeyLongPress(int keyCode, KeyEvent event) {
      if(keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
         dismissConfirmation();
      }

      return super.onKeyLongPress(keyCode, event);
   }

   @Override
   public void onDetectNewItem(int id, Barcode barcode, BarcodeGraphic graphic) {
      // New and updated detections are both checked, so a code held in view is compared again on
      // each update. Nothing is checked while a match pauses scanning.
      synchronized (mScanLock) {
         if(mCodeValidated) {
            return;
         }

         checkBarcode(barcode, graphic);
      }
   }

   @Override
   public void onDetectUpdate(Detector.Detections<Barcode> detectionResults, Barcode barcode, BarcodeGraphic graphic) {
      synchronized (mScanLock) {
         if(mCodeValidated) {
            return;
         }

         checkBarcode(barcode, graphic);
      }
   }

   @Override
   public void onDetectMissing(Detector.Detections<Barcode> detectionResults, BarcodeGraphic graphic) {
   }

   /**
    * The comparison runs in a runnable posted to handler. The lock covers only the list scan. Both
    * strings are trimmed before comparing, so surrounding spaces never cause a mismatch.
    */
   private void checkBarcode(final Barcode barcode, final BarcodeGraphic graphic) {
      handler.post(new Runnable() {
         @Override
         public void run() {
            boolean found = false;

            synchronized (mScanLock) {
               // A match accepted after this detection was queued ends the check here.
               if (mCodeValidated) return;
               for (Iterator<String> it = mQRCodes.iterator(); it.hasNext(); ) {
                  String qrcode = it.next();
                  if (mCollator.compare(qrcode.trim(), barcode.rawValue.trim()) == 0) {
                     it.remove();
                     found = true;
                     break;
                  }
               }
            }
            if(found) {
               // Code has been successfully found
               mCodeValidated = true;
               // On a match the outline turns to the confirm color, sound and vibration play, and
               // the counter and instruction text update.
               graphic.setColor(Theme.getInstance().colorConfirm);
               playSound(R.raw.score_ring);
               VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_GOOD);
               mCounter++;
               updateCounter();
               mScoreAnimator.start(getString(R.string.qrcode_hunt_congratulations));
               // Posting mResetMessage right away hides any wrong-code warning still showing.
               handler.removeCallbacks(mResetMessage);
               handler.post(mResetMessage);
               handler.removeCallbacks(mResetScan);
               // Turn off decoder
               mCameraSource.stopDetector();
               handler.postDelayed(mResetScan, RESET_DELAY);
               // Finding the last code ends the module without waiting for confirmation.
               if(mCounter >= mTotal) {
                  validate();
               }
            } else {
               if(mCodeValidated) {
                  return;
               }

               // On a mismatch the outline turns to the error color, and the warning card shows
               // for RESET_DELAY. Each new mismatch restarts that delay.
               graphic.setColor(Theme.getInstance().colorError);
               tvMessage.setText(R.string.qrcode_hunt_wrong_code_warning);
               messageCard.setVisibility(View.VISIBLE);
               handler.removeCallbacks(mResetMessage);
               handler.postDelayed(mResetMessage, RESET_DELAY);
               // Vibrates at most once per RESET_DELAY window, however many wrong codes are seen
               // meanwhile.
               if(!mVibrationsDisabled) {
                  VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
                  mVibrationsDisabled = true;
                  handler.removeCallbacks(mRestartVibrations);
                  handler.postDelayed(mRestartVibrations, RESET_DELAY);
               }
            }
         }
      });
   }

   /**
    * Computes the remaining time each run and hands off to validate when it reaches zero.
    */
   private Runnable mUpdateTime = new Runnable() {
      @Override
      public void run() {
         if (mStartTime > 0 && module != null && module.timeLimit > 0) {
            long now = System.currentTimeMillis();
            long passed = now - mStartTime;
            long remaining = module.timeLimit * 1000 - passed;

            // Arguments are elapsed time, start value 2000, change 200 − 2000 = −1800, and
            // duration equal to the limit in milliseconds, so the interval shrinks as the limit
            // nears.
            mBeepInterval = (long)mBeepEasing.easeIn(passed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, module.timeLimit * 1000);

            // Above 10 seconds the time is shown plainly. In the last 10 seconds it is set with
            // the second flag true.
            if (remaining > 10000) {
               if (mTimerText != null) {
                  mTimerText.setTime(remaining, false, true);
               }
            } else if (remaining > 0) {
               if (mTimerText != null) {
                  mTimerText.setTime(remaining, true, true);
               }
            } else {
               if (mTimerText != null) {
                  mTimerText.setTime(0, false, true);
               }
               // At zero the buzzer plays and validate scores the module. The early return skips
               // the repost, which ends the loop.
               playSound(R.raw.buzzer);
               validate();
               return;
            }

            // Ticks the first time, then each time mBeepInterval has passed since the last tick.
            if(mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
               mLastBeep = now;
               playSound(R.raw.timer_tick);
            }
         }

         // Reposts every 25 ms even when the condition above fails, so the loop runs until
         // validate removes it.
         if (handler != null) handler.postDelayed(this, 25);
      }
   };

   private Runnable mResetMessage = new Runnable() {
      @Override
      public void run() {
         messageCard.setVisibility(View.GONE);
      }
   };

   /**
    * Re-enables the detector and accepts scans again once RESET_DELAY has passed after a match.
    */
   private Runnable mResetScan = new Runnable() {
      @Override
      public void run() {
         if(mCameraSource != null) {
            mCameraSource.startDetector();
         }
         mCodeValidated = false;
      }
   };

   /**
    * Lifts the vibration pause set by a wrong code.
    */
   private Runnable mRestartVibrations = new Runnable() {
      public void run() {
         if(handler != null) {
            handler.removeCallbacks(mRestartVibrations);
         }
         mVibrationsDisabled = false;
      }
   };
}
