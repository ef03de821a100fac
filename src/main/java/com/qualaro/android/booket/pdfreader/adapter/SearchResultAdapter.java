/*
 * Feeds in-book search results to a ListView, with each row showing an HTML preview and a page
 * label in Persian digits. Matches wrapped in em tags in the preview are turned into bold orange
 * text before the HTML is parsed. Rows are recycled through a view holder kept in the view's tag.
 */
package com.qualaro.android.booket.pdfreader.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.modules.SearchInBookResult;
import com.qualaro.android.booket.utilities.MiscUtils;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

    public List<SearchInBookResult> results;
    public FragmentActivity activity;
    public String query;

    @Override
    public Object getItem(int position){
        return getResult(position);
    }

    public SearchResultAdapter(FragmentActivity activity, List<SearchInBookResult> results, String query){
        this.activity = activity;
        this.results = results;
        this.query = query;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    public SearchInBookResult getResult(int position){
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchResultViewHolder holder;
        if (convertView != null) {
            // A recycled row reuses its holder, so only the text is rebound below.
            holder = (SearchResultViewHolder) convertView.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater)MainApplication.appContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_reader_search_result, parent, false);
            holder = new SearchResultViewHolder();
            holder.layout = convertView.findViewById(R.id.layout);
            holder.previewView = convertView.findViewById(R.id.text);
            holder.pageIndexView = convertView.findViewById(R.id.pageIndex);
            MainApplication.applyLightTypeface(holder.previewView);
            convertView.setTag(holder);
        }

        SearchInBookResult result = getResult(position);
        // Each em tag in the preview becomes bold orange font markup. For example, "a <em>b</em>"
        // becomes "a <font color='#f05e22'><b>b</b></font>", followed by a line break. The page
        // label adds 1 to the zero-based page_index.
        if(result != null){
            String text = result.preview
                    .replace("<em>","<font color='#f05e22'><b>")
                    .replace("</em>","</b></font>");
            String html = text + "<br>";

            // Html.fromHtml with a mode flag exists only from API 24, so older devices use the
            // one-argument form.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                holder.previewView.setText(Html.fromHtml(html));
            else
                holder.previewView.setText(Html.fromHtml(html,Html.FROM_HTML_MODE_COMPACT));

            // Page number
            holder.pageIndexView.setText("صفحه: " + MiscUtils.toPersianDigits(String.valueOf((result.page_index + 1))));
        }

        return convertView;
    }

    private class SearchResultViewHolder {
        LinearLayout layout;
        TextView previewView;
        TextView pageIndexView;
    }

}
