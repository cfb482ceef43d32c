/*
 * Supplies a list view with one row per CircularDetails entry, showing its date, number and
 * subject. The list given to the constructor is kept by reference and read directly for the count,
 * item lookups and row binding. Each row's three text views are found once when the row is
 * inflated, kept in a holder stored as the view's tag, and reused when the list hands back a
 * recycled row.
 */
package com.dorravik.intra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorravik.intra.R;
import com.dorravik.intra.pojo.CircularDetails;

import java.util.ArrayList;

public class CircularListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private ArrayList<CircularDetails> cirList;
	
	public CircularListAdapter(Context context, ArrayList<CircularDetails> list) {
		cirList = list;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return cirList.size();
	}

	@Override
	public Object getItem(int position) {
		return cirList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CircularViewHolder holder = null;
		// A null convertView means no recycled row is available. In that case the layout is
		// inflated without attaching it to the parent, since the list attaches it, and the holder
		// is built. Otherwise the holder saved in the tag at the first inflation is read back.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_circular_row, parent, false);
			
			holder = new CircularViewHolder();
			
			holder.setTvCirDate(convertView.findViewById(R.id.tv_cir_dt));
			holder.setTvCirNum(convertView.findViewById(R.id.tv_cir_num));
			holder.setTvCirSub(convertView.findViewById(R.id.tv_cir_sub));
			
			convertView.setTag(holder);
		} else {
			holder = (CircularViewHolder) convertView.getTag();

		}
		
		// All three fields are written on every call because a recycled row still shows the texts
		// of the position it last held.
		holder.getTvCirDate().setText(cirList.get(position).getCircularDate());
		holder.getTvCirNum().setText(cirList.get(position).getCircularNumber());
		holder.getTvCirSub().setText(cirList.get(position).getSubject());

		return convertView;
	}

	private class CircularViewHolder {
		
		private TextView tvCirDate = null;
		private TextView tvCirNum = null;
		private TextView tvCirSub = null;
		public TextView getTvCirDate() {
			return tvCirDate;
		}
		public void setTvCirDate(TextView tvCirDate) {
			this.tvCirDate = tvCirDate;
		}
		public TextView getTvCirNum() {
			return tvCirNum;
		}
		public void setTvCirNum(TextView tvCirNum) {
			this.tvCirNum = tvCirNum;
		}
		public TextView getTvCirSub() {
			return tvCirSub;
		}
		public void setTvCirSub(TextView tvCirSub) {
			this.tvCirSub = tvCirSub;
		}
	}
}
