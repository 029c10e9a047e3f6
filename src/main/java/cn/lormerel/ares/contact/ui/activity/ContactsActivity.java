/*
 * Shows the contacts list in a swipe-back screen by placing a ContactsFragment into its container
 * and wiring a toolbar. The back button closes the screen; the search and add buttons each log an
 * analytics event and then open another screen.
 */
package cn.lormerel.ares.contact.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.ui.fragment.ContactsFragment;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;

import com.umeng.analytics.MobclickAgent;

public class ContactsActivity extends BaseSwipeBackActivity {

    ImageView backBtn;
    TextView titleTextView;
    RelativeLayout searchBtn;
    RelativeLayout creatContactBtn;

    ContactsFragment contactsFragment;


    /**
     * Starts this screen from the given activity with no extras, so the screen needs no input.
     */
    public static void goContacts(Activity context){
        Intent intent = new Intent(context, ContactsActivity.class);
        context.startActivity(intent);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        setSwipeBack();

        contactsFragment = new ContactsFragment();
        // Uses replace, so if onCreate runs again the container still holds only the new fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_fl,contactsFragment).commit();
        // These lookups depend on the layout set above; each ID must exist in it or the
        // setOnClickListener calls below throw NullPointerException.
        backBtn = (ImageView)findViewById(R.id.back_btn);
        titleTextView = (TextView)findViewById(R.id.title_tv);
        searchBtn = (RelativeLayout)findViewById(R.id.layout_toolbar_menu_search);
        creatContactBtn = (RelativeLayout)findViewById(R.id.layout_toolbar_menu_other);
        backBtn.setOnClickListener((view)->finish());
        titleTextView.setText(R.string.activity_contacts_title);
        searchBtn.setOnClickListener((view)->{
            // Logs the event before navigating, keyed by this string.
            MobclickAgent.onEvent(this,"main_view_jump_to_search_contact");
            SearchContactActivity.actionSearchContact(this);
        });
        creatContactBtn.setOnClickListener((view)->{
            MobclickAgent.onEvent(this,"main_view_jump_to_add_contact");
            CreateOrEditContactActivity.actionCreateContact(this);
        });
    }
}
