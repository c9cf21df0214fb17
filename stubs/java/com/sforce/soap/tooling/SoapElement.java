// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

import javax.xml.namespace.QName;

import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;

/**
 * One element of a SOAP response read as a plain tree (name, xsi:type, text, children). The
 * result classes are read-only views on it, so elements they do not know are simply ignored.
 */
public final class SoapElement implements XMLizable {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private String name;
    private String type;
    private String text;
    private final List<SoapElement> children = new ArrayList<>();

    @Override
    public void load(XmlInputStream in, TypeMapper tm) throws IOException, ConnectionException {
        tm.consumeStartTag(in);
        name = in.getName();
        QName xsiType = tm.getXsiType(in);
        type = xsiType == null ? null : xsiType.getLocalPart();
        boolean nil = "true".equals(in.getAttributeValue(XSI, "nil"));
        StringBuilder sb = new StringBuilder();
        for (int ev = in.peek(); ev != XmlInputStream.END_TAG; ev = in.peek()) {
            if (ev == XmlInputStream.START_TAG) {
                SoapElement child = new SoapElement();
                child.load(in, tm);
                children.add(child);
            } else if (ev == XmlInputStream.TEXT) {
                in.consumePeeked();
                sb.append(in.getText());
            } else {
                throw new ConnectionException("Unexpected end of XML inside <" + name + ">");
            }
        }
        in.consumePeeked();
        text = nil ? null : sb.toString();
    }

    @Override
    public void write(QName qname, XmlOutputStream out, TypeMapper tm) throws IOException {
        throw new UnsupportedOperationException("Response elements are only read");
    }

    public String getName() {
        return name;
    }

    /** Local part of the xsi:type, or null. */
    public String getType() {
        return type;
    }

    /** Text content, null when xsi:nil. */
    public String getText() {
        return text;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public List<SoapElement> getChildren() {
        return children;
    }

    public List<SoapElement> children(String childName) {
        List<SoapElement> list = new ArrayList<>();
        for (SoapElement c : children) {
            if (c.name.equals(childName)) {
                list.add(c);
            }
        }
        return list;
    }

    public String text(String childName) {
        for (SoapElement c : children) {
            if (c.name.equals(childName)) {
                return c.text;
            }
        }
        return null;
    }

    public boolean bool(String childName) {
        String t = text(childName);
        return t != null && Boolean.parseBoolean(t.trim());
    }

    public int integer(String childName) {
        String t = text(childName);
        return t == null || t.isBlank() ? 0 : Integer.parseInt(t.trim());
    }

    public String[] texts(String childName) {
        return children(childName).stream().map(SoapElement::getText).toArray(String[]::new);
    }

    public <T> T[] array(String childName, Function<SoapElement, T> view, IntFunction<T[]> newArray) {
        return children(childName).stream().map(view).toArray(newArray);
    }
}
