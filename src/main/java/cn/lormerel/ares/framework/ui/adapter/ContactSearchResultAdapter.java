/*
 * Lists the contacts that match typed text, for a search field tied to one account. The filter
 * sends the text and the account email to BaseContactManager on the filter's worker thread. When
 * it publishes, it swaps the list that getCount, getItem and getView read and notifies the widget.
 * Rows reuse inflated views through a ViewHolder kept in each view's tag.
 */
package cn.lormerel.ares.framework.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.view.AvatarCircleView;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchResultAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Starts empty, so nothing is listed before the first search, and is replaced as a whole by
     * publishResults.
     */
    private List<BaseContact> matchedContacts = new ArrayList<>();
    private EmailAddressFilter filter;
    /**
     * Passed with each keyword to searchContact.
     */
    private String mAccountEmail;


    public ContactSearchResultAdapter(Context context, String accountEmail) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        mAccountEmail = accountEmail;
    }


    @Override
    public int getCount() {
        return matchedContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return matchedContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id can point to a different contact after a new
        // search.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        BaseContact contact = (BaseContact)getItem(position);
        // Inflates and caches the row's subviews only for a new row, and recycled rows reuse the
        // holder from their tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_search_contact,parent,false);
            viewHolder = new ViewHolder();
            viewHolder.avatarImageView = (AvatarCircleView) convertView.findViewById(R.id.contact_img_head);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.name_tv);
            viewHolder.emailTextView = (TextView) convertView.findViewById(R.id.email_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.avatarImageView.setUserAvatarUrl(contact.getEmail(),contact.getDisplayName(), contact.getAvatarUrl_S());
        viewHolder.nameTextView.setText(contact.getDisplayName());
        viewHolder.emailTextView.setText(contact.getEmail());

        return convertView;
    }



    @Override
    public Filter getFilter() {
        // Created on first request and reused after that, so one filter serves this adapter.
        if (filter == null) {
            filter = new EmailAddressFilter();
        }
        return filter;
    }

    static class ViewHolder {
        AvatarCircleView avatarImageView;
        TextView nameTextView;
        TextView emailTextView;
    }

    class EmailAddressFilter extends Filter {
        private FilterResults results;

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Every result converts to an empty string, so choosing a suggestion supplies no text
            // of its own.
            return "";
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the filter's worker thread, and locking the class serializes searches across
            // all instances of this adapter.
            synchronized (ContactSearchResultAdapter.class) {
                ArrayList<BaseContact> newValues = new ArrayList<BaseContact>();
                // A null constraint gives an empty result, and any other text, including empty
                // text, is searched.
                if (constraint != null && constraint.length() >= 0) {
                    String keyword = constraint.toString();
                    List<BaseContact> searchContact = BaseContactManager.getInstance().searchContact(keyword,mAccountEmail);
                    newValues.addAll(searchContact);
                }
                results = new FilterResults();
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }


        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, and a null result leaves the current list unchanged.
                if (results != null && results.values != null) {
                   matchedContacts = (List<BaseContact>) results.values;
                    // An empty match list invalidates the data set instead of only signalling a
                    // change.
                    if (matchedContacts != null && !matchedContacts.isEmpty() && matchedContacts.size() > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            }
        }
    }
