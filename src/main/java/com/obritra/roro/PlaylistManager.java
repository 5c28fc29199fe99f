/*
 * Drives playlist work for the app. LOAD reads a playlist file through Playlist.Storage, EXPAND
 * rebuilds the last playlist's tracks from string-array resources through Playlist.Expander, and
 * SAVE writes the last playlist back. The static lastPlaylist carries the result of one request to
 * the next, and AudioService is told before each success broadcast. Failures send ERROR or
 * PLAYLIST_NOT_LOADED carrying the stored status, and CANCEL reaches the worker through the
 * cancelled flag and the loader and expander state fields.
 */
package com.obritra.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand. Each status change is also written to shared preferences, so the
 * static isLoading, isBusy and isExpanding can read it from any context.
 */
public class PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with this prefix, which is also the shared
	 * preferences file name; getActionPrefix returns it with a trailing dot.
	 */
	private static final String ACTION_PREFIX="com.obritra.roro.Audioplayer_1604612700_ac58fae853.PlaylistManager";
	public static final String ACTION_LOAD=ACTION_PREFIX+".action.LOAD";
	public static final String ACTION_EXPAND=ACTION_PREFIX+".action.EXPAND";
	public static final String ACTION_SAVE=ACTION_PREFIX+".action.SAVE";
	public static final String ACTION_CANCEL=ACTION_PREFIX+".action.CANCEL";

	public static final String PLAYLIST_LOADED=ACTION_PREFIX+".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED=ACTION_PREFIX+".broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED=ACTION_PREFIX+".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED=ACTION_PREFIX+".broadcast.PLAYLIST_SAVED";
	public static final String ERROR=ACTION_PREFIX+".broadcast.ERROR";

	public static final String EXTRA_FILENAME="com.obritra.roro.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID="com.obritra.roro.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID="com.obritra.roro.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID="com.obritra.roro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID="com.obritra.roro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING="com.obritra.roro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID="com.obritra.roro.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS="com.obritra.roro.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS="com.obritra.roro.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.Storage playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private volatile PlaylistStatus status;

	/**
	 * Set only by CANCEL; checked at the start and end of EXPAND and after a LOAD.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance. LOAD sets it and EXPAND replaces it, each
	 * before its success broadcast.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Set in onCreate; every broadcast goes through this local manager, so only receivers in this
	 * process get them.
	 */
	private LocalBroadcastManager broadcastManager;

	public PlaylistManager()
	{
	    super("PlaylistManager");

		// Only the field starts as UNKNOWN; shared preferences keep whatever status was last
		// stored until this instance calls setStatus.
		status=PlaylistStatus.UNKNOWN;
	}

	static Intent buildLoadIntent(Context context,String filename)
    {
        // The explicit class targets PlaylistManager; the null is the intent's data URI.
        Intent intent=new Intent(ACTION_LOAD,null,context,PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);

        return intent;
    }

	/**
	 * Returns the loaded copy or null. For a null the reason is left in status, except after a
	 * cancel, which stores none.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillis)
	{
		Playlist playlist=null;

		// A fresh Storage for each load; a CANCEL that came before this line did not mark it, and
		// is caught afterwards by the cancelled flag.
		playlistLoader=new Playlist.Storage();

		if(playlistLoader!=null)
		{
			try
			{
				// Read before loading, so age is measured from the start of the load, not its end.
				long now=System.currentTimeMillis();
				playlistLoader.load(this,filename);

				// A cancelled load sets no status here, and onHandleIntent then reports
				// CANCELLED_LOADING.
				if(playlistLoader.isCancelled() || playlistLoader.state==Playlist.Storage.State.FAILED)
				{
					playlist=null;

					if(playlistLoader.state==Playlist.Storage.State.FAILED)
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age=now-playlistLoader.savedTime;

					// A negative age means the saved time is later than now, and counts as stale.
					// Example: max age 86400000 and saved 25 hours ago gives age 90000000, which
					// is STALE.
					if(maxAgeMillis>0 && (age<0 || age>maxAgeMillis))
					{
						playlist=null;

						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The returned playlist is a copy, so later loads that replace
						// playlistLoader leave it unchanged.
						playlist=new Playlist(playlistLoader,this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// A missing file lands here rather than in the IOException catch, so it reads as
				// NOT_FOUND instead of ERROR_LOADING.
				playlist=null;

				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				playlist=null;

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}

	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException for
	 * a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;

		// The same preferences file and STATUS key that putStatusPref writes.
		SharedPreferences prefs=context.getSharedPreferences("com.obritra.roro.Audioplayer_1604612700_ac58fae853.PlaylistManager",Context.MODE_PRIVATE);

		if(prefs!=null && prefs.contains("STATUS"))
			status=PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));

		return(status);
	}

	public static String getActionPrefix()
	{
		return(ACTION_PREFIX+".");
	}

	/**
	 * Lets other code set the playlist that EXPAND and SAVE start from.
	 */
	static void setLastPlaylist(Playlist lastPlaylist)
	{
		PlaylistManager.lastPlaylist=lastPlaylist;
	}

	private void savePlaylist(Playlist playlist,String filename)
	{
		// A missing playlist or file name fails at once with ERROR_SAVING and an ERROR broadcast.
		if(playlist==null || filename==null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
		else
		{
			// SAVING is set again here for calls that come from EXPAND.
			setStatus(PlaylistStatus.SAVING);

			// The Storage wrapping the playlist replaces playlistLoader, so a CANCEL during the
			// save marks it, but save never checks that state.
			playlistLoader=new Playlist.Storage(playlist);

			if(playlistLoader!=null)
			{
				try
				{
					playlistLoader.save(this,filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename,null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is kept as well, since broadcastError and the PLAYLIST_NOT_LOADED broadcast
		// read it.
		this.status=status;

		putStatusPref("STATUS",status);
	}

	/**
	 * Sent only after SAVED is stored, so a receiver reading the status sees it.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent=new Intent();

		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME,filename);

		// broadcastManager is set in onCreate, which the system runs before any intent reaches the
		// worker.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatusPref(String prefName,PlaylistStatus status)
	{
		SharedPreferences prefs=getSharedPreferences("com.obritra.roro.Audioplayer_1604612700_ac58fae853.PlaylistManager",Context.MODE_PRIVATE);

		if(prefs!=null)
		{
			SharedPreferences.Editor prefsEditor=prefs.edit();

			if(prefsEditor!=null)
			{
				// The enum name is stored, and readStatus maps it back with valueOf.
				prefsEditor.putString(prefName,status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers set the failure status first.
	 */
	private void broadcastError(String filename,String playlistId)
	{
		Intent broadcastIntent=new Intent();

		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS,status.name());

		// File name and playlist id are added only when given; EXPAND errors pass a null file
		// name.
		if(filename!=null)
			broadcastIntent.putExtra(EXTRA_FILENAME,filename);

		if(playlistId!=null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLastPlaylist()
	{
		return(lastPlaylist);
	}

	/**
	 * Each of these reads preferences afresh, so it reflects the worker's latest committed status
	 * from any context.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);

		return(status==PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);

		// EXPANDING counts as loading. isBusy below counts SAVING and EXPANDING but not LOADING.
		return(status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);

		return(status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled, so its write can run to the end. Pending or
		// running loads are.
		if(status!=PlaylistStatus.SAVING)
		{
			if(playlistLoader!=null && (playlistLoader.state==Playlist.Storage.State.PENDING || playlistLoader.state==Playlist.Storage.State.RUNNING))
				playlistLoader.state=Playlist.Storage.State.CANCELLED;
		}

		// An expander still PENDING is cancelled, so a build that has not yet run returns null.
		if(playlistExpander!=null && (playlistExpander.state==Playlist.Expander.State.PENDING || playlistExpander.state==Playlist.Expander.State.RUNNING))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent!=null)
		{
			String action=intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				// LOADING is stored even for a request that then fails the file name check.
				setStatus(PlaylistStatus.LOADING);

				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// One day when the extra is absent.
				long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);

				// A null or empty file name gives ERROR_LOADING with an ERROR broadcast, and no
				// load is tried.
				if(filename==null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else
				{
					Playlist playlist=loadPlaylist(filename,maxAge);

					// Cancellation takes precedence even when the load produced a playlist.
					if(cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled()))
					{
						// CANCELLED_LOADING replaces whatever loadPlaylist stored, FRESH included,
						// and the ERROR broadcast carries it.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else
					{
						if(playlist==null)
						{
							// lastPlaylist keeps its earlier value when nothing loaded.
							Intent broadcastIntent=new Intent();

							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Tells receivers why nothing loaded, e.g. NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS,status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							if(playlist!=null)
							{
								Intent broadcastIntent=new Intent();

								broadcastIntent.setAction(PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before sending, so a receiver calling getLastPlaylist gets
								// this playlist.
								lastPlaylist=playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME,filename);
								// playlist.id is null when the file had no id line.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else
			{
				if(ACTION_EXPAND.equals(action))
				{
					// EXPANDING is stored first, so isLoading and isBusy report true until the
					// outcome is set.
					setStatus(PlaylistStatus.EXPANDING);

					// Static, so EXPAND needs an earlier LOAD, EXPAND or setLastPlaylist in this
					// process; without one it fails at once with ERROR_EXPANDING.
					Playlist lastPlaylist=getLastPlaylist();

					if(lastPlaylist==null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,null);
					}
					else
					{
						// Captured before expanding, for the error broadcasts that follow.
						String playlistId=lastPlaylist.id;
						// Each of the four ids defaults to 0. getStringArray throws
						// Resources.NotFoundException for an id that names no array, so callers
						// pass all four.
						int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
						int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
						int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
						int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
						// Here EXTRA_FILENAME names the file the expanded playlist is saved to.
						String filename=intent.getStringExtra(EXTRA_FILENAME);
						// Requires a non-empty filename and the flag. A null filename still passes
						// here, and savePlaylist then reports ERROR_SAVING.
						boolean save=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
						Playlist expandedPlaylist=null;

						// A CANCEL received before this point skips the expansion entirely.
						if(cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,lastPlaylist.id);
						}
						else
						{
							if(lastPlaylist==null)
								;
							else
							{
								Resources resources=getResources();

								if(resources!=null)
								{
									// Only id and name come from the last playlist here. Its
									// tracks are not carried over, so the expanded playlist holds
									// just the tracks from the resource arrays.
									playlistExpander=new Playlist.Expander(lastPlaylist.id,lastPlaylist.name);

									if(playlistExpander!=null)
									{
										String[] files=resources.getStringArray(filesResId);
										String[] titles=resources.getStringArray(titlesResId);
										String[] descriptions=resources.getStringArray(descriptionsResId);
										String[] trackTypes=resources.getStringArray(trackTypesResId);

										// Carries these settings over so the expanded playlist
										// keeps them.
										playlistExpander.basePath=lastPlaylist.basePath;
										playlistExpander.flags=lastPlaylist.flags;
										playlistExpander.options=lastPlaylist.options;
										playlistExpander.extras=lastPlaylist.extras;

										// build returns null once the expander has been cancelled,
										// whether by CANCEL or by onDestroy.
										expandedPlaylist=playlistExpander.addTracks(files,titles,descriptions,trackTypes).build();
									}
								}
							}
						}

						// A cancel before expanding was reported above.
						if(cancelled)
							;
						else if((playlistExpander!=null && playlistExpander.isCancelled()))
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,playlistId);
						}
						else
						{
							// Also null when getResources returned null, which is reported as
							// ERROR_EXPANDING.
							if(expandedPlaylist==null)
							{
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null,playlistId);
							}
							else
							{
								setStatus(PlaylistStatus.EXPANDED);

								// AudioService is told of the expanded playlist before
								// PLAYLIST_EXPANDED is sent.
								AudioService.onPlaylistExpanded(expandedPlaylist);

								if(expandedPlaylist!=null)
								{
									Intent broadcastIntent=new Intent();

									broadcastIntent.setAction(PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

									// Replaced before the broadcast so receivers reading
									// getLastPlaylist see the expanded playlist.
									PlaylistManager.lastPlaylist=expandedPlaylist;

									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);

									broadcastManager.sendBroadcast(broadcastIntent);
								}

								// Saving follows the EXPANDED broadcast, so status goes EXPANDED,
								// SAVING, then SAVED or ERROR_SAVING.
								if(save)
									savePlaylist(expandedPlaylist,filename);
							}
						}
					}
				}
				else
				{
					if(ACTION_SAVE.equals(action))
					{
						// SAVE writes whatever lastPlaylist holds, the result of the last LOAD or
						// EXPAND; savePlaylist sets SAVING again.
						setStatus(PlaylistStatus.SAVING);

						savePlaylist(getLastPlaylist(),intent.getStringExtra(EXTRA_FILENAME));
					}
					else
					{
						// CANCEL is fully handled in onStartCommand, and the queued intent arrives
						// here with nothing left to do.
						if(ACTION_CANCEL.equals(action))
						{
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the main thread, so CANCEL takes effect while the worker is still busy with an
	 * earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		if(intent!=null)
		{
			String action=intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				// Never reset in this instance. Any EXPAND still handled by it reports
				// CANCELLED_EXPANDING.
				cancelled=true;

				// Marking the current loader stops a running load at its next line.
				if(playlistLoader!=null)
					playlistLoader.state=Playlist.Storage.State.CANCELLED;

				if(playlistExpander!=null)
					playlistExpander.cancel();

				// The flags are set before stopSelf, so the worker sees them at its next check.
				stopSelf();
			}
		}

		// Every intent, CANCEL included, is passed on for queuing to onHandleIntent.
		return(super.onStartCommand(intent,flags,startId));
	}
}
