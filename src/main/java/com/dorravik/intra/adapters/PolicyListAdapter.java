/*
 * Supplies a list view with one row per PolicyDetails entry, showing its version date, name, id
 * and owning department. The list passed in is kept by reference and read directly for the count,
 * item lookups and binding. Each row's four text views are found once at inflation, kept in a
 * holder stored as the view's tag, and reused when the list hands back a recycled row.
 */
package com.dorravik.intra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorravik.intra.R;
import com.dorravik.intra.pojo.PolicyDetails;

import java.util.ArrayList;

public class PolicyListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private ArrayList<PolicyDetails> policyList;
	
	public PolicyListAdapter(Context context, ArrayList<PolicyDetails> list) {
		policyList = list;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return policyList.size();
	}

	@Override
	public Object getItem(int position) {
		return policyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an entry's id changes if entries before it are added to or
		// removed from the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PolicyViewHolder holder = null;
		// Without a recycled row, the layout is inflated without attaching it to the parent and
		// the four views are looked up. Otherwise the holder saved in the tag at that first
		// inflation is read back.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_policy_row, parent, false);
			
			holder = new PolicyViewHolder();
			
			holder.setTvPolicyDate(convertView.findViewById(R.id.tv_pol_dt));
			holder.setTvPolicyName(convertView.findViewById(R.id.tv_pol_name));
			holder.setTvPolicyId(convertView.findViewById(R.id.tv_pol_num));
			holder.setTvPolicyDept(convertView.findViewById(R.id.tv_pol_dept_name));
			
			convertView.setTag(holder);
		} else {
			holder = (PolicyViewHolder) convertView.getTag();

		}
		
		holder.getTvPolicyDate().setText(policyList.get(position).getDocumentVerDt());
		holder.getTvPolicyName().setText(policyList.get(position).getDocumentName());
		holder.getTvPolicyId().setText(policyList.get(position).getDocumentId());
		// The owner is shown with a fixed label in front, so an owner of "Finance" appears as
		// "Department : Finance".
		holder.getTvPolicyDept().setText("Department : " + policyList.get(position).getDocumentOwner());

		return convertView;
	}

	private class PolicyViewHolder {
		
		private TextView tvPolicyDate = null;
		private TextView tvPolicyName = null;
		private TextView tvPolicyId = null;
		private TextView tvPolicyDept = null;
		
		public TextView getTvPolicyDept() {
			return tvPolicyDept;
		}
		public void setTvPolicyDept(TextView tvPolicyDept) {
			this.tvPolicyDept = tvPolicyDept;
		}
		public TextView getTvPolicyId() {
			return tvPolicyId;
		}
		public void setTvPolicyId(TextView tvPolicyId) {
			this.tvPolicyId = tvPolicyId;
		}
		public TextView getTvPolicyDate() {
			return tvPolicyDate;
		}
		public void setTvPolicyDate(TextView tvPolicyDate) {
			this.tvPolicyDate = tvPolicyDate;
		}
		public TextView getTvPolicyName() {
			return tvPolicyName;
		}
		public void setTvPolicyName(TextView tvPolicyName) {
			this.tvPolicyName = tvPolicyName;
		}
	}
}
