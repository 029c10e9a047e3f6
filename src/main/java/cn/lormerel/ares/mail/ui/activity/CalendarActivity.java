/*
 * Displays the contents of an iCalendar file whose path arrives as an intent extra. initData
 * parses the file with ical4j and takes the first VEVENT, or the first component if there is no
 * VEVENT. It fills the summary, location, start, end, organizer, attendee and description views,
 * which initView must have looked up first. Dates go through parseDate, which tries three patterns
 * in turn, and addresses go through parseEmail, which strips a fixed-length prefix. Any exception
 * during parsing is logged, and the views it had not yet reached stay empty.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.TextView;

import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.mail.R;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;

public class CalendarActivity extends BaseActivity {
    private static final String TAG = CalendarActivity.class.getSimpleName();
    private static final String EXTRA_FILE = "file";
    /**
     * The trailing Z is a quoted literal, so the pattern itself reads no zone; the static block
     * sets GMT so that UTC values are interpreted correctly.
     */
    private static DateFormat sDateFormat1 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    private static DateFormat sDateFormat2 = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    /**
     * The date-only and floating date-time patterns have no zone set, so they use the device's
     * default time zone.
     */
    private static DateFormat sDateFormat3 = new SimpleDateFormat("yyyyMMdd");

    static {
        sDateFormat1.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private AccountManager mAccountManager;
    private BaseContactManager mContactManager;

    private File mFile;

    private TextView mSummaryTextView;
    private TextView mLocationTextView;
    private TextView mStartTextView;
    private TextView mEndTextView;
    private TextView mOrganizerTextView;
    private TextView mAttendeeTextView;
    private TextView mDescriptionTextView;

    public static void actionStart(Context context, File file) {
        Intent intent = new Intent(context, CalendarActivity.class);
        // Required when the caller's context is not an Activity, since such a context cannot start
        // an activity without this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the path travels in the intent; initData rebuilds the File from it.
        intent.putExtra(EXTRA_FILE, file.getPath());
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_calendar;
    }

    @Override
    public void initView() {
        mSummaryTextView = (TextView) findViewById(R.id.textview_summary);
        mLocationTextView = (TextView) findViewById(R.id.textview_location);
        mStartTextView = (TextView) findViewById(R.id.textview_start);
        mEndTextView = (TextView) findViewById(R.id.textview_end);
        mOrganizerTextView = (TextView) findViewById(R.id.textview_organizer);
        mAttendeeTextView = (TextView) findViewById(R.id.textview_attendee);
        mDescriptionTextView = (TextView) findViewById(R.id.textview_description);
    }

    @Override
    public void initData() {
        String fileName = getIntent().getStringExtra(EXTRA_FILE);
        mFile = new File(fileName);

        setToolBarTitle(mFile.getName());

        mAccountManager = AccountManager.getInstance(this);
        mContactManager = BaseContactManager.getInstance();

        FileInputStream fileInputStream = null;

        try {
            // The stream is closed in the finally block whether parsing succeeds or fails.
            fileInputStream = new FileInputStream(mFile);

            CalendarBuilder builder = new CalendarBuilder();
            Calendar calendar = builder.build(fileInputStream);

            ComponentList list = calendar.getComponents();
            Component component = list.getComponent(Component.VEVENT);
            if(component == null) {
                // If the component list is empty this throws, and the catch below logs it, leaving
                // every view unset.
                component = (Component) list.get(0);
            }

            Property p1 = component.getProperty("SUMMARY");
            if(p1 != null) {
                mSummaryTextView.setText(p1.getValue());
            }

            p1 = component.getProperty("LOCATION");
            if(p1 != null) {
                mLocationTextView.setText(getString(R.string.mc_calendar_location, p1.getValue()));
            }


            p1 = component.getProperty("DTSTART");
            // DTSTART is read without a null check; when it is absent, the exception goes to the
            // catch below, and the views after this one stay unset.
            mStartTextView.setText(getString(R.string.mc_calendar_start_time, parseDate(p1.getValue())));

            p1 = component.getProperty("DTEND");
            if(p1 != null) {
                mEndTextView.setText(getString(R.string.mc_calendar_end_time, parseDate(p1.getValue())));
            }

            p1 = component.getProperty("ORGANIZER");
            // A missing ORGANIZER is passed as null, which parseEmail turns into the unknown text.
            mOrganizerTextView.setText(getString(R.string.mc_calendar_organizer, parseEmail(p1 == null ? null : p1.getValue())));

            PropertyList propertyList = component.getProperties("ATTENDEE");

            StringBuilder sb = new StringBuilder();

            // Each ATTENDEE property is formatted on its own line, giving one address per line.
            for(int i = 0; i < propertyList.size(); i++) {
                p1 = (Property) propertyList.get(i);
                sb.append(getString(R.string.mc_calendar_attendee, parseEmail(p1.getValue())));
                sb.append("\n");
            }

            // drop the trailing line break
            if(sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }

            mAttendeeTextView.setText(sb.toString());

            p1 = component.getProperty("DESCRIPTION");
            if(p1 != null) {
                mDescriptionTextView.setText(getString(R.string.mc_calendar_description, p1.getValue()));
            }

        } catch (Exception e) {
            // Both parsing and I/O failures end up here, and views set before the failure keep
            // their values.
            Log.e(TAG, "Parse calendar failed", e);
        } finally {
            if(fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    // Intentionally Blank
                }
            }
        }

    }


    /**
     * The patterns are tried from most to least specific, and order matters because parse accepts
     * a matching prefix. If the date-only pattern ran first, a full date-time value would parse as
     * midnight of that day and lose its time.
     */
    private String parseDate(String rawDate) {
        Date date = null;

        //with TimeZone
        try {
            date = sDateFormat1.parse(rawDate);
        } catch (ParseException e) {
            // Intentionally Blank
        }

        //no TimeZone
        if(date == null) {
            try {
                date = sDateFormat2.parse(rawDate);
            } catch (ParseException e) {
                // Intentionally Blank
            }
        }

        //only date
        if(date == null) {
            try {
                date = sDateFormat3.parse(rawDate);
            } catch (ParseException e) {
                // Intentionally Blank
            }
        }

        if(date != null) {
            // Formats the result in the device locale, with abbreviated names, showing year, date
            // and time.
            return DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
        }

        // Reached only when none of the three patterns matched the value.
        return getString(R.string.mc_calendar_unknown);

    }

    private String parseEmail(String rawEmail) {

        // The length check covers null input and values no longer than the prefix; for example, a
        // bare seven-character "mailto:" gives the unknown text.
        if(rawEmail == null || rawEmail.length() <= 7) {
            return getString(R.string.mc_calendar_unknown);
        }

        // skip the 7-character "mailto:" prefix
        String email = rawEmail.substring(7);

        // Only the length is checked before cutting, so the stripped text must still pass
        // StringUtils.isEmail; otherwise the unknown text is shown.
        if(StringUtils.isEmail(email)) {
            return email;
        } else {
            return getString(R.string.mc_calendar_unknown);
        }

    }

    @Override
    public void setListener() {

    }

    @Override
    protected boolean hasBackButton() {
        // Asks the base activity to show a back button in the toolbar.
        return true;
    }
}
