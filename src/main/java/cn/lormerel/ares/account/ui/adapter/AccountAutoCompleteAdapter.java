/*
 * Suggests full login addresses while an address is typed. The filter builds the suggestions from
 * the name and the domain fragment, then writes them into the very list the adapter displays.
 */
package cn.lormerel.ares.account.ui.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Completes the login address: for the typed "name" or "name@do" it offers "name@domain" for
 * every known domain that starts with what follows the '@'. The offered addresses are kept in
 * the accounts list the adapter was built on.
 */
public class AccountAutoCompleteAdapter extends ArrayAdapter<String> {

    private final ArrayList<String> mAccounts;
    private final List<String> mDomains;
    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
     * mAccounts is only changed on the UI thread.
     */
    private final Filter mFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<String> matches = new ArrayList<>();
            if (constraint != null && constraint.length() > 0) {
                String typed = constraint.toString().trim();
                int at = typed.indexOf('@');
                String name = at < 0 ? typed : typed.substring(0, at);
                String domainStart = at < 0 ? "" : typed.substring(at + 1).toLowerCase();
                // Input such as "@gm" has an empty name and yields no suggestions.
                if (name.length() > 0) {
                    for (String domain : mDomains) {
                        if (domain != null && domain.toLowerCase().startsWith(domainStart)
                                && !domain.equalsIgnoreCase(domainStart)) {
                            matches.add(name + "@" + domain);
                        }
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // mAccounts is the same list given to super, so changing it changes the displayed rows
            // directly.
            mAccounts.clear();
            mAccounts.addAll((List<String>) results.values);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                // Invalidation tells the dropdown there is nothing left to show.
                notifyDataSetInvalidated();
            }
        }
    };

    public AccountAutoCompleteAdapter(Activity activity, ArrayList<String> accounts, List<String> domains) {
        super(activity, android.R.layout.simple_dropdown_item_1line, accounts);
        mAccounts = accounts;
        mDomains = domains;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
