/*
 * Supplies university suggestions to an auto-complete text field. The filter matches the typed
 * text against the full list from AppDataManager on the filter's worker thread, then swaps the
 * matches into the adapter list on the UI thread. getView renders each match's title into a
 * recycled row. The universities list starts empty and is replaced rather than modified in place,
 * so getCount and getView read the latest published result.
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
import com.qualaro.android.booket.modules.University;
import com.qualaro.android.booket.utilities.AppDataManager;

import java.util.ArrayList;
import java.util.List;

public class UniversityAutoCompleteAdapter extends BaseAdapter implements Filterable{

    /**
     * Current suggestions; publishResults replaces the whole list.
     */
    private List<University> universities = new ArrayList<>();
    private Context context;

    public UniversityAutoCompleteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return universities.size();
    }

    @Override
    public Object getItem(int position) {
        return getUniversity(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only holds until the next filter result
        // arrives.
        return position;
    }

    public University getUniversity (int i){
        return universities.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A row is inflated only when the list offers no recycled view; a reused view already
        // contains the text child.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_field_auto_complete, parent, false);
        }

        TextView title = (TextView) view.findViewById(R.id.text);

        title.setText(getUniversity(position).title);

        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();

                // A null constraint leaves count at 0, which publishResults handles the same way
                // as no matches.
                if (charSequence != null) {
                    List<University> matches = searchUniversities(charSequence.toString());
                    filterResults.values = matches;
                    filterResults.count = matches.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // With no matches the previous list stays in place, but the view is told its data
                // is invalid.
                if (filterResults != null && filterResults.count > 0) {
                    universities = (List<University>)filterResults.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Case-sensitive substring match in source order, and each university is added at most once
     * because the branches are chained with else-if. For "State", both "State College" and "Ohio
     * State" match, but "state college" does not.
     */
    private List<University> searchUniversities(String name) {
        List<University> matches = new ArrayList<>();

        for (University u : AppDataManager.getInstance().getUniversities()) {
            if (u.title.startsWith(name))
                matches.add(u);
            else if (u.title.endsWith(name))
                matches.add(u);
            else if (u.title.contains(name))
                matches.add(u);
            else if (u.title.equals(name))
                matches.add(u);
        }

        return matches;
    }
}
