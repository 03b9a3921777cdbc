/*
 * Stand-in for the a_vcard vCard library (a_vcard.android.syncml.pim), not the library's own
 * class: a small replacement written from this app's calls that hands the parsing to ez-vcard.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;

/**
 * One vCard: its properties in the order read.
 */
public class VNode {

    public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
}
