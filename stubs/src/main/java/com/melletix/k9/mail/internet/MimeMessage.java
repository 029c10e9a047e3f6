// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;

import jakarta.mail.internet.MailDateFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class MimeMessage extends Message {
    private final MimeHeader mHeader = new MimeHeader();
    private Body mBody;
    private String mServerExtra;

    public MimeMessage() {
    }

    /** Sets the Date header; with hideTimeZone it is written in UTC. */
    public void addSentDate(Date sentDate, boolean hideTimeZone) {
        MailDateFormat format = new MailDateFormat();
        if (hideTimeZone) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        setHeader("Date", format.format(sentDate));
    }

    @Override
    public Date getSentDate() {
        String date = mHeader.getFirstHeader("Date");
        if (date == null) {
            return null;
        }
        try {
            return new MailDateFormat().parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public void setFrom(Address from) {
        setHeader("From", from == null ? null : from.toEncodedString());
    }

    @Override
    public Address[] getFrom() {
        return Address.parse(mHeader.getFirstHeader("From"));
    }

    @Override
    public Address[] getReplyTo() {
        return Address.parse(mHeader.getFirstHeader("Reply-To"));
    }

    /** An empty or null list removes the header. */
    public void setRecipients(RecipientType type, Address[] addresses) {
        String name = headerName(type);
        if (addresses == null || addresses.length == 0) {
            removeHeader(name);
        } else {
            setHeader(name, Address.toEncodedString(addresses));
        }
    }

    @Override
    public Address[] getRecipients(RecipientType type) {
        return Address.parse(mHeader.getFirstHeader(headerName(type)));
    }

    private static String headerName(RecipientType type) {
        switch (type) {
            case CC:
                return "CC";
            case BCC:
                return "BCC";
            default:
                return "To";
        }
    }

    public void setSubject(String subject) {
        try {
            setHeader("Subject", subject == null ? null
                    : jakarta.mail.internet.MimeUtility.fold(9, jakarta.mail.internet.MimeUtility.encodeText(subject, "UTF-8", "B")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getSubject() {
        return MimeUtility.unfoldAndDecode(mHeader.getFirstHeader("Subject"));
    }

    @Override
    public void addHeader(String name, String value) {
        mHeader.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value) {
        mHeader.setHeader(name, value);
    }

    @Override
    public String[] getHeader(String name) {
        return mHeader.getHeader(name);
    }

    @Override
    public void removeHeader(String name) {
        mHeader.removeHeader(name);
    }

    @Override
    public Body getBody() {
        return mBody;
    }

    @Override
    public void setBody(Body body) {
        mBody = body;
    }

    @Override
    public String getServerExtra() {
        return mServerExtra;
    }

    @Override
    public void setServerExtra(String serverExtra) {
        mServerExtra = serverExtra;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        if (mHeader.getHeader("MIME-Version").length == 0) {
            mHeader.addHeader("MIME-Version", "1.0");
        }
        MimeMessageHelper.writePart(mHeader, mBody, out);
    }
}
