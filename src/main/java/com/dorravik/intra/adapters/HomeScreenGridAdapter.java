/*
 * Feeds a grid of tiles from three parallel arrays read at the same position: a label, an image
 * resource and a count. The grid size comes from the label array, so the image and count arrays
 * must be at least as long.
 */
package com.dorravik.intra.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorravik.intra.R;

public class HomeScreenGridAdapter extends BaseAdapter {

	private Context mContext;
	private String[] mNameArr;
	private int[] mImageArr;
	private int[] mNum;
	
	public HomeScreenGridAdapter(Context c, int[] image, String[] nameArr, int[] numArr) {
		mContext = c;
		mNameArr = nameArr;
		mImageArr = image;
		mNum = numArr;
	}

	public int getCount() {
		return mNameArr.length;
	}

	public Object getItem(int position) {
		return mNameArr[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View gridView;
		LayoutInflater inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			gridView = inflater.inflate(R.layout.grid_home_item, null);
		} else {
			gridView = convertView;
		}
		// Configure the view
		TextView textView = gridView.findViewById(R.id.grid_text_view);
		ImageView imageView = gridView.findViewById(R.id.grid_image);
		TextView tvNum = gridView.findViewById(R.id.grid_number);
		textView.setText(mNameArr[position]);

		// An image value of -1 means the tile has no picture. The image view is then removed from
		// the layout and the label is drawn bold instead.
		if (mImageArr[position] != -1) {
	        imageView.setVisibility(View.VISIBLE);
	        imageView.setImageResource(mImageArr[position]);
	    } else {
	        imageView.setVisibility(View.GONE);
	        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
	    }
		// A count of zero hides the number badge; any other value, such as 3, is shown as its
		// decimal text "3".
		if (mNum[position] == 0)
			tvNum.setVisibility(View.GONE);
		else {
			tvNum.setVisibility(View.VISIBLE);
			tvNum.setText(Integer.toString(mNum[position]));
		}
		return gridView;
	}

}
