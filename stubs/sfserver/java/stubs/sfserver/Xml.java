// A stand-in for a Salesforce org, in memory, for running the program's org jobs here. XML helpers of the
// stand-in: DOM parsing and serialising, and a writer for the SOAP result types whose element order and
// required elements are those of the WSDLs behind WSC's generated classes (force-partner/metadata/apex-api
// 58.0.0), which read strictly in that order. Values come as maps keyed by element name.
package stubs.sfserver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.util.*;

/**
 * Parses and reads incoming XML with namespace-aware DOM, and writes SOAP result elements from
 * maps using the per-type specs built in the static block. write walks a type's spec in order and
 * recurses into nested spec types, so each element's position and presence follow the spec rather
 * than the map.
 */
final class Xml {

    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** type → "element[:b|i|d|a|Type][!|*] ..." in WSDL order (a: anyType, typed by xsi:type); ! required, * repeated. */
    private static final Map<String, String> SPECS = new HashMap<>();

    static {
        String partner = """
                LoginResult=metadataServerUrl! passwordExpired:b! sandbox:b! serverUrl! sessionId! userId! userInfo:GetUserInfoResult
                GetUserInfoResult=accessibilityMode:b! chatterExternal:b! currencySymbol! orgAttachmentFileSizeLimit:i! orgDefaultCurrencyIsoCode! orgDefaultCurrencyLocale! orgDisallowHtmlAttachments:b! orgHasPersonAccounts:b! organizationId! organizationMultiCurrency:b! organizationName! profileId! roleId! sessionSecondsValid:i! userDefaultCurrencyIsoCode! userEmail! userFullName! userId! userLanguage! userLocale! userName! userTimeZone! userType! userUiSkin!
                SaveResult=errors:Error* id! success:b!
                UpsertResult=created:b! errors:Error* id! success:b!
                DeleteResult=errors:Error* id! success:b!
                Error=extendedErrorDetails* fields* message! statusCode!
                DescribeGlobalResult=encoding! maxBatchSize:i! sobjects:DescribeGlobalSObjectResult*
                DescribeGlobalSObjectResult=activateable:b! associateEntityType! associateParentEntity! createable:b! custom:b! customSetting:b! dataTranslationEnabled:b deepCloneable:b! deletable:b! deprecatedAndHidden:b! feedEnabled:b! hasSubtypes:b! idEnabled:b! isInterface:b! isSubtype:b! keyPrefix! label! labelPlural! layoutable:b! mergeable:b! mruEnabled:b! name! queryable:b! replicateable:b! retrieveable:b! searchable:b! triggerable:b! undeletable:b! updateable:b!
                DescribeSObjectResult=actionOverrides* activateable:b! associateEntityType! associateParentEntity! childRelationships:ChildRelationship* compactLayoutable:b! createable:b! custom:b! customSetting:b! dataTranslationEnabled:b deepCloneable:b! defaultImplementation! deletable:b! deprecatedAndHidden:b! feedEnabled:b! fields:Field* hasSubtypes:b! idEnabled:b! implementedBy! implementsInterfaces! isInterface:b! isSubtype:b! keyPrefix! label! labelPlural! layoutable:b! listviewable:b lookupLayoutable:b mergeable:b! mruEnabled:b! name! namedLayoutInfos* networkScopeFieldName! queryable:b! recordTypeInfos:RecordTypeInfo* replicateable:b! retrieveable:b! searchLayoutable:b searchable:b! supportedScopes* triggerable:b undeletable:b! updateable:b! urlDetail! urlEdit! urlNew!
                Field=aggregatable:b! aiPredictionField:b! autoNumber:b! byteLength:i! calculated:b! calculatedFormula cascadeDelete:b caseSensitive:b! compoundFieldName controllerName createable:b! custom:b! dataTranslationEnabled:b defaultValue:a defaultValueFormula defaultedOnCreate:b! dependentPicklist:b deprecatedAndHidden:b! digits:i! displayLocationInDecimal:b encrypted:b externalId:b extraTypeInfo filterable:b! filteredLookupInfo formulaTreatNullNumberAsZero:b groupable:b! highScaleNumber:b htmlFormatted:b idLookup:b! inlineHelpText label! length:i! mask maskType name! nameField:b! namePointing:b nillable:b! permissionable:b! picklistValues:PicklistEntry* polymorphicForeignKey:b! precision:i! queryByDistance:b! referenceTargetField referenceTo* relationshipName relationshipOrder:i restrictedDelete:b restrictedPicklist:b! scale:i! searchPrefilterable:b! soapType! sortable:b type! unique:b! updateable:b! writeRequiresMasterRead:b
                PicklistEntry=active:b! defaultValue:b! label! validFor value!
                ChildRelationship=cascadeDelete:b! childSObject! deprecatedAndHidden:b! field! junctionIdListNames* junctionReferenceTo* relationshipName restrictedDelete:b
                RecordTypeInfo=active:b! available:b! defaultRecordTypeMapping:b! developerName! master:b! name! recordTypeId!
                ResetPasswordResult=password!
                InvalidateSessionsResult=errors:Error* success:b!
                ExecuteAnonymousResult=column:i! compileProblem! compiled:b! exceptionMessage! exceptionStackTrace! line:i! success:b!
                """;
        String metadata = """
                DescribeMetadataResult=metadataObjects:DescribeMetadataObject* organizationNamespace! partialSaveAllowed:b! testRequired:b!
                DescribeMetadataObject=childXmlNames* directoryName! inFolder:b! metaFile:b! suffix xmlName!
                FileProperties=createdById! createdByName! createdDate! fileName! fullName! id! lastModifiedById! lastModifiedByName! lastModifiedDate! manageableState namespacePrefix type!
                AsyncResult=done:b! id! message state! statusCode
                RetrieveResult=done:b! errorMessage errorStatusCode fileProperties:FileProperties* id! messages:RetrieveMessage* status! success:b! zipFile!
                RetrieveMessage=fileName! problem!
                DeployResult=canceledBy canceledByName checkOnly:b! completedDate createdBy! createdByName! createdDate! details:DeployDetails! done:b! errorMessage errorStatusCode id! ignoreWarnings:b! lastModifiedDate numberComponentErrors:i! numberComponentsDeployed:i! numberComponentsTotal:i! numberTestErrors:i! numberTestsCompleted:i! numberTestsTotal:i! rollbackOnError:b! runTestsEnabled:b! startDate stateDetail status! success:b!
                DeployDetails=componentFailures:DeployMessage* componentSuccesses:DeployMessage* retrieveResult runTestResult:RunTestsResult
                DeployMessage=changed:b! columnNumber:i componentType created:b! createdDate! deleted:b! fileName! fullName! id lineNumber:i problem problemType success:b!
                RunTestsResult=apexLogId codeCoverage* codeCoverageWarnings* failures* flowCoverage* flowCoverageWarnings* numFailures:i! numTestsRun:i! successes* totalTime:d!
                CancelDeployResult=done:b! id!
                SaveResult=errors:Error* fullName! success:b!
                UpsertResult=created:b! errors:Error* fullName! success:b!
                DeleteResult=errors:Error* fullName! success:b!
                Error=extendedErrorDetails* fields* message! statusCode!
                """;
        for (String[] api : new String[][] { { "P", partner }, { "M", metadata } }) {
            for (String line : api[1].strip().split("\n")) {
                SPECS.put(api[0] + line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
    }

    private Xml() {
    }

    static Element parse(byte[] bytes) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
    }

    static List<Element> kids(Element e, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    static Element kid(Element e, String name) {
        List<Element> k = kids(e, name);
        return k.isEmpty() ? null : k.get(0);
    }

    /** Text of a child element; null when absent or xsi:nil. */
    static String text(Element e, String name) {
        Element k = kid(e, name);
        return k == null || "true".equals(k.getAttributeNS(XSI, "nil")) ? null : k.getTextContent();
    }

    static List<String> texts(Element e, String name) {
        return kids(e, name).stream().map(Node::getTextContent).toList();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An element as text in the default namespace (prefixes dropped); xsi attributes kept. */
    static String serialize(Element e, boolean self) {
        StringBuilder sb = new StringBuilder();
        if (self) {
            sb.append('<').append(e.getLocalName());
            String t = e.getAttributeNS(XSI, "type"), nil = e.getAttributeNS(XSI, "nil");
            if (!t.isEmpty()) {
                sb.append(" xsi:type=\"").append(esc(t)).append('"');
            }
            if (!nil.isEmpty()) {
                sb.append(" xsi:nil=\"").append(nil).append('"');
            }
            sb.append('>');
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                sb.append(serialize((Element) n, true));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (!n.getTextContent().isBlank() || kids(e, null).isEmpty()) {
                    sb.append(esc(n.getTextContent()));
                }
            }
        }
        if (self) {
            sb.append("</").append(e.getLocalName()).append('>');
        }
        return sb.toString();
    }

    /**
     * Writes one element of a WSDL type: api "P" (partner, apex, tooling) or "M" (metadata); prefix is the
     * namespace prefix of the elements. Missing required elements get their type's empty value.
     */
    @SuppressWarnings("unchecked")
    static void write(StringBuilder sb, String prefix, String name, String api, String type, Map<String, Object> v) {
        sb.append('<').append(prefix).append(name).append('>');
        for (String el : SPECS.get(api + type).split(" ")) {
            boolean req = el.endsWith("!"), many = el.endsWith("*");
            el = el.replaceAll("[!*]$", "");
            String[] nt = el.split(":");
            Object val = v.get(nt[0]);
            String t = nt.length > 1 ? nt[1] : "s";
            List<Object> vals = val instanceof Collection ? new ArrayList<>((Collection<Object>) val) : val == null ? new ArrayList<>() : new ArrayList<>(List.of(val));
            // When the map lacks a required element, this stub writes false, 0, 0.0, an empty
            // nested element or xsi:nil in its place, where Salesforce would send the real value.
            if (vals.isEmpty() && req) {
                vals.add(switch (t) {
                    case "b" -> false;
                    case "i" -> 0;
                    case "d" -> 0.0;
                    default -> SPECS.containsKey(api + t) ? new HashMap<>() : null;
                });
            }
            // When an element is not marked as repeated, any extra values beyond the first are
            // dropped silently rather than reported as an error.
            if (!many && vals.size() > 1) {
                vals = vals.subList(0, 1);
            }
            for (Object one : vals) {
                if (one instanceof Map && SPECS.containsKey(api + t)) {
                    write(sb, prefix, nt[0], api, t, (Map<String, Object>) one);
                } else if (one == null) {
                    sb.append('<').append(prefix).append(nt[0]).append(" xsi:nil=\"true\"/>");
                } else {
                    String xt = !t.equals("a") ? "" : one instanceof Boolean ? " xsi:type=\"xsd:boolean\"" : one instanceof Integer ? " xsi:type=\"xsd:int\""
                            : one instanceof Double ? " xsi:type=\"xsd:double\"" : " xsi:type=\"xsd:string\"";
                    sb.append('<').append(prefix).append(nt[0]).append(xt).append('>').append(esc(Org.text(one))).append("</").append(prefix).append(nt[0]).append('>');
                }
            }
        }
        sb.append("</").append(prefix).append(name).append('>');
    }
}
