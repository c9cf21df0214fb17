// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling.sobject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import com.sforce.soap.tooling.SoapElement;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.TypeInfo;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;

/**
 * A tooling sObject, written with xsi:type naming its simple class name and its fields in
 * urn:sobject.tooling.soap.sforce.com: fieldsToNull first, then Id, then the fields in the order set.
 */
public class SObject implements XMLizable {
    public static final String NS = "urn:sobject.tooling.soap.sforce.com";

    private String id;
    private String[] fieldsToNull;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String[] getFieldsToNull() {
        return fieldsToNull;
    }

    public void setFieldsToNull(String[] fieldsToNull) {
        this.fieldsToNull = fieldsToNull;
    }

    protected void set(String field, Object value) {
        fields.put(field, value);
    }

    protected Object get(String field) {
        return fields.get(field);
    }

    /** A record of a query result: the class named by its xsi:type, or a plain SObject for other types. */
    public static SObject from(SoapElement e) {
        SObject s = new SObject();
        if (e.getType() != null) {
            try {
                Class<?> cls = Class.forName(SObject.class.getPackageName() + "." + e.getType());
                if (SObject.class.isAssignableFrom(cls)) {
                    s = (SObject) cls.getDeclaredConstructor().newInstance();
                }
            } catch (ReflectiveOperationException ignored) {
                // not one of the typed classes here
            }
        }
        s.fill(e);
        return s;
    }

    private void fill(SoapElement e) {
        List<String> nulls = new ArrayList<>();
        for (SoapElement c : e.getChildren()) {
            if (c.getName().equals("Id")) {
                id = c.getText();
            } else if (c.getName().equals("fieldsToNull")) {
                nulls.add(c.getText());
            } else {
                fields.put(c.getName(), c.hasChildren() ? from(c) : c.getText());
            }
        }
        fieldsToNull = nulls.isEmpty() ? null : nulls.toArray(new String[0]);
    }

    @Override
    public void load(XmlInputStream in, TypeMapper tm) throws IOException, ConnectionException {
        SoapElement e = new SoapElement();
        e.load(in, tm);
        fill(e);
    }

    @Override
    public void write(QName name, XmlOutputStream out, TypeMapper tm) throws IOException {
        out.writeStartTag(name.getNamespaceURI(), name.getLocalPart());
        tm.writeXsiType(out, NS, getClass().getSimpleName());
        if (fieldsToNull != null) {
            for (String f : fieldsToNull) {
                out.writeStringElement(NS, "fieldsToNull", f);
            }
        }
        if (id != null) {
            out.writeStringElement(NS, "Id", id);
        }
        // WSC's TypeMapper writes the value by its Java type (Calendar, Boolean, byte[] ...); null as xsi:nil.
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            tm.writeObject(out, new TypeInfo(NS, f.getKey(), null, null, 0, 1, true), f.getValue(), true);
        }
        out.writeEndTag(name.getNamespaceURI(), name.getLocalPart());
    }
}
