/*
 * Sorts contacts by their sort letter, with "@" entries placed before all others and "#" entries
 * after all others. Contacts with the same sort letter are ordered by user name.
 */
package com.neusoft.snap.utils;

import com.neusoft.snap.vo.ContactsInfoVO;

import java.util.Comparator;

public class ContactsComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareContacts((ContactsInfoVO) o1, (ContactsInfoVO) o2);
    }

    public int compareContacts(ContactsInfoVO contactsA, ContactsInfoVO contactsB) {
        // Takes A first when A is "@" and B is not, or when B is "#" and A is not. For example, A
        // "@" against B "#" returns -1.
        if ((contactsA.getSortLetters().equals("@") && !contactsB.getSortLetters().equals("@"))
                || (contactsB.getSortLetters().equals("#") && !contactsA.getSortLetters().equals("#"))) {
            return -1;
        }
        if ((contactsA.getSortLetters().equals("#") && !contactsB.getSortLetters().equals("#"))
                || (contactsB.getSortLetters().equals("@") && !contactsA.getSortLetters().equals("@"))) {
            return 1;
        }
        // Reached when both letters are equal, including two "@" or two "#" entries, which then
        // order by user name.
        if (contactsA.getSortLetters().compareTo(contactsB.getSortLetters()) == 0) {
            return contactsA.getUserName().compareTo(contactsB.getUserName());
        }
        return contactsA.getSortLetters().compareTo(contactsB.getSortLetters());
    }
}
