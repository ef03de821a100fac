/*
 * Supplies suggestions to an auto-complete field from the study fields held by AppDataManager. The
 * Filter returned by getFilter runs filterFields on the typed text. When there are matches, it
 * replaces the adapter's list and calls notifyDataSetChanged. With no matches it leaves the list
 * unchanged and calls notifyDataSetInvalidated. Rows show only the field title and are inflated
 * with the Context given to the constructor.
 */
package com.qualaro.android.booket.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.qualaro.android.booket.R;
import com.qualaro.android.booket.modules.StudyField;
import com.qualaro.android.booket.utilities.AppDataManager;

import java.util.ArrayList;
import java.util.List;

public class StudyFieldAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private Context context;

    /**
     * Starts empty and is replaced as a whole by publishResults, never changed in place.
     */
    private List<StudyField> fields = new ArrayList<>();

    public StudyFieldAutoCompleteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return fields.size();
    }

    @Override
    public Object getItem(int position) {
        return getField(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    public StudyField getField(int position) {
        return fields.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_field_auto_complete, parent, false);
        }

        ((TextView) view.findViewById(R.id.text)).setText(getField(position).title);

        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count at 0 and values null, which publishResults treats
                // as no match.
                if (constraint != null) {
                    List<StudyField> data = filterFields(constraint.toString());
                    filterResults.values = data;
                    filterResults.count = data.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    // The unchecked cast holds because values is only ever set from filterFields'
                    // list.
                    fields = (List<StudyField>) results.values;
                    notifyDataSetChanged();
                } else {
                    // With no matches, fields keeps the previous suggestions and the adapter is
                    // only invalidated.
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * The contains test already covers the startsWith, endsWith and equals cases, so each field
     * whose title contains the query is added once, in AppDataManager's order. Matching is
     * case-sensitive: "ph" matches "physics" but not "Physics". An empty query matches every
     * field.
     */
    private List<StudyField> filterFields(String query) {
        List<StudyField> result = new ArrayList<>();
        for(StudyField field : AppDataManager.getInstance().getStudyFields()) {
            if(field.title.startsWith(query))
                result.add(field);
            else if(field.title.endsWith(query))
                result.add(field);
            else if(field.title.contains(query))
                result.add(field);
            else if(field.title.equals(query))
                result.add(field);
        }
        return result;
    }

}
