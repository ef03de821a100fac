/*
 * Feeds the degree list from AppDataManager into a spinner-style widget, with an optional leading
 * placeholder entry. getView renders the closed, selected row from list_item_degree_default.
 * getDropDownView renders each open-list row from list_item_degree. Both views take their text
 * from getDegree and set a bold typeface on every bind.
 */
package com.qualaro.android.booket.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.modules.Degree;
import com.qualaro.android.booket.utilities.AppDataManager;

import java.util.ArrayList;
import java.util.List;

public class DegreeAdapter extends BaseAdapter {

    private List<Degree> degrees = new ArrayList<>();
    private Context context;

    /**
     * When addPlaceholder is true, a placeholder titled with R.string.degree is inserted at
     * index 0, so every real degree's position shifts up by one.
     */
    public DegreeAdapter(Context context, boolean addPlaceholder) {
        this.context = context;
        this.degrees = AppDataManager.getInstance().getDegrees();
        if (addPlaceholder){
            // The placeholder is inserted into the list object that getDegrees returned, not into
            // a separate list built here.
            degrees.add(0, new Degree(context.getString(R.string.degree)));
        }
    }

    @Override
    public int getCount() {

        return degrees.size();
    }

    @Override
    public Object getItem(int position) {

        return getDegree(position);
    }

    @Override
    public long getItemId(int position) {

        // Ids are plain positions, so with a placeholder the first real degree has id 1.
        return position;
    }

    public Degree getDegree(int position) {

        return degrees.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses the recycled view when one is given, so the bold typeface below is applied
            // again on every bind rather than only once per inflation.
            view = inflater.inflate(R.layout.list_item_degree_default, parent, false);
        } else {
            view = convertView;
        }
        ((TextView) view.findViewById(R.id.text)).setText(getDegree(position).title);
        MainApplication.applyBoldTypeface(((TextView) view.findViewById(R.id.text)));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        final View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The drop-down rows use a different layout from the collapsed view, but the title and
            // typeface are bound the same way.
            view = inflater.inflate(R.layout.list_item_degree, parent, false);
        } else {
            view = convertView;
        }
        ((TextView) view.findViewById(R.id.text)).setText(getDegree(position).title);
        MainApplication.applyBoldTypeface(((TextView) view.findViewById(R.id.text)));
        return view;
    }
}
