/*
 * Sorts official accounts by sort letter, placing "@" first and "#" last, and falls back to
 * account name when letters match.
 */
package com.neusoft.snap.utils;

import com.neusoft.snap.vo.OfficialAccountsVO;

import java.util.Comparator;

public class OfficialAccountsComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareOfficialAccounts((OfficialAccountsVO) o1, (OfficialAccountsVO) o2);
    }

    public int compareOfficialAccounts(OfficialAccountsVO officialAccountsA, OfficialAccountsVO officialAccountsB) {
        // Equal letters are tested first, so two "@" or two "#" accounts order by name before the
        // "@"/"#" rules below apply.
        if (officialAccountsA.getSortLetters().equals(officialAccountsB.getSortLetters())) {
            return officialAccountsA.getName().compareTo(officialAccountsB.getName());
        }
        // A "@" on the left or a "#" on the right puts A first. For example, "@" against "#"
        // returns -1.
        if (officialAccountsA.getSortLetters().equals("@") || officialAccountsB.getSortLetters().equals("#")) {
            return -1;
        }
        if (officialAccountsA.getSortLetters().equals("#") || officialAccountsB.getSortLetters().equals("@")) {
            return 1;
        }
        if (officialAccountsA.getSortLetters().compareTo(officialAccountsB.getSortLetters()) == 0) {
            return officialAccountsA.getName().compareTo(officialAccountsB.getName());
        }
        return officialAccountsA.getSortLetters().compareTo(officialAccountsB.getSortLetters());
    }
}
