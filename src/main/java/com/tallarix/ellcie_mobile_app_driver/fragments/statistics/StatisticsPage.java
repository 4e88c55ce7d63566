package com.tallarix.ellcie_mobile_app_driver.fragments.statistics;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.commonApp.ConvertersApp;
import com.tallarix.ellcie_mobile_app_driver.controllers.HistoryController;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.event.UpdateStatisticPageEvent;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;
import com.tallarix.ellcie_mobile_app_driver.model.TripStatistics;
import com.tallarix.ellcie_mobile_app_driver.model.broadcast.INetworkSubscriber;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StatisticsPage extends BaseFragment implements INetworkSubscriber {

	/**
	 * Key used for send the statistics to the application (TripStatistics
	 * type)
	 */
	public final static String BUNDLE_KEY = "TripStatistics";

	/**
	 * Key used to add the attribute for show the statistics after a trip.
	 */
	public final static String SHOW_STATS_AFTER_TRIP = "showStatsAfterTrip";

	private static final String TAG = "StatisticsPage";

    // One minute in millisecond
    private static final int MINUTE = 1000 * 60;

	// X value granularity
	private static final int X_GRANULARITY = 1000 * 30;

    private LineChart                   chart;

	private TripStatistics              mTripStatistics;

	private LinearLayout                mWarningNetworkContainer;

	/**
	 * Permit to show the statistics after a trip.
	 */
	private boolean						mShowStatisticsAfterTrip                    = false;

	// UI
    private TextView                    tv_date_hour;
    private TextView                    tv_level;
    private RecyclerView                recyclerView;

    // Data
    private List<TripPoints> 			mTripPoints;
    private List<StatisticInfos>        statisticInfosList;
    private StatisticsInfosAdapter		statisticsInfosAdapter;
    /**
     * This is shown until onCreate or retrieveStatistics sets a real date.
     */
    private String                      date                = "15 nov";
    /**
     * Two-digit level text, for example 3 becomes "03".
     */
    private DecimalFormat               decimalFormat       = new DecimalFormat("00");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        // In graphic mode, with arguments present, the date defaults to today. retrieveStatistics
        // replaces it with the departure date when a trip is parsed.
        if (graphicMode() && bundle != null) {
            Date currentDate = new Date();
            date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(currentDate);
        }
    }

	/**
	 * Retrieve a Json of a TripStatistics and convert him to a TripStatistics.
	 * Call the retrieveStatistics(TripStatistics) method for populate the
	 * attributes.
	 *
	 * @param bundleStatistics
	 *            a String of the serialized TripStatistics.
	 */
	private void retrieveStatistics(String bundleStatistics) {
		Logger.d(TAG, "retrieveStatistics: bundleStatistics: " + bundleStatistics);

		// A null or empty string leaves the current statistics untouched.
		if (bundleStatistics != null && !bundleStatistics.equals("")) {
			retrieveStatistics(new Gson().fromJson(bundleStatistics, TripStatistics.class));
		}
	}

	/**
	 * Retrieve a TripStatistics and populate the attributes. Sort the
	 * TripPoints contains inside the TripStatistics object passed in parameter.
	 *
	 * @param tripStatistics
	 *            a TripStatistics object used to populate member attributes.
	 */
	private void retrieveStatistics(TripStatistics tripStatistics) {
		// Clone pour travailler en interne sans se soucier de l'objet extérieur
		mTripStatistics = (TripStatistics) tripStatistics.clone();
		// Sorting must happen before the chart and axis labels are built, because both use the
		// first list element as the time origin.
		mTripStatistics.sortTripPoints();
		mTripPoints = mTripStatistics.getCurrentTripPoints();
		// Calcul all informations for populate the stats page
		statisticInfosList = getTripStatistics();
		// Modification de la date par celle du trajet
		date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date (mTripStatistics.getDepartureTimestamp()));
		Logger.v(TAG, mTripStatistics.toString());
	} // End retrieveStatistics()

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.page_statistics, container, false);
	}

	@Override
	public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Retrieve bundle object
		final Bundle bundle = getArguments();
		// The statistics are parsed first because setTextBack uses date, which retrieveStatistics
		// replaces with the trip's departure date.
		if (bundle != null) {
			retrieveStatistics(bundle.getString(BUNDLE_KEY));
			// Change back icon and back action
			getMainActivity().setTextBack(date, true);
			// Only the presence of the key matters; its value is never read.
			mShowStatisticsAfterTrip = bundle.containsKey(SHOW_STATS_AFTER_TRIP);
		}

		// UI
		mWarningNetworkContainer = (LinearLayout) view.findViewById(R.id.statistic_page_warning_network_container);
        tv_date_hour = (TextView) view.findViewById(R.id.marker_date_hour);
        tv_level = (TextView) view.findViewById(R.id.marker_level);
		view.findViewById(R.id.send_comment_to_tallarix_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMailToEllcie();
			}
		});

        // Color de behind view
		view.findViewById(R.id.share).getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.blue),
				PorterDuff.Mode.MULTIPLY);

        // RecyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setNestedScrollingEnabled(false);

        // Informations relatives au trajet
        DecimalFormat decimalFormat = new DecimalFormat("0");
        
        // Chart
        chart = (LineChart) view.findViewById(R.id.chart);
        chart.setDragEnabled(true);
        chart.setDragDecelerationEnabled(false);
        chart.setDescription(null);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);

        // Legend
        chart.getLegend().setEnabled(false);

        chart.getAxisRight().setEnabled(false);

        chart.setDrawMarkers(true);

        // Décalage des extrémités pour ne pas les cacher
        chart.setExtraOffsets(8, 0, 22, 6);

		// Configuration du x axe
		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextSize(10f);
		xAxis.setTextColor(Color.parseColor("#14c3a5"));
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawGridLines(true);
		// X values are milliseconds, so axis labels are at least 30 s apart.
		xAxis.setGranularity(X_GRANULARITY);
		XaxisValueFormatter xAxisFormatter = new XaxisValueFormatter();
		xAxis.setValueFormatter(xAxisFormatter);
		xAxis.setLabelRotationAngle(-25f);

		YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextSize(14f);
        leftAxis.setTextColor(Color.parseColor("#14c3a5"));
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(true);
		// The Y axis is fixed to risk levels 0 to 5, with one label per whole level.
		leftAxis.setAxisMinimum(0);
		leftAxis.setAxisMaximum(5);
		leftAxis.setGranularity(1f);
		leftAxis.setValueFormatter(new DefaultAxisValueFormatter(1));

		showStatistics();

		view.findViewById(R.id.my_trips).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the history controller is already attached, going back returns to it
				// instead of pushing it again.
				if (HistoryController.getInstance(getHomeActivity()).isAttached()) {
					HistoryController.getInstance(getHomeActivity()).onBackPressed();
				} else {
					getHomeActivity().callNextController(HistoryController.getInstance(getHomeActivity()));
				}
			}
		});

		// Click on share button
		view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSocialNetwork();
			}
		});

		view.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatistics();
			}
		});

		view.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatistics();
			}
		});

		Logger.d(TAG, "onViewCreated: tripId: " + mTripStatistics.getTripId());
		// The trip and trip-details listeners exist only in after-trip mode. onDestroyView removes
		// them under the same flag.
		if (mShowStatisticsAfterTrip) {
			// Add listener on trip object and trip details object
			TripController.getInstance(getHomeActivity()).addListenerOfTripObject(mTripStatistics.getSerialNumber(),
					mTripStatistics.getTripId());
			TripController.getInstance(getHomeActivity()).addListenerOfTripDetailsObject(mTripStatistics.getSerialNumber(),
					mTripStatistics.getTripId());
		}

		// This is balanced by unregister in onDestroyView. Events arrive in onMessageEvent on the
		// main thread.
		EventBus.getDefault().register(this);

		// The warning is shown at start only if the network is down. From then on the subscriber
		// toggles it through onNetworkStateChanged.
		if (mShowStatisticsAfterTrip) {
			// Check the network state at the start of page
			if (!NetworkManager.networkIsAvailable(getHomeActivity())) {
				mWarningNetworkContainer.setVisibility(View.VISIBLE);
			}
			// Add subscriber for listen the network state
			NetworkManager.addSubscriber(getHomeActivity(), this);
		} else {
			mWarningNetworkContainer.setVisibility(View.GONE);
		}
	} // End onViewCreated()

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// This uses the same flag as the registration in onViewCreated, so only what was added is
		// removed.
		if (mShowStatisticsAfterTrip) {
			// Remove the subscriber.
			NetworkManager.removeSubscriber(this);
			// Remove listeners
			TripController.getInstance(getHomeActivity()).removeListenerOfTripDetailsObject(Glasses.getInstance().getSerialNumber(),
					mTripStatistics.getTripId());
			TripController.getInstance(getHomeActivity()).removeListenerOfTripObject(Glasses.getInstance().getSerialNumber(),
					mTripStatistics.getTripId());
		}
		// Clean the chart before destroying
		chart.clear();
		// Nulling the chart lets the delayed redraw in showStatistics detect the destroyed view.
		chart = null;

		// Unregister this fragment from eventBus
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Send an email for the ellcie healthy support platform.
	 */
	private void sendMailToEllcie() {
		// Address
		String emailAddress = getHomeActivity().getString(R.string.default_mail);

		// Subject and msg text
		String emailSubject = Uri.encode(getString(R.string.support_android_subject_mail));

		// Build intent with data
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		// The subject is URI-encoded because it goes into the mailto query.
		emailIntent.setData(Uri.parse("mailto:" + emailAddress + "?subject=" + emailSubject));

		// Try to start activity
		try {
			getHomeActivity().startActivity(emailIntent);
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
			Toast.makeText(getHomeActivity(), getString(R.string.no_app_mail_available), Toast.LENGTH_LONG).show();
		}
	} // End sendMailToEllcie()

    public void showStatistics() {
        Logger.d(TAG, "showStatistics()");

		// A new adapter is built on each call, so the left and right buttons and update events all
		// refresh the list.
		statisticsInfosAdapter = new StatisticsInfosAdapter(statisticInfosList, getActivity());
        recyclerView.setAdapter(statisticsInfosAdapter);

        // Remplissage des données
        List<Entry> entries = new ArrayList<>();
		List<Entry> entries2 = new ArrayList<>();

		for (TripPoints t: mTripPoints) {
			Logger.d(TAG, "Trip point : " + mTripPoints.toString());
			// X is the point's offset from the first point, and the chart's x unit is
			// milliseconds. With points at T and T+30000, the x values are 0 and 30000. This
			// relies on mTripPoints being sorted by time, so get(0) is the earliest point. The
			// Entry carries a StringData holding the date and clock time for the marker, and the
			// level formatted with the "00" field pattern, so 3 becomes "03".
			Entry e = new Entry(t.time - mTripPoints.get(0).time, t.level, new StringData(date + "\n" + formatXvalue(t.time - mTripPoints.get(0).time), decimalFormat.format(t.level)));
			entries.add(e);
			// Levels 4 and 5 are added to the second set as well. They reuse the same Entry
			// objects, so red circles are drawn exactly over the regular points.
			if (t.level > 3) {
				entries2.add(e);
			}
		}

		// Line a deux couleurs
		LineDataSet set1 = null;
		if (entries.size() > 0) {
			set1 = new LineDataSet(entries, "Label"); // add entries to dataset
			// Couleur de la ligne
			set1.setColor(Color.parseColor("#14c3a5"));
			// Ne pas afficher les valeurs
			set1.setDrawValues(false);
			// Show circles
			set1.setDrawCircles(true);
			// Sets the small inner circle color
			set1.setCircleColor(Color.parseColor("#cceaff"));
			// Color of the inner circle hole
			set1.setCircleColorHole(Color.parseColor("#00c6ff"));
			// Sets the size the drawn circles
			set1.setCircleRadius(14f);
			// Sets the radius of the inner circle
			set1.setCircleHoleRadius(12f);
			// Set fill drawable
			set1.setDrawFilled(true);
			// Set color of filled area
			set1.setFillColor(Color.parseColor("#14c3a5"));
			// 128 of 255 gives a half-transparent fill.
			set1.setFillAlpha(128);
			// Set color of line highlight and position highligh Horizontal (line)
			set1.setHighLightColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
			// Only the vertical highlight line is drawn at the selected point.
			set1.setDrawHorizontalHighlightIndicator(false);
			set1.setHighlightLineWidth(2);
		}

		LineDataSet set2 = null;
		if (entries2.size() > 0) {
			// Second
			set2 = new LineDataSet(entries2, "Label"); // add entries to dataset
			// Couleur de la ligne
			set2.setColor(Color.parseColor("#ff0000"));
			// Ne pas afficher les valeurs
			set2.setDrawValues(false);
			// Show circles
			set2.setDrawCircles(true);
			// Hide the line, only the circles are drawn
			set2.setColor(Color.TRANSPARENT);
			// Sets the small inner circle color
			set2.setCircleColor(Color.parseColor("#facccc"));
			// Color of the inner circle hole
			set2.setCircleColorHole(Color.parseColor("#d90003"));
			// Sets the size the drawn circles
			set2.setCircleRadius(14f);
			// Sets the radius of the inner circle
			set2.setCircleHoleRadius(12f);
		} // End if

		// entries2 is a subset of entries, so both sets are null only when there are no trip
		// points. Without this return, entries.get(0) below would throw. The info list is already
		// set above, so it still shows when there are no points.
		if (set1 == null && set2 == null) {
			return;
		}

		LineData lineData;
		// When no point is above level 3, the data holds only the main line.
		if (set2 == null) {
			lineData = new LineData(set1);
		} else {
			lineData = new LineData(set1, set2);
		}

		chart.setData(lineData);

		chart.animateY(800, Easing.EasingOption.Linear);
		// Setting the minimum and maximum visible Y range both to 5 pins the view to the full 0 to
		// 5 axis.
		chart.setVisibleYRangeMinimum(5f, YAxis.AxisDependency.LEFT);
		// Without the matching maximum, the chart could show more than the 0 to 5 span.
		chart.setVisibleYRangeMaximum(5f, YAxis.AxisDependency.LEFT);

		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				showData(e);
			}

			@Override
			public void onNothingSelected() {

			}
		});
		// Redraw the chart after a short delay, on the activity of now: the page may be gone by then
		final FragmentActivity activity = getActivity();
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (chart != null) {
							chart.invalidate();
						}
					}
				});
			}
		}, 350);

		// This selects the first point on every rebuild, so the marker text and scroll position
		// start at the beginning of the trip.
		showData(entries.get(0));
    }

	/**
	 * Convert a long time in a displayed hour format.
	 *
	 * @param time
	 *            time in milliseconds
	 * @return hour converted for display
	 */
	private String formatTimeTripStat(long time) {
		// A zero timestamp is shown as "--" instead of a clock time.
		if (time == 0) {
			return "--";
		}

		DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getContext());
		Logger.d(TAG, "formatTimeTripStat : " + dateFormat.format(new Date(time)));
		return dateFormat.format(new Date(time));
	}

	/**
	 * Create, add and return information for correctly fill the informations
	 * card.
	 */
	private List<StatisticInfos> getTripStatistics() {
		List<StatisticInfos> statisticInfos = new ArrayList<>();

		// Ajout des different informations
		statisticInfos.add(
				new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, R.drawable.h_dep, getString(R.string.stats_departure_time),
						formatTimeTripStat(mTripStatistics.getDepartureTimestamp())));

		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, R.drawable.h_ar, getString(R.string.stats_arrival_time),
				formatTimeTripStat(mTripStatistics.getArrivalTimestamp())));

		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, R.drawable.dur_traj, getString(R.string.stats_trip_duration),
				mTripStatistics.getTripDuration()));

		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, R.drawable.niveau_risque, getString(R.string.stats_risk_level),
				null, false, true, true, true));

		// Plus une erreur quasi inpossible afin de l'afficher qu'avec des donnees correct
		if (mTripStatistics.getMaxRisk() > 0 && mTripStatistics.getMaxRisk() <= 5) {
			statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, -1, getString(R.string.stats_maximum_risk_trip),
					"" + mTripStatistics.getMaxRisk(), false, true, false, true));
		} else {
			statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, -1, getString(R.string.stats_maximum_risk_trip),
					"--", false, true, false, true));
		}

		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, -1, getString(R.string.stats_departure_risk),
				"" + mTripStatistics.getDepartureRisk(), false, true, false, true));

		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, -1, getString(R.string.stats_arrival_risk),
				"" + mTripStatistics.getArrivalRisk(), false, true, false, true));

		return statisticInfos;
	} // End getTripStatistics()

	/**
	 * These are hard-coded sample rows with fixed labels, not tied to any trip.
	 */
	private List<StatisticInfos> getFakeStatsInfos() {
		List<StatisticInfos> statisticInfos = new ArrayList<>();

		// Ajout des différentes informations
		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, R.drawable.h_dep, "Heure de départ", "16h30"));
		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, R.drawable.h_ar, "Heure d'arrivée", "19h00"));
		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, R.drawable.dur_traj, "Durée du trajet", "2h30"));
		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, R.drawable.niveau_risque, "Niveau de risque :", null, false, true, true, true));
		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, -1, "Niveau de risque maximum du trajet", "4", false, true, false, true));
		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, -1, "Niveau de risque moyen du trajet", "2,5", false, true, false, true));
		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, -1, "Niveau de risque au départ", "0", false, true, false, true));
		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, -1, "Niveau de risque à l'arrivée", "3,5", false, true, false, true));
		statisticInfos.add(new StatisticInfos(StatisticInfos.TypeInfo.DEFAULT, R.drawable.alerte, "Nombre d'alertes", "150", false, false));

		return statisticInfos;
	}

    /**
     * Classe qui contient des valeurs de String
     */
    private class StringData {

        String x;
        String y;

        public StringData(String x, String y) {
            this.x = x;
            this.y = y;
        }

    }

    private class XaxisValueFormatter implements IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return formatXvalue((long)value);
        }

    }

	/**
	 * Open a popup that allows sharing the description of the journey on a social network.
	 */
	private void shareSocialNetwork() {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		// Add a subject
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PrudenSee");

		// The message depends on the maximum risk of the trip
		String tripDuration = ConvertersApp.convertTimestampToHourMinVerbose(getHomeActivity(),
				mTripStatistics.getArrivalTimestamp() - mTripStatistics.getDepartureTimestamp());
		// Risk 5 and risk 4 each get their own message. Every other value, including 0, uses the
		// level 3 to 1 text. The duration is arrival minus departure.
		if (mTripStatistics.getMaxRisk() == 5) {
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getHomeActivity().getString(R.string.social_message_risk_5,
					tripDuration));
		} else if (mTripStatistics.getMaxRisk() == 4) {
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getHomeActivity().getString(R.string.social_message_risk_4,
					tripDuration));
		} else {
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getHomeActivity().getString(R.string.social_message_risk_3_2_1,
					tripDuration));
		}

		// Request code 3 identifies the result of the share chooser.
		getHomeActivity().startActivityForResult(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)),
				3);
	} // End shareSocialNetwork()

	@Override
	public void onNetworkStateChanged(boolean isAvailable) {
		Logger.d(TAG, "onNetworkStateChanged() state:" + isAvailable);
		if (isAvailable) {
			mWarningNetworkContainer.setVisibility(View.GONE);
		} else {
			mWarningNetworkContainer.setVisibility(View.VISIBLE);
		}
	}

	// ---------------------- UTILS

	/**
	 * Convert a long in a string time with just HH:mm
	 */
	private String formatXvalue(long value) {
		// This adds back the time of the first point, turning a chart offset into a clock time.
		// For x = 30000, the label shows the first point's time plus 30 s. It needs at least one
		// trip point.
		Date date = new Date(value + mTripPoints.get(0).time);
		DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getContext());
		return dateFormat.format(date);
	}

	private void showData(Entry value) {
		// Every entry built in showStatistics carries a StringData, so this cast holds for
		// selected and initial entries.
		String localDate = ((StringData)value.getData()).x;
		tv_date_hour.setText(localDate);
		tv_level.setText(((StringData)value.getData()).y);

		// Scroll
		float xToScroll = (value.getX() > 37.5f) ? value.getX() - 37.5f : value.getX();
		chart.moveViewToAnimated(xToScroll, 2.5f, YAxis.AxisDependency.LEFT, 350);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UpdateStatisticPageEvent event) {
		Logger.d(TAG, "onMessageEvent()");

		Logger.d(TAG, "onMessageEvent: " + event.getTripStatistics().toString());
		// This replaces the statistics with the event's trip, then rebuilds the list and chart.
		retrieveStatistics(event.getTripStatistics());
		showStatistics();
	}
} // End class StatisticsPage
