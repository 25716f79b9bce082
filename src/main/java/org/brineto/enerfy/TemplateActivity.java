/*
 * A list screen that binds to TemplateService when created. Once the service connects, it copies
 * the service's templates into a local list shown through TemplateAdapter, one row per template
 * with a status and a "name version" label. Tapping a row returns that template's name as the
 * "templateName" extra with RESULT_OK and closes the screen. No adapter is set until the
 * connection arrives, so until then there are no rows to tap.
 */
package org.brineto.enerfy;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TemplateActivity extends ListActivity {

    protected TemplateService mTemplateService;
    protected boolean mTemplateBound;
    private ArrayList<AppTemplate> mTemplates;

    public class TemplateAdapter extends ArrayAdapter<AppTemplate> {

        private int _resource;

        public TemplateAdapter(Context context, int resource, List<AppTemplate> objects) {
            super(context, resource, objects);
            _resource=resource;
        }

        /**
         * Reuses a recycled row when given one; otherwise it wraps a freshly inflated item layout
         * in a new LinearLayout. text1 shows the status and text2 the name. For example, an
         * unzipped template "basic" at version 3 shows "Ready" and "basic 3". A status outside the
         * three mapped ones shows an empty string.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view;
            if (convertView == null) {
                view = new LinearLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater li;
                li = (LayoutInflater) getContext().getSystemService(inflater);
                // With attachToRoot true, the inflated layout becomes a child of view, so
                // findViewById below searches it.
                li.inflate(_resource, view, true);
            } else {
                view = (LinearLayout) convertView;
            }
            AppTemplate template = getItem(position);

            TextView textStatus = (TextView) view.findViewById(R.id.text1);
            TextView textName = (TextView) view.findViewById(R.id.text2);

            String status="";
            if(template.getTemplateStatus()== AppTemplate.TemplateStatus.Unzipped)
                status="Ready";
            else if(template.getTemplateStatus()== AppTemplate.TemplateStatus.Downloaded)
                status="Downloaded";
            else if(template.getTemplateStatus()== AppTemplate.TemplateStatus.OnServer)
                status="On server";

            String name=String.format("%s %d",template.getTemplateName(),template.getTemplateVersion());
            textStatus.setText(status);
            textName.setText(name);

            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);

        Intent templateIntent = new Intent(this, org.brineto.enerfy.TemplateService.class);
        bindService(templateIntent, _templateServiceCon, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection _templateServiceCon = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TemplateService.LocalBinder binder = (TemplateService.LocalBinder) service;
            mTemplateService = binder.getService();
            mTemplateBound = true;
            onTemplateBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mTemplateService = null;
            mTemplateBound = false;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate always binds, so the binding is released whether or not it is connected.
        unbindService(_templateServiceCon);
    }

    /**
     * The adapter and onListItemClick both use this one list, so a row position always indexes the
     * same template. A reconnection rebuilds both.
     */
    private void onTemplateBound() {
        mTemplates=new ArrayList<>();
        mTemplates.addAll(mTemplateService.getTemplates());

        TemplateAdapter lva=new TemplateAdapter(this,R.layout.item_template, mTemplates);
        setListAdapter(lva);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position matches mTemplates because the adapter was built directly on that list.
        AppTemplate template=mTemplates.get(position);
        String templateName=template.getTemplateName();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("templateName",templateName);
        setResult(RESULT_OK,returnIntent);
        finish();
    }
}
