/*
 * DashboardAdapter calls onItemClick with the tapped view and its holder.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.view.View;

/** Receives the taps on a dashboard's items. */
public interface OnItemClickListener {

    void onItemClick(View view, ItemViewHolder holder);
}
