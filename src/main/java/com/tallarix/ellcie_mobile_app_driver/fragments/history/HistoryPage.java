/*
 * Fragment that shows the history list together with a filter list. When its view is created it
 * fills the history RecyclerView with the sample entries and the filter RecyclerView with the
 * filter groups, and it shows a toast naming any filter the user checks. It also attaches an
 * ItemTouchHelper, so a left swipe deletes a history row while a red strip with a delete icon is
 * painted behind it. Each resume records a page view for analytics.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.history;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;

/**
 * Page fragment where we display all the history of an user
 */
public class HistoryPage extends BaseFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.getMainActivity().setTextBack("Dashboard", true);

        // init recyclerViews
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.recycler_data);
        RecyclerView drawer_rv = (RecyclerView) view.findViewById(R.id.recycler_filter);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        drawer_rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        // initialize data recycler
        final HistoryAdapter adapter = new HistoryAdapter(HistoryInfos.getFakeList(), getActivity());
        rv.setAdapter(adapter);

        // initialize filter recycler
        FilterExpandableAdapter expandableAdapter = new FilterExpandableAdapter(FilterGroup.getFilterItems(), getActivity());
        drawer_rv.setAdapter(expandableAdapter);
        expandableAdapter.setOnFilterListener(new FilterExpandableAdapter.OnFilterListener() {
            @Override
            public void OnFilterSelected(FilterItem filterItem) {
                Toast.makeText(getActivity(), "Filtre selectionné " + filterItem.filter, Toast.LENGTH_SHORT).show();
            }
        });

        // initialize itemTouchHelper
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP|ItemTouchHelper.DOWN,  ItemTouchHelper.LEFT) {
                    // Drag flags UP and DOWN are passed, but returning false here means a drag
                    // never moves a row; only left swipes have an effect.
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        // delete the item
                        adapter.historyInfosList.remove(viewHolder.getAdapterPosition());
                        // The entry is first removed from the adapter's shared list at its current
                        // position. The full refresh then rebinds every row, which also redraws
                        // the alternating backgrounds whose parity shifted after the removal.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                        View itemView = viewHolder.itemView;
                        int height = itemView.getBottom() - itemView.getTop();
                        Paint paint = new Paint();
                        paint.setColor(ContextCompat.getColor(getActivity(), R.color.brick));
                        // dX is negative while swiping left, so right plus dX is the left edge of
                        // the uncovered strip; with right at 1080 and dX at -200, the red
                        // rectangle spans 880 to 1080.
                        RectF rectF = new RectF(itemView.getRight() + (int) dX,
                                                itemView.getTop(),
                                                itemView.getRight(),
                                                itemView.getBottom());

                        c.drawRect(rectF, paint);

                        VectorDrawableCompat drawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.delete, null);
                        // The icon is centred vertically and kept from the right edge by the same
                        // margin. With a row 100 high and a 24 by 24 icon the margin is 38, so the
                        // icon spans right-62 to right-38 and top+38 to top+62.
                        int top = itemView.getTop() + (height - drawableCompat.getIntrinsicHeight())/2;
                        int left = itemView.getRight() - ((height - drawableCompat.getIntrinsicHeight())/2) - drawableCompat.getIntrinsicWidth();
                        int right = itemView.getRight() - ((height - drawableCompat.getIntrinsicHeight())/2);
                        // bottom adds the intrinsic width, which gives a box of the icon's own
                        // size only when the icon is as wide as it is tall.
                        int bottom = top + drawableCompat.getIntrinsicWidth();
                        drawableCompat.setBounds(left, top, right, bottom);
                        // The icon is drawn only once the swipe distance exceeds the gap from its
                        // left edge to the canvas's right side: with a canvas 1080 wide and left
                        // at 1018, it appears when dX drops below -62.
                        if(dX < - (c.getWidth() - left)) drawableCompat.draw(c);

                        // The base call applies dX as the row's translation, so the row slides
                        // left and the strip painted above shows in the space it leaves.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                });

        // attach touch helper
        itemTouchHelper.attachToRecyclerView(rv);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics
        EllcieAnalyticsHelper.trackPage(getHomeActivity(), EllcieAnalyticsHelper.Page.HISTORY_PAGE);

    }

}
