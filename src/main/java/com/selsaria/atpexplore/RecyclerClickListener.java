/*
 * Callback for taps and long presses on a list item at a position.
 */
package com.selsaria.atpexplore;

import android.view.View;

public interface RecyclerClickListener {
    void onClick(View view, int position);
    void onLongClick(View view, int position);
}
