/*
 * Shows the car's logbook as a list of tracks with total and per-type kilometre counts, and lets
 * the user start or stop tracking, filter, edit, connect and open tracks. Almost every figure is
 * loaded through StorageHelper callbacks: onCreate and onResume start these loads, and the
 * callbacks write the shared count fields and the views. onCreate registers the activity as a
 * TrackerService observer and onDestroy removes it, so tracking start and end update the start
 * button, list and counters. Filters come back from TracksFilterActivity via onActivityResult and
 * are held by the adapter, which later reloads and count calls read them from.
 */
package de.dordenia.app.dordenia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.dordenia.app.dordenia.models.Car;
import de.dordenia.app.dordenia.models.CountPerType;
import de.dordenia.app.dordenia.models.Track;
import de.dordenia.app.dordenia.setupWizard.SetupWizardActivity;
import de.dordenia.app.dordenia.tracking.TrackerService;
import de.dordenia.app.dordenia.tracking.TrackingServiceObserver;
import de.dordenia.app.dordenia.util.BillingManager;
import de.dordenia.app.dordenia.util.Callbackable;
import de.dordenia.app.dordenia.util.StorageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Main screen; it also receives tracking start and end events because it implements
 * TrackingServiceObserver.
 */
public class TracksListActivity extends Activity implements TrackingServiceObserver
{
	private Button startManuallyBtn;
	private Button settingsBtn;
	private ListView tracksListView;
	private TracksListAdapter tracksListAdapter;
	private TextView privateKmTextView;
	private TextView businessKmTextView;
	private TextView commuteKmTextView;
	private TextView totalKmTextView;
	/**
	 * Set from StorageHelper.fetchCar; stays null until the first callback arrives, and
	 * setupTotalKmCount does nothing while it is null.
	 */
	private Car car;
	private SwipeRefreshLayout swipeContainer;
	private FloatingActionButton addTrackButton;
	private Button filterButton;
	private Button uncheckedTracksButton;
	/**
	 * The contextual action-mode menu, stored in onCreateActionMode so onItemCheckedStateChanged
	 * can show or hide the connect item.
	 */
	private Menu connectTracksMenu;

	private LinearLayout subscriptionWarning;
	/**
	 * One intent key used both ways: to send the current filters to TracksFilterActivity and to
	 * read the chosen filters back.
	 */
	public static final String FILTER_EXTRA = "filter_extra";
	/**
	 * Request code that onActivityResult checks to recognise the filter screen's result.
	 */
	public static final int FILTER_REQUEST = 1;
	/**
	 * Whole kilometres per type, written by the calculateTotalMetersPerType callback and reset to
	 * 0 before each new calculation.
	 */
	private int privateKm;
	private int businessKm;
	private int commuteKm;
	private int totalKmUsed;
	private double privateKmPercent;
	private double businessKmPercent;
	private double commuteKmPercent;
	/**
	 * Percentage points lost when the three type percentages are truncated to ints; it is added to
	 * the business share so the three shown values add up to 100.
	 */
	private double gapQuantity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracks_list);

		DordeNiaApplication app = (DordeNiaApplication) getApplication();
		app.component().inject(this);

		startManuallyBtn = findViewById(R.id.tracks_list_start_manually_button);
		settingsBtn = findViewById(R.id.tracks_list_settings_button);
		tracksListView = findViewById(R.id.tracks_list_view);
		totalKmTextView = findViewById(R.id.tracks_list_total_km_text_view);
		privateKmTextView = findViewById(R.id.tracks_list_total_km_private_text_view);
		businessKmTextView = findViewById(R.id.tracks_list_total_km_business_text_view);
		commuteKmTextView = findViewById(R.id.tracks_list_total_km_commute_text_view);
		swipeContainer = findViewById(R.id.tracks_list_swipe_container);
		addTrackButton = findViewById(R.id.tracks_list_add_track_button);
		filterButton = findViewById(R.id.tracks_list_filter_button);
		uncheckedTracksButton = findViewById(R.id.tracks_list_unchecked_button);
		subscriptionWarning = findViewById(R.id.subscription_warning);

		// With no car or an empty licence plate the setup wizard opens instead of the counters;
		// the km counts start unfiltered.
		StorageHelper.sharedInstance.fetchCar(new Callbackable<Car>()
		{
			@Override
			public void callback(Car result)
			{
				if (result == null || result.getLicensePlate().isEmpty())
				{
					Intent intent = new Intent(TracksListActivity.this, SetupWizardActivity.class);
					startActivity(intent);
				}
				else
				{
					car = result;
					setupTotalKmCount();

					//Init km counts per type
					setupKmPerTypeCounts(null);
				}
			}
		});

		// The adapter holds the loaded tracks and the active filters; this activity later reads
		// the filters back with getFilters.
		tracksListAdapter = new TracksListAdapter(this);
		tracksListView.setAdapter(tracksListAdapter);
		// Modal multi-choice enables long-press selection, which starts the connect-tracks action
		// mode below.
		tracksListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		
		swipeContainer.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
				getResources().getColor(android.R.color.holo_green_light),
				getResources().getColor(android.R.color.holo_orange_light),
				getResources().getColor(android.R.color.holo_red_light));
		
		// Subscription banner rules: an unsubscribed user sees the banner, and with more than
		// three tracks (e.g. four) the billing dialog opens too. When subscribed, or before the
		// billing request has finished, the banner is hidden.
		try
		{
			setupListeners();
			optimizeTracks();
			setupUncheckedTracksButton();
			//Show the subscription warning for users without a subscription
			if (!BillingManager.getInstance().isSubscribed()  && TrackerService.sharedInstance.tracks.size() > 3 && BillingManager.getInstance().requestFinished){
				subscriptionWarning.setVisibility(View.VISIBLE);
				openBillingDialog();
			}
			else if(!BillingManager.getInstance().isSubscribed()  && TrackerService.sharedInstance.tracks.size() <= 3 && BillingManager.getInstance().requestFinished)
			{
				subscriptionWarning.setVisibility(View.VISIBLE);
			}else{
				subscriptionWarning.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Matches the start/stop button to the tracker state, because a track may already be
		// running when the screen opens.
		if (TrackerService.sharedInstance.isTracking())
		{
			onTrackingStarted();
		}
		else
		{
			onTrackingEnded();
		}

		// Paired with removeObserver in onDestroy.
		TrackerService.sharedInstance.addObserver(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-initialises billing on each resume so that isSubscribed and requestFinished below can
		// reflect changes made on other screens.
		BillingManager.getInstance().init(getApplicationContext(), null);
		//Remove the tracking notification when no track is running
		if(!TrackerService.sharedInstance.isTracking()) NotificationManagerCompat.from(this).cancel(1);
		BillingManager.getInstance().comingFromSettings = false;
		// Reloads the list so tracks added or changed on other screens appear after returning.
		tracksListAdapter.fetchTracks();
		// Same banner and dialog rules as in onCreate, applied again on each resume, so an
		// unsubscribed user with more than three tracks sees the dialog every time the screen
		// returns.
		if (!BillingManager.getInstance().isSubscribed() && TrackerService.sharedInstance.tracks.size() > 3 && BillingManager.getInstance().requestFinished){
			subscriptionWarning.setVisibility(View.VISIBLE);
			openBillingDialog();
		}else if(!BillingManager.getInstance().isSubscribed() && TrackerService.sharedInstance.tracks.size() <= 3 && BillingManager.getInstance().requestFinished)
		{
			subscriptionWarning.setVisibility(View.VISIBLE);
		}else{
			subscriptionWarning.setVisibility(View.INVISIBLE);
		}
		setupUncheckedTracksButton();
		// Unlike onCreate, the result is stored even when it is null; setupTotalKmCount then
		// returns without updating the total.
		StorageHelper.sharedInstance.fetchCar(new Callbackable<Car>()
		{
			@Override
			public void callback(Car result)
			{
				car = result;
				setupTotalKmCount();
			}
		});
		// Recomputes the per-type counts with the filters currently held by the adapter, so an
		// active filter survives a resume.
		setupKmPerTypeCounts(tracksListAdapter.getFilters());
		try
		{
			optimizeTracks();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The same file that storeBackupNoticePref writes.
		SharedPreferences sharedPref = getSharedPreferences("MoneyPenny", MODE_PRIVATE);
		boolean noticeSeen = sharedPref.getBoolean(BackupService.BACKUP_NOTICE_KEY, false);

		// The flag is stored right after the dialog is shown, so the notice appears only once even
		// if the user dismisses it without pressing its button.
		if(!noticeSeen) {
			sendBackupNotice();
			storeBackupNoticePref(true);
		}
	}

	private void setupListeners()
	{
		startManuallyBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The manual-start flag on the tracker is set before the subscription check below.
				TrackerService.sharedInstance.startManually = true;
				// Unsubscribed users with more than three tracks are sent to the billing screen
				// and no track is started or ended.
				if(!BillingManager.getInstance().isSubscribed() && TrackerService.sharedInstance.tracks.size() > 3) {
					Intent intent = new Intent(TracksListActivity.this, BillingActivity.class);
					startActivity(intent);
					return;
				}
				// The same button both starts a track and ends the running one.
				if(!TrackerService.sharedInstance.isTracking()){
						TrackerService.sharedInstance.startTrack(getApplicationContext());
				}
				else
					TrackerService.sharedInstance.endTrack(null);
			}
		});

		tracksListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				TracksListItem tl = tracksListAdapter.getItem(position);
				// Separator rows are not tracks, so tapping them does nothing; only real Track
				// items open the details screen.
				if (!tl.isSeparator())
				{
					Track t = (Track) tl;
					Intent intent = new Intent(TracksListActivity.this, TrackDetailsActivity.class);
					intent.putExtra(TrackDetailsActivity.TRACK_EXTRA, t);
					startActivity(intent);
				}
			}
		});

		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				optimizeTracks();
				
				// The spinner is hidden after a fixed 600 ms, independent of when the asynchronous
				// optimisation callbacks finish.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						swipeContainer.setRefreshing(false);
					}
				}, 600);
			}
		});
		addTrackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(TracksListActivity.this, TrackEditActivity.class);
				startActivity(intent);
			}
		});

		settingsBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(TracksListActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});

		filterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				Intent intent = new Intent(TracksListActivity.this, TracksFilterActivity.class);
				// The current filters are passed so the filter screen can start from them.
				intent.putExtra(FILTER_EXTRA, tracksListAdapter.getFilters());
				startActivityForResult(intent, FILTER_REQUEST);
			}
		});

		uncheckedTracksButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				Intent intent = new Intent(TracksListActivity.this, UncheckedTracksListActivity.class);
				startActivity(intent);
			}
		});


		tracksListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
		{
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
			{
				SparseBooleanArray checkedItemPositions = tracksListView.getCheckedItemPositions();
				//keep the selection continuous: a newly checked item must have a checked neighbour
				if (checked && (checkedItemPositions.size() > 1)
						&& !checkedItemPositions.get(position - 1) && !checkedItemPositions.get(position + 1))
				{
					// Keeps the selection a contiguous block: once an item is checked, a new item
					// is unchecked again unless a neighbour is checked. Example: with 3 and 4
					// checked, checking 5 stays, checking 7 is undone. SparseBooleanArray.get
					// returns false for missing keys, so position - 1 at the top edge counts as
					// unchecked.
					tracksListView.setItemChecked(position, false);
				}
				int checkedItemCount = tracksListView.getCheckedItemCount();
				// Connecting needs at least two tracks, so the connect action is visible only when
				// two or more items are checked.
				connectTracksMenu.findItem(R.id.menu_track_item_connect).setVisible(checkedItemCount > 1);
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				// The menu is kept in a field because onItemCheckedStateChanged runs later and
				// needs it.
				connectTracksMenu = menu;
				getMenuInflater().inflate(R.menu.track_item_menu, connectTracksMenu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				return false;
			}

			@Override
			public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
			{
				SparseBooleanArray checkedItemPositions = tracksListView.getCheckedItemPositions();
				// The adapter maps the checked list positions to the Track objects to merge; the
				// spinner shows while connecting runs.
				List<Track> tracksToConnect = tracksListAdapter.getCheckedItems(checkedItemPositions);
				swipeContainer.setRefreshing(true);
				StorageHelper.sharedInstance.connectTracks(TracksListActivity.this, tracksToConnect, new Callbackable<Track>()
				{
					@Override
					public void callback(Track result)
					{
						// After the connect finishes, the action mode closes and the list,
						// per-type counts (with current filters) and total are reloaded.
						mode.finish();
						swipeContainer.setRefreshing(false);
						tracksListAdapter.fetchTracks();
						setupKmPerTypeCounts(tracksListAdapter.getFilters());
						setupTotalKmCount();
					}
				});

				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
			}
		});
	}

	/**
	 * Writes the backup-notice flag into the same preferences file that onResume reads it from.
	 */
	private void storeBackupNoticePref(Boolean isActivated){
		SharedPreferences sharedPref = getSharedPreferences("MoneyPenny", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		editor.putBoolean(BackupService.BACKUP_NOTICE_KEY, isActivated);
		editor.apply();
	}
	/**
	 * Offers the billing screen; the negative button only closes the dialog.
	 */
	private void openBillingDialog(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(TracksListActivity.this, BillingActivity.class);
						startActivity(intent);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.cancel();
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.reduced_functionality)
				.setMessage(R.string.in_order_to_enable_premium_features);
		builder.setPositiveButton(R.string.check_subscriptions, dialogClickListener);
		builder.setNegativeButton(R.string.cancelAbo,dialogClickListener);
		builder.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a RESULT_OK reply from the filter screen with data is applied; a cancel keeps the
		// current filters.
		if (requestCode == FILTER_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				if (data != null)
				{
					HashMap<String, Object> filters = (HashMap<String, Object>) data.getSerializableExtra(FILTER_EXTRA);
					applyFilters(filters);
				}
			}
		}
	}

	private void applyFilters(HashMap<String, Object> filters)
	{
		// The adapter stores the filters and reloads; the per-type counts use the same map, and
		// the button text reads it back from the adapter.
		tracksListAdapter.setFiltersAndFetch(filters);
		setupKmPerTypeCounts(filters);
		setupFilterText();
	}

	private void setupFilterText()
	{
		// Dates show as two-digit day, month and year joined by " - "; the date part appears only
		// when both FROM and TO are set.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy", Locale.GERMANY);
		StringBuilder filterText = new StringBuilder();

		HashMap<String, Object> filters = tracksListAdapter.getFilters();
		if (filters != null)
		{
			if (filters.containsKey(TracksFilterActivity.FROM) && filters.containsKey(TracksFilterActivity.TO))
			{
				filterText.append(String.format("%s - %s", df.format(filters.get(TracksFilterActivity.FROM)), df.format(filters.get(TracksFilterActivity.TO))));
			}

			// Type names are added only when at least one type is ignored, and then the kept types
			// are listed. Example: only IGNORE_TYPE_PRIVATE set gives " business commute" from the
			// string resources. Filters with none of these keys give an empty button text.
			if (filters.containsKey(TracksFilterActivity.IGNORE_TYPE_PRIVATE) || filters.containsKey(TracksFilterActivity.IGNORE_TYPE_BUSINESS) || filters.containsKey(TracksFilterActivity.IGNORE_TYPE_COMMUTE))
			{
				if (!filters.containsKey(TracksFilterActivity.IGNORE_TYPE_PRIVATE))
				{
					filterText.append(" ");
					filterText.append(getString(R.string.privateString));
				}
				if (!filters.containsKey(TracksFilterActivity.IGNORE_TYPE_BUSINESS))
				{
					filterText.append(" ");
					filterText.append(getString(R.string.business));
				}
				if (!filters.containsKey(TracksFilterActivity.IGNORE_TYPE_COMMUTE))
				{
					filterText.append(" ");
					filterText.append(getString(R.string.commute));
				}
			}

			filterButton.setText(filterText.toString());
		}
		else
		{
			// Null filters mean no filter, shown with the dedicated text.
			filterButton.setText(R.string.no_filter_set);
		}
	}

	private void optimizeTracks()
	{
		// Runs in order: empty tracks are deleted first, then optimisation of unoptimised tracks
		// and reverse geocoding of missing destinations both start from that callback.
		StorageHelper.sharedInstance.deleteEmptyTracks(new Callbackable<Void>()
		{
			@Override
			public void callback(Void result)
			{
				// Called once for each optimised track; each call reloads the list, total and
				// unchecked count.
				StorageHelper.sharedInstance.optimizeNonOptimizedTracks(TracksListActivity.this, new Callbackable<Track>()
				{
					@Override
					public void callback(Track result)
					{
						//If the user enabled automatic deletion of short unchecked tracks
						if(getApplicationContext().getSharedPreferences("MoneyPenny", MODE_PRIVATE).getBoolean("delete_tracks", false) && !result.getChecked() && !TrackerService.sharedInstance.isTracking() && result.getDistance() < 50 && !"NO".equals(result.getType())) {
							// Auto-deletion needs all of: the delete_tracks preference on, the
							// track unchecked, no running tracking, distance below 50 and a type
							// other than "NO". The delete's result is not used here.
							StorageHelper.sharedInstance.deleteTrack(result, new Callbackable<Track>() {
								@Override
								public void callback(Track result) {
								}
							});
						}
						tracksListAdapter.fetchTracks();
						setupTotalKmCount();
						setupUncheckedTracksButton();
					}
				});

				// Each geocoded destination triggers a list reload so the new destination text
				// appears.
				StorageHelper.sharedInstance.reverseGeocodeDestinationsForMissingDestinations(TracksListActivity.this, new Callbackable<Track>()
				{
					@Override
					public void callback(Track result)
					{
						tracksListAdapter.fetchTracks();
					}
				});
			}
		});
	}

	private void setupTotalKmCount()
	{
		// Also guards against the fetch that returned no car.
		if (car == null)
			return;

		StorageHelper.sharedInstance.calculateTotalKmTilDate(new Date(), new Callbackable<Double>()
		{
			@Override
			public void callback(final Double result)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The total is the car's starting odometer plus the stored distance up to
						// now, truncated: start 50000 plus 1234.7 shows 51234. The update is
						// posted with runOnUiThread before touching the view.
						double totalKm = car.getStartKm() + result;
						totalKmTextView.setText(String.format(getString(R.string.total_km_count), (int) totalKm));
					}
				});
			}
		});
	}
	private void sendBackupNotice(){
		android.app.AlertDialog.Builder alertDialog= new android.app.AlertDialog.Builder(TracksListActivity.this);
		alertDialog.setTitle("Hinweis zur Datensicherung");
		alertDialog.setMessage("Führen Sie bitte regelmäßig Datensicherungen der App CarLog durch. " +
				"D.h. speichern Sie regelmäßig den PDF-Export der Fahrten und sichern Sie entweder manuell oder automatisch Ihre Datenbank! " +
				"Das sichern der Datenbank können Sie über den Menüpunkt 'Daten Backup' durchführen. " +
				"Wenn Sie das automatische GoogleDrive-Backup gewählt haben," +
				" prüfen Sie bitte regelmäßig ob das Backupfile auch in Ihrem GoogleDrive-Speicher zu sehen ist. " +
				"Wenn nicht deaktivieren und aktivieren Sie die Funktion erneut oder wenden Sie sich an support@carlog.example.\n" +
				"Vielen Dank, Ihr CarLog Team");
		alertDialog.setPositiveButton("Verstanden",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int which){
				// Also stores the flag, though onResume has already stored it when the dialog was
				// shown.
				storeBackupNoticePref(true);
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	private void setupKmPerTypeCounts(HashMap<String, Object> filters)
	{
		// Null means no filter; an empty map is passed so StorageHelper always receives a map.
		if (filters == null)
		{
			filters = new HashMap<>();
		}
		// Zero is shown first, so a type missing from the result, or a total too small for the
		// percentage branch, keeps showing 0.
		privateKmTextView.setText(String.format(Locale.GERMANY, getString(R.string.private_km_count), 0));
		businessKmTextView.setText(String.format(Locale.GERMANY, getString(R.string.business_km_count), 0));
		commuteKmTextView.setText(String.format(Locale.GERMANY, getString(R.string.commute_km_count), 0));
		privateKm = 0;
		businessKm = 0;
		commuteKm = 0;
		// Distances per type arrive in metres and are turned into whole kilometres below.
		StorageHelper.sharedInstance.calculateTotalMetersPerType(filters, new Callbackable<List<CountPerType>>()
		{
			@Override
			public void callback(List<CountPerType> countPerTypes)
			{
				for(CountPerType counter: countPerTypes)
				{
					switch (counter.type)
					{
						case "private":
							// The cast applies before the division, so 12345.6 becomes 12345 and
							// then 12 km by integer division; the same holds for the other types.
							privateKm = (int) counter.distance / 1000;
							break;
						case "business":
							businessKm = (int) counter.distance / 1000;
							break;
						case "commute":
							commuteKm = (int) counter.distance / 1000;
							break;
					}
					// Totals and labels are recomputed after each list entry, so the last pass
					// holds all three types; unknown type strings change nothing.
					totalKmUsed = privateKm + businessKm + commuteKm;
					if (totalKmUsed > 1)//prevent division by zero
					{
						privateKmPercent = (double) privateKm / totalKmUsed * 100;
						businessKmPercent = (double) businessKm / totalKmUsed * 100;
						commuteKmPercent = (double) commuteKm / totalKmUsed * 100;
						// Example: private 10, business 20, commute 3 gives total 33 and truncated
						// 30, 60 and 9 percent; gapQuantity is 100 - 30 - 60 - 9 = 1.
						gapQuantity = 100 - ((int)privateKmPercent) - ((int)businessKmPercent) - ((int)commuteKmPercent);
						privateKmTextView.setText(String.format(Locale.GERMANY, getString(R.string.private_km_count), privateKm)+" km ("+(int)privateKmPercent+" %)");
						// Continuing the example, business shows 61 % so that the three labels add
						// up to 100 %.
						businessKmTextView.setText(String.format(Locale.GERMANY, getString(R.string.business_km_count), businessKm)+" km ("+(int)(businessKmPercent + gapQuantity)+" %)");
						commuteKmTextView.setText(String.format(Locale.GERMANY, getString(R.string.commute_km_count), commuteKm)+" km ("+(int)commuteKmPercent+" %)");
					}
				}

			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregisters so TrackerService stops calling this destroyed activity.
		TrackerService.sharedInstance.removeObserver(this);
	}

	@Override
	public void onTrackingStarted()
	{
		startManuallyBtn.setText(R.string.end_tracking);
		startManuallyBtn.setBackground(getResources().getDrawable(R.drawable.stop_tracking_button));
	}

	@Override
	public void onTrackingEnded()
	{
		// A finished track is now stored, so the list, total and unchecked count are reloaded and
		// the button returns to its start state.
		tracksListAdapter.fetchTracks();
		startManuallyBtn.setText(R.string.start_manually);
		startManuallyBtn.setBackground(getResources().getDrawable(R.drawable.start_tracking_button));
		setupTotalKmCount();
		setupUncheckedTracksButton();
	}

	private void setupUncheckedTracksButton()
	{
		// The button shows the number of unchecked tracks, with a different background when any
		// exist (count above 0) and when none do.
		StorageHelper.sharedInstance.getUncheckedTracksCount(new Callbackable<Integer>()
		{
			@Override
			public void callback(final Integer result)
			{
				if (result > 0){
					uncheckedTracksButton.setBackground(getResources().getDrawable(R.drawable.unchecked_tracks));
				}else{
					uncheckedTracksButton.setBackground(getResources().getDrawable(R.drawable.checked_tracks));
				}

				uncheckedTracksButton.setText(String.format("%d", result));
			}
		});
	}
}
