// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import com.sforce.soap.tooling.fault.ApiFault;
import com.sforce.soap.tooling.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.bind.TypeInfo;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sforce.ws.transport.SoapConnection;

/**
 * Document/literal calls to the tooling SOAP endpoint (/services/Soap/T/<version>): each call sends
 * an element named after the operation in urn:tooling.soap.sforce.com and reads the result children
 * of its "...Response" element.
 */
public class ToolingConnection {
    public static final String NS = "urn:tooling.soap.sforce.com";
    private static final QName SESSION_HEADER = new QName(NS, "SessionHeader");
    // Response headers the server may send; with no connection object set, WSC reads and drops them.
    private static final Map<QName, Class> RESPONSE_HEADERS = new HashMap<>();
    static {
        RESPONSE_HEADERS.put(new QName(NS, "LimitInfoHeader"), SoapElement.class);
        RESPONSE_HEADERS.put(new QName(NS, "DebuggingInfo"), SoapElement.class);
    }

    private final ConnectorConfig config;
    // Every SOAP fault detail becomes an ApiFault, whichever fault type its xsi:type names.
    private final TypeMapper typeMapper = new TypeMapper() {
        @Override
        public Object readObject(XmlInputStream in, TypeInfo info, Class<?> type) throws ConnectionException, IOException {
            if (type != ConnectionException.class) {
                return super.readObject(in, info, type);
            }
            ApiFault fault = new ApiFault();
            fault.load(in, this);
            return fault;
        }
    };
    private Body sessionHeader;

    public ToolingConnection(ConnectorConfig config) throws ConnectionException {
        this.config = config;
        typeMapper.setConfig(config);
        config.verifyToolingEndpoint();
        if (config.getServiceEndpoint() == null) {
            throw new ConnectionException("Please set ServiceEndpoint");
        }
        setSessionHeader(config.getSessionId());
    }

    public ConnectorConfig getConfig() {
        return config;
    }

    public void setSessionHeader(String sessionId) {
        sessionHeader = sessionId == null ? null : new Body().add("sessionId", sessionId);
    }

    public QueryResult query(String queryString) throws ConnectionException {
        return new QueryResult(single("query", new Body().add("queryString", queryString)));
    }

    public QueryResult queryAll(String queryString) throws ConnectionException {
        return new QueryResult(single("queryAll", new Body().add("queryString", queryString)));
    }

    public QueryResult queryMore(String queryLocator) throws ConnectionException {
        return new QueryResult(single("queryMore", new Body().add("queryLocator", queryLocator)));
    }

    public DescribeGlobalResult describeGlobal() throws ConnectionException {
        return new DescribeGlobalResult(single("describeGlobal", new Body()));
    }

    public DescribeSObjectResult describeSObject(String sObjectType) throws ConnectionException {
        return new DescribeSObjectResult(single("describeSObject", new Body().add("sObjectType", sObjectType)));
    }

    public SaveResult[] create(SObject[] sObjects) throws ConnectionException {
        return call("create", new Body().add("sObjects", (Object[]) sObjects)).stream().map(SaveResult::new).toArray(SaveResult[]::new);
    }

    public SaveResult[] update(SObject[] sObjects) throws ConnectionException {
        return call("update", new Body().add("sObjects", (Object[]) sObjects)).stream().map(SaveResult::new).toArray(SaveResult[]::new);
    }

    public DeleteResult[] delete(String[] ids) throws ConnectionException {
        return call("delete", new Body().add("ids", (Object[]) ids)).stream().map(DeleteResult::new).toArray(DeleteResult[]::new);
    }

    private SoapElement single(String op, Body body) throws ConnectionException {
        List<SoapElement> results = call(op, body);
        if (results.isEmpty()) {
            throw new ConnectionException("No result in " + op + "Response");
        }
        return results.get(0);
    }

    private List<SoapElement> call(String op, Body body) throws ConnectionException {
        SoapConnection conn = new SoapConnection(config.getServiceEndpoint(), SObject.NS, typeMapper, config);
        conn.setKnownHeaders(RESPONSE_HEADERS);
        if (sessionHeader != null) {
            conn.addHeader(SESSION_HEADER, sessionHeader);
        }
        SoapElement response = (SoapElement) conn.send("", new QName(NS, op), body, new QName(NS, op + "Response"), SoapElement.class);
        return response.children("result");
    }

    /** A request body or header: named child elements, each a string or an sObject. */
    static final class Body implements XMLizable {
        private final List<Object[]> params = new ArrayList<>();

        Body add(String name, Object... values) {
            for (Object v : values) {
                params.add(new Object[] { name, v });
            }
            return this;
        }

        @Override
        public void write(QName qname, XmlOutputStream out, TypeMapper tm) throws IOException {
            out.writeStartTag(qname.getNamespaceURI(), qname.getLocalPart());
            for (Object[] p : params) {
                if (p[1] instanceof SObject) {
                    ((SObject) p[1]).write(new QName(NS, (String) p[0]), out, tm);
                } else {
                    out.writeStringElement(NS, (String) p[0], (String) p[1]);
                }
            }
            out.writeEndTag(qname.getNamespaceURI(), qname.getLocalPart());
        }

        @Override
        public void load(XmlInputStream in, TypeMapper tm) {
            throw new UnsupportedOperationException("Requests are only written");
        }
    }
}
