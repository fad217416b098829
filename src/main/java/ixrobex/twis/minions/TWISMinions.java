/*
 * Main tabbed screen of a podcast client: it lists shows from a local database, lets the user
 * download, delete and play them, and keeps the list in step with the .mp3 files in a folder on
 * external storage. Work flows through one path: the database is read into mPodcasts, mPodcasts is
 * turned into one map per row in mPodcastInfoList, and the SimpleAdapter shows those maps.
 * Playback and downloads go through two bound services, whose proxies arrive asynchronously
 * through the connection classes. A feed refresh runs through RSSHandler and returns through the
 * Observer callback update(). A BackgroundWatcher polls both services on the main looper to keep
 * rows and player controls current. Start-up must open the database and bind the services before
 * the list is loaded.
 */
package ixrobex.twis.minions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TWISMinions extends TabActivity 
		implements AdapterView.OnItemClickListener, 
					View.OnClickListener, 
					Observer, 
					SeekBar.OnSeekBarChangeListener, 
					TabHost.OnTabChangeListener {

	/**
	 * Created in onCreate on the main thread, so anything posted to it runs on the UI thread;
	 * InitialListUpdater and RSSHandler use it to hand work back.
	 */
	public Handler mHandler;
	/**
	 * Null until MediaPlayerServiceConnection receives the binder, and null again after a
	 * disconnect; callers check it or catch the resulting exception.
	 */
	private IMediaPlayerService mMediaPlayerService = null;
	/**
	 * Set and cleared by MediaDownloadServiceConnection in the same way as the player proxy.
	 */
	private IMediaDownloadService mMediaDownloadService = null;
	
	private ListView mListView = null;
	SimpleAdapter mListAdapter = null;
	/**
	 * Backing list of mListAdapter; it is cleared and refilled in place, so the adapter keeps
	 * seeing the same list object.
	 */
	private List<HashMap<String, ?>> mPodcastInfoList = new ArrayList<HashMap<String, ?>>();
	/**
	 * Replaced as a whole (from the database or the feed) rather than edited; readers that loop
	 * over it take an array snapshot first.
	 */
	private ArrayList<Podcast> mPodcasts = new ArrayList<Podcast>();
	RSSHandler mRSSFeedHandler = null;
	
	/**
	 * Row last tapped, or the podcast adopted from the player service; the managed dialogs read it
	 * when a button is pressed.
	 */
	private Podcast mSelectedPodcast = null;
	
	private MediaPlayerServiceConnection mPlayerConn;
	private MediaDownloadServiceConnection mDownConn;
	private PlayerControls mPlayerCtrls;
	TabHost mTabHost;
	
	/**
	 * Set by startServices and cleared by stopServices so the stop path only runs after a start.
	 */
	private boolean mStarted = false;
	private boolean mUpdatingList  = false;
	private boolean mDownloadingFeed = false;
	private boolean mDownloadingPodcast = false;
	private boolean mPlayingPodcast = false;
	/**
	 * While true the BackgroundWatcher stops rescheduling itself; onResume posts a new watcher.
	 */
	private boolean mPaused = false;

	public static String sVersionString;
	/**
	 * Built in populateViews from the app version, OS release and device model.
	 */
	public static String sUserAgentString = "";
	
	TWISPodcastDB mTwisDB = null;
	
	/**
	 * Static and created in onCreate before populateViews, which reads its font setting.
	 */
	public static TwisConfig mConfig = null;
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	static final int DIALOG_PROMPT_DOWNLOAD_ID = 0;
	static final int DIALOG_PROMPT_PLAYDELETE_ID = 1;
	static final int DIALOG_PROMPT_UPDATE_ID = 2;
	static final int DIALOG_CONFIG_ID = 3;
	static final int DIALOG_HELP_ID = 4;
	static final int DIALOG_EULA_ID = 5;
	static final int DIALOG_CONFIRM_DELETE_ID = 6;
	static final int DIALOG_CONFIRM_RESET_ID = 7;
	
	private boolean mRunBackgroundWatcher = true;
	
	/**
	 * Row descriptions are cut to this many characters, e.g. a 450-character description shows its
	 * first 300.
	 */
	static final int MAX_DESCRIPTION_LEN = 300;
	
    public static String mMediaPath;
	public static final String MEDIA_SUBDIR = "twis_podcasts";
	/** Tag used for log messages. */
    public final static String APP_TAG = "TWISMinions";

	/**
	 * The order matters: the handler and media folder come first, the layout must be set before
	 * getTabHost, and mConfig must exist before populateViews chooses a row layout. The service
	 * and database start-up is deferred to the EULA dialog when the agreement is still pending.
	 */
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    mHandler = new Handler();

		File sdDir = Environment.getExternalStorageDirectory();
		File mediaDir = new File(sdDir, MEDIA_SUBDIR);
		// mkdir returns false when the folder already exists; the result is not checked, and the
		// absolute path is stored either way.
		mediaDir.mkdir();
		mMediaPath = mediaDir.getAbsolutePath();
		
	    setContentView(R.layout.main);

	    mTabHost = getTabHost();
    	mTabHost.setOnTabChangedListener(this);

    	mConfig = new TwisConfig(this);

        populateViews();
        
        // Any start-up exception is reduced to a toast, so the activity stays open with whatever
        // was set up before it.
        try {
	        if (TwisConfig.mShowEULA) {
	        	showEULA();
	        }else {
	        	startUpStuff(this);
	        }
        } catch (Exception e) {
        	Toast.makeText(this, "Exception thrown in Create.", Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Hands the current podcasts across a configuration change; loadIt restores them from
	 * getLastNonConfigurationInstance.
	 */
	public Object onRetainNonConfigurationInstance() {
		Podcast[] archiveArray = mPodcasts.toArray(new Podcast[0]);
		return archiveArray;
	}

	/**
	 * After a rotation the retained array is reused directly, so no disk or database work is done.
	 * On a fresh start an InitialListUpdater thread reconciles files and reloads the database.
	 */
	private void loadIt() {
		Object data = getLastNonConfigurationInstance();
		if (data != null) {
			Log.v(APP_TAG, "Reloading Array");
			Podcast[] savedPodcasts = (Podcast[]) data;
			for (Podcast podcast : savedPodcasts) {
				mPodcasts.add(podcast);
			}
			updatePodcastMapList();
			UpdatePodcastListView();
			showListUpdating(false);
		} else {
			(new Thread(new InitialListUpdater())).start();
		}
	}
	
	/**
	 * Binds and starts both services and opens the database before loadIt, because the list loader
	 * reads mTwisDB. Called from onCreate or from the EULA Agree button.
	 */
	private void startUpStuff(Context ctx) {
		initServices();
		startServices();
	    mTwisDB = new TWISPodcastDB(ctx);
		mTwisDB.open();
		showListUpdating(true);
	    loadIt();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.options_menu, menu);
		return true;
	}
	
	/**
	 * Returns true only for the four known menu ids, so other items fall through to default
	 * handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean bRetVal = false;
		switch(item.getItemId()) {
	    case R.id.details:
	        bRetVal = true;
	        showAbout();
	        break;
	    case R.id.config:
	    	bRetVal = true;
	    	config();
	    	break;
	    case R.id.help:
        	bRetVal = true;
        	help();
        	break;
	    case R.id.quit:
	        bRetVal = true;
	        quit();
	        break;
	    }

		return bRetVal;
	}
	
	private void config() {
		showDialog(DIALOG_CONFIG_ID);
	}
	
	private void help() {
		showDialog(DIALOG_HELP_ID);
	}
	
	/**
	 * Stops playback through the service before stopping both services; the bindings themselves
	 * are released later in onDestroy.
	 */
	private void quit() {
		if (mMediaPlayerService != null) {
			try {
				mMediaPlayerService.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		stopServices();
		finish();
		
	}
	
	/**
	 * Setting mPaused makes the running BackgroundWatcher stop rescheduling after its next tick.
	 */
	public void onPause() {
		super.onPause();
		mPaused = true;
		Log.v(APP_TAG, "Paused");
	}

	/**
	 * Posts a fresh watcher after 5000 ms, then asks the config whether an update check is due and
	 * prompts for it.
	 */
	public void onResume() {
		super.onResume();
		mPaused = false;
		Log.v(APP_TAG, "Un-Paused");
		Handler handler = new Handler();
		if(mRunBackgroundWatcher) {
			handler.postDelayed(new BackgroundWatcher(), 5000);
		}
		if (mConfig.need2Check()) {
			showDialog(DIALOG_PROMPT_UPDATE_ID);
		}
	}
	
	/**
	 * Caches the detail views into static TWISControls fields, builds the user agent and adds the
	 * four tabs. Their order fixes the indices used elsewhere: 0 TWIS, 1 Shows, 2 Playing, 3
	 * Details.
	 */
	private void populateViews() {
    	TWISControls.mDetailLastDateValue = (TextView) findViewById(R.id.detailLastDateValue);
    	TWISControls.mDetailNumShows = (TextView) findViewById(R.id.detailNumShowsValue);
    	TWISControls.mDetailSizeOfDownloads = (TextView) findViewById(R.id.detailSizeOfDownloadsValue);
    	TWISControls.mDetailsNumInQueue = (TextView) findViewById(R.id.detailNumInQueueValue);
    	
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, sVersionString keeps its previous value and the user
			// agent is built with it anyway.
			sVersionString = pi.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String osVers = Build.VERSION.RELEASE;
		String devModel = Build.MODEL;

		// The useragent string resource is formatted with three arguments in this order: version,
		// OS release, model.
		sUserAgentString = getString(R.string.useragent, sVersionString, osVers, devModel);

		mTabHost.addTab(mTabHost.newTabSpec("tab_TWIS").setIndicator("TWIS", 
	   			getResources().getDrawable(R.drawable.twismaintab)).setContent(R.id.titlepage));

	    mTabHost.addTab(mTabHost.newTabSpec("tab_Entries").setIndicator("Shows", 
	    		getResources().getDrawable(R.drawable.beakerstab)).setContent(R.id.podcastlist));

	    mTabHost.addTab(mTabHost.newTabSpec("tab_Playing").setIndicator("Playing", 
	    		getResources().getDrawable(R.drawable.lasertab)).setContent(R.id.nowPlayingView));
		
		mTabHost.addTab(mTabHost.newTabSpec("tab_Details").setIndicator("Details", 
				getResources().getDrawable(R.drawable.magnifiertab)).setContent(R.id.detailContent));

	    mTabHost.setCurrentTab(0);

	    mPlayerCtrls = new PlayerControls(this);
	    
        TWISControls.mTellMeBtn = (Button) this.findViewById(R.id.tellMeBtn);
        TWISControls.mTellMeBtn.setOnClickListener(this);

        TWISControls.mRefreshPodcastBtn = (Button) findViewById(R.id.updatePodcastsBtn);
        TWISControls.mRefreshPodcastBtn.setOnClickListener(this);
        
		TWISControls.mClearAllPodcastBtn  = (Button) findViewById(R.id.ClearDownloadedBtn);
		TWISControls.mClearAllPodcastBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	showDialog(DIALOG_CONFIRM_DELETE_ID);
            }
        });
		
        // mListView must be found before attachListViewAdapter, which sets the adapter on it.
        mListView = (ListView) findViewById(R.id.podcastlistview);
        mListView.setOnItemClickListener(this);
        
        attachListViewAdapter();
        
        TWISControls.mAboutBtn = (Button) this.findViewById(R.id.aboutBtn);
        TWISControls.mAboutBtn.setOnClickListener(this);	    
        
	}
		
	/**
	 * Binds the settings widgets inside the inflated config layout to the current TwisConfig
	 * values and registers mConfig as the listener, so changes go straight to the config.
	 */
	private void populateConfig(View layout) {
	    TWISControls.mStartupCB = (CheckBox) layout.findViewById(R.id.startupCheckBox);
	    TWISControls.mLargeFontsCB = (CheckBox) layout.findViewById(R.id.useLargeFontsCheckBox);
		TWISControls.mVibrateNotifictionCB = (CheckBox) layout.findViewById(R.id.useVibrationNotifyCheckBox);
	    TWISControls.mNumPodcastsSpinner =  (Spinner) layout.findViewById(R.id.numPodcastsSpinner);
	    
	    TWISControls.mStartupCB.setChecked(TwisConfig.mCheckOnStartup);
	    TWISControls.mLargeFontsCB.setChecked(TwisConfig.mUseLargeFonts);
		TWISControls.mVibrateNotifictionCB.setChecked(TwisConfig.mVibrateNotification);
	    
	    TWISControls.mStartupCB.setOnCheckedChangeListener(mConfig);
		TWISControls.mLargeFontsCB.setOnCheckedChangeListener(mConfig);
		TWISControls.mVibrateNotifictionCB.setOnCheckedChangeListener(mConfig);
	    
		Button btn = (Button) layout.findViewById(R.id.ClearAllBtn);
		btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	showDialog(DIALOG_CONFIRM_RESET_ID);
            }
        });
        // Fixed choices for the number of podcasts; the spinner selection is found by matching
        // mMaxPodcasts.
        List<String> list = new ArrayList<String>();
        list.add("2");
        list.add("5");
        list.add("8");
        list.add("10");
        
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        TWISControls.mNumPodcastsSpinner.setAdapter(aa); 
        // Picks the index whose number equals mMaxPodcasts, e.g. 8 gives index 2. With no match
        // the first entry, "2", is selected; a parse failure keeps the previous value of temp.
        int selectedItem = 0;
        int len = list.size();
        int temp = 0;
        for (int i = 0; i < len; i++) {
        	try {
				temp = Integer.parseInt(list.get(i));
			} catch (Exception e) {
			}
        	if(temp == TwisConfig.mMaxPodcasts) {
        		selectedItem = i;
        	}
        }
        
        TWISControls.mNumPodcastsSpinner.setSelection(selectedItem);
        TWISControls.mNumPodcastsSpinner.setOnItemSelectedListener(mConfig);
	}
	
	/**
	 * Unbinds from both services; it does not stop them, which only quit does.
	 */
	protected void onDestroy() {
	    super.onDestroy();
	    releaseServices();
	}
	
	 /**
	  * Creates the adapter over mPodcastInfoList, with the row layout chosen by the large-fonts
	  * setting. Each key in the from array feeds the view id at the same position in the to array,
	  * e.g. "sizeString" goes to podcastItemActualSize.
	  */
	 public void attachListViewAdapter() {
		if (mPodcastInfoList != null) {
			int i = TwisConfig.mUseLargeFonts ? R.layout.itemlayoutlarge : R.layout.itemlayout;
			mListAdapter = new SimpleAdapter(
					this,
					mPodcastInfoList,
					i,
					new String[] {"title", "info", "downloaded", "sizeString", "icon"},
					new int[] {R.id.TextView01, R.id.TextView02, R.id.podcastItemDownloaded , R.id.podcastItemActualSize, R.id.podcastItemDowloadIcon });
			mListView.setAdapter(mListAdapter);
			mListAdapter.notifyDataSetChanged();
		}
		showListUpdating(false);
	}
	
	/**
	 * Only notifies the adapter; attachListViewAdapter must already have created mListAdapter.
	 */
	public void UpdatePodcastListView() {
		if (mPodcastInfoList != null) {
			mListAdapter.notifyDataSetChanged();
		}
		showListUpdating(false);
	}
	
	/**
	 * position is used as an index into mPodcasts, which relies on updatePodcastMapList having
	 * built one row per podcast in the same order. A downloaded show gets the play/delete prompt,
	 * one in progress gets a toast, and any other gets the download prompt.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.w(APP_TAG, "Clicked on Item: " + position);
		mSelectedPodcast = mPodcasts.get(position);
		if(mSelectedPodcast.isDownloaded()) {
			showDialog(DIALOG_PROMPT_PLAYDELETE_ID);
		}else if (mSelectedPodcast.downloading) {
			Toast.makeText(this, "Currently Downloading this Podcast", Toast.LENGTH_LONG).show();
			
		}else {
			showDialog(DIALOG_PROMPT_DOWNLOAD_ID);
		}
	}
	
	/**
	 * Activity keeps each dialog after its first creation for that id, so these listeners are
	 * built once and read fields such as mSelectedPodcast only when clicked.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		
		case DIALOG_PROMPT_DOWNLOAD_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Would you like to download it now?")	
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					downloadPodcast();						
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_PROMPT_PLAYDELETE_ID:
			AlertDialog.Builder dBuilder = new AlertDialog.Builder(this);
			dBuilder.setMessage("Would you like to Delete or Play it now?")
			.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deletePodcast();
				
				}
			})
			.setNeutralButton("Play", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
                    mTabHost = getTabHost();
                    // Index 2 is the Playing tab added in populateViews.
                    mTabHost.setCurrentTab(2);
                    playPodcast();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).setCancelable(true);
			try {
				dialog = dBuilder.create();
			} catch (Exception e) {
				Log.e(APP_TAG, "Error creating Dialog:" + e.getMessage());
			}
			break;
		case DIALOG_PROMPT_UPDATE_ID:
			AlertDialog.Builder uBuilder = new AlertDialog.Builder(this);
			uBuilder.setMessage(getString(R.string.dialogTitleUpdate))
					.setPositiveButton("Update", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Same disabling steps as the refresh button in onClick;
									// update() re-enables the button and list when the feed result
									// arrives.
									TWISControls.mRefreshPodcastBtn.setText(getString(R.string.updatePodcastBtnDisabledStr));
									TWISControls.mRefreshPodcastBtn.setEnabled(false);
									mListView.setEnabled(false);
									showListUpdating(true);
									updatePodcastDB();

								}
							})
					.setNeutralButton("Not Today", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Defers the next prompt through the config instead of
									// checking the feed.
									mConfig.updateNextCheck();

								}
							})
					.setNegativeButton("Not Right now.", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).setCancelable(true);
			try {
				dialog = uBuilder.create();
			} catch (Exception e) {
				Log.e(APP_TAG, "Error creating Dialog:" + e.getMessage());
			}
			break;
		case DIALOG_CONFIG_ID:
			AlertDialog.Builder configBuilder = new AlertDialog.Builder(this);
		    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.setuppage,
		                                   (ViewGroup) findViewById(R.id.config_Root));
		    
		    
		    configBuilder.setView(layout);
		    // populateConfig has to run on this layout before the dialog is built, since it binds
		    // every settings widget to its current value.
		    populateConfig(layout);
		    
		    TWISControls.mStartupCB = (CheckBox) layout.findViewById(R.id.startupCheckBox);
		    
		    configBuilder.setTitle(getString(R.string.configTitle))
			.setCancelable(true)
			.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		    dialog  = configBuilder.create();
			break;
		case DIALOG_HELP_ID:
			AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		    LayoutInflater hInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    View helpLayout = hInflater.inflate(R.layout.help,
		                                   (ViewGroup) findViewById(R.id.help_Root));

		    helpBuilder.setView(helpLayout);
		    
		    helpBuilder.setTitle(getString(R.string.helptitle))
			.setCancelable(true)
			.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		    dialog  = helpBuilder.create();
			break;
			
		case DIALOG_EULA_ID:
			AlertDialog.Builder eulaBuilder = new AlertDialog.Builder(this);
		    LayoutInflater eInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    View eulaLayout = eInflater.inflate(R.layout.eula,
		                                   (ViewGroup) findViewById(R.id.EULA_Root));
		    
		    eulaBuilder.setView(eulaLayout);
			eulaBuilder.setTitle(getString(R.string.eulatitle))
			.setCancelable(false)
			.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
				// Records the agreement, closes the dialog, and only then runs the start-up that
				// onCreate skipped while the EULA was pending.
				public void onClick(DialogInterface dialog, int id) {
					eulaAgree();
					dialog.cancel();
					startUpStuff(TWISMinions.this);
				}
			})
			.setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					eulaDisagree();
				}
			});
			dialog = eulaBuilder.create();
		
			break;
		case DIALOG_CONFIRM_DELETE_ID:
			AlertDialog.Builder cBuilder = new AlertDialog.Builder(this);
			cBuilder.setMessage(getString(R.string.confirmDeleteAllShows))
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					clearDownloadedFiles();						
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = cBuilder.create();
			break;
		case DIALOG_CONFIRM_RESET_ID:
			AlertDialog.Builder crBuilder = new AlertDialog.Builder(this);
			crBuilder.setMessage(getString(R.string.confirmResetApplication))
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Resets the settings and deletes the .mp3 files (which also reconciles the
					// database), then empties the database and rebuilds the list, which ends up
					// empty.
					showListUpdating(true);
					mConfig.resetConfig();
					clearDownloadedFiles();
					mTwisDB.cleanDB();
					buildPodcastArray();
					updatePodcastMapList();
					UpdatePodcastListView();
					Toast.makeText(TWISMinions.this, "Reset Application", Toast.LENGTH_LONG).show();
					showListUpdating(false);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = crBuilder.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
		}
	
	/**
	 * Marks the podcast as downloading in memory and in the database before queueing it, so the
	 * row shows "Currently Downloading" at once. buildPodcastArray then replaces mPodcasts with
	 * fresh objects, while the URL and path still come from mSelectedPodcast. The watcher later
	 * sees completion when that local path leaves the service queue. Any exception, including an
	 * unbound service, is only logged.
	 */
	private void downloadPodcast() {
		if (mSelectedPodcast != null) {
            Log.d(APP_TAG, "Selected Download File");
            Toast.makeText(this, "Downloading Podcast.  This may take some time", Toast.LENGTH_LONG).show();
            try {
            	mSelectedPodcast.downloading = true;
            	mSelectedPodcast.downloadedString = "Currently Downloading";
            	mTwisDB.setDownloading(mSelectedPodcast.mPodcastId, true);
            	buildPodcastArray();
            	updatePodcastMapList();
            	UpdatePodcastListView();
					mMediaDownloadService.downloadPodcast(mSelectedPodcast.mUrl.toString(),
										mSelectedPodcast.getLocalPath());
			} catch (Exception e) {
				Log.e(APP_TAG, "Exception queuing download: " + e.getMessage());
			}
		}
	}

	/**
	 * Removes the local file if present and clears the download state in the database, then
	 * rebuilds the list from the database.
	 */
	private void deletePodcast() {
		if (mSelectedPodcast == null) {
			Toast.makeText(this, "No Podcast selected", Toast.LENGTH_LONG).show();
			return;
		}
		Log.d(APP_TAG, "Deleting File");
		String path = mSelectedPodcast.getLocalPath();
		Toast.makeText(this, "Deleting Podcast", Toast.LENGTH_LONG).show();
		File file = new File(path);
		if (file.exists()) {
			file.delete();
			Log.d(APP_TAG, "deleted local file " + file.getName() + " in media directory");
		}
		mTwisDB.unsetDownloadState(mSelectedPodcast.mPodcastId);
    	buildPodcastArray();
    	updatePodcastMapList();
    	UpdatePodcastListView();
	}

	/**
	 * Playback needs both the connection object and the bound proxy; otherwise a toast is shown.
	 * The controls get the podcast info before playFile is called, and updatePlayerStatus
	 * refreshes the play/pause icon and position right away.
	 */
	private void playPodcast() {
    	try {
    		Log.d(APP_TAG, "Playing File");
    		if (mSelectedPodcast == null) {
    			Toast.makeText(TWISMinions.this, "You must first select a Podcast", Toast.LENGTH_LONG).show();
    		} else {
    			String path = mSelectedPodcast.getLocalPath();
    			Toast.makeText(TWISMinions.this, "Playing Podcast", Toast.LENGTH_LONG).show();
    			if (mPlayerConn != null && mMediaPlayerService != null) {
    				mPlayerCtrls.setFileInfo(mSelectedPodcast);
    				mPlayingPodcast = true;
    				mMediaPlayerService.playFile(path);
    				updatePlayerStatus();
    			}
    			else {
    				Toast.makeText(TWISMinions.this, "Cannot StartPlaying - service not bound",
    							Toast.LENGTH_SHORT).show();
    			}
    		}
    	} catch(Exception e) {
    		Log.e(APP_TAG, e.getMessage());
    	}		
	}
	
	/**
	 * Reloads every podcast from the database; synchronized with updatePodcastMapList on this
	 * activity.
	 */
	private synchronized void buildPodcastArray() {
		mPodcasts = mTwisDB.getPodcasts();
	}
	
	/**
	 * Builds one row map per podcast, in mPodcasts order, with sizes in kilobytes by integer
	 * division. Example: length 20,480,000 bytes gives 20000 kb; an actualsize of 5,120,000 gives
	 * 5000 kb, so the text reads "5000 of 20000 kb 25%".
	 */
	public synchronized void updatePodcastMapList() {
		mPodcastInfoList.clear();

		for (Podcast podcast : mPodcasts) {
			String downloadedStatusString;
			long actualSize = podcast.actualsize / 1024;
			int downloadedStatusIcon;
			if (podcast.isDownloaded()) {
				downloadedStatusString = "Downloaded";
				downloadedStatusIcon = R.drawable.downloadedicon;
			} else {
				if(podcast.downloading) {
					// While downloading, the size comes from the partial file itself rather than
					// the stored actualsize, so the percentage grows on each refresh.
					actualSize = podcast.getActualFileSize() / 1024;
					downloadedStatusString = "Currently Downloading";
					downloadedStatusIcon = R.drawable.downloadingicon;
				} else {
					downloadedStatusString = "Not Downloaded";
					downloadedStatusIcon = R.drawable.notdownloadedicon;
				}
			}

			long expectedSize = (podcast.length / 1024);
			// An expected size under 1024 bytes rounds to 0 kb, and then the percentage is 0 so
			// there is no division by zero.
			long percentage = expectedSize > 0 ? (actualSize * 100)/expectedSize : 0;
			StringBuffer downloadSizeStr = new StringBuffer();
			downloadSizeStr.append(Long.toString(actualSize)).append(" of ").
			append(Long.toString(expectedSize)).append(" kb ").append(
			Long.toString(percentage)).append("%");

			HashMap<String, Object> tempMap = new HashMap<String, Object>();
			tempMap.put("title", podcast.mTitle);
			int maxLen = MAX_DESCRIPTION_LEN;
			int descLen = podcast.description.length();
			// The end index is the smaller of the description length and 300; the description must
			// be non-null.
			if(descLen < maxLen ) maxLen = descLen;
			tempMap.put("info", podcast.description.substring(0, maxLen));
			tempMap.put("downloaded", downloadedStatusString);
			tempMap.put("icon", downloadedStatusIcon);
			tempMap.put("sizeString", downloadSizeStr);
			mPodcastInfoList.add(tempMap);
		}
	}
	
	/**
	 * Records the check time before the fetch starts. RSSHandler receives this activity as both
	 * context and observer, along with mHandler, and its result comes back through update(). The
	 * return value is always null.
	 */
	public Runnable updatePodcastDB() {
		Toast.makeText(this,"Updating Show List", Toast.LENGTH_LONG).show();
		Log.v(APP_TAG, "Updating PodcastDB from RSS Feed");
		
		String feedURL = getString(R.string.feedURL);

		mConfig.updateLastChecked();
		mDownloadingFeed = true;
		try {
			URL url = new URL(feedURL);
			mRSSFeedHandler = new RSSHandler(url, this, this, mHandler);
			mRSSFeedHandler.start();
		} catch (MalformedURLException e) {
			Log.e(APP_TAG, e.getMessage());
		}
		return null;
	}

	/**
	 * Each connection is bound only once; the null checks keep repeated start-ups from binding
	 * again.
	 */
	private void initServices() {
		if (mPlayerConn == null) {
			mPlayerConn = new MediaPlayerServiceConnection();
			Intent i = new Intent(this, MediaPlayerSvc.class);
		    bindService(i, mPlayerConn, Context.BIND_AUTO_CREATE);
		    Log.d(APP_TAG, "bound to player Service");
		}
		
		if (mDownConn == null) {
			mDownConn = new MediaDownloadServiceConnection();
			Intent i = new Intent(this, MediaDownloadSvc.class);
		    bindService(i, mDownConn, Context.BIND_AUTO_CREATE);
		    Log.d(APP_TAG, "bound to Download Service");
		}		
	}
	
	/**
	 * Starting the services as well as binding them lets them keep running after the bindings are
	 * released in onDestroy.
	 */
	private void startServices() {
		Intent i = new Intent(this, MediaPlayerSvc.class);
        startService(i);
        Log.d(APP_TAG, "startPlayerService()");
        
        Intent i1 = new Intent(this, MediaDownloadSvc.class);
        startService(i1);
        Log.d(APP_TAG, "startDownloadService()");
        mStarted = true;
	}
	
	/**
	 * Clears each connection after unbinding so a second call takes the toast branch instead of
	 * unbinding again.
	 */
	private void releaseServices() {
	    if (mPlayerConn != null) {
	    	unbindService(mPlayerConn);
	    	mPlayerConn = null;
	    	Log.d(APP_TAG, "unbindService()");
	    }
	    else {
	    	Toast.makeText(TWISMinions.this, "Cannot unbind - service not bound",
						Toast.LENGTH_SHORT).show();
	    }
	    
	    if (mDownConn != null) {
	    	unbindService(mDownConn);
	    	mDownConn = null;
	    	Log.d(APP_TAG, "unbindService()");
	    }
	    else {
	    	Toast.makeText(TWISMinions.this, "Cannot unbind - service not bound",
						Toast.LENGTH_SHORT).show();
	    }
	}

	private void stopServices() {

	    if (!mStarted) {
	    	Toast.makeText(TWISMinions.this, "Service not yet started", Toast.LENGTH_SHORT).show();
	    }
	    else {
	    	Intent i = new Intent(this, MediaPlayerSvc.class);
	        stopService(i);
	        Log.d(APP_TAG, "stopService()");
	        
	        Intent i1 = new Intent(this, MediaDownloadSvc.class);
	        stopService(i1);
	        Log.d(APP_TAG, "stopService()");
	        mStarted = false;
	    }
	}
	
    /**
     * The source view is matched by reference against the cached button fields. For start/pause, a
     * playing service is paused; otherwise playPodcast is called, which passes the selected
     * podcast's path to playFile.
     */
    public void onClick(View v) {
        if (v == mPlayerCtrls.mStartPauseBtn) {
        	try {
				if(mMediaPlayerService.isPlaying()) {
					mPlayerCtrls.mStartPauseBtn.setImageDrawable(getResources().getDrawable(R.drawable.playingplay));
					mMediaPlayerService.pause();
				} else {
					mPlayerCtrls.mStartPauseBtn.setImageDrawable(getResources().getDrawable(R.drawable.playingpause));
					playPodcast();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 

        } else if(v == mPlayerCtrls.mSkipBackBtn) {
        	if (mSelectedPodcast == null) {
    			Toast.makeText(this, "No Podcast selected", Toast.LENGTH_LONG).show();
    		} else {
    	        	try {
						mMediaPlayerService.skipBack();
					} catch (Exception e) {
						e.printStackTrace();
					}
    		}

        } else if(v == mPlayerCtrls.mSkipForwardBtn) {
        	if (mSelectedPodcast == null) {
    			Toast.makeText(this, "No Podcast selected", Toast.LENGTH_LONG).show();
    		} else {
    	        	try {
						mMediaPlayerService.skipForward();
					} catch (Exception e) {
						e.printStackTrace();
					}
    		}

        } else if(v == mPlayerCtrls.mProgressbar) {
        	if (mSelectedPodcast == null) {
    			Toast.makeText(this, "No Podcast selected", Toast.LENGTH_LONG).show();
    		}
        } else if(v == TWISControls.mRefreshPodcastBtn) {
        	TWISControls.mRefreshPodcastBtn.setText(getString(R.string.updatePodcastBtnDisabledStr));
        	TWISControls.mRefreshPodcastBtn.setEnabled(false);
        	// The list is disabled along with the button until update() re-enables both after the
        	// feed result arrives.
        	ListView lv = (ListView) findViewById(R.id.podcastlistview);
        	lv.setEnabled(false);
        	showListUpdating(true);
        	updatePodcastDB();

        } else if(v == TWISControls.mTellMeBtn) {
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twisURL)));
        	startActivity(intent);
        } else if(v == TWISControls.mAboutBtn) {
  			showAbout();
    		
    	}
    }

    /**
     * Constructed in onResume on the main thread, so its own Handler and every rescheduled tick
     * run on the UI thread. Each tick polls the download service, then the player, and posts
     * itself again after 1000 ms unless the activity is paused or watching is turned off.
     */
    class BackgroundWatcher implements Runnable {
    	Handler mHandler = new Handler();
     
        public BackgroundWatcher(){
        }
        
    	public void run() {
    		newrun();
    	}
    	
    	public void newrun() {
 			checkDownloadStatuses(mMediaDownloadService);
 			checkPlayerStatuses(mMediaPlayerService);
 			if(!mPaused) {
 				if (mRunBackgroundWatcher) {
 					mHandler.postDelayed(this, 1000);
 				}
 			}
     	}
    	
    	/**
    	 * Compares each podcast's downloading flag with whether its local path is in the service
    	 * queue, and saves any change to the database. A podcast that was downloading and has left
    	 * the queue is cleared, and it is marked downloaded only when its file holds more than
    	 * zero bytes. A queued podcast not yet flagged is marked downloading. One still in the
    	 * queue sets dirty so its progress refreshes every tick. A downloaded podcast whose file
    	 * is gone is reset to not downloaded.
    	 */
    	private void checkDownloadStatuses(IMediaDownloadService dlSvc) {
			boolean dirty = false;
    		if ( dlSvc != null) {
    	    	try {
        			// Snapshot so that a rebuild replacing mPodcasts does not affect this loop.
        			Podcast[] cachedPodcasts = mPodcasts.toArray(new Podcast[0]);

        			String[] queuedPodcasts = dlSvc.getDownloadQueue();
        			boolean bQueuedPodcasts = false;
        			ArrayList<String>queuedPodcastList = new ArrayList<String>();
        			if (queuedPodcasts != null) {
        				int len = queuedPodcasts.length;
        				if(len > 0) {
        					for (String filename : queuedPodcasts) {
        						queuedPodcastList.add(filename);
        					}
        					bQueuedPodcasts = true;
        				}
        			}
        			for (Podcast cachedPodcast : cachedPodcasts) {
        				String localPath = cachedPodcast.getLocalPath();
    					try {
        					boolean isDownloading = false;
        					// With an empty or null queue every podcast counts as not downloading,
        					// so any flagged one goes through the finished branch.
        					if (bQueuedPodcasts) {
        						isDownloading = queuedPodcastList.contains(localPath);
        					}
							
        		        	if (cachedPodcast.downloading && !isDownloading) {
    		        			cachedPodcast.downloading = false;
        						mTwisDB.setDownloading(cachedPodcast.mPodcastId, false);
        		        		long len = cachedPodcast.getActualFileSize();
        		        		if (len > 0) {
        		        			mTwisDB.setDownloadState(cachedPodcast.mPodcastId, len);
        		        			cachedPodcast.setDownloaded();
        		        		}

        		        		dirty = true;
        		       			
        		      		} else if(!cachedPodcast.downloading && isDownloading) {
        		        			cachedPodcast.downloading = true;
        		        			cachedPodcast.downloadedString = "Currently Downloading";
        		        			mTwisDB.setDownloading(cachedPodcast.mPodcastId, true);
        		        			dirty = true;
        		      		} else if(isDownloading){
    		        			dirty = true;
        		      		}

        					if (cachedPodcast.downloaded && !new File(localPath).exists()) {
        						cachedPodcast.downloaded = false;
        						cachedPodcast.downloadedString = "Not Downloaded";
        						mTwisDB.unsetDownloadState(cachedPodcast.mPodcastId);
        				          dirty = true;
        					  	}
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    					Thread.yield();
    				}
    				if (dirty) {
    					// updateDownloadStatuses() is evaluated as the argument, so the rebuild
    					// runs here on this thread; post receives its return value.
    					mHandler.post(updateDownloadStatuses());
    				}
    			} catch (Exception e) {
            		Log.d(APP_TAG, "Error in (download watching) Background Worker thread: " + e.getMessage());
    			}
    		}
    	}
    	
		class StrComp  implements Comparator<String>{
			public int compare(String object1, String object2) {
				return object1.compareTo(object2);
			}
		}
		
    	/**
    	 * dirty is fixed at true, so the player status is refreshed on every tick while the player
    	 * service is bound.
    	 */
    	private void checkPlayerStatuses(IMediaPlayerService mpSvc) {
			boolean dirty = true;
    		if ( mpSvc != null) {
    			if (dirty) {
    				try {	
    					mHandler.post(updatePlayerStatus());
    				} catch (Exception e) {
    					Log.d(APP_TAG, "Error in (player watching) Background Worker thread: " + e.getMessage());
    				}
    			}
    		}
    	}
    }
    
    /**
     * Rebuilds the list from the database in the same three steps used after downloads and
     * deletes; failures are logged. Always returns null.
     */
    public Runnable updateDownloadStatuses() {
    	try {
			buildPodcastArray();
	    	updatePodcastMapList();
	    	UpdatePodcastListView();
		} catch (Exception e) {
			Log.e(APP_TAG, "Threw exception updating download status: " + e.getMessage());
		}
    	return null;

    }
    
    /**
     * If nothing is selected but the service reports a file, the podcast with that path is adopted
     * so the Playing tab shows it. While playing, the service position and length are copied into
     * the controls. Otherwise the play icon is shown and mPlayingPodcast is cleared.
     */
    public Runnable updatePlayerStatus() {
    	if (mMediaPlayerService != null) {
    		try {
            	if (mSelectedPodcast == null) {
            		String file = mMediaPlayerService.getFile();
            		if (file != null) {
                		Log.v(APP_TAG, "Updating Selected Podcast to match player podcast");
            			mSelectedPodcast = getPodcastByFilename(file);
            			if (mSelectedPodcast != null) {
                        	mPlayerCtrls.setFileInfo(mSelectedPodcast);
            				mPlayerCtrls.updateStatus();
            			}
            		}
            	} 
            	
				if (mMediaPlayerService.isPlaying()) {
					int pos = mMediaPlayerService.getPosition();
					int len = mMediaPlayerService.getLength();
					mPlayerCtrls.mStartPauseBtn.setImageDrawable(getResources().getDrawable(R.drawable.playingpause));
					mPlayerCtrls.mPosition = pos;
					mPlayerCtrls.mLength = len;
	            	mPlayerCtrls.setFileInfo(mSelectedPodcast);
					mPlayerCtrls.updateStatus();
				} else {
					mPlayerCtrls.mStartPauseBtn.setImageDrawable(getResources().getDrawable(R.drawable.playingplay));
					mPlayingPodcast = false;
				}
			} catch (Exception e) {
				Log.e(APP_TAG, "Threw exception updating playing status: " + e.getMessage());
			}
    	}
    	return null;
    }

    /**
     * File.compareTo compares the path strings as given, without resolving them, so both paths
     * must be written the same way. The first match wins and null means no podcast has that path.
     */
    private Podcast getPodcastByFilename(String file) {
    	Podcast retVal = null;
		Podcast[] cachedPodcasts = mPodcasts.toArray(new Podcast[0]);
		for (Podcast podcast : cachedPodcasts) {
			String localPath = podcast.getLocalPath();
			if (localPath != null && file != null) {
				if(new File(localPath).compareTo(new File(file)) ==  0) {
					retVal = podcast;
					break;
				}
			}
		}
		return retVal;
	}
    
    /**
     * Database and file work runs on a separate thread; only the adapter update is posted to the
     * UI handler. Exceptions in the UI part are swallowed, but the updating state is still
     * cleared.
     */
    class InitialListUpdater implements Runnable {

		public void run() {
			reconcileLocalFiles();
			buildPodcastArray();
			mHandler.post(new Runnable() {
				public void run() {
					try {
						updatePodcastMapList();
						UpdatePodcastListView();
					} catch (Exception e) {}
					Log.v(APP_TAG, "Updated Initial podcast list view");
					showListUpdating(false);
				}
			});
		}
    }
    
    /**
     * Only drags by the user are handled: the target is kept in mUserSetPos and shown as time
     * text. The actual seek waits for onStopTrackingTouch.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	if(fromUser) {
	    	try {
				mPlayerCtrls.mUserSetPos = progress;
				mPlayerCtrls.mCurrentPosTextView.setText(PlayerControls.toTimeSting(progress));
			}catch (Exception e) {
				Log.e(APP_TAG, "Exception setting player position:" + e.getMessage());
			}
    	}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {}

	/**
	 * Seeks once when the drag ends, then resets the pending position to 0.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		try {
			mMediaPlayerService.setPosition(mPlayerCtrls.mUserSetPos);
			mPlayerCtrls.mUserSetPos = 0;
		} catch (Exception e) {
			Log.e(APP_TAG, "Exception setting player position:" + e.getMessage());
		}
	}
    
	/**
	 * Converts the binder to the player proxy on connect and drops it on disconnect; callers must
	 * cope with a null proxy in between.
	 */
	class MediaPlayerServiceConnection implements ServiceConnection {

		  public void onServiceConnected(ComponentName className, IBinder boundService)
		  {
		    mMediaPlayerService = IMediaPlayerService.Stub.asInterface(boundService);
		    Log.d(APP_TAG, "onServiceConnected");
		  }

		  public void onServiceDisconnected(ComponentName className)
		  {
		    mMediaPlayerService = null;
		    Log.d(APP_TAG, "onServiceDisconnected");
		  }
	}
	
	class MediaDownloadServiceConnection implements ServiceConnection {

		  public void onServiceConnected(ComponentName className, IBinder boundService)
		  {
		    mMediaDownloadService = IMediaDownloadService.Stub.asInterface(boundService);
		    Log.d(APP_TAG, "onServiceConnected");
		  }

		  public void onServiceDisconnected(ComponentName className)
		  {
		    mMediaDownloadService = null;
		    Log.d(APP_TAG, "onServiceDisconnected");
		  }
	}

	/**
	 * The suffix check is case-sensitive, so "Show.MP3" is ignored by the counts, the reconcile
	 * step and the bulk delete.
	 */
	class Mp3Filter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return (name.endsWith(".mp3"));
		}
	}
	
	public void showEULA() {
		showDialog(DIALOG_EULA_ID);
	}
	
	private void eulaAgree() {
		mConfig.saveEULAAgree();
	}
	
	private void eulaDisagree() {
		finish();
	}
	
	public void showAbout() {
		   Intent intent = new Intent();
		   intent.setClass(this, IxroBexAbout.class);
		   startActivity(intent);
	}

	/**
	 * Feed results arrive here from RSSHandler. Any call re-enables the refresh button and list.
	 * Only an ArrayList replaces the whole database with the feed entries; reconcileLocalFiles
	 * then restores download state from the files on disk before the list is rebuilt.
	 */
	public void update(Observable observable, Object data) {
		mDownloadingFeed = false;
    	TWISControls.mRefreshPodcastBtn.setText(getString(R.string.updatePodcastBtnStr));
    	TWISControls.mRefreshPodcastBtn.setEnabled(true);
    	ListView lv = (ListView) findViewById(R.id.podcastlistview);
    	lv.setEnabled(true);
		Log.d(APP_TAG, "in Update");
		if (data instanceof ArrayList) {
			mPodcasts = (ArrayList<Podcast>) data;
			mTwisDB.cleanDB();
			for (Podcast podcast : mPodcasts) {
				mTwisDB.insertPodcast(podcast);
			}
			mRSSFeedHandler = null;
			reconcileLocalFiles();
			buildPodcastArray();
			updatePodcastMapList();
			UpdatePodcastListView();
        	Toast.makeText(this, "Completed updating Podcast list with " + mPodcasts.size() + "records.", Toast.LENGTH_SHORT).show();
		}
				
	}
	
	/**
	 * Makes the database match the .mp3 files in the media folder. Each database podcast whose
	 * filename matches a file, ignoring case, is marked downloaded with that file's size.
	 * Unmatched podcasts are unset, and unmatched ones not from the feed are deleted. Files left
	 * over are inserted as local-only entries. Example: with database entries ep1.mp3 from the
	 * feed and old.mp3 local, and files EP1.mp3 and new.mp3, ep1 is marked downloaded, old.mp3 is
	 * deleted, and new.mp3 is added.
	 */
	public void reconcileLocalFiles() {
        Log.d(APP_TAG, "Reconciling files in media directory with DB");
        // Reloads from the database, so any in-memory flags not yet saved are replaced here.
        mPodcasts = mTwisDB.getPodcasts();
        ArrayList<Podcast> localPodcastFiles = new ArrayList<Podcast>();
        ArrayList<Long> toRemove = new ArrayList<Long>();
        
		File sdDir = Environment.getExternalStorageDirectory();
		File mediaDir = new File(sdDir, MEDIA_SUBDIR);
		File[] fileList = mediaDir.listFiles(new Mp3Filter());
		if (fileList != null) {
			for (File file : fileList) {
				Podcast tempPodcast = new Podcast();
				tempPodcast.mTitle = file.getName();
				tempPodcast.actualsize = file.length();
				tempPodcast.length = tempPodcast.actualsize;
				tempPodcast.localFilename = file.getName();
				tempPodcast.comments = "Local Only file";
				tempPodcast.description = "Local Only File";
				tempPodcast.downloaded = true;
				tempPodcast.downloading = false;
				tempPodcast.fromRSS = false;
				localPodcastFiles.add(tempPodcast);
			}
		}
		Log.d(APP_TAG, "Found " + localPodcastFiles.size() + " in media directory");
		String dbFilename;
		String localFileName;
		
		for(Podcast cachedPodcast : mPodcasts) {
			dbFilename = cachedPodcast.getFilename();
			Podcast duplicate = null;
			for(Podcast localFile : localPodcastFiles) {
				try {
					localFileName = localFile.getFilename();
					if(dbFilename.equalsIgnoreCase(localFileName)) {
						cachedPodcast.setDownloaded();
						cachedPodcast.actualsize = localFile.actualsize;
						mTwisDB.setDownloadState(cachedPodcast.mPodcastId, localFile.actualsize);
						// If two files match the same entry, only the last one is taken out of the
						// leftover list; the other is later inserted as a local-only entry.
						duplicate = localFile;
					}
				} catch (Exception e) {
					Log.e(APP_TAG, e.getMessage());
				}
			}
			if(duplicate != null) {
				localPodcastFiles.remove(duplicate);
			} else {
				mTwisDB.unsetDownloadState(cachedPodcast.mPodcastId);
				cachedPodcast.downloaded = false;
			}
			if(!cachedPodcast.fromRSS && !cachedPodcast.downloaded) {
				toRemove.add(cachedPodcast.mPodcastId);
			}
		}

		for(Long id : toRemove) {
			mTwisDB.deletePodcast(id);
		}
		
		for (Podcast localPodcast : localPodcastFiles) {
			localPodcast.setDownloaded();
			mTwisDB.insertPodcast(localPodcast);
		}
		
	}
	
	/**
	 * Deletes only .mp3 files in the media folder; the reconcile that follows unsets every feed
	 * entry and removes the local-only ones.
	 */
	private void clearDownloadedFiles() {
		File sdDir = Environment.getExternalStorageDirectory();
		File mediaDir = new File(sdDir, MEDIA_SUBDIR);
		File[] fileList = mediaDir.listFiles(new Mp3Filter());
		if (fileList != null) {
			for (File file : fileList) {
				file.delete();
				Log.d(APP_TAG, "deleted local file " + file.getName() + " in media directory");
			}
		}
		reconcileLocalFiles();
		buildPodcastArray();
		updatePodcastMapList();
		UpdatePodcastListView();
	}
	
	/**
	 * Switches the refresh button and status text between the updating and idle states; the try
	 * block keeps a missing view from stopping the caller.
	 */
	public void showListUpdating(boolean updating) {
		try {
			TextView tv = (TextView) findViewById(R.id.listviewStatusText);
			if(updating) {
				TWISControls.mRefreshPodcastBtn.setText(getString(R.string.updatePodcastBtnDisabledStr));
				TWISControls.mRefreshPodcastBtn.setEnabled(false);
				mUpdatingList = true;
				tv.setText(R.string.updateListStatusStr);
			}else {
				mUpdatingList = false;
				TWISControls.mRefreshPodcastBtn.setText(getString(R.string.updatePodcastBtnStr));
				TWISControls.mRefreshPodcastBtn.setEnabled(true);
				tv.setText("");
			} 
		} catch (Exception e) {
			Log.e(APP_TAG, "Exception Thrown Changing List Update State." + e.getMessage());
		}
	}

	/**
	 * Refreshes all four detail values on every tab change, whichever tab is chosen, so the file
	 * counts and queue length are read again each time.
	 */
	public void onTabChanged(String tabId) {
        TWISControls.mDetailLastDateValue.setText(getLastUpdateDate());
        TWISControls.mDetailNumShows.setText(Integer.toString(getNumDownloadedPodcasts()));
        TWISControls.mDetailSizeOfDownloads.setText(Long.toString(getSizeOfDownloands()));
        TWISControls.mDetailsNumInQueue.setText(Integer.toString(getNumInQueue()));
	}
	
    String getLastUpdateDate() {
    	String retStr = mConfig.getLastCheckedDate().toLocaleString();
    	return retStr;
    }

    /**
     * Counts .mp3 files on disk rather than database entries, so local-only files are included.
     */
    int getNumDownloadedPodcasts() {
    	int retVal = 0;
		File sdDir = Environment.getExternalStorageDirectory();
		File mediaDir = new File(sdDir, MEDIA_SUBDIR);
		File[] fileList = mediaDir.listFiles(new Mp3Filter());
		if (fileList != null) {
			retVal = fileList.length;
		}
		return retVal;
	}
    
	/**
	 * Returns 0 when the download service is unbound or the remote call fails.
	 */
	int getNumInQueue() {
    	int retVal = 0;
		if (mMediaDownloadService != null) {
			try {
				retVal = mMediaDownloadService.getQueueLength();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}
	
	/**
	 * Total size in bytes of the .mp3 files in the media folder; 0 when the folder cannot be
	 * listed.
	 */
	long getSizeOfDownloands() {
		long retVal = 0;
		File sdDir = Environment.getExternalStorageDirectory();
		File mediaDir = new File(sdDir, MEDIA_SUBDIR);
		File[] fileList = mediaDir.listFiles(new Mp3Filter());
		if (fileList != null) {
			for(File file : fileList) {
				retVal = retVal + file.length();
			}
		}
		return retVal;
	}
}
