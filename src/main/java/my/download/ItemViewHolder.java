/*
 * Holds one RecyclerView row's icon and two text views, handed in already found, so binding code
 * can fill them directly.
 */
package my.download;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView title, detail;
    /**
     * The row itself must be a RelativeLayout.
     */
    public ItemViewHolder(RelativeLayout itemView, ImageView icon, TextView title, TextView detail) {
        super(itemView);
        this.icon = icon;
        this.title = title;
        this.detail = detail;
    }
}
