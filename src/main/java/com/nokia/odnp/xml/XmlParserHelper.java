package com.nokia.odnp.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers for strict, sequential reading with an XmlPullParser. Each expect or advance call
 * consumes exactly one event, plus at most one whitespace text event, and throws if it is not the
 * expected one. Several methods declare no checked exceptions but still throw
 * XmlPullParserException or IOException through rethrowUnchecked.
 */
public class XmlParserHelper {
    
    /**
     * Skips at most one event. A whitespace-only TEXT event is replaced by the event after it; any
     * other event, including non-whitespace text, is returned unchanged.
     */
    public static final int skipWhitespace(XmlPullParser parser, int eventType) throws IOException, XmlPullParserException {
        if (eventType == XmlPullParser.TEXT && parser.isWhitespace()) {
            eventType = parser.next();
        }
        return eventType;
    }
    
    /**
     * Reads the next event, so call it while positioned just before the expected tag.
     */
    public static final void expectStartTag(XmlPullParser parser, String tagName) throws IOException,
            XmlPullParserException {
        advanceToStartTag(parser, tagName);
    }

    /**
     * A null tagName skips the end-tag check and only verifies that the document ends next.
     */
    public static final void expectEndTagAndDocument(XmlPullParser parser, String tagName) throws IOException,
            XmlPullParserException {
        if (tagName != null) {
            advanceToEndTag(parser, tagName);
        }
        expectEndDocument(parser);
    }

    /**
     * Consumes one event. One whitespace text event after the last end tag is tolerated; anything
     * else fails.
     */
    public static final void expectEndDocument(XmlPullParser parser) throws IOException, XmlPullParserException {

        int eventType = parser.next();
        eventType = skipWhitespace(parser, eventType);

        if (eventType != XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("End document expected but not found");
        }
    }

    /**
     * eventType must be the event the parser is currently on. The name match here is exact and the
     * namespace is not checked, unlike requireEndTag, which ignores case.
     */
    public static final void requireEvent(XmlPullParser parser, String tagName, int eventType) throws IOException,
            XmlPullParserException {
        // skip whitespace if necessary
        eventType = skipWhitespace(parser, eventType);
        parser.require(eventType, null, tagName);
    }

    /**
     * Advances the XML parser to the next event and verifies that it is a START_TAG with the given name.
     *
     * @param parser XmlPullParser instance
     * @param tagName expected tag name
     *
     * @throws IOException in case there was a problem reading the stream
     * @throws XmlPullParserException in case there was a problem with the XML document
     *
     * @see XmlPullParser#START_TAG
     */
    public static final void advanceToStartTag(XmlPullParser parser, String tagName) throws IOException,
            XmlPullParserException {
        int eventType = parser.next();
        requireEvent(parser, tagName, eventType);
    }

    /**
     * Verifies that the given event (after skipping whitespace) is an END_TAG with the given name.
     *
     * @param parser XmlPullParser instance
     * @param elementName expected tag name
     * @param eventType event type
     *
     * @throws IOException in case there was a problem reading the stream
     * @throws XmlPullParserException in case there was a problem with the XML document
     *
     * @see XmlPullParser#END_TAG
     */
    public static final void requireEndTag(XmlPullParser parser, String elementName, int eventType) {
        // Any failure, checked or not, is rethrown unchanged, so no throws clause is needed. A
        // null elementName never matches an end tag and always fails.
        try {
            // skip whitespace if necessary
            eventType = skipWhitespace(parser, eventType);
  
            if (eventType != XmlPullParser.END_TAG) {
              throw new XmlPullParserException("End tag expected but not found, elementName: '" +
                  (elementName == null ? "<null>" : elementName) + "', eventType: " +
                  String.valueOf(eventType));
            }
  
            // Case-insensitive: </SLPRESPONSE> satisfies "SlpResponse".
            if (!parser.getName().equalsIgnoreCase(elementName)) {
              throw new XmlPullParserException("Unexpected end tag: found " + parser.getName() +
                      ", expected " + elementName);
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }
      
    /**
     * Advances the XML parser to the next event and verifies that it is an END_TAG with the given name.
     *
     * @param parser XmlPullParser instance
     * @param elementName expected tag name
     *
     * @throws IOException in case there was a problem reading the stream
     * @throws XmlPullParserException in case there was a problem with the XML document
     *
     * @see XmlPullParser#END_TAG
     */
    public static final void advanceToEndTag(XmlPullParser parser, String elementName) throws IOException,
            XmlPullParserException {
      
        int eventType = parser.next();
        requireEndTag(parser, elementName, eventType);
    }

    /**
     * Returns the value of a required XML tag attribute of the current element event.
     *
     * @param parser XmlPullParser instance
     * @param nameSpace namespace of the attribute, or null
     * @param attributeName name of the XML attribute to return
     * @return value of the XML tag attribute
     *
     * @throws XmlPullParserException in case the attribute is missing
     */
    public static final String getRequiredAttribute(
            XmlPullParser parser,
            String nameSpace,
            String attributeName) {

        try {
            String value = parser.getAttributeValue(nameSpace, attributeName);

            // An attribute that is present with an empty value counts as present.
            if (value == null) {
                throw new XmlPullParserException("Required attribute missing: " +
                        (nameSpace != null ? (nameSpace + ":") : "") +
                        attributeName);
            }

            return value;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static final Long getLongAttribute(
            XmlPullParser parser,
            String nameSpace,
            String attributeName) {

        try {
            String attr = parser.getAttributeValue(nameSpace, attributeName);

            // Optional attribute: absent gives null, and present but unparsable fails. For
            // example, "12" gives 12, while "12.5" throws.
            Long rc = null;
            if (attr != null) {
                try {
                    rc = Long.parseLong(attr);
                } catch(NumberFormatException ex) {
                    throw new XmlPullParserException("Invalid long attribute format detected: " + attr);
                }
            }

            return rc;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static final long getRequiredLongAttribute(
            XmlPullParser parser,
            String nameSpace,
            String attributeName) {

        try {
            Long attr = getLongAttribute(parser, nameSpace, attributeName);

            // A malformed value has already thrown inside getLongAttribute; only absence reaches
            // this check.
            if (attr == null) {
                throw new XmlPullParserException("Required attribute missing: " +
                        (nameSpace != null ? (nameSpace + ":") : "") +
                        attributeName);
            }

            return attr;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static final Float getFloatAttribute(
            XmlPullParser parser,
            String nameSpace,
            String attributeName) {

        try {
            String attr = parser.getAttributeValue(nameSpace, attributeName);

            Float rc = null;
            if (attr != null) {
                try {
                    // Accepts forms such as "1e3" or "NaN"; values beyond float range, e.g.
                    // "1e40", become Infinity rather than failing.
                    rc = Float.parseFloat(attr);
                } catch(NumberFormatException ex) {
                    throw new XmlPullParserException("Invalid float attribute format detected: " + attr);
                }
            }

            return rc;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static final float getRequiredFloatAttribute(
            XmlPullParser parser,
            String nameSpace,
            String attributeName) {

        try {
            Float attr = getFloatAttribute(parser, nameSpace, attributeName);

            if (attr == null) {
                throw new XmlPullParserException("Required attribute missing: " +
                        (nameSpace != null ? (nameSpace + ":") : "") +
                        attributeName);
            }

            return attr;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static final Double getDoubleAttribute(
            XmlPullParser parser,
            String nameSpace,
            String attributeName) {

        try {
            String attr = parser.getAttributeValue(nameSpace, attributeName);

            Double rc = null;
            if (attr != null) {
                try {
                    // Values beyond double range become Infinity rather than failing.
                    rc = Double.parseDouble(attr);
                } catch(NumberFormatException ex) {
                    throw new XmlPullParserException("Invalid double attribute format detected: " + attr);
                }
            }

            return rc;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static final double getRequiredDoubleAttribute(
            XmlPullParser parser,
            String nameSpace,
            String attributeName) {

        try {
            Double attr = getDoubleAttribute(parser, nameSpace, attributeName);

            if (attr == null) {
                throw new XmlPullParserException("Required attribute missing: " +
                        (nameSpace != null ? (nameSpace + ":") : "") +
                        attributeName);
            }

            return attr;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Re-throws any Throwable, including checked Exceptions, as though it were unchecked.
     *
     * @param throwable any Throwable to propagate, either checked or unchecked.
     * @param <T> The generic type of the run-time exception corresponding to the checked Throwable to propagate.
     * @return nothing---this method always throws an exception
     * @throws T as the actual type of throwable, cast to a T, even if the run-time cast fails.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // Relies on erasure: the cast to T is not checked at run time, so the original throwable
        // propagates as is. The return type lets callers write "throw rethrowUnchecked(e)" so the
        // compiler sees that the branch ends.
        throw ((T) throwable);
    }    
}
