/*
 * Supplies city suggestions for an auto-complete field. The adapter starts empty, and its list is
 * only ever replaced by filter results. getFilter's performFiltering builds a new list from
 * AppDataManager's cities, and publishResults swaps that list in on the UI thread and notifies
 * observers. When nothing matches, or the constraint is null, the previous list is kept but
 * observers are told the data set is invalid. getView writes each city's title into a recycled or
 * newly inflated row.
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
import com.qualaro.android.booket.modules.City;
import com.qualaro.android.booket.utilities.AppDataManager;

import java.util.ArrayList;
import java.util.List;

public class CityAdapter extends BaseAdapter implements Filterable {

    private List<City> cities = new ArrayList<>();
    private Context context;

    public CityAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {

        return cities.size();
    }

    @Override
    public Object getItem(int position) {

        return getCity(position);
    }

    @Override
    public long getItemId(int position) {

        // The id is just the position in the current filtered list, so it changes whenever a new
        // filter result is published.
        return position;
    }

    public City getCity(int position) {

        return cities.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View view;
        if (convertView == null) {
            // A fresh row is inflated only when there is no recycled view to reuse.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_field_auto_complete, parent, false);
        } else {
            view = convertView;
        }
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(getCity(position).title);
        return view;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                // A null constraint leaves the results at count 0 with null values, which
                // publishResults treats as no match.
                if (constraint != null) {
                    List<City> filteredItems = filterCities(constraint.toString());
                    filterResults.values = filteredItems;
                    filterResults.count = filteredItems.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces the shown list. Zero matches keep the old
                // cities in the adapter, while the dropdown is invalidated.
                if (results != null && results.count > 0) {
                    //noinspection unchecked
                    cities = (List<City>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    private List<City> filterCities(String constraint) {

        List<City> filteredItems = new ArrayList<>();
        for (City city : AppDataManager.getInstance().getCities()) {
            // Each later check implies contains, so a city is kept exactly when its title contains
            // the constraint. The match is case-sensitive: "ari" keeps "Paris", but "par" does
            // not. An empty constraint keeps every city.
            if (city.title.startsWith(constraint)) {
                filteredItems.add(city);
            } else if (city.title.endsWith(constraint)) {
                filteredItems.add(city);
            } else if (city.title.contains(constraint)) {
                filteredItems.add(city);
            } else if (city.title.equals(constraint)) {
                filteredItems.add(city);
            }
        }
        return filteredItems;
    }
}
