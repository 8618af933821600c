/*
 * Feeds a list view with one row per stored sample, each showing its date, its time and the top
 * and bottom display values read from Samples. Rows reuse recycled views, and getItemId returns
 * the position itself.
 */
package kr.co.raldefen.dl429;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

class SampleListAdapter extends BaseAdapter {
	LayoutInflater inflater;
	Samples sampleData;
	int layout;

	public SampleListAdapter(Context context, int layout, Samples sampleData) {
		this.sampleData = sampleData;
		this.layout = layout;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return sampleData.count();
	}

	@Override
	public String getItem(int position) {
		// Returns the text of the entry at this position from sample list 0.
		return sampleData.getSampleList(0).get(position).toString();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled in full below, so no text from an earlier sample survives.
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
		}
		GregorianCalendar date = sampleData.sampleDateAtIndex(position);
		// Locale.US keeps the digits and separators the same on every device locale.
		String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime());
		String timeString = new SimpleDateFormat("[HH:mm:ss]", Locale.US).format(date.getTime());
		TextView sampleDate = convertView.findViewById(R.id.SampleDate);
		sampleDate.setText(dateString);
		TextView sampleTime = convertView.findViewById(R.id.SampleTime);
		sampleTime.setText(timeString);
		TextView topValue = convertView.findViewById(R.id.TopValue);
		// Index 0 fills the top value field and index 1 the bottom one.
		topValue.setText(sampleData.sampleValueStringAtIndex(position, 0));
		TextView bottomValue = convertView.findViewById(R.id.BottomValue);
		bottomValue.setText(sampleData.sampleValueStringAtIndex(position, 1));

		return convertView;
	}

}
