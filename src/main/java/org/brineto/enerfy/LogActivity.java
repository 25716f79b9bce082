/*
 * Shows the lines logged by TemplateLogService as a list. onCreate flushes the service's log file,
 * reads the logged lines and hands them to LogAdapter, which puts each entry's time and message
 * into the two text views of an item_log row.
 */
package org.brineto.enerfy;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class LogActivity extends ListActivity {
    private TemplateLogService mLogService;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        mLogService = TemplateLogService.getInstance(this);
        // Called before getLoggedLines, so the list includes lines written before this activity
        // opened.
        mLogService.flushFile();
        List<TemplateLogService.LogLineInfo> lines = mLogService.getLoggedLines();
        LogAdapter adapter = new LogAdapter(this, R.layout.item_log, lines);
        setListAdapter(adapter);
    }

    /**
     * Builds each new row by inflating the given layout into a fresh LinearLayout. Recycled rows
     * are cast back to LinearLayout, which holds because every row this adapter creates is one.
     */
    public class LogAdapter extends ArrayAdapter<TemplateLogService.LogLineInfo> {
        private int _resource;

        public LogAdapter(Context context, int resource, List<TemplateLogService.LogLineInfo> objects) {
            super(context, resource, objects);
            _resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout itemView;
            if (convertView == null) {
                itemView = new LinearLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater li;
                li = (LayoutInflater)getContext().getSystemService(inflater);
                // attachToRoot is true, so the inflated layout becomes a child of itemView and the
                // findViewById calls below can find text1 and text2 in it.
                li.inflate(_resource, itemView, true);
            } else {
                itemView = (LinearLayout)convertView;
            }

            TemplateLogService.LogLineInfo logLine = getItem(position);

            TextView t1 = (TextView)itemView.findViewById(R.id.text1);
            t1.setText(logLine.getLogTime());
            TextView t2 = (TextView)itemView.findViewById(R.id.text2);
            t2.setText(logLine.getMessage());


            return itemView;
        }
    }
}
