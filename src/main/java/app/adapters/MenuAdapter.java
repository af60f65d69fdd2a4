/*
 * Turns a list of MenuItem objects into RecyclerView rows. onCreateViewHolder inflates the row
 * layout and Holder looks up its icon and title views once per row. onBindViewHolder fills them
 * from the item at that position and sets a click handler that passes the item's id, not its
 * position, to the ItemSelectListener. The list is held by reference and never copied, so a caller
 * that changes it later must tell the adapter through RecyclerView's notify methods.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.reverse.streamplay.R;
import com.zenvizo.xtreamproiptv.models.MenuItem;

import app.interfaces.listeners.ItemSelectListener;

import java.util.ArrayList;

/** Rows of the profile menu: the item's icon and title; a click reports the item's id. */
public final class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.Holder> {
    private final Context context;
    private final ArrayList<MenuItem> items;
    private final ItemSelectListener listener;

    public MenuAdapter(Context context, ArrayList<MenuItem> items, ItemSelectListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MenuItem item = items.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.title.setText(item.getTitle());
        // The lambda captures this item, so a recycled row that is bound again reports the id of
        // its new item.
        holder.itemView.setOnClickListener(view -> listener.onItemSelected(item.getId()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.iv_icon);
            title = view.findViewById(R.id.tv_title);
        }
    }
}
