/*
 * Parses a SOAP query response from a stream with a StAX pull reader and fills a RecordGroup, or
 * reports a fault and returns null. parse walks Envelope to Body, then either handles a Fault or
 * checks the response element that matches the queryMore and queryAll flags. parseRecordGroup
 * reads paging values and records until the group's end tag, while parseRecord nests
 * QueryResult-typed elements as child groups and flattens sObject-typed elements into dotted field
 * names through parseParentObject. All methods share the one reader field, which each helper
 * advances. A cancelled monitor stops the loops early and leaves a partial result.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.renrotix.internal.connection.InvalidSessionException;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class QueryResponseParser {
	/**
	 * Single cursor shared by every helper; only parse assigns it, so no other method works before
	 * parse has run.
	 */
	private XMLStreamReader reader = null;
	private QueryExecutorCallback callback = null;
	private boolean queryMore;

	private RecordGroup recordGroup;

	private QueryExecutorResponse response = null;
	private boolean queryAll;
	
	/**
	 * recordGroup may be null, in which case parse creates one; passing an existing group appends
	 * to it and keeps its row numbering going.
	 */
	public QueryResponseParser(QueryExecutorResponse response, QueryExecutorCallback callback, RecordGroup recordGroup, boolean queryMore, boolean queryAll) {
		this.callback = callback;
		this.recordGroup = recordGroup;
		this.queryMore = queryMore;
		this.response = response;
		this.queryAll = queryAll;
		
	}
	
	public RecordGroup parse(InputStream in, IProgressMonitor monitor) {
		try {
	        XMLInputFactory factory = XMLInputFactory.newInstance();
	        // SOAP responses carry no DTDs; disable them to prevent external entity resolution
	        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	        // Coalescing makes each text value arrive as one CHARACTERS event, which getTextValue
	        // and getElementText rely on because they read only the single event after a start
	        // tag.
	        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
	        reader = factory.createXMLStreamReader(in);
         
	        // Envelope must be the first element; the loop below then skips any elements, such as
	        // a header, until Body, and throws ParserException if the document ends first.
	        checkNextElement("Envelope");
	        while(!isNextElement("Body"));
	        	        	        	        
	        // The first element inside Body decides between the fault path and the result path.
	        if(isNextElement("Fault")) {
	        	final String faultString = getElementText("faultstring");
	        	
	        	// A session fault is thrown as InvalidSessionException, so it is neither stored on
	        	// the response nor passed to the callback.
	        	if(faultString.startsWith("INVALID_SESSION_ID"))
	        		throw new InvalidSessionException();
	        		
	        	response.setErrorMessage(faultString);
	        	Utils.syncExec(() -> {
        			if(callback != null)
        				callback.queryExecutionFailed(faultString);
	        	});
	        	
	        	// Null tells the caller that a fault was reported rather than results.
	        	return null;
	        }
	        
	        // When both flags are true, queryMore wins.
	        if(queryMore)
	        	checkElement("QueryMoreResponse");
	        else if(queryAll)
	        	checkElement("QueryAllResponse");
	        else
	        	checkElement("QueryResponse");
	        
	        // The reader must be left on the Result start tag, since parseRecordGroup takes that
	        // tag's name as the end marker of the group.
	        checkNextElement("Result");
	        if(recordGroup == null)
	        	recordGroup = new RecordGroup();
			
			recordGroup = 	parseRecordGroup(callback, recordGroup, monitor);
			
			//If result records is empty, then it could have only total count
			if(recordGroup.getRecords().isEmpty() && recordGroup.getSize() > 0) {
				// For example, size 42 with no records gives one record with field Count = "42"
				// and row number 1.
				Record record = new Record();
				record.addField("Count", ""+recordGroup.getSize());
				recordGroup.addRecord(record);
				if(callback != null)
					Utils.syncExec(new Runnable() {
						
						@Override
						public void run() {
							callback.recordFetched(recordGroup, record);
						}
					});
			}
		} catch (QueryExecutionException e) {
			throw e;
		} catch(InvalidSessionException e) {
			throw e;
		} catch (Throwable e) {
			throw new SystemException(e.getMessage(), e);
		} 
		
		return recordGroup;
	}

	/**
	 * Expects the reader on the group's start tag and returns once the end tag with the same local
	 * name is reached; elements it does not recognise are not skipped as a whole, so their
	 * descendants are visited too.
	 */
	protected RecordGroup parseRecordGroup(final QueryExecutorCallback callback, final RecordGroup recordGroup, IProgressMonitor monitor) throws XMLStreamException {
		String nodeName = reader.getLocalName();
		
		if(callback != null)
			Utils.syncExec(new Runnable() {
				
				@Override
				public void run() {
					// Fires before any recordFetched call for this group.
					callback.recordGroupCreated(recordGroup);
				}
			});
		
		while(!monitor.isCanceled()) {
			if(!moveToNextElement(nodeName))
				return recordGroup;
			
			if(isElement("done")) {
				recordGroup.setDone(getBooleanValue());
			}
			else if(isElement("querylocator")) {
				recordGroup.setQueryLocator(getTextValue());
			}
			else if(isElement("size")) {
				// A nil size makes getTextValue return null, so parseInt throws here.
				recordGroup.setSize(Integer.parseInt(getTextValue()));
			}
			else if(isElement("records")) {
				final Record record = parseRecord(recordGroup, monitor);
				recordGroup.addRecord(record);
				if(callback != null)
					Utils.syncExec(new Runnable() {
						
						@Override
						public void run() {
							callback.recordFetched(recordGroup, record);
						}
					});
			}
		}
		
		return recordGroup;
	}

	/**
	 * Reads one records element field by field until its end tag, using the element's local name
	 * as the field name.
	 */
	private Record parseRecord(RecordGroup group, IProgressMonitor monitor) throws XMLStreamException {
		String nodeName = reader.getLocalName();
		Record record = new Record();
		
		while(!monitor.isCanceled()) {
			if(!moveToNextElement(nodeName))
				return record;
			
			if(isElement("type")) {
				String localName = reader.getLocalName();
				String type = getTextValue();
				//The first type element is the record's own type, later ones are kept as fields
				if(StringUtils.isEmpty(record.getType())) {
					// Each record overwrites the group's object, so the last record's type is the
					// one kept.
					record.setType(type); group.setObject(record.getType());
				} else
					record.addField(localName, type);
			}
			else if(isElement("id")) {
				// A nil id adds neither an id nor a field.
				if(!isNil()) {
					String localName = reader.getLocalName();
					String value = getTextValue();
					record.setId(value);
					record.addField(localName, value); 
				}
			}
			else if(isParentObject()) {
				parseParentObject(record, reader.getLocalName());
			} 
			else if(isChildObject()) {
				String localName = reader.getLocalName();
				group.addChildColumn(localName);
				
				RecordGroup grp = new RecordGroup();
				// The nested group is parsed with a null callback, so its records raise no
				// callbacks; the group itself becomes the field value.
				record.addField(localName, parseRecordGroup(null, grp, monitor)); 
			}
			else {
				String localName = reader.getLocalName();
				// A nil element is stored as a field with a null value.
				record.addField(localName, getTextValue());
			}
		}
		
		return record;
	}

	private boolean isChildObject() {
		return isType("QueryResult");
	}

	/**
	 * Prefixes each name with the path of parent elements; for example, prefix Owner and child
	 * Name give Owner.Name, and a nested parent Manager gives Owner.Manager.Name.
	 */
	private void parseParentObject(Record record, String prefix) throws XMLStreamException {
		String nodeName = reader.getLocalName();
		while(moveToNextElement(nodeName)) {
			if(isParentObject()) {
				parseParentObject(record, prefix + "." + reader.getLocalName());
			}
			else if("type".equals(reader.getLocalName())) {
				// The type element's text and end tag are passed over by the next
				// moveToNextElement, because it stops only at start tags or this parent's end tag.
				continue;
			}
			else if(isElement("id")) {
				if(!isNil()) {
					String localName = prefix + "." + reader.getLocalName();
					record.addField(localName, getTextValue());
				}
			}
			else {
				String localName = prefix + "." + reader.getLocalName();
				record.addField(localName, getTextValue());
			}
		}
	}

	/**
	 * Skips text and other end tags; returns true on the next start tag and false on the end tag
	 * whose name matches nodeName, ignoring case.
	 */
	private boolean moveToNextElement(String nodeName) throws XMLStreamException {
		do {
			reader.next();
			if(reader.getEventType() == XMLStreamReader.END_ELEMENT && 
					isElement(nodeName)) return false;
			
			if(reader.getEventType() == XMLStreamReader.START_ELEMENT) return true;
		} while(reader.getEventType() != XMLStreamReader.END_DOCUMENT);
		
		throw new ParserException("Expected to move to next element but end of document reached!");
	}

	protected boolean isParentObject() {
		return isType("sf:sObject"); 
	}

	private boolean isType(String type) {
		// An absent attribute yields null, so the comparison is false.
		return type.equalsIgnoreCase(reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type"));
	}
	
	private boolean isNil() {
		// An absent attribute gives false; only "true", ignoring case, gives true.
		return new Boolean(reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil"));
	}

	protected boolean getBooleanValue() throws XMLStreamException {
		if(reader.getEventType() == XMLStreamReader.START_ELEMENT)
			reader.next();
		// Any text other than "true", ignoring case, gives false.
		return new Boolean(reader.getText());
	}

	protected String getTextValue() throws XMLStreamException {
		if(isNil()) return null;
		// Leaves the reader on the text event; the caller's next move then passes over the
		// element's end tag.
		if(reader.getEventType() == XMLStreamReader.START_ELEMENT)
			reader.next();
		return reader.getText();
	}

	private boolean isElement(String name) {
		// Text and other events never match, so callers can test any position safely.
		if(reader.getEventType() == XMLStreamConstants.START_ELEMENT ||
				reader.getEventType() == XMLStreamConstants.END_ELEMENT)
			return reader.getLocalName().equalsIgnoreCase(name);
		
		return false;
	}
	
	private String getElementText(String name) throws XMLStreamException {
		// Scans forward over start tags until name is found, throwing ParserException at the end
		// of the document.
		while(true) {
			if(isNextElement(name)) break;
		}
		
		reader.next();
		
		if(reader.getEventType() != XMLStreamConstants.CHARACTERS) 
			throw new ParserException("Expected text for element '"+name+"'");
		
		return reader.getText();
	}
	
	/**
	 * Unlike the overload, end tags are ignored, so this can step out of the current element into
	 * a following sibling or parent's sibling.
	 */
	protected void moveToNextElement() throws XMLStreamException {
		do {
			reader.next();
			
			if(reader.getEventType() == XMLStreamReader.START_ELEMENT)
				return;
		} while(reader.getEventType() != XMLStreamReader.END_DOCUMENT);
		
		throw new ParserException("Expected to move to next element but end of document reached!");
	}

	protected boolean isNextElement(String name) throws XMLStreamException {
		moveToNextElement();
		return isElement(name);
	}
	
	protected void checkNextElement(String name) throws XMLStreamException {
		moveToNextElement();
		checkElement(name);
	}

	protected void checkElement(String name) {
		// Uses getLocalName, so the reader must be on a start or end tag.
		if(!name.equalsIgnoreCase(reader.getLocalName()))
			throw new ParserException("Expected '"+name+"' element but found " + reader.getLocalName());
	}

	public static void main(String[] args) {
		new QueryResponseParser(null, null, null, false, true).parse(null, null);
	}
}
