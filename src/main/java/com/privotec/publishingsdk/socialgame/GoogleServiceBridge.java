/*
 * Connects to the Google Play Games service through one GoogleApiClient and offers sign-in,
 * leaderboards and achievements, reporting outcomes to a SocialGameDelegate. init must run first,
 * because it builds the client and stores the activity; until then the connect calls do nothing.
 * Every game action goes through isSignedIn, which either uses a live connection or starts an
 * asynchronous connect whose outcome arrives in onConnected or onConnectionFailed. A quiet flag
 * decides whether a failed connect may open a resolution dialog. A resolving flag blocks further
 * connects until that dialog's result comes back through onActivityResult, which also reports when
 * the leaderboard and achievement screens close.
 */
package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.SocialGameDelegate;

import java.util.Map;

/**
 * Guice's Singleton annotation makes the injector share one instance; SocialGameServiceImpl
 * creates its instance with new.
 */
@Singleton
public class GoogleServiceBridge extends SocialGameBase implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	protected static final String TAG = "GoogleAPI";

	/**
	 * Stays null until init, so connect and fullConnect test for null and the other methods go
	 * through isSignedIn.
	 */
	private GoogleApiClient mGoogleApiClient = null;
	private SocialGameDelegate gSDelegate;
	/**
	 * Built in init from the leaderboard map, with no extra arguments; it turns the game's
	 * leaderboard names into service ids.
	 */
	ConfigurationFetcherHelper mLeaderboard;
	ConfigurationFetcherHelper mAchievement;

	/**
	 * True from the moment a resolution dialog is started until onActivityResult gets RC_RESOLVE.
	 * While it is true, connect requests and further connection failures are ignored.
	 */
	private boolean mResolvingError = false;

	/**
	 * Screen to open once a pending connect succeeds. The show methods set it, and onConnected,
	 * onConnectionSuspended and onActivityResult clear it.
	 */
	private OnConnectOperation m_onConnectOperation = OnConnectOperation.NONE;
	
	/**
	 * Static, so it is shared by all instances and replaced by each init. Screens and dialogs are
	 * launched from this activity for a result.
	 */
	private static Activity mContext = null;

    /**
     * When true, a failed connect is dropped without a dialog. fullConnect and the show methods
     * clear it, and it is set back to true after a connect, a suspension or a cancelled dialog.
     */
    private boolean mQuietConnection = true;


    public enum OnConnectOperation {
		NONE,		
		SHOW_LEADERBOARD,
		SHOW_ACHIEVEMENTS;
	}

	/**
	 * Known Games result codes become readable messages; any other code is returned as its decimal
	 * text, for example 42 becomes "42".
	 */
	String activityResponseCodeToString(int errorCode) {
		String errorString;
		switch (errorCode) {
			case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
				errorString = "Reconnect to Games service is required.";
				break;

				
			case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
				errorString = "Signing in fails, please check network or account settings";
				break;

			case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
				errorString = "Game is not properly configured to access the Games service.";
				break;

			case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
				errorString = "Game is not licensed to the user.";
				break;

			case GamesActivityResultCodes.RESULT_NETWORK_FAILURE:
				errorString = "Network error";
				break;
				
			case GamesActivityResultCodes.RESULT_SEND_REQUEST_FAILED:
				errorString = "Send request failed.";
				break;
				
			default:
				errorString = String.valueOf(errorCode);
		}
		
		return errorString;
	}
	
	@Override
	public void connect(){
		// Leaves the quiet flag as it is, so whether a failure shows a dialog depends on the
		// previous request.
		if (!mResolvingError && mGoogleApiClient != null){
			mGoogleApiClient.connect();
			Log.d(TAG, "connect google service");
		}
	}
	
	@Override
	public void disConnect(){
		// Only a connected client is disconnected; before init or while connecting, nothing
		// happens.
		if (isSignedIn(false, false)){
			mGoogleApiClient.disconnect();
			Log.d(TAG, "disconnect google service");
		}
	}
	
	@Override
	public void fullConnect(){
		if (!mResolvingError && mGoogleApiClient != null){
            // Clearing the quiet flag lets a failure of this connect open the resolution dialog.
            mQuietConnection = false;
			mGoogleApiClient.connect();
			Log.d(TAG, "connect google service");
		}
	}

	@Override
	public String getUserName(){
		// Does not try to connect. The result is "" when the client is not connected or has no
		// current player.
		Player player = isSignedIn(false, false) ? Games.Players.getCurrentPlayer(mGoogleApiClient) : null;
		String userName = "";

		if(player != null) {
			userName = player.getDisplayName();
		} else {
			Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
		}

		return userName;
	}
	
	public Activity getmContext() {
		return mContext;
	}

	
	@Override
	public void init(SocialGameDelegate gSDelegate, Map<String, Object> leaderboard, Map<String, Object> achievement, Activity context) {
		
		this.gSDelegate = gSDelegate;      
        mLeaderboard = new ConfigurationFetcherHelper(leaderboard, null, null);
        mAchievement = new ConfigurationFetcherHelper(achievement, null, null);

		mGoogleApiClient = new GoogleApiClient.Builder(context).
				addApi(Games.API).
				addScope(Games.SCOPE_GAMES).
				addConnectionCallbacks(this).
				addOnConnectionFailedListener(this).
				build();
		
		mContext = context;
		Log.d(TAG, "init google service");
	}

    /**
     * Returns true only for a client that is already connected. With tryConnect it also starts an
     * asynchronous connect and still returns false. quietConnection is stored for
     * onConnectionFailed, which reads it when that attempt fails.
     */
    public boolean isSignedIn(boolean tryConnect, boolean quietConnection) {

        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                return true;
            } else if (tryConnect) {
                mQuietConnection = quietConnection;
                mGoogleApiClient.connect();
            }
        }
        return false;
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GoogleServiceBridge.RC_RESOLVE) {
			// Cleared first, so the connect below and any later ones are no longer blocked.
			mResolvingError = false;
			
			gSDelegate.connectDialogDidClose();
			
			if (resultCode == mContext.RESULT_OK) {
				// Skips the call when the client is already connecting or connected.
				if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
					mGoogleApiClient.connect();
				}
			} else if (resultCode == mContext.RESULT_CANCELED) {
				// A cancelled sign-in switches back to quiet mode, so automatic connects do not
				// reopen the dialog.
				mQuietConnection = true;
			}
			else {
				gSDelegate.connectionFailed(activityResponseCodeToString(resultCode));
				Log.d(TAG, "google service failed to connect - no resolution, Error code:" + resultCode);
			}
		}
		else if (requestCode == GoogleServiceBridge.RC_ACHIEVEMENTS_UI) {
			// Passes true for OK or cancelled and false for any other result code, such as a
			// reconnect being required.
			gSDelegate.achievementsDidClose(resultCode == mContext.RESULT_OK || resultCode == mContext.RESULT_CANCELED);
			
			// The screen has closed, so no pending open is kept for the next connect.
			m_onConnectOperation = OnConnectOperation.NONE;
		}
		else if (requestCode == GoogleServiceBridge.RC_LEADERBOARD_UI) {
			gSDelegate.leaderboardDidClose(resultCode == mContext.RESULT_OK || resultCode == mContext.RESULT_CANCELED);
			
			m_onConnectOperation = OnConnectOperation.NONE;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {		
		// Back to quiet mode, so a failure of a later automatic connect shows no dialog.
		mQuietConnection = true;
		
		gSDelegate.socialServiceConnected();
		Log.d(TAG, "google service connected");
		// This finishes a show request that had to connect first. A pending leaderboard opens the
		// all-leaderboards screen with "", because the requested name is not stored.
		switch (m_onConnectOperation) {			
			case SHOW_LEADERBOARD:
				showLeaderboards("");
				break;
			case SHOW_ACHIEVEMENTS:
				showAchievements();
				break;
				
			case NONE:
				break;
		}
		
		// Needed after the switch, because the show methods set the operation again when they run.
		m_onConnectOperation = OnConnectOperation.NONE;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// Failures that arrive while a resolution dialog is open are ignored.
		if (!mResolvingError) {

			if (mQuietConnection) {
				mQuietConnection = true;
				// A quiet failure also drops any pending screen, so a later connect does not open
				// it.
				m_onConnectOperation = OnConnectOperation.NONE;
			} else if (result.hasResolution()) {
				try {
					// Set before the dialog starts, so failures during it are ignored; the outcome
					// returns through onActivityResult with RC_RESOLVE.
					mResolvingError = true;

					gSDelegate.connectDialogWillShow();

					result.startResolutionForResult(mContext, RC_RESOLVE);
					Log.d(TAG, "google service failed to connect - has resolution");
				} catch (IntentSender.SendIntentException e) {

					// no dialog came: the retry is quiet, and later connections are not blocked
					mResolvingError = false;
					mQuietConnection = true;
					mGoogleApiClient.connect();
				}
			} else {
				// No resolution exists, so the service's error text is passed to the delegate.
				gSDelegate.connectionFailed(GooglePlayServicesUtil
						.getErrorString(result.getErrorCode()));
				Log.d(TAG,
						"google service failed to connect - no resolution, Error code:"
								+ result.getErrorCode());

			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspension drops the pending screen and returns to quiet mode.
		mQuietConnection = true;
		m_onConnectOperation = OnConnectOperation.NONE;
		Log.d(TAG, "google service connection suspended");
	}

	/**
	 * These request codes tell apart the three results handled in onActivityResult, so their
	 * values must stay different.
	 */
	private static final int RC_RESOLVE = 1661;
	private static final int RC_ACHIEVEMENTS_UI = 1663;
	private static final int RC_LEADERBOARD_UI = 1662;

	@Override
	public boolean revealAchievement (String achievementName) {
		if (isSignedIn(true, true)) {

            String id = this.mAchievement.getString(achievementName);
            if (id == null || id.isEmpty() == true) {
                Log.d(TAG, achievementName + " achievementName is not define");
            } else {
                Games.Achievements.reveal(mGoogleApiClient, id);
            }
        } else {
            Log.d(TAG, "Google service is not connected");
        }

		return false;
	}

    @Override
    public boolean showAchievements() {
        // Set before the sign-in check, so when a connect has to start, onConnected opens the
        // screen later. The method returns true only when the screen was opened now.
        m_onConnectOperation = OnConnectOperation.SHOW_ACHIEVEMENTS;
        boolean isSignedIn = isSignedIn(true, false);

        if (isSignedIn) {
            gSDelegate.achievementsWillShow();
            try {
                mContext.startActivityForResult(
                        Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_ACHIEVEMENTS_UI);
            } catch (ActivityNotFoundException e) {
                gSDelegate.achievementsDidClose(false);
            }
        } else {
            Log.d(TAG, "Google service is not connected");
        }

        return isSignedIn;
    }

    @Override
    public boolean showLeaderboards(String leaderboardName) {
        boolean success = false;
        m_onConnectOperation = OnConnectOperation.SHOW_LEADERBOARD;

        if (isSignedIn(true, false)) {

            if (leaderboardName.isEmpty()){
                gSDelegate.leaderboardWillShow();
                mContext.startActivityForResult(
                        Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),
                        RC_LEADERBOARD_UI);
            } else {

                String id = this.mLeaderboard.getString(leaderboardName);

                if (id == null || id.isEmpty() == true) {
                    Log.d(TAG, leaderboardName + " leaderboardName is not define");
                    return success;
                } else {
                    gSDelegate.leaderboardWillShow();
                    try {
                        mContext.startActivityForResult(
                                Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,id),
                                RC_LEADERBOARD_UI);
                    } catch (ActivityNotFoundException e) {
                        gSDelegate.leaderboardDidClose(false);
                    }
                }
            }
            success =  true;
        } else {
            Log.d(TAG, "Google service is not connected");
        }

        return success;
    }

	@Override
	public boolean submitAchievements(String achievementName, int score) {
		if (isSignedIn(true, true)) {

            String id = mAchievement.getString(achievementName);
            if (id == null || id.isEmpty() == true) {
                Log.d(TAG, achievementName + " achievementName is not define");
            } else {
                PendingResult<Achievements.LoadAchievementsResult> pendingResult
                        = Games.Achievements.load(mGoogleApiClient, false);
                SubmitAchievement callback = new SubmitAchievement(score, id, mGoogleApiClient);

                pendingResult.setResultCallback(callback);
            }
        } else {
            Log.d(TAG, "Google service is not connected");
        }

		return false;
	}
	
	@Override
	public boolean submitScore (String leaderboardName, int score) {

		boolean success = true;
		String id = mLeaderboard.getString(leaderboardName);

        if (isSignedIn(true, true)) {
            if (id == null || id.isEmpty() == true) {
                success = false;
                Log.d(TAG, leaderboardName + " leaderboardName is not define");
            } else {
                Games.Leaderboards.submitScore(mGoogleApiClient, id, score);
            }
        } else {
            success = false;
            Log.d(TAG, "Google service is not connected");
        }

		return success;
	}
	
	@Override
	public boolean unlockAchievement(String achievementName) {
		// Uses the same lookup as revealAchievement. An unknown name or a missing connection only
		// logs, and the result is always false.
		if (isSignedIn(true, true)) {

            String id = this.mAchievement.getString(achievementName);
            if (id == null || id.isEmpty() == true) {
                Log.d(TAG, achievementName + " achievementName is not define");
            } else {
                Games.Achievements.unlock(mGoogleApiClient, id);
            }
        } else {
            Log.d(TAG, "Google service is not connected");
        }

		return false;
	}
	
	
	
	/**
	 * Keeps the target score, the achievement id and the client captured at submit time, for use
	 * when the load finishes.
	 */
	class SubmitAchievement implements ResultCallback<Achievements.LoadAchievementsResult> {
		
		private int mNewScore;
		private String mAchievementId;
		private GoogleApiClient mGoogleApiClient = null;
		
		SubmitAchievement(int newScore, String achievementId, GoogleApiClient googleApiClient) {
			mNewScore = newScore;
			mAchievementId = achievementId;
			mGoogleApiClient = googleApiClient;
		}

		@Override
		public void onResult(Achievements.LoadAchievementsResult result) {
			AchievementBuffer achievements = result.getAchievements();
			
			for (Achievement a : achievements) {
				// Only incremental achievements take steps. For example, with 3 current steps and
				// a target of 5, it increments by 2. Equal counts do nothing, and a higher current
				// count only logs, because increments can only add steps.
				if (a.getAchievementId().equals(mAchievementId) && a.getType() == Achievement.TYPE_INCREMENTAL) {
				
					int currentSteps = a.getCurrentSteps();
					if (currentSteps < mNewScore) {
						Games.Achievements.increment(mGoogleApiClient, mAchievementId, mNewScore - currentSteps);
					}
					else if (currentSteps > mNewScore) {
						Log.d(TAG, "Achievements score is illegal");
					}
				}
			}
			
			// Releases the loaded achievement buffer once the scan is done.
			result.getAchievements().close();
		}
		
	}
	
	
}
