/*
 * Pairs a ContactInfo with an optional ContactRemarkInfo and resolves what to show, each getter
 * walking a fixed priority list and skipping null or blank values. Remark values win for name,
 * nickname, phones and other notes; eis values beat own values for name, nickname, company,
 * department and work phones, but not for the avatar. The BaseContact methods delegate to these
 * getters, so display name and avatar follow the same rules.
 */
package cn.lormerel.ares.contact.models;

import cn.lormerel.ares.contact.utils.StringUtil;
import cn.lormerel.ares.framework.contact.BaseContact;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContactInfoWrapper implements BaseContact{

    /**
     * Must be set before any getter runs, since nearly every method dereferences it without a null
     * check; remarkInfo may stay null.
     */
    public ContactInfo contactInfo;
    public ContactRemarkInfo remarkInfo;

    public boolean isEisContact(){
        return contactInfo.isEISContact();
    }

    public boolean isDeleted(){
        return contactInfo.isDeleted();
    }

    public ContactInfoWrapper() {
    }

    /**
     * Builds a wrapper with only an email and no remark; null becomes "", so a wrapper built here
     * starts with a non-null email.
     */
    public static ContactInfoWrapper buildTempContact(String email) {
        email = email == null ? "" : email;

        ContactInfoWrapper wrapper = new ContactInfoWrapper();
        ContactInfo cf = new ContactInfo();
        cf.setEmail(email);
        wrapper.contactInfo = cf;
        return wrapper;
    }

    /**
     * Also sets the name, which getShowName uses when no remark, eis or real name is present; a
     * null email is kept as null here.
     */
    public static ContactInfoWrapper buildTempContact(String email, String displayName) {
        ContactInfoWrapper wrapper = new ContactInfoWrapper();
        ContactInfo cf = new ContactInfo();
        cf.setEmail(email);
        cf.setName(displayName);

        wrapper.contactInfo = cf;
        return wrapper;
    }

    /**
     * Example: no remark, eisName "", realName " ", name "Li" returns "Li", because blank values
     * are skipped; only when all five names are blank does it use StringUtil.getEmailPrefix of the
     * email.
     */
    public String getShowName() {
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getName())) {
            return remarkInfo.getName();
        }
        if (!StringUtils.isBlank(contactInfo.getEisName())) {
            return contactInfo.getEisName();
        }
        if (!StringUtils.isBlank(contactInfo.getRealName())) {
            return contactInfo.getRealName();
        }
        if (!StringUtils.isBlank(contactInfo.getName())) {
            return contactInfo.getName();
        }
        if (!StringUtils.isBlank(contactInfo.getMailName())) {
            return contactInfo.getMailName();
        }

        return StringUtil.getEmailPrefix(contactInfo.getEmail());
    }
    
    /**
     * Unlike getShowName, it ignores realName and mailName and never falls back to the email,
     * returning null when no name is set.
     */
    public String getShowNickName() {
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getName())) {
            return remarkInfo.getName();
        }
        if (!StringUtils.isBlank(contactInfo.getEisNickName())) {
            return contactInfo.getEisNickName();
        }
        if (!StringUtils.isBlank(contactInfo.getName())) {
            return contactInfo.getName();
        }
        return null;
    }

    public String getShowCompany() {
        if (!StringUtils.isBlank(contactInfo.getEisCompany())) {
            return contactInfo.getEisCompany();
        }
        if (!StringUtils.isBlank(contactInfo.getCompany())) {
            return contactInfo.getCompany();
        }
        return null;
    }

    public String getShowDepartment() {
        if (!StringUtils.isBlank(contactInfo.getEisDepartment())) {
            return contactInfo.getEisDepartment();
        }
        if (!StringUtils.isBlank(contactInfo.getDepartment())) {
            return contactInfo.getDepartment();
        }
        return null;
    }

    public String getShowPosition() {

        if (!StringUtils.isBlank(contactInfo.getPosition())) {
            return contactInfo.getPosition();
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when there is no address, unlike getShowPosition
     * and getShowCompany.
     */
    public String getShowAddress() {
        if (!StringUtils.isBlank(contactInfo.getAddress())) {
            return contactInfo.getAddress();
        }
        return "";
    }

    /**
     * Takes the whole list from one source, remark phones if present and otherwise the own phone,
     * never merging the two; null when both are blank.
     */
    public List<String> getShowPhones() {
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getPhones())) {
            return phoneStringToList(remarkInfo.getPhones());
        }
        if (!StringUtils.isBlank(contactInfo.getPhone())) {
            return phoneStringToList(contactInfo.getPhone());
        }
        return null;
    }

    public List<String> getShowComPhones() {
        if (!StringUtils.isBlank(contactInfo.getEisPhone())) {
            return phoneStringToList(contactInfo.getEisPhone());
        }
        if (!StringUtils.isBlank(contactInfo.getComTel())) {
            return phoneStringToList(contactInfo.getComTel());
        }
        return null;
    }

    public String getOtherRemark() {
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getOthers())) {
            return remarkInfo.getOthers();
        }
        if (!StringUtils.isBlank(contactInfo.getOthers())) {
            return contactInfo.getOthers();
        }
        return null;
    }

    /**
     * Comes only from the remark, so a wrapper without remarkInfo is never important.
     */
    public boolean isImportant() {
        if (remarkInfo != null && remarkInfo.isImportant()) {
            return true;
        }
        return false;
    }

    /**
     * Splits on commas with no trimming: "123,456" gives [123, 456], "123, 456" keeps the leading
     * space of " 456", and String.split drops trailing empties, so "123," gives [123] and "," an
     * empty list; blank input gives null.
     */
    public static List<String> phoneStringToList(String phonesStr) {
        List<String> phones = null;
        if (!StringUtils.isBlank(phonesStr)) {
            phones = new ArrayList<>();
            if (phonesStr.contains(",")) {
                String[] phsstrs = phonesStr.split(",");
                for (String ps : phsstrs) {
                    phones.add(ps);
                }
            } else {
                phones.add(phonesStr);
            }
        }
        return phones;
    }

    /**
     * Own avatar first, then the eis one; getAvatarUrl_S is either null or non-blank, so the blank
     * check here acts as a null check.
     */
    public String getShowAvatarUrl_S() {
        return !StringUtils.isBlank(contactInfo.getAvatarUrl_S()) ? contactInfo.getAvatarUrl_S() : contactInfo.getEISAvatarUrl_S();
    }

    public String getShowAvatarUrl() {
        return !StringUtils.isBlank(contactInfo.getAvatarUrl()) ? contactInfo.getAvatarUrl() : contactInfo.getEISAvatarUrl();
    }

    public boolean isUsedLormeRel() {
        return contactInfo.isUsedLormeRel() || contactInfo.isEisUsedLormeRel();
    }

    /**
     * Equality is by email alone; objects of other types are never equal.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof ContactInfoWrapper) {
            ContactInfoWrapper cc = (ContactInfoWrapper) o;
            return contactInfo.getEmail().equals(cc.getEmail());
        }
        return false;
    }

    /**
     * Hashes the same email that equals compares, with null hashing to 0, so wrappers that are
     * equal share a hash code.
     */
    @Override
    public int hashCode() {
        String email = contactInfo.getEmail();
        return email != null ? email.hashCode() : 0;
    }


    @Override
    public String getEmail() {
        return contactInfo.getEmail();
    }

    @Override
    public String getDisplayName() {
        return getShowName();
    }

    @Override
    public String getAvatarUrl_S() {
        return getShowAvatarUrl_S();
    }

    @Override
    public String getAvatarUrl() {
        return getShowAvatarUrl();
    }

    /**
     * Writes through to contactInfo, so a new mail name can change getShowName and getDisplayName
     * when the remark, eis, real and plain names are all blank.
     */
    @Override
    public void setMailName(String mailName) {
        contactInfo.setMailName(mailName);
    }
}
