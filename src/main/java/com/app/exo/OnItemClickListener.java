/*
 * Lets the channel adapter report which row position was tapped.
 */
package com.app.exo;

public interface OnItemClickListener {
    void onItemClick(int position);
}
