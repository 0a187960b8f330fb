/*
 * Parses an XML string into Room objects by streaming it through a SAX handler. The handler
 * watches for field elements whose var attribute is "name" or "num_users" and collects the text of
 * the value element inside them. A room is added when a num_users value ends after a name value
 * has been captured, so within each room the name must come before the count, and a count with no
 * pending name is dropped. Any parse or number error is printed, and the rooms found up to that
 * point are returned.
 */
package com.alpha.chatxmpp;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class saxParser {
    public saxParser() {
    }

    public ArrayList<Room> getRoomsParsed(String data) {
        final ArrayList<Room> rooms = new ArrayList<Room>();

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // Some parsers reject these features; the exception is ignored and parsing goes
                // ahead with the parser's defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // the parser does not support switching these features
            }
            SAXParser saxParser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                // isName or isNum is set by a matching field start, and isField is true only while
                // inside that field's value element.
                boolean isField = false;
                boolean isName = false;
                boolean isNum = false;
                String room = null;
                int numUsers = 0;
                // A value's text may come in several chunks; it is read at the value's end.
                StringBuilder text = new StringBuilder();

                public void characters(char[] ch, int start, int length) throws SAXException {
                    if (this.isField)
                        this.text.append(ch, start, length);
                }

                // Each flag pair is cleared at the first end tag after a relevant value opens,
                // which is the value's own end tag.
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    if (this.isField && this.isName) {
                        this.room = this.text.toString();
                        this.isName = false;
                        this.isField = false;
                    }

                    if (this.isField && this.isNum) {
                        // A non-numeric count throws NumberFormatException, which ends the parse
                        // at the outer catch. For example, a name value "Lobby" followed by a
                        // num_users value "3" adds Room("Lobby", 3).
                        this.numUsers = Integer.parseInt(this.text.toString());
                        this.isNum = false;
                        this.isField = false;
                        if (this.room != null) {
                            rooms.add(new Room(this.room, this.numUsers));
                            this.room = null;
                        }
                    }

                }

                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    // The element name is matched case-insensitively, but the var value must match
                    // exactly.
                    if (qName.equalsIgnoreCase("field") && "name".equals(attributes.getValue("var"))) {
                        this.isName = true;
                    }

                    if (qName.equalsIgnoreCase("field") && "num_users".equals(attributes.getValue("var"))) {
                        this.isNum = true;
                    }

                    if (qName.equalsIgnoreCase("value") && (this.isName || this.isNum)) {
                        this.isField = true;
                        // The buffer is cleared at each value start so that text from a previous
                        // value does not carry over.
                        this.text.setLength(0);
                    }

                }
            };
            InputSource source = new InputSource();
            // getBytes uses the platform default charset.
            source.setByteStream(new ByteArrayInputStream(data.getBytes()));
            saxParser.parse(source, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rooms;
    }
}
