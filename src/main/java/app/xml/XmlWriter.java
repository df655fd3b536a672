/*
 * Builds an XML document in memory through an Android XmlSerializer that writes into a
 * StringWriter. A stack of open element names lets endTag and finish close elements without the
 * caller repeating the names. Attributes must be written right after startTag, before any text or
 * child tag, as the serializer requires. Call finish before getResult so every open tag is closed
 * and the document is ended.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Stack;

import org.xmlpull.v1.XmlSerializer;

import app.util.Dialogs;

public class XmlWriter {

    XmlSerializer serializer = Xml.newSerializer();
    StringWriter buffer = new StringWriter();
    /**
     * Mirrors the serializer's nesting, with the innermost open element on top.
     */
    Stack<String> openTags = new Stack<>();

    public XmlWriter() {

        try {
            serializer.setOutput(buffer);
            serializer.startDocument("UTF-8", true);
        } catch (Exception e) {
            // A setup error is shown rather than thrown, so the object is still constructed.
            Dialogs.showError(e.getMessage());
        }
    }

    public void writeIntAttribute(String name, int value) throws IOException {
        serializer.attribute("", name, String.valueOf(value));
    }

    public void writeLongAttribute(String name, long value) throws IOException {
        serializer.attribute("", name, String.valueOf(value));
    }

    public void writeAttribute(String name, String value) throws IOException {
        serializer.attribute("", name, value);
    }


    /**
     * Booleans are written as 1 or 0.
     */
    public void writeBooleanAttribute(String name, boolean value) throws IOException {
        // For example, true is written as "1", which XmlUtils' parseBoolean reads back as true.
        writeIntAttribute(name, value ? 1 : 0);
    }

    /**
     * Closes every tag still open and ends the document.
     */
    public void finish() throws IOException {
        // Pops from the top, closing the innermost element first so end tags nest correctly.
        while (openTags.size() > 0) {
            serializer.endTag("", openTags.pop());
        }

        openTags.clear();
        serializer.endDocument();
    }

    public void endTag() throws IOException {
        // Calling this with nothing open throws EmptyStackException from pop.
        serializer.endTag("", openTags.pop());
    }

    public void writeText(String text) throws IOException {
        serializer.text(text);
    }

    public void startTag(String name) throws IOException {
        serializer.startTag("", name);
        // Recorded only after the serializer accepts the start tag, so the stack matches what was
        // actually written.
        openTags.add(name);
    }

    public String getResult() {
        // Holds only what has been written so far; call finish first to get a complete document.
        return buffer.toString();
    }


}
