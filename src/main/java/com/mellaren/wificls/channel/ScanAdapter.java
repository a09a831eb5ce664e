/*
 * A RecyclerView adapter for Wi-Fi scan results in which each ScanItem's key doubles as its view
 * type. Key 0 is an access point row, 1 a header, 2 an empty-list message and 3 a row showing only
 * the access point name; other keys get the same layout as 3 but bind nothing. updateList hands
 * new data to WifiUtils.syncList, which edits the adapter's own list and sends per-item
 * notifications. Every holder shares that list, so a tap can look up its item and pass the access
 * point name to the ItemClickListener. toggleBand flips whether band details appear and rebinds
 * every row.
 */
package com.mellaren.wificls.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellaren.wificls.ListEntry;
import com.mellaren.wificls.R;
import com.mellaren.wificls.WifiUtils;

import java.util.ArrayList;
import java.util.List;

public final class ScanAdapter extends RecyclerView.Adapter {
    /**
     * Controls whether type-0 rows show their band details; it starts false and only toggleBand
     * changes it.
     */
    private boolean bandVisible;
    private final ScanAdapter.ItemClickListener clickListener;
    /**
     * Owned by this adapter and edited only through syncList. The same list object is handed to
     * every holder, so a tap reads the data the adapter currently holds.
     */
    private final ArrayList<ScanAdapter.ScanItem> items;

    public ScanAdapter(ScanAdapter.ItemClickListener itemClickListener) {
        super();
        this.clickListener = itemClickListener;
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return this.createHolder(viewGroup, viewType);
    }

    /**
     * Picks the row layout by view type. The default branch is written first but only runs for
     * keys other than 0, 1 and 2, such as 3.
     */
    public ScanAdapter.ScanViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        Context context  = viewGroup.getContext();
        View view;
        switch(viewType) {
            default:
                view =LayoutInflater.from(context).inflate(R.layout.scan_saved_row, viewGroup, false);
                break;
            case 0:
                view =LayoutInflater.from(context).inflate(R.layout.scan_childrow, viewGroup, false);
                break;
            case 1:
                view =LayoutInflater.from(context).inflate(R.layout.list_hdr, viewGroup, false);
                break;
            case 2:
                view =LayoutInflater.from(context).inflate(R.layout.scan_empty, viewGroup, false);
        }

        return new ScanAdapter.ScanViewHolder(view, viewType, this.clickListener, this.items);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ScanAdapter.ScanViewHolder) holder, position);
    }

    @SuppressLint({"SetTextI18n"})
    public void bindHolder(ScanAdapter.ScanViewHolder holder, int position) {
        ScanAdapter.ScanItem item = this.items.get(position);
        // The view type is the item's own key, the same value getItemViewType returns for this
        // position.
        int viewType = this.getItemViewType(position);
        int progress;
        switch(viewType) {
            case 0:
                holder.getChannelView().setText(String.valueOf(item.getChannel()));
                holder.getAccessPointView().setText(item.getAccessPoint());
                holder.getVendorView().setText(item.getVendor());
                // A saved network gets the ic_ap_action icon; any other network gets ic_settings.
                holder.getSettingsView().setImageResource(item.isSavedNetwork() ? R.drawable.ic_ap_action : R.drawable.ic_settings);
                progress = this.items.get(position).getRssi();
                // Clamp to -95..-35 dBm, which maps onto 0..100.
                if(progress < -95) {
                    progress = -95;
                } else if(progress >= -35) {
                    progress = -35;
                }

                // Linear map of the clamped value: -95 gives 0, -35 gives 100, and -65 gives
                // 30*100/60 = 50. Integer division truncates, so -64 gives 51.
                progress = (progress + 95) * 100 / 60;
                holder.getSignalBar().setProgress(progress);
                // Band details show only while toggled on.
                holder.getBandLayout().setVisibility(this.bandVisible ? View.VISIBLE : View.GONE);
                if(this.bandVisible) {
                    // The text shows the raw RSSI, not the clamped value used for the bar.
                    holder.getSignalView().setText(String.valueOf(this.items.get(position).getRssi()) + " dBm");
                    holder.getFrequencyView().setText(String.valueOf(this.items.get(position).getFreqLow()) + " << "
                            + String.valueOf(this.items.get(position).getFreqMid()) + " >> "
                            + String.valueOf(this.items.get(position).getFreqHigh()) + " MHz");
                }
                break;
            // Header and empty-message rows only show the item's title and are made to ignore
            // taps.
            case 1:
                holder.getTitleView().setText(this.items.get(position).getTitle());
                holder.itemView.setOnClickListener(null);
                return;
            case 2:
                holder.getTitleView().setText(this.items.get(position).getTitle());
                holder.itemView.setOnClickListener(null);
                return;
            case 3:
                // Falls through to the default return, so a type-3 row only sets the access point
                // name.
                holder.getAccessPointView().setText(this.items.get(position).getAccessPoint());
            default:
                return;
        }

    }

    /**
     * Finds the views for its row type once, at creation. Fields its type does not use stay null,
     * so a getter meant for another type returns null.
     */
    public static final class ScanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private final int viewType;
        private final ScanAdapter.ItemClickListener clickListener;
        private final List<ScanAdapter.ScanItem> entries;
        public TextView titleView;
        public TextView channelView;
        public TextView accessPointView;
        public ProgressBar signalBar;
        public TextView vendorView;
        public ImageView settingsView;
        public RelativeLayout bandLayout;
        public TextView signalView;
        public TextView frequencyView;

        public ScanViewHolder(View parent, int viewType, ScanAdapter.ItemClickListener itemClickListener, List<ScanAdapter.ScanItem> entries) {
            super(parent);
            this.viewType = viewType;
            this.clickListener = itemClickListener;
            this.entries = entries;
            // Only types 0 and 3 register this holder as the row's click handler.
            switch(this.viewType) {
                case 0: {
                    View view = parent.findViewById(R.id.channelno);
                    this.channelView = (TextView)view;
                    view = parent.findViewById(R.id.accesspt);
                    this.accessPointView = (TextView)view;
                    view = parent.findViewById(R.id.signal_bar);
                    this.signalBar = (ProgressBar)view;
                    view = parent.findViewById(R.id.vendor);
                    this.vendorView = (TextView)view;
                    view = parent.findViewById(R.id.iv_settings);
                    this.settingsView = (ImageView)view;
                    view = parent.findViewById(R.id.bandview);
                    this.bandLayout = (RelativeLayout)view;
                    view = parent.findViewById(R.id.signal_data);
                    this.signalView = (TextView)view;
                    view = parent.findViewById(R.id.frequency_data);
                    this.frequencyView = (TextView)view;
                    itemView.setOnClickListener(this);
                    break;
                }
                case 1: {
                    View view = parent.findViewById(R.id.list_title);
                    this.titleView = (TextView)view;
                    break;
                }
                case 2: {
                    View view = parent.findViewById(R.id.scan_empty_title);
                    this.titleView = (TextView)view;
                    break;
                }
                case 3: {
                    View view = parent.findViewById(R.id.accesspt);
                    this.accessPointView = (TextView)view;
                    itemView.setOnClickListener(this);
                    break;
                }
                default:
                    return;
            }

        }

        public final TextView getAccessPointView() {
            return this.accessPointView;
        }

        public final ProgressBar getSignalBar() {
            return this.signalBar;
        }

        public final TextView getVendorView() {
            return this.vendorView;
        }

        public final ImageView getSettingsView() {
            return this.settingsView;
        }

        public final RelativeLayout getBandLayout() {
            return this.bandLayout;
        }

        public final TextView getSignalView() {
            return this.signalView;
        }

        public final TextView getFrequencyView() {
            return this.frequencyView;
        }

        @Override
        public void onClick(View v) {
            int position = this.getAdapterPosition();
            // A position of NO_POSITION is ignored.
            if(position != RecyclerView.NO_POSITION) {
                switch(this.viewType) {
                    case 0:
                    case 3:
                        // The position indexes the shared entries list, which is the adapter's own
                        // items list.
                        ScanAdapter.ScanItem item = this.entries.get(position);
                        // Only the access point name reaches the listener, not the whole item.
                        this.clickListener.onItemClick(item.getAccessPoint());
                        return;
                    default:
                }
            }

        }

        public final TextView getTitleView() {
            return this.titleView;
        }

        public final TextView getChannelView() {
            return this.channelView;
        }
    }

    /**
     * Data for one row. The key inherited from ListEntry selects the view type, and only the
     * fields that type displays matter: the title for 1 and 2, the access point for 3, and the
     * rest for 0.
     */
    public static final class ScanItem extends ListEntry {
        private boolean savedNetwork;
        private String title;
        private int channel;
        private String accessPoint;
        private String vendor;
        private int rssi;
        private int freqLow;
        private int freqMid;
        private int freqHigh;

        public ScanItem(int key, boolean savedNetwork, String title, int channel, String accessPoint, String vendor, int rssi, int freqLow, int freqMid, int freqHigh) {
            super();
            this.setKey(key);
            this.savedNetwork = savedNetwork;
            this.title = title;
            this.channel = channel;
            this.accessPoint = accessPoint;
            this.vendor = vendor;
            this.rssi = rssi;
            this.freqLow = freqLow;
            this.freqMid = freqMid;
            this.freqHigh = freqHigh;
        }

        public final boolean isSavedNetwork() {
            return this.savedNetwork;
        }

        public final String getTitle() {
            return this.title;
        }

        public final int getChannel() {
            return this.channel;
        }

        public final String getAccessPoint() {
            return this.accessPoint;
        }

        public final String getVendor() {
            return this.vendor;
        }

        public final int getRssi() {
            return this.rssi;
        }

        public final int getFreqLow() {
            return this.freqLow;
        }

        public final int getFreqMid() {
            return this.freqMid;
        }

        public final int getFreqHigh() {
            return this.freqHigh;
        }
    }

    /**
     * Receives the access point name from a tapped type-0 or type-3 row.
     */
    public static interface ItemClickListener {
        void onItemClick(String accessPoint);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the item's key directly, so key values must match the cases in createHolder and
        // bindHolder.
        return this.items.get(position).getKey();
    }

    public final void toggleBand() {
        // XOR with true flips the flag. A full data-set change follows because every type-0 row
        // must show or hide its band layout.
        this.bandVisible ^= true;
        this.notifyDataSetChanged();
    }

    public final void updateList(List<ScanAdapter.ScanItem> srcList) {
        // The adapter's list is edited in place, and the adapter passes itself in to receive the
        // notifications. An empty srcList clears the list with one full refresh.
        WifiUtils.INSTANCE.syncList(srcList, this.items, this);
    }
}
