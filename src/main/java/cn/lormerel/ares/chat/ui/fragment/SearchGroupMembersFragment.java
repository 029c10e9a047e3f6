/*
 * Searches a group member list passed in through the fragment arguments and lets the user pick one
 * result. Each edit of the input box runs a name search through ChatController over that list. The
 * result arrives in a callback, which is posted to the UI thread before it replaces the adapter's
 * contents. Tapping a result hands the chosen member to the hosting GroupMembersActivity. The
 * cancel view clears the text and results, hides the keyboard and asks the activity to hide this
 * fragment. The fragment must be built with newInstance, because initData reads the list back from
 * its arguments.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.ui.activity.GroupMembersActivity;
import cn.lormerel.ares.chat.ui.adapter.GroupMembersAdapter;
import cn.lormerel.ares.chat.callback.SearchGroupMemberCallback;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.util.StringUtils;

import java.util.ArrayList;

public class SearchGroupMembersFragment extends BaseFragment{

    /**
     * Bundle key shared by newInstance, which stores the member list, and initData, which reads it
     * back.
     */
    private static final String EXTRA_GROUP_MEMBER_LIST = "groupMemberList";
    private EditText mInputEt;
    private TextView mCancelTv;
    private ListView mMemberListView;

    private GroupMembersAdapter mAdapter;
    private ChatController mChatController;
    /**
     * The full list that every search runs over; the adapter holds only the current results.
     */
    private ArrayList<GroupMember> mGroupMemberList;

    public static SearchGroupMembersFragment newInstance(ArrayList<GroupMember> groupMembers) {
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList(EXTRA_GROUP_MEMBER_LIST, groupMembers);

        SearchGroupMembersFragment larFragment = new SearchGroupMembersFragment();
        larFragment.setArguments(arguments);
        return larFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_group_members;
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initView(View view) {
        mInputEt = (EditText)view.findViewById(R.id.input_et);
        mCancelTv = (TextView)view.findViewById(R.id.cancel_tv);
        mMemberListView = (ListView) view.findViewById(R.id.group_member_lv);

        // Only afterTextChanged acts, so a search runs once per edit, including the edit made when
        // resetFragment clears the text.
        mInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                doSearch();
            }
        });
    }

    @Override
    public void initData() {
        mGroupMemberList = getArguments().getParcelableArrayList(EXTRA_GROUP_MEMBER_LIST);

        mChatController = ChatController.getInstance(getContext());
        // The adapter starts with an empty list, so no members are shown until a search delivers
        // results.
        mAdapter = new GroupMembersAdapter(getContext(), null, new ArrayList<GroupMember>(), false);
        mMemberListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        mInputEt.performClick();
    }

    @Override
    public void setListener() {
        mCancelTv.setOnClickListener(this);
        // The clicked position indexes the adapter's current result list. The cast requires the
        // host activity to be a GroupMembersActivity.
        mMemberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                ((GroupMembersActivity)getActivity()).putDataAndFinish((GroupMember)mAdapter.getMembers().get(position));
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_tv) {
            // resetFragment clears the text, which fires doSearch, but doSearch stops on the empty
            // input. resetFragment then empties the result list itself. The keyboard is hidden
            // before the fragment is hidden.
            resetFragment();
            hideKeyboard(v);
            hideFragment();
        }
    }

    public void resetFragment() {
        // The null checks let this run before initView and initData have set the view and adapter.
        if (mInputEt != null) {
            mInputEt.setText("");
        }
        if (mAdapter != null) {
            mAdapter.setMembers(new ArrayList<GroupMember>());
        }
    }

    private void doSearch() {
        // Trimmed input that is empty returns without touching the list. For example, deleting the
        // text down to two spaces leaves the previous results on screen.
        String name = mInputEt.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            return;
        }
        mChatController.searchGroupMemberList(name, mGroupMemberList, new SearchGroupMemberCallback() {
            @Override
            public void onSearchResult(final ArrayList resultList) {
                // The callback can arrive after the fragment has left its activity, in which case
                // the result is dropped. isAdded is checked again on the UI thread, because the
                // fragment can detach before the posted runnable runs.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            mAdapter.setMembers(resultList);
                        }
                    }
                });
            }
        });
    }

    /**
     * Toggles the soft keyboard, then moves focus to the input box if the view exists.
     */
    public void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
        if (mInputEt != null) {
            mInputEt.requestFocus();
        }
    }

    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard only when the input method manager reports it active, using the
        // window token of the given view.
        if(imm.isActive()){
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    private void hideFragment() {
        // Unlike the item click, this checks the host type first; when hosted elsewhere, cancel
        // only resets and hides the keyboard.
        if (getActivity() instanceof GroupMembersActivity) {
            ((GroupMembersActivity) getActivity()).hideSearchFragment();
        }
    }
}
