/*
 * Wraps a data-binding object: its root view becomes itemView, and the generic binding is kept so
 * the adapter can cast it to its concrete binding type.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/** Holds a dashboard item and the binding of its views. */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
