/*
 * Shows one carousel section's cards, read from the parent navigation item's extras under
 * EXTRA_WIDGET_CAROUSEL_CARDS. The constructor reads them once, and updateAdapter reads them again
 * and redraws, so changes to the parent's extras show only after updateAdapter. Each card shows
 * its name, an optional HTML description and a lock. A card whose destination is upgrade opens the
 * upgrade screen with the source stored in its extras; any other card opens its own destination.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.WidgetCarouselViewModel;

import java.util.ArrayList;

/**
 * The cards of one carousel section: the cards WidgetCarouselViewModel put in the parent item's
 * extras. A card opens its destination, or the upgrade screen when it is locked.
 */
public class WidgetCarouselCardsAdapter extends RecyclerView.Adapter<WidgetCarouselCardsAdapter.CardHolder> {

    private final Context mContext;
    /**
     * The caller supplies this inflater, and it is used for every card view instead of one made
     * from mContext.
     */
    private final LayoutInflater mLayoutInflater;
    private final NavigationItemAsset mParentItem;
    private ArrayList<NavigationItemAsset> mCards = new ArrayList<>();

    public WidgetCarouselCardsAdapter(@NonNull Context context, @NonNull LayoutInflater layoutInflater, @NonNull NavigationItemAsset parentItem) {
        mContext = context;
        mLayoutInflater = layoutInflater;
        mParentItem = parentItem;
        loadCards();
    }

    private void loadCards() {
        // Destinations without cards (bookmarks, messages...) have no card list.
        ArrayList<NavigationItemAsset> cards = mParentItem.getExtraBundle().getParcelableArrayList(WidgetCarouselViewModel.EXTRA_WIDGET_CAROUSEL_CARDS);
        // A missing list becomes empty, so getItemCount returns 0 and onBindViewHolder is never
        // called.
        mCards = cards != null ? cards : new ArrayList<>();
    }

    /**
     * Reads the cards again and redraws them, e.g. after a configuration change.
     */
    public void updateAdapter() {
        loadCards();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CardHolder(mLayoutInflater.inflate(R.layout.item_widget_carousel_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        final NavigationItemAsset card = mCards.get(position);
        // Locking is decided only by the upgrade destination, not by the purchase checks the other
        // widget adapters make.
        final boolean locked = "upgrade".equals(card.getNavigationDestination());
        holder.title.setText(card.getName());
        String description = card.getExtraBundle().getString(WidgetCarouselViewModel.EXTRA_WIDGET_CAROUSEL_DESCRIPTION);
        // Category card descriptions are HTML (bold counts).
        holder.description.setText(TextUtils.isEmpty(description) ? null : Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
        // Null and empty descriptions both hide the view rather than leaving a blank line.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        holder.lock.setVisibility(locked ? View.VISIBLE : View.GONE);
        holder.itemView.setContentDescription(card.getName());
        holder.itemView.setOnClickListener(v -> {
            Debug.v("card: %s, destination: %s", card.getName(), card.getNavigationDestination());
            if (locked) {
                // The upgrade source is read from the card's extras under the key held by
                // property_source_type, and is null when the card has none.
                String source = card.getExtraBundle().getString(mContext.getString(R.string.property_source_type));
                FragmentFactory.showUpgradeScreen(mContext, source, null);
            } else {
                // Any other card is opened as it is, which requires mContext to be an Activity.
                FragmentFactory.setFragment((Activity) mContext, card);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View lock;

        CardHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            lock = itemView.findViewById(R.id.lock);
        }
    }
}
