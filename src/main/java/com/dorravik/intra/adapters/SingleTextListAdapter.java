/*
 * Supplies a list view with one text row per NameClass entry, showing the entry's activity name.
 * The given list is kept by reference and read for the count, lookups and binding. Each row's
 * single text view is cached in a holder kept as the view's tag, so recycled rows skip the lookup.
 */
package com.dorravik.intra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorravik.intra.R;
import com.dorravik.intra.pojo.NameClass;

import java.util.ArrayList;

public class SingleTextListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private ArrayList<NameClass> faqList;
	
	public SingleTextListAdapter(Context context, ArrayList<NameClass> list) {
		faqList = list;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return faqList.size();
	}

	@Override
	public Object getItem(int position) {
		return faqList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_single_item_row, parent, false);
			
			holder = new ViewHolder();
			
			holder.setTv_text1(convertView.findViewById(R.id.tv_text1));
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		
		// Written on every call, including for recycled rows, which would otherwise keep the name
		// of the entry they showed before.
		holder.getTv_text1().setText(faqList.get(position).getActivityName());

		return convertView;
	}

	private class ViewHolder {
		
		private TextView tv_text1 = null;
		public TextView getTv_text1() {
			return tv_text1;
		}
		public void setTv_text1(TextView tv_text1) {
			this.tv_text1 = tv_text1;
		}
	}
}
