/*
 * Feeds a RecyclerView grid. Titles load when the adapter attaches, and each new holder's image
 * height comes from the column width and the aspect ratio. Clicks go to the listener together with
 * the holder, and binding a title is delegated to the callback's ItemBindingUtils. Before the
 * adapter is attached, titles is empty, so the count is zero.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvario.lagudandoa.katolikofflinemp3.databinding.DashboardItemBinding;

/**
 * One dashboard item per entry of R.array.activity_000_titles: its image, sized to the column
 * width at the given "W:H" aspect ratio, and its title. Item ids are the positions.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final ItemSelectionCallback callback;
    private final OnItemClickListener listener;
    private final String aspectRatio;
    private String[] titles = new String[0];

    public DashboardAdapter(ItemSelectionCallback callback, OnItemClickListener listener, String aspectRatio) {
        this.callback = callback;
        this.listener = listener;
        this.aspectRatio = aspectRatio;
        // Stable ids let RecyclerView match views across data changes; getItemId returns the
        // position, so ids follow positions.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Titles are read on every attach and nowhere else, so no holders are created before the
        // adapter is set on a recycler.
        titles = recyclerView.getResources().getStringArray(R.array.activity_000_titles);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent);
        RecyclerView recycler = (RecyclerView) parent;
        int spans = ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount();
        // The column width is the recycler's inner width split evenly over the span count, so the
        // recycler must already have a width. For example, 1000 px minus 40 px of padding over 3
        // spans gives 320.
        int width = (recycler.getWidth() - recycler.getPaddingLeft() - recycler.getPaddingRight()) / spans;
        String[] ratio = aspectRatio.split(":");
        // Height is width times H divided by W in integer arithmetic: "16:9" with width 320 gives
        // 320*9/16 = 180. A ratio with no colon, or with a part that is not a number, throws here.
        binding.itemImage.getLayoutParams().height = width * Integer.parseInt(ratio[1]) / Integer.parseInt(ratio[0]);

        final ItemViewHolder holder = new ItemViewHolder(binding);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The position indexes titles directly, which stays in range because getItemCount is
        // titles.length.
        callback.getItemBindingUtils().bindTitle(((DashboardItemBinding) holder.binding).itemTitle, titles[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
