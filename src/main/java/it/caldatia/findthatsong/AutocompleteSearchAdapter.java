/*
 * Feeds an auto-complete list from a network lookup: the filter passes the typed text to
 * Cmds.getSearchAutoComplete, and its publish step replaces the adapter's items with the returned
 * strings. getFilter returns that one filter instance, so Android runs the lookup on its filter
 * worker thread and changes the list on the UI thread.
 */
package it.caldatia.findthatsong;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

public class AutocompleteSearchAdapter<T> extends ArrayAdapter<T> implements Filterable {


    public AutocompleteSearchAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    Filter filter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return resultValue.toString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults;

            // A null constraint yields null results, which publishResults ignores, so the previous
            // suggestions stay.
            if (constraint == null) {
                filterResults = null;
                } else {                
                filterResults = new FilterResults();
                String st=constraint.toString();
                ArrayList<String> vals = Cmds.getSearchAutoComplete(st);
                filterResults.values=vals;
                filterResults.count=vals.size();
            }
            return filterResults;
        }
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if ((results != null)) {
                clear();
                ArrayList<String> values = (ArrayList<String>) results.values;
                if (values != null) {
                    for (String aValue : values) {
                        // The null check guards only the stripping; the cast and add run for every
                        // element. Only one trailing dollar is removed, so "abc$$" shows as
                        // "abc$".
                        if (aValue!=null)
                            //strip a trailing $ character
                            if (aValue.endsWith("$")) {
                                aValue=aValue.substring(0, aValue.length()-1);
                            }
                        @SuppressWarnings("unchecked")
                        T a = (T) aValue;
                        add(a);
                    }
                }
            }
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }


}
