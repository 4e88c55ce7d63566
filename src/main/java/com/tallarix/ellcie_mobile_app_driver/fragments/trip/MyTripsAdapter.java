/*
 * Shows a list of trip records as rows giving the departure date and time, the trip duration and
 * the maximum risk, with alternating row backgrounds. Each row's view holder reads the enclosing
 * adapter's trip list and context at bind time and again at click time. Taps go to the supplied
 * MyTripsListener with the trip at the row's current adapter position. setTrips only swaps the
 * list, so the caller must call notifyDataSetChanged afterwards for the rows to update.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.trip;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.TripFb;
import com.tallarix.ellcie_mobile_app_driver.model.TripStatistics;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class MyTripsAdapter extends RecyclerView.Adapter<MyTripsAdapter.MyViewHolder>
{
    private Context mContext;
    /**
     * Holders read this list both when binding and when clicked. Replacing it through setTrips
     * does not refresh the rows by itself.
     */
    public List<TripFb> mTrips;
    private MyTripsListener mMyTripsListener;

    public MyTripsListener getMyTripsListener()
    {
        return mMyTripsListener;
    }

    public MyTripsAdapter(List<TripFb> tripsList, Context context, MyTripsListener myTripsListener)
    {
        mTrips = tripsList;
        mContext = context;
        mMyTripsListener = myTripsListener;
    }

    public void setTrips(List<TripFb> trips)
    {
        mTrips = trips;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int position)
    {
        View itemView = LayoutInflater.from
                (mContext).inflate(R.layout.item_my_trips_page, parent, false);
        // Each holder gets the adapter's listener so its row click can be forwarded.
        return new MyViewHolder(itemView, mMyTripsListener);
    }

    @Override
    public void onBindViewHolder(MyTripsAdapter.MyViewHolder holder, int position)
    {
        holder.setData(position);
    }

    @Override
    public int getItemCount()
    {
        return mTrips.size();
    }


    /**
     * Non-static inner class, so setData and onClick can reach the adapter's mTrips and mContext
     * directly.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView mDate;
        private TextView mDuration;
        private TextView mMaximumRisk;
        private MyTripsListener mMyTripsListener;

        public MyViewHolder(View itemView, MyTripsListener myTripsListener)
        {
            super(itemView);

            mDate = itemView.findViewById(R.id.my_trips_date);
            mDuration = itemView.findViewById(R.id.my_trips_duration);
            mMaximumRisk = itemView.findViewById(R.id.my_trips_maximum_risk);

            mMyTripsListener = myTripsListener;

            // The whole row is the click target, not a single text field.
            itemView.setOnClickListener(this);
        }

        public void setData(final int position)
        {
            int color;
            // Even positions get the translucent shade and odd positions stay transparent, so rows
            // 0 and 2 are shaded and row 1 is not. The colour is set on every bind because a
            // recycled view keeps the background of its previous row.
            if((position % 2) == 0)
            {
                color = ContextCompat.getColor(mContext, R.color.black_tr_light);
            }
            else
            {
                color = ContextCompat.getColor(mContext, R.color.transparent);
            }

            itemView.setBackgroundColor(color);

            TripFb trip = mTrips.get(position);

            // Both strings are built before the timestamp check, so a non-positive timestamp is
            // formatted and then discarded. The date uses the default locale's long style and the
            // time follows the device's 12 or 24 hour setting.
            String date = DateFormat.getDateInstance(DateFormat.LONG).format(new java.util.Date (trip.getDepartureTs()));
            String time = android.text.format.DateFormat.getTimeFormat(mContext).format(new Date(trip.getDepartureTs()));

            // A zero or negative departure timestamp counts as unknown and shows "--" instead of a
            // date.
            if (trip.getDepartureTs() <= 0)
            {
                mDate.setText("--");
            }
            else
            {
                mDate.setText(date + " - " + time);
            }

            // TripStatistics formats the duration from the arrival and departure timestamps, and
            // the result is appended to the localised label after " : ".
            mDuration.setText(mContext.getString(R.string.stats_trip_duration) + " : " + TripStatistics.getTripDuration(trip.getArrivalTs(), trip.getDepartureTs()));

            int maxRisk = trip.getMaximumRisk();

            // Only risk levels 1 to 5 are shown. For example 3 shows "… : 3", while 0, negative
            // values and 7 all show "… : --".
            if (maxRisk > 0 && maxRisk <= 5) {
                mMaximumRisk.setText(mContext.getString(R.string.stats_maximum_risk_trip) + " : " + trip.getMaximumRisk());
            }
            else
            {
                mMaximumRisk.setText(mContext.getString(R.string.stats_maximum_risk_trip) + " : --");
            }
        }

        @Override
        public void onClick(View view)
        {
            // The current adapter position is used rather than the bound one, and NO_POSITION
            // means the row is no longer backed by data. In that case the click is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
            {
                mMyTripsListener.onClick(mTrips.get(position));
            }
        }
    }

}
