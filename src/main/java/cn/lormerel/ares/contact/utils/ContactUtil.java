/*
 * Orders contacts for an alphabet index bar by the first character of each email address, and
 * finds where each letter's section starts. groupContactsByFirstChar sorts contacts into buckets
 * for A to Z plus one catch-all bucket, and joins the buckets in that order. letterPositionMap
 * records the first index of each letter, which marks the section starts when the list is in that
 * grouped order. toAlphabeticalString sorts a string's characters and keeps the star and hash
 * markers at the ends.
 */
package cn.lormerel.ares.contact.utils;

import cn.lormerel.ares.contact.models.ContactInfoWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;

public class ContactUtil {
    public static Map<Character, Integer> letterPositionMap(List<ContactInfoWrapper> datas) {
        Map<Character, Integer> maps = new HashMap<>();
        for (int i = 0; i < datas.size(); i++) {
            // Each email must be non-empty, because charAt(0) is read; title-casing turns 'a' into
            // 'A', so lowercase addresses group with uppercase ones.
            char temp = Character.toTitleCase(datas.get(i).contactInfo.getEmail().charAt(0));
            // Anything outside A to Z after title-casing, such as a digit or 'é', falls into the
            // '#' section.
            if (!CharUtils.isAsciiAlphaUpper(temp)) {
                temp = '#';
            }
            // At this point temp is either A to Z or '#'; containsKey keeps only the first index,
            // so for [alice, adam, bob] the map is A→0, B→2.
            if (Character.isLetter(temp)) {
                if (!maps.containsKey(temp)) {
                    maps.put(temp, i);
                }
            } else {
                if (!maps.containsKey(temp)) {
                    maps.put('#', i);
                }
            }
        }
        return maps;
    }

    public static List<ContactInfoWrapper> groupContactsByFirstChar(List<ContactInfoWrapper> sourceList) {
        List<ContactInfoWrapper> result = new ArrayList<>();
        // Buckets 0 to 25 hold A to Z, and bucket 26 holds every other first character.
        List<ContactInfoWrapper>[] contractGroup = new ArrayList[27];
        for (int i = 0; i < 27; i++) {
            contractGroup[i] = new ArrayList<>();
        }
        char c;
        for (ContactInfoWrapper infoWrapper : sourceList) {
            c = Character.toTitleCase(infoWrapper.contactInfo.getEmail().charAt(0));
            if (CharUtils.isAsciiAlphaUpper(c)) {
                // Subtracting 65 ('A') maps 'A' to 0 and 'Z' to 25; each bucket keeps the contacts
                // in their source order.
                contractGroup[c - 65].add(infoWrapper);
            } else {
                contractGroup[26].add(infoWrapper);
            }
        }
        // Joining the buckets in index order puts the catch-all group after Z.
        for (int i = 0; i < 27; i++) {
            result.addAll(contractGroup[i]);
        }
        return result;
    }

    public static String toAlphabeticalString(String srcString) {
        String result;
        // A null, empty or whitespace-only input gives "".
        if (StringUtils.isBlank(srcString)) {
            result = "";
        } else {
            // The markers are removed before sorting, so they don't land wherever their code
            // points would put them; the star is then put first and the hash last, e.g. "B#A☆"
            // becomes "☆AB#". Repeated markers collapse to one.
            boolean containStar = srcString.contains("☆");
            srcString = srcString.replaceAll("☆", "");
            boolean containSharp = srcString.contains("#");
            srcString = srcString.replaceAll("#", "");
            char tempChar[] = srcString.toCharArray();
            Arrays.sort(tempChar);
            result = new String(tempChar);
            if (containStar) {
                result = "☆" + result;
            }
            if (containSharp) {
                result = result + "#";
            }
        }
        return result;
    }
}
