/*
 * Stand-in for the a_vcard vCard library (a_vcard.android.syncml.pim), not the library's own
 * class: a small replacement written from this app's calls that hands the parsing to ez-vcard.
 */
package a_vcard.android.syncml.pim;

import java.util.HashSet;
import java.util.Set;

/**
 * One property of a vCard.
 */
public class PropertyNode {

    /** Property name, e.g. N, TEL, X-PHONETIC-FIRST-NAME */
    public String propName;

    /** Value as the vCard writes it; a structured value keeps its ';'-separated parts */
    public String propValue;

    /** TYPE parameters, upper case */
    public Set<String> paramMap_TYPE = new HashSet<String>();
}
