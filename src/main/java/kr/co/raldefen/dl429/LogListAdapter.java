/*
 * Binds the saved log entries to list rows, showing each entry's two text lines and, in edit mode,
 * a delete button. It reads and resets the mode flag and edit button that LogListView holds
 * statically. Deleting a row removes both the list entry and the stored file, and tapping a row
 * opens SampleViewController for that file.
 */
package kr.co.raldefen.dl429;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

class LogListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    int layout;
    ArrayList<LogListItemData> logList = null;
    final LogListView logListView;

    public LogListAdapter(Context context, int layout, ArrayList<LogListItemData> objects) {
        super();
        logList = objects;
        this.layout = layout;
        // The cast means this adapter must be created by a LogListView activity.
        logListView = (LogListView) context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Side effect: when the last entry is deleted in edit mode, the list falls back to view
        // mode and relabels the shared button. The ListView calls getCount after
        // notifyDataSetChanged, which is what triggers this.
        if(logList.size() == 0 && !LogListView.bViewMode) {
            LogListView.bViewMode = true;
            LogListView.viewEditButton.setText(logListView.getString(R.string.edit));
        }
        return logList.size();
    }

    @Override
    public String getItem(int position) {
        return logList.get(position).fileName;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final String fileName = logList.get(pos).fileName;
        // Rows are recycled, so every visible property and both listeners are set again on each
        // call rather than only at inflation.
        final View view = convertView != null ? convertView: inflater.inflate(layout, parent, false);

        TextView title = view.findViewById(R.id.LogItemTitle);
        title.setText(logList.get(pos).title);

        TextView subTitle = view.findViewById(R.id.LogItemSubTitle);
        subTitle.setText(logList.get(pos).subTitle);

        Button deleteBtn = view.findViewById(R.id.LogItemDeleteBtn);
        if(LogListView.bViewMode) {
            deleteBtn.setVisibility(View.INVISIBLE);
        }
        else {
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    // Removes by the position captured when the row was bound;
                    // notifyDataSetChanged then rebinds the rows, so later positions shift down by
                    // one. Context.deleteFile removes the file from the app's private storage.
                    logList.remove(pos);
                    v.getContext().deleteFile(fileName);
                    notifyDataSetChanged();
                }
            });
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SampleViewController.class);
                intent.putExtra(SampleViewController.K_FILENAME_EXTRA, fileName);
                v.getContext().startActivity(intent);
            }
        });
        return view;
    }
}
