/*
 * Stand-in for the a_vcard vCard library (a_vcard.android.syncml.pim), not the library's own
 * class: a small replacement written from this app's calls that hands the parsing to ez-vcard.
 */
package a_vcard.android.syncml.pim.vcard;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import ezvcard.VCard;
import ezvcard.io.scribe.ScribeIndex;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.io.text.VCardReader;
import ezvcard.io.text.WriteContext;
import ezvcard.property.VCardProperty;

/**
 * Reads vCard text with ez-vcard and gives each card's properties as name, text value and TYPE
 * parameters.
 */
public class VCardParser {

    /**
     * Parses the vCards in data and adds one VNode per card to the builder.
     * @param data vCard text
     * @param charset charset of quoted-printable values that name none
     * @param builder gets the cards
     * @return true when at least one card was read
     */
    public boolean parse(final String data, final String charset, final VDataBuilder builder) {
        List<VCard> cards;
        VCardReader reader = new VCardReader(data);
        try {
            reader.setDefaultQuotedPrintableCharset(Charset.forName(charset));
            cards = reader.readAll();
        } catch (IOException e) {
            return false;
        } finally {
            try { reader.close(); } catch (IOException e) { }
        }
        ScribeIndex index = new ScribeIndex();
        for (VCard card : cards) {
            // The value is written back as vCard text, so structured values keep their parts.
            WriteContext context = new WriteContext(card.getVersion(), null, true);
            VNode node = new VNode();
            for (VCardProperty property : card) {
                @SuppressWarnings("unchecked")
                VCardPropertyScribe<VCardProperty> scribe = (VCardPropertyScribe<VCardProperty>) index.getPropertyScribe(property);
                PropertyNode prop = new PropertyNode();
                prop.propName = scribe.getPropertyName();
                prop.propValue = unescape(scribe.writeText(property, context));
                for (String type : property.getParameters().getTypes()) {
                    prop.paramMap_TYPE.add(type.toUpperCase(Locale.US));
                }
                node.propList.add(prop);
            }
            builder.vNodeList.add(node);
        }
        return !cards.isEmpty();
    }

    /** Undoes vCard text escapes, except an escaped ';', so parts still split on ';'. */
    private static String unescape(final String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) != ';') {
                char next = value.charAt(++i);
                sb.append((next == 'n' || next == 'N')? '\n': next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
