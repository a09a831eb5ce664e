/*
 * Adapts discovery results for a RecyclerView as one flat list of device rows (key 0), SSID header
 * rows (key 1) and empty-message rows (key 2). The adapter passes its own items list and
 * expandedSsids set to every ViewHolder. A header click therefore changes the adapter's state
 * directly and then calls notifyDataSetChanged. getItemViewType hides rank-0 device rows of a
 * collapsed SSID by giving them type 4, which inflates row_null and binds nothing. New data
 * arrives through setItems, which passes it to WifiUtils.INSTANCE.syncList.
 */
package com.mellaren.wificls.discovery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellaren.wificls.ListEntry;
import com.mellaren.wificls.R;
import com.mellaren.wificls.WifiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public final class DiscoveryAdapter extends RecyclerView.Adapter<DiscoveryAdapter.ViewHolder> {
	
	/**
	 * This is the same list instance that every ViewHolder indexes with its adapter position, so
	 * its order is the row order on screen.
	 */
	private final ArrayList<Item> items;
	/**
	 * Holds the SSIDs of open sections, with natural ordering. TreeSet.contains(null) throws
	 * NullPointerException, so headers and rank-0 device rows need a non-null ssid.
	 */
	private final TreeSet<String> expandedSsids;
	private final ItemListener listener;

	/**
	 * The string fields are public, and a getter returns its field as it is, null included.
	 */
	public final static class Item extends ListEntry {
		/**
		 * type picks the device icon (0 router, 1 own device, anything else generic). rank 0 marks
		 * rows that take part in expand and collapse.
		 */
		private int type, rank;
		public String title, ssid, ipAddress, macAddress, name, vendor;

		/**
		 * The key doubles as the row's base view type.
		 */
		public Item(int key, int type, int rank, String title, String ssid, String ipaddress, String macaddress,
					String name, String vendor) {
			setKey(key);
			this.title = title; this.type = type; this.rank = rank; this.ssid = ssid; this.ipAddress = ipaddress;
			this.macAddress = macaddress; this.name = name; this.vendor = vendor;
		}

		public final int getType() {
			return type;
		}

		public final int getRank() {
			return rank;
		}

		public final String getTitle() {
			return title;
		}

		public final String getSsid() {
			return ssid;
		}

		public final String getIpAddress() {
			return ipAddress;
		}

		public final String getMacAddress() {
			return macAddress;
		}

		public final String getName() {
			return name;
		}

		public final String getVendor() {
			return vendor;
		}
	}
	
	public final static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final int viewType;
		private final ItemListener listener;
		private List<Item> entries;
		private TreeSet<String> expandedSsids;
		private final DiscoveryAdapter adapter;
		public TextView tvIpAddress, tvMacAddress, tvName, tvVendor, tvTitle, tvSsid;
		public ImageView ivIcon, ivIndicator;

		public ViewHolder(DiscoveryAdapter discoveryAdapter, View rowView, int viewType, ItemListener listener, List<Item> entries,
                          TreeSet<String> expandedSsids) {
			super(rowView);
			this.adapter = discoveryAdapter;
			this.viewType = viewType;
			this.listener = listener;
			this.entries = entries;
			this.expandedSsids = expandedSsids;
			// Only the views present in this row type's layout are looked up. Getters for the
			// others return null, for example getTvSsid on a device row.
			switch(this.viewType) {
				case 0:
					tvIpAddress = (TextView) rowView.findViewById(R.id.tv_ipaddress);
					tvMacAddress = (TextView) rowView.findViewById(R.id.tv_macaddress);
					tvName = (TextView) rowView.findViewById(R.id.tv_name);
					tvVendor = (TextView) rowView.findViewById(R.id.tv_vendor);
					ivIcon = (ImageView) rowView.findViewById(R.id.discovery_icon);
					itemView.setOnClickListener(this);
					break;
					
				case 1:
					tvTitle = (TextView) rowView.findViewById(R.id.discovery_title);
					tvSsid = (TextView) rowView.findViewById(R.id.ssid);
					ivIndicator = (ImageView) rowView.findViewById(R.id.nav_indicator);
					itemView.setOnClickListener(this);
					tvTitle = (TextView) rowView.findViewById(R.id.discovery_title);
					break;
					
				// Empty rows get only a title and no click listener. Types 4 and above look up no
				// views at all.
				case 2:
					tvTitle = (TextView) rowView.findViewById(R.id.discovery_title);
					break;
			}
		}

		public final TextView getTvSsid() {
			return tvSsid;
		}

		public final TextView getTvIpAddress() {
			return tvIpAddress;
		}

		public final TextView getTvMacAddress() {
			return tvMacAddress;
		}

		public final TextView getTvName() {
			return tvName;
		}

		public final TextView getTvVendor() {
			return tvVendor;
		}

		public final ImageView getIvIndicator() {
			return ivIndicator;
		}

		@Override public void onClick(View v) {
			int position = getAdapterPosition();
			// NO_POSITION means the holder no longer maps to a current item, so the stale click is
			// ignored.
			if (position == RecyclerView.NO_POSITION) return;
			switch (viewType) {
				case 0:
					ItemListener listener = this.listener;
					// listener may be null, since the constructor accepts whatever the adapter was
					// given.
					if (listener != null) listener.onMacClick(entries.get(position).getMacAddress()); break;
				case 1:
					String ssid = entries.get(position).getSsid();
					boolean expanded = expandedSsids.contains(ssid);
					if (expanded) expandedSsids.remove(ssid); else expandedSsids.add(ssid);
					// A full refresh is needed because the view type of every child row of this
					// SSID changes between 0 and 4.
					adapter.notifyDataSetChanged();
					// onSectionExpanded fires only on a collapse-to-expand change, never when a
					// section is closed.
					if (!expanded) {
						ItemListener listener2 = this.listener; if (listener2 != null) listener2.onSectionExpanded(); break;
					}
			}
		}

		public final ImageView getIvIcon() {
			return ivIcon;
		}

		public final TextView getTvTitle() {
			return tvTitle;
		}
	}

	public interface ItemListener {
		void onMacClick(String macAddress);
		void onSectionExpanded();
	}
	

	/**
	 * listener may be null, and clicks then do nothing beyond toggling sections.
	 */
	public DiscoveryAdapter(ItemListener listener) {
		items = new ArrayList<>(); expandedSsids = new TreeSet<>(); this.listener = listener;
	}
	
	@Override public int getItemCount() { return items.size(); }
	
	@Override public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		Context context = viewGroup.getContext();
		View view;
		switch(viewType) {
			case 0: view = LayoutInflater.from(context).inflate(R.layout.discovery_childrow, viewGroup, false);
				break;
				
			case 1: view = LayoutInflater.from(context).inflate(R.layout.discovery_list_hdr, viewGroup, false);
				break;
				
			case 2: view = LayoutInflater.from(context).inflate(R.layout.discovery_empty, viewGroup, false);
				break;
				
			// Type 4 and any other unknown type inflate row_null. onBindViewHolder leaves those
			// rows untouched.
			default: view = LayoutInflater.from(context).inflate(R.layout.row_null, viewGroup, false);
				break;
		}
		return new ViewHolder(this, view, viewType, listener, items, expandedSsids);
	}
	
	@Override public void onBindViewHolder(ViewHolder holder, int i) {
		switch (getItemViewType(i)) {
			case 0:
				holder.getTvIpAddress().setText(items.get(i).getIpAddress());
				holder.getTvMacAddress().setText(items.get(i).getMacAddress());
				holder.getTvName().setText(items.get(i).getName());
				holder.getTvVendor().setText(items.get(i).getVendor());

				// For example, an item with type 1 gets ic_discovery_mydevice, and type 7 falls to
				// the generic device icon.
				switch (items.get(i).getType()) {
					case 0:
						holder.getIvIcon().setImageResource(R.drawable.ic_discovery_router); break;

					case 1:
						holder.getIvIcon().setImageResource(R.drawable.ic_discovery_mydevice); break;

					case 2:
						holder.getIvIcon().setImageResource(R.drawable.ic_discovery_device); break;
					default:
						holder.getIvIcon().setImageResource(R.drawable.ic_discovery_device);
				}
				break;

			case 1:
				String ssid = items.get(i).getSsid();
				boolean expanded = expandedSsids.contains(ssid);
				holder.getTvTitle().setText(items.get(i).getTitle());
				holder.getTvSsid().setText(ssid);
				// Only rank-0 headers with a non-empty SSID show an expand or collapse arrow.
				// Other headers get shape_dummy, so a recycled holder never keeps an old arrow.
				if (items.get(i).getRank() == 0 && !"".equals(ssid)) {
					holder.getIvIndicator().setImageResource(expanded ?
						R.drawable.ic_navigation_collapse : R.drawable.ic_navigation_expand);
				} else {
					holder.getIvIndicator().setImageResource(R.drawable.shape_dummy);
				}
				break;

			case 2: holder.getTvTitle().setText(items.get(i).getTitle());
		}
		
	}
	
	/**
	 * WifiUtils.INSTANCE.syncList receives the source list, the adapter's own list and the
	 * adapter.
	 */
	public final void setItems(List<Item> srcList) {
		WifiUtils.INSTANCE.syncList(srcList, items, this);
	}
	
	@Override public int getItemViewType(int i) {
		// Headers, empty rows and device rows with a non-zero rank keep their key as type. For
		// example, key 0 with rank 0 under an SSID missing from expandedSsids becomes 4.
		int key = items.get(i).getKey(); int rank = items.get(i).getRank();
		String ssid = items.get(i).getSsid();
		// child rows of an SSID that is not expanded get the empty row type
		return (key == 0) && (rank == 0) && !expandedSsids.contains(ssid) ? 4 : items.get(i).getKey();
	}
}
