/*
 * Main menu screen. On create it starts the billing connection with this activity as listener,
 * loads settings from a private preferences file and hides six menu buttons, which two shared
 * animations slide in on the first resume. The buttons start the game, settings, an instructions
 * dialog, two social pages and a more-apps list; starting the game may first show a rating dialog
 * once a day has passed. onResume reloads settings, shows promos, may show the instructions or
 * remove-ads dialog, and starts a background thread that posts a shake of a promo icon every five
 * seconds. isResumed, set by onResume and onPause, gates the animation reveals and the shakes;
 * onDestroy stops the thread.
 */
package com.zenrarix.virtualmilk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrarix.virtualmilk.promo.AppLauncher;
import com.zenrarix.virtualmilk.promo.PromoRotation;
import com.zenrarix.virtualmilk.setup.ActivityCallback;
import com.zenrarix.virtualmilk.setup.BillingManager;

import java.util.Locale;
import java.util.Random;

/*
 * Virtual Milk
 * 
 * Main menu activity.
 * 
 */
public class MenuActivity extends Activity implements ActivityCallback {

	private LinearLayout buttonStart;
	private LinearLayout buttonSettings;
	private LinearLayout buttonInfo;
	private LinearLayout buttonFacebook;
	private LinearLayout buttonTwitter;
	private LinearLayout buttonMoreApps;

	/**
	 * Holds this activity so the shake runnable can look up views through it.
	 */
	MenuActivity activity;
	AppLauncher appLauncher;
	boolean isChineseLocale;

	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private AppPreferences appPreferences;
	
	Resources resources;
	
	/**
	 * Set true in onResume and false in onPause; read by the animation listeners and shake
	 * runnables so they do nothing while paused.
	 */
	private boolean isResumed;
	
	
	/**
	 * Non-null while a shake thread exists; onResume only starts one when this is null, so
	 * repeated resumes never start a second thread.
	 */
	IconShakeThread shakeThread;
	
	/**
	 * Loop condition of the shake thread; written on the main thread, read on the shake thread.
	 */
	private boolean shakeRunning = true;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
	 * thread, so runnables posted from the shake thread run there.
	 */
	Handler handler = new Handler();
	
	/**
	 * The four promo icon slots, passed to PromoRotation.init and used by the shake thread; the
	 * array length bounds its random pick.
	 */
	private final int[] otherAppButtonIds = new int[] {
			 R.id.otherapps_1, R.id.otherapps_2, R.id.otherapps_3, R.id.otherapps_4};

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.activity = this;
		
		resources = getResources();

		setContentView(R.layout.mainview_main_menu);
		
		// The listener is registered before the connection starts, so it is already in place when
		// the connection begins.
		BillingManager billingHelper = BillingManager.getInstance(this);
		billingHelper.setListener(this);
	    billingHelper.startConnection();

		appPreferences = new AppPreferences(getResources());
		// This same file name is used for every load and save of appPreferences in this class;
		// changing it in one place would split the stored state.
		SharedPreferences prefs = getSharedPreferences("SHARED_VIRTUAL_MILK_DRINKING", Context.MODE_PRIVATE);
		appPreferences.load(prefs, getResources());
		
		buttonStart = findViewById(R.id.button_start);
		buttonSettings = findViewById(R.id.button_settings);
		buttonInfo = findViewById(R.id.button_info);
		buttonFacebook = findViewById(R.id.button_facebook);
		buttonTwitter = findViewById(R.id.button_twitter);
		buttonMoreApps = findViewById(R.id.button_moreapps);

		//APPEAR ANIMATION
		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein);
		// With a 500 ms offset and 700 ms duration, the buttons stay hidden for half a second
		// after startAnimation and finish sliding about 1200 ms after it.
		slideInAnimation.setStartOffset(500);
		slideInAnimation.setDuration(700);
		// One Animation object is shared by three buttons. Its start fires after the 500 ms
		// offset, and only then are they made visible. The isResumed check keeps the buttons
		// hidden if the activity has paused by then, and the next resume starts the intro again.
		slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(isResumed) {
					AppLog.log("animation started. visable");
					buttonStart.setVisibility(View.VISIBLE);
					buttonInfo.setVisibility(View.VISIBLE);
					buttonTwitter.setVisibility(View.VISIBLE);
					
					if("googleplay".equals("huawei") && isChineseLocale) {
						buttonFacebook.setVisibility(View.GONE);
						buttonTwitter.setVisibility(View.GONE);
					}
				} else
					introStarted = false;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				AppLog.log("animation ended");
			}
		});

		// A second Animation with the same timing serves the other three buttons, because its
		// listener reveals a different group.
		slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slideout);
		slideOutAnimation.setStartOffset(500);
		slideOutAnimation.setDuration(700);
		slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(isResumed) {
					AppLog.log("animation started. visable");
					buttonSettings.setVisibility(View.VISIBLE);
					buttonFacebook.setVisibility(View.VISIBLE);
					buttonMoreApps.setVisibility(View.VISIBLE);
					
					if("googleplay".equals("huawei") && isChineseLocale) {
						buttonFacebook.setVisibility(View.GONE);
						buttonTwitter.setVisibility(View.GONE);
					}
				} else
					introStarted = false;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				AppLog.log("animation ended");
			}
		});

		this.appLauncher = AppLauncher.create(this);
		
		// All six start hidden so none shows before its animation reveals it.
		buttonStart.setVisibility(View.INVISIBLE);
		buttonSettings.setVisibility(View.INVISIBLE);
		buttonInfo.setVisibility(View.INVISIBLE);
		buttonFacebook.setVisibility(View.INVISIBLE);
		buttonTwitter.setVisibility(View.INVISIBLE);
		buttonMoreApps.setVisibility(View.INVISIBLE);

		// Matches any language code beginning with zh, taken from the default locale when the
		// activity is created.
		isChineseLocale = Locale.getDefault().getLanguage().startsWith("zh");
		if("googleplay".equals("huawei") && isChineseLocale) {
			buttonFacebook.setVisibility(View.GONE);
			buttonTwitter.setVisibility(View.GONE);
		}
	}

	public void onButtonSettings(View v) {
		Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * appRatedTime has three states: 0 before the first tap, 1 after it, or the time the rating
	 * dialog was last shown. First tap: 0, so it becomes 1 and the game starts. Next tap: now
	 * minus 1 is far over 86,400,000 ms, so the dialog shows and the time becomes now. Taps within
	 * 24 hours after that go straight to the game. Once appRated is true the dialog never shows
	 * again.
	 */
	public void drinkVirtualMilk(View v) {
		if(!appPreferences.appRated && appPreferences.appRatedTime != 0 &&
				(System.currentTimeMillis() - appPreferences.appRatedTime) > 24 * 60 * 60 * 1000)
		{
		    // Stamping the time before showing keeps the dialog to at most once per 24 hours.
		    appPreferences.appRatedTime = System.currentTimeMillis();
		    appPreferences.save(getSharedPreferences("SHARED_VIRTUAL_MILK_DRINKING", Context.MODE_PRIVATE).edit());
		    // Builds the dialog through case 1 of onCreateDialog; Activity keeps managed dialogs
		    // and reuses them on later calls.
		    showDialog(1);
		}
		else {
			if (appPreferences.appRatedTime == 0) {
                appPreferences.appRatedTime = 1;
				appPreferences.save(getSharedPreferences("SHARED_VIRTUAL_MILK_DRINKING", Context.MODE_PRIVATE).edit());
			}
			Intent intent = new Intent(MenuActivity.this, MainActivity.class);
			startActivity(intent);
		}
	}

	public void onButtonInstructions(View v) {
		showInstructionsDialog();
	}

	/**
	 * The OK button has a null listener, so it only closes the dialog.
	 */
	private void showInstructionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		boolean isChina = "googleplay".equals("huawei") && isChineseLocale;
		builder.setMessage(isChina ? R.string.informations_msg_china : R.string.informations_msg);
		
		if(!isChina) {
			builder.setTitle(R.string.instructions)
				   .setIcon(R.mipmap.ic_launcher)
				   .setNegativeButton(R.string.video, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   Intent intent = new Intent(Intent.ACTION_VIEW,
								   Uri.parse("https://www.youtube.com/watch?v=OPVLC9nU_YQ"));
						   startActivity(intent);
					   }
				   });
		}

		builder.setPositiveButton(R.string.ok, null)	   
		       .create().show();
	}

	/**
	 * Tries an intent built from the page URL and page ID; if no activity can handle it, opens the
	 * same URL in a viewer instead.
	 */
	public void onButtonFacebook(View v) {
		

		String url = resources.getString(R.string.facebook_www);
		try {
			Intent facebookIntent = AppLauncher.buildPageIntent(getPackageManager(), url, resources.getString(R.string.facebook_pageID));
			startActivity(facebookIntent);
		} catch (ActivityNotFoundException e) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
	}

	public void onButtonTwitter(View v) {
		AppLauncher.openTwitter(this);
	}

	public void onButtonMoreApps(View v) {
		appLauncher.openMoreApps(this, "Just4Fun");
	}

	/**
	 * Builds the managed dialogs by id: 0 offers ad removal, 1 asks for a rating; any other id
	 * gives no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case 0: //REMOVE ADS DIALOG
			// May be null, which buildRemoveAdsMessage handles.
			String prize = BillingManager.getSavedPrize(this);
			
			builder.setTitle(R.string.removeads_title);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage(buildRemoveAdsMessage(prize));
		    
		    builder.setPositiveButton(R.string.removeads_possitive, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int id) {
        		   Intent settingsIntent = new Intent(MenuActivity.this, SettingsActivity.class);
		           // Same extra key that onResume looks for on this activity's own intent.
		           settingsIntent.putExtra("just4funmobile.removeadsdialog", true);
		           startActivity(settingsIntent);
        	   }
		    });
    
			builder.setNegativeButton(R.string.removeads_negative, null);
			
			return builder.create();
		
		case 1: //RATE DIALOG ON RUN

            LayoutInflater factory = LayoutInflater.from(this);
            final View view = factory.inflate(R.layout.rate_layout, null);

			// The store name fills the placeholder of the format string.
			String msg = StoreName.getStoreName();
			msg = String.format(getString(R.string.dialog_on_run_message), msg);
            ((TextView) view.findViewById(R.id.msg_text)).setText(msg);

			builder.setTitle(R.string.app_name);
			builder.setIcon(R.mipmap.ic_launcher_round);
			builder.setView(view);	
			builder.setPositiveButton(R.string.dialog_on_run_button_positive, new DialogInterface.OnClickListener() {
      		   @Override
      		   public void onClick(DialogInterface dialog, int which) {
      			 // Marked rated and saved before the store page opens, so drinkVirtualMilk stops
      			 // offering the dialog even if that launch does nothing.
      			 appPreferences.appRated = true;
      			 appPreferences.save(getSharedPreferences("SHARED_VIRTUAL_MILK_DRINKING", Context.MODE_PRIVATE).edit());
      			 appLauncher.launchApp(MenuActivity.this, PromoRotation.getStorePackage(309),
						PromoRotation.getSamsungPackage(309));
      		   }
      	   });
			builder.setNegativeButton(R.string.dialog_on_run_button_negative, new DialogInterface.OnClickListener() {
      		   @Override
      		   public void onClick(DialogInterface dialog, int which) {
      			 // appRatedTime was stamped just before this dialog showed, so the 24-hour test
      			 // fails and this call goes straight to the game; the view argument is not read,
      			 // so null is accepted.
      			 drinkVirtualMilk(null);
      		   }
      	   });

			return builder.create();

		default:
			return null;
		}
	}

	/**
	 * With no saved price the plain message is used; otherwise the price string, such as 0.99 in
	 * local currency, is put into the format.
	 */
	private String buildRemoveAdsMessage(String prize) {
		if(prize == null) {
			return resources.getString(R.string.removeads_msg_without_prize);
		}
		
		return String.format(resources.getString(R.string.removeads_msg_with_prize), prize);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Set before the intro starts, since the animation listeners read it when their start
		// fires after the offset.
		isResumed = true;
		
		SharedPreferences prefs = getSharedPreferences("SHARED_VIRTUAL_MILK_DRINKING", Context.MODE_PRIVATE);
		// Reloaded on every resume so values saved while another activity was in front are read
		// again.
		appPreferences.load(prefs, getResources());
		
		PromoRotation.init(this, otherAppButtonIds);
		PromoRotation.showPromos(this);
		
		Bundle b = getIntent().getExtras();
		// Cleared and saved before the instructions show, so they appear on one run only; that
		// resume also skips the remove-ads check.
		if(appPreferences.firstTimeRun) {
			appPreferences.firstTimeRun = false;
			appPreferences.save(getSharedPreferences("SHARED_VIRTUAL_MILK_DRINKING", Context.MODE_PRIVATE).edit());
			showInstructionsDialog();
		}
		else if((System.currentTimeMillis() - getLastAdsRemoveTime(this)) > 1 * 60 * 60 * 1000) {
			if(b != null && !BillingManager.hasRemovedAds(this) &&
					b.containsKey("just4funmobile.removeadsdialog"))
			{
				// Removing the extra stops later resumes with the same intent from showing it
				// again, and saving the time starts the one-hour gap.
				getIntent().removeExtra("just4funmobile.removeadsdialog");
				MenuActivity.saveAdsRemoveTime(this);
				showDialog(0);
			}
		}
		
		startButtonAnimations();
		
		//SHAKE THREAD
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    if(shakeThread == null) {
		    	shakeRunning = true;
		    	shakeThread = new IconShakeThread();
		    	shakeThread.start();
		    }
		}
	}
	
	private boolean introStarted = false;
	
	private void startButtonAnimations() {
		// introStarted limits the intro to once per activity instance, unless it began while
		// paused. Later resumes leave the buttons as they are.
		if(!introStarted) {
			buttonStart.setVisibility(View.INVISIBLE);
			buttonSettings.setVisibility(View.INVISIBLE);
			buttonInfo.setVisibility(View.INVISIBLE);
			buttonFacebook.setVisibility(View.INVISIBLE);
			buttonTwitter.setVisibility(View.INVISIBLE);
			buttonMoreApps.setVisibility(View.INVISIBLE);
			
			// Each group of three shares one Animation, whose listener reveals the whole group.
			buttonStart.startAnimation(slideInAnimation);		
			buttonInfo.startAnimation(slideInAnimation);
			buttonTwitter.startAnimation(slideInAnimation);		
			
			buttonSettings.startAnimation(slideOutAnimation);
			buttonFacebook.startAnimation(slideOutAnimation);
			buttonMoreApps.startAnimation(slideOutAnimation);
			
			// Stays true unless a listener finds the activity paused when its animation starts and
			// resets it, in which case the next resume replays the intro.
			introStarted = true;
			
			if("googleplay".equals("huawei") && isChineseLocale) {
				buttonFacebook.setVisibility(View.GONE);
				buttonTwitter.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The flag is cleared before interrupt, so when the sleep is cut short the loop sees
			// it false and ends.
			shakeRunning = false;
			if(shakeThread != null) {
				shakeThread.interrupt();
				shakeThread = null;
			}
		}
	}
	
	@Override
	    protected void onPause() {
	        super.onPause();
	        // The animation listeners and shake runnables check this flag.
	        isResumed = false;
	    }

	/**
	 * An inner class, so it reads the activity's shakeRunning, handler, isResumed and button ids
	 * directly.
	 */
	public class IconShakeThread extends Thread {
		  /**
		   * The flag is set true in onResume and cleared in onDestroy. interrupt() wakes the sleep,
		   * the exception is swallowed, and the loop then sees the flag and ends.
		   */
		  @Override public void run() {
		      while(shakeRunning) {
		        try {
		        Thread.sleep(5000);
		        // View work is posted to the main-thread handler, because views must be touched
		        // there; this thread only sleeps and posts.
		        handler.post(new Runnable() {
		          @Override
		          public void run() {
		        	  if(isResumed) {
		        		  //SHAKE ONE BUTTON
		        		  int choice = new Random().nextInt(otherAppButtonIds.length);
		        		  
		        		  // Skips the shake when the slot is missing from the layout or not
		        		  // visible, so only shown promo icons move.
		        		  View shake = activity.findViewById(otherAppButtonIds[choice]);
		        		  if(shake != null) {
							  if(shake.getVisibility() == View.VISIBLE) {
								  shake.startAnimation(AnimationUtils.loadAnimation(MenuActivity.this, R.anim.icon_shake));
							  }
						  }
		        	  }
		          }
		        });
		        } catch(Exception e) { }
		      }
		  }
	}
	
	/**
	 * Reads a separate preferences file from appPreferences; returns 0 when nothing was saved.
	 */
	public static final long getLastAdsRemoveTime(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(
    		    "just4funmobile.virtualmilk.shared", Context.MODE_PRIVATE);
    	return prefs.getLong("just4funmobile.virtualmilk.lastTimeAdsRemove", 0);
    	
	}
	
	public static final void saveAdsRemoveTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
  		    "just4funmobile.virtualmilk.shared", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("just4funmobile.virtualmilk.lastTimeAdsRemove", System.currentTimeMillis());
		// commit writes at once, so the time is stored before onResume goes on to show the dialog.
		editor.commit();
	}
	
	@Override
	public void onRefreshRequested() {
		noOp();
	}
	
	private void noOp() {
		// not used
	}

	@Override
	public void onRetryRequested() {
		noOp();
	}

	@Override
	public void onDismissed() {
		// not used
	}

	@Override
	public void onPauseRequested() {
		noOp();
	}

	@Override
	public void onResumeRequested() {
		noOp();
	}

	@Override
	public void onMessage(String message) {
		// not used
	}

	@Override
	public void onReset() {
		// not used
	}
}
