/*
 * Binds question-and-answer entries to list rows and highlights search words in both texts.
 * getView fills a cached pair of text views for each row and passes each text through
 * getFormattedString. That method turns every "&n&" marker into a line break and then marks the
 * search words with a yellow background. The answer is shown or hidden from the entry's open flag.
 */
package com.dorravik.intra.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorravik.intra.R;
import com.dorravik.intra.pojo.FAQDetails;

import java.util.ArrayList;

public class FAQListAdapter extends BaseAdapter {

	private static final String TAG = "FAQListAdapter";
	
	private LayoutInflater mInflater = null;
	
	private ArrayList<FAQDetails> faqList;

	private Context mContext;
	private String searchTerm = null;
	
	public FAQListAdapter(Context context, ArrayList<FAQDetails> list) {
		mContext = context;
		faqList = list;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The new term is only used by rows bound after this call. Nothing here asks the list to
	 * redraw, so the caller must trigger that for visible rows to change.
	 */
	public void setSearchTerm(String term) {
		searchTerm = term;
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
		FAQViewHolder holder = null;
		if (convertView == null) {
			
			convertView = mInflater.inflate(R.layout.list_faq_row, parent, false);
			
			holder = new FAQViewHolder();
			
			holder.setTvQuestion(convertView.findViewById(R.id.tv_question));
			holder.setTvAnswer(convertView.findViewById(R.id.tv_answer));
			
			convertView.setTag(holder);
		} else {
			holder = (FAQViewHolder) convertView.getTag();

		}
		
		
		holder.getTvQuestion().setText(getFormattedString(faqList.get(position).getQuestion()));
		holder.getTvAnswer().setText(getFormattedString(faqList.get(position).getAnswer()));
		// Visibility is set in both branches because a recycled row may still carry the state of
		// the entry it showed before.
		if (faqList.get(position).isAnsOpen()) {
			holder.getTvAnswer().setVisibility(View.VISIBLE);
		}
		else {
			holder.getTvAnswer().setVisibility(View.GONE);
		}

		return convertView;
	}
	
	private SpannableString getFormattedString(String st) {
		String str = st.replaceAll("&n&", "\n");
		Log.d(TAG, "getFormattedString: " + str);
		SpannableString ss = new SpannableString(str);
		
		// A null or empty term leaves the text unmarked. Otherwise the term is split on single
		// spaces, and each word is marked in turn on the same spannable.
		if (searchTerm != null && searchTerm.length() != 0) {
			String[] words = searchTerm.split(" ");
			for (int i = 0; i < words.length; i++) {
				ss = buildBackgroundColorSpan(ss, str, words[i], Color.YELLOW);
			}
	    }
		return ss;
	}
	
	public SpannableString buildBackgroundColorSpan(SpannableString ss, String string, String word, int color) {
		
		// Matching compares upper-cased copies, so it ignores case, and only the first occurrence
		// gets a span. For the text "Leave and leave" and the word "leave", startPos is 0 and only
		// characters 0 to 5 are highlighted.
		int startPos = string.toUpperCase().indexOf(word.toUpperCase());
	    
	    if (startPos >=0)
	        ss.setSpan(new BackgroundColorSpan(color), startPos,startPos+word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return ss;
	} 
	private class FAQViewHolder {
		
		private TextView tvQuestion = null;
		private TextView tvAnswer = null;
		public TextView getTvQuestion() {
			return tvQuestion;
		}
		public void setTvQuestion(TextView tvQuestion) {
			this.tvQuestion = tvQuestion;
		}
		public TextView getTvAnswer() {
			return tvAnswer;
		}
		public void setTvAnswer(TextView tvAnswer) {
			this.tvAnswer = tvAnswer;
		}
		
	}
}
