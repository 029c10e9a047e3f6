/*
 * Shows one mail attachment's name and formatted size on a card, and when the card is tapped,
 * opens a preview of that attachment. The constructor calls init, which reads the current account,
 * folder and mail from the MailManager singleton, inflates the item layout into this card and
 * fills in the text views. The click handler stores the attachment as the manager's current
 * attachment before it starts AttachmentPreviewActivity.
 */
package cn.lormerel.ares.mail.ui.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.activity.AttachmentPreviewActivity;
import cn.lormerel.ares.mail.util.SizeFormatter;

public class AttachmentView extends CardView{
    private static final String TAG = AttachmentView.class.getSimpleName();
    private Context mContext;
    private MailManager mMailManager;
    private MailAccount mMailAccount;
    private MailFolder mMailFolder;
    private Mail mMail;
    private ImageView mFileIcon;
    private TextView mFileName;
    private TextView mFileSize;
    private ImageView mPreviewIcon;
    private ImageView mOpenIcon;
    private MailAttachment mMailAttachment;
    public AttachmentView(Context context, MailAttachment mailAttachment ) {
        super(context);
        mContext = context;
        init(mailAttachment);
    }

    private void init(MailAttachment mailAttachment) {
        // The account, folder and mail are read once here, so they stay the same if the manager's
        // current selection changes later.
        mMailManager = MailManager.getInstance(mContext);
        mMailAccount = mMailManager.getCurrentAccount();
        mMailFolder = mMailManager.getCurrentFolder();
        mMail = mMailManager.getCurrentMail();
        mMailAttachment = mailAttachment;
        // Inflation must come before the findViewById calls below; without it those lookups find
        // nothing and the setText calls fail.
        inflate(getContext(), R.layout.item_mail_attachment_list, this);

        mFileIcon = (ImageView) findViewById(R.id.image_file_icon);
        mFileName = (TextView) findViewById(R.id.text_file_name);
        mFileSize = (TextView) findViewById(R.id.text_file_size);

        mFileName.setText(mMailAttachment.getName());
        mFileSize.setText(SizeFormatter.formatSize(mContext, mMailAttachment.getSize()));



        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attachment is stored in the shared manager before the activity is started,
                // so it is set by the time the preview opens.
                mMailManager.setCurrentAttachment(mMailAttachment);
                AttachmentPreviewActivity.actionStart(mContext);
            }
        });
    }

}
