/*
 * Lists the user's trips, supplied through a TripsManager listener, in a RecyclerView, and swaps
 * in a "no trips" message when the list is empty. The first list delivered creates the adapter and
 * registers an observer that toggles that visibility. Later lists replace the adapter's data, and
 * each delivery ends with notifyDataSetChanged, which drives the observer. Tapping a trip, when a
 * network is available, sets HistoryController to a loading state, shows a blocking wait popup and
 * requests the trip's details. The details are displayed only if the state is still loading when
 * they arrive. onDestroyView undoes the listener, the observer and the adapter so the next view
 * starts fresh.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.trip;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.controllers.HistoryController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.TripFb;
import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;
import com.tallarix.ellcie_mobile_app_driver.model.TripsManager;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.NetworkRequiredAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.WaitAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.List;

public class MyTripsPage extends BaseFragment
{
    private static final String TAG = "MyTripsPage";
    /**
     * 10 * 1000 = 10000 ms, passed to PopUpManager together with the wait popup for trip details.
     */
    private static final long TIMEOUT_TRIP = 10 * 1000;

    private RecyclerView mRecyclerView;
    private TextView mNoTripsTextView;
    private MyTripsAdapter mMyTripsAdapter;
    /**
     * Created in onViewCreated, registered on the first trip delivery and unregistered in
     * onDestroyView, so the same instance must be kept for the whole view lifetime.
     */
    private RecyclerView.AdapterDataObserver mAdapterObserver;
    private LinearLayoutManager layoutManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.page_my_trips, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated()");

        layoutManager = new LinearLayoutManager(getHomeActivity());

        super.onViewCreated(view, savedInstanceState);

        getMainActivity().setTextBack(getString(R.string.my_trips), true);

        mRecyclerView = view.findViewById(R.id.my_trips_recycler);
        mNoTripsTextView = view.findViewById(R.id.no_trips_message_text_view);

        // Built before the trip listener is enabled so that the instance exists when the first
        // delivery registers it.
        mAdapterObserver =  new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if(mRecyclerView != null)
                {
                    // Runs after each notifyDataSetChanged. For example, a list going from 3 trips
                    // to 0 hides the recycler and shows the message.
                    if (mRecyclerView.getAdapter().getItemCount() > 0) {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mNoTripsTextView.setVisibility(View.GONE);
                    } else {
                        mNoTripsTextView.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                    }
                }
            }
        };

        // The callback handles both the first list, when no adapter exists yet, and any later
        // list, when the adapter is reused.
        TripsManager.getInstance(getHomeActivity()).enableTripListener(new EllcieCallbackGetGeneric<List<TripFb>>()
        {
            @Override
            public void done(List<TripFb> tripFbList)
            {
                Logger.d(TAG, "onViewCreated: done, trips list received: size: " + tripFbList.size());
                // A null adapter means no list has arrived since this view was created, because
                // onDestroyView clears the field.
                if (mMyTripsAdapter == null)
                {
                    Logger.d(TAG, "onViewCreated: done, adapter not instanciated");
                    mMyTripsAdapter = new MyTripsAdapter(tripFbList, getHomeActivity(), myTripsListener);

                    mRecyclerView.setAdapter(mMyTripsAdapter);

                    mMyTripsAdapter.registerAdapterDataObserver(mAdapterObserver);

                    // Visibility is set directly for the first list. The notifyDataSetChanged
                    // below also reaches the newly registered observer, which applies the same
                    // rule.
                    if (mRecyclerView.getAdapter().getItemCount() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        mNoTripsTextView.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mNoTripsTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    Logger.d(TAG, "onViewCreated: done, adapter already instanciated");
                    // Only the list reference is swapped; the notify call after this branch
                    // redraws the rows.
                    mMyTripsAdapter.setTrips(tripFbList);
                }

                // Runs on both branches. setTrips depends on it, because the adapter does not
                // notify itself.
                mMyTripsAdapter.notifyDataSetChanged();
            }
        });

        // onScrolled casts this manager to LinearLayoutManager, so a different manager type here
        // would throw a ClassCastException.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(mMyTripsAdapter != null)
                {
                    // 0 is RecyclerView.SCROLL_STATE_IDLE, so the check runs only once a scroll
                    // has stopped.
                    if (newState == 0)
                    {
                        // With 20 trips, a last fully visible position of 19 gives 19 + 1 == 20,
                        // which fires onScrolled. findLastCompletelyVisibleItemPosition returns -1
                        // when no row is fully visible, and -1 + 1 matches only an empty adapter.
                        if(lastVisibleItem+1 == mMyTripsAdapter.getItemCount())
                        {
                            mMyTripsAdapter.getMyTripsListener().onScrolled();
                        }
                    }
                }
            }

            // Field of the scroll listener itself, refreshed on every scroll event and read when
            // scrolling goes idle.
            int lastVisibleItem = 0;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            }
        });
    }

    /**
     * Shows a non-cancelable wait popup under a fixed tag. Whenever PopUpManager invokes the
     * callback, whatever the success flag, it dismisses the popup, shows the error toast and puts
     * HistoryController back to HISTORY_LIST.
     */
    final void waitForTripDetails()
    {
        WaitAlertDialog waitAlertDialog = new WaitAlertDialog();
        waitAlertDialog.setCancelable(false);
        waitAlertDialog.setWaitReason(getHomeActivity().getString(R.string.load_trip_details_text_dialog_wait));

        // The same tag string is used by the dismiss calls here and in the details callback, so
        // all of them must match.
        PopUpManager.getInstance(getHomeActivity()).show(waitAlertDialog, "POP_UP_TAG_WAIT_TRIP_DETAILS", new EllcieCallbackGetBoolean()
        {
            @Override
            public void done(boolean success)
            {
                PopUpManager.getInstance(getHomeActivity()).dismiss("POP_UP_TAG_WAIT_TRIP_DETAILS");
                Toast.makeText(getHomeActivity(), R.string.my_trips_error, Toast.LENGTH_SHORT).show();
                HistoryController.getInstance(getHomeActivity()).setState(HistoryController.State.HISTORY_LIST);
            }
        }, TIMEOUT_TRIP, false);
    }

    /**
     * Handed to the adapter when the first trip list arrives, which forwards row taps to onClick.
     */
    MyTripsListener myTripsListener = new MyTripsListener()
    {

        @Override
        public void onScrolled() {
        }

        @Override
        public void onClick(final TripFb tripFb)
        {
            Logger.d(TAG, "One trip is selected by the user: tripFb is: " + tripFb.toString());
            // Without a network the history state is left unchanged and only the network popup is
            // shown.
            if(NetworkManager.networkIsAvailable(getHomeActivity()))
            {
                // The state is set before the request so the details callback can tell whether the
                // user is still waiting. If the wait popup's callback has already reset the state
                // to HISTORY_LIST, the late details are not displayed.
                HistoryController.getInstance(getHomeActivity()).setState(HistoryController.State.HISTORY_LOADING_DETAILS);

                // The popup is shown before the request is issued, so the dismiss in the details
                // callback has a popup to close.
                waitForTripDetails();

                TripsManager.getInstance(getHomeActivity()).retrieveTripDetailsFromFb(tripFb, (tripStatistics, gpsInfos) -> {
                    Logger.d(TAG, "tripStatistics callback has been be called");
                    PopUpManager.getInstance(getHomeActivity()).dismiss("POP_UP_TAG_WAIT_TRIP_DETAILS");

                    Logger.d(TAG, "Trip details from the selected trip : \n" + tripStatistics.toString());

                    // The popup is dismissed in every case, but details are shown only while the
                    // state is still HISTORY_LOADING_DETAILS.
                    if (HistoryController.getInstance(getHomeActivity()).getState().equals(HistoryController.State.HISTORY_LOADING_DETAILS)) {
                        HistoryController.getInstance(getHomeActivity()).displayDetailsOfATrip(tripStatistics);
                    }
                });
            }
            else
            {
                showPopupNetworkRequired();
                Log.d(TAG, "wifi not available, it required to load trip");
            }
        }
    };

    /**
     * Unlike the wait popup, this one can be cancelled by the user. It is shown through
     * PopUpManager under its own tag.
     */
    final void showPopupNetworkRequired()
    {
        NetworkRequiredAlertDialog networkRequiredAlertDialog = new NetworkRequiredAlertDialog();
        networkRequiredAlertDialog.setCancelable(true);
        networkRequiredAlertDialog.setActivity(getHomeActivity());
        PopUpManager.getInstance(getHomeActivity()).show(networkRequiredAlertDialog, "popup_network_required");
    }

    @Override
    public void onDestroyView() {

        // Unregisters the observer from whatever adapter the recycler holds, stops trip deliveries
        // that would otherwise reach a destroyed view, and clears the adapter. The next
        // onViewCreated then builds a new adapter for the new RecyclerView.
        if(mRecyclerView != null)
        {
            if(mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().unregisterAdapterDataObserver(mAdapterObserver);
            }
        }
        TripsManager.getInstance(getHomeActivity()).disableTripsListener();
        mMyTripsAdapter = null;
        super.onDestroyView();
    }
}
