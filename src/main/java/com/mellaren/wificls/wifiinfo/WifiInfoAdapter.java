/*
 * Shows Wi-Fi details in a RecyclerView, where each row's key is its view type. Key 0 is a
 * title-and-value row and any other key uses the header layout. setItems passes the new rows, the
 * adapter's own list and the adapter itself to WifiUtils.syncList.
 */
package com.mellaren.wificls.wifiinfo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellaren.wificls.ListEntry;
import com.mellaren.wificls.R;
import com.mellaren.wificls.WifiUtils;

import java.util.ArrayList;
import java.util.List;

public final class WifiInfoAdapter extends RecyclerView.Adapter<WifiInfoAdapter.ViewHolder> {

	private final ArrayList<Row> items = new ArrayList<Row>();

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		final Context context = viewGroup.getContext();
		final View itemView;
		switch (i) {
			case 0: {
				itemView = LayoutInflater.from(context).inflate(R.layout.wifi_info_row, viewGroup, false);
				break;
			}
			default: {
				itemView = LayoutInflater.from(context).inflate(R.layout.list_hdr, viewGroup, false);
				break;
			}
		}
		return new ViewHolder(itemView, i);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final Row row = items.get(position);
		// The view type is read from the same row, so it matches the layout chosen in
		// onCreateViewHolder.
		switch (getItemViewType(position)) {
			case 0: {
				holder.getTitleView().setText(row.getTitle());
				holder.getSummaryView().setText(row.getValue());
				break;
			}
			case 1: {
				holder.getTitleView().setText(row.getTitle());
				break;
			}
		}
	}
	
	public final void setItems(List<Row> srcList) {
		WifiUtils.INSTANCE.syncList(srcList, items, this);
	}
	
	@Override
	public int getItemViewType(int i) {
		// The key set in the Row constructor doubles as the view type.
		return items.get(i).getKey();
	}

	public static final class ViewHolder extends RecyclerView.ViewHolder {

		public TextView tvTitle;
		public TextView tvSummary;

		/**
		 * The type decides which views are looked up. For type 1, tvSummary stays null, so
		 * getSummaryView is only usable on type 0 holders.
		 */
		public ViewHolder(View view, int i) {
			super(view);
			switch (i) {
				case 0: {
					final View titleView = view.findViewById(com.mellaren.wificls.R.id.details_title);
					tvTitle = (TextView) titleView;
					final View summaryView = view.findViewById(com.mellaren.wificls.R.id.summary);
					tvSummary = (TextView) summaryView;
					break;
				}
				case 1: {
					final View titleView = view.findViewById(com.mellaren.wificls.R.id.list_title);
					tvTitle = (TextView) titleView;
					break;
				}
			}
		}

		public final TextView getTitleView() {
			return tvTitle;
		}

		public final TextView getSummaryView() {
			return tvSummary;
		}
	}

	public static final class Row extends ListEntry {
		private String title;
		private String value;

		/**
		 * The middle argument becomes the key through ListEntry.setKey, and it picks the layout: 0
		 * for a detail row, 1 for a header.
		 */
		public Row(String title, int i, String value) {
			super();
			this.title = title;
			setKey(i);
			this.value = value;
		}

		public final void setValue(String str) {
			value = str;
		}

		public final String getTitle() {
			return title;
		}

		public final String getValue() {
			return value;
		}
	}
}
