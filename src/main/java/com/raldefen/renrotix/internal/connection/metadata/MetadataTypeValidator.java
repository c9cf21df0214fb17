/*
 * Compares the metadata type descriptions reported by a connected org against the SfdcRefData
 * reference data and the MetadataType enum. Any mismatches are posted as one HTML-formatted email
 * body through the REST client. Each connection id is checked at most once per validator instance.
 * Every message goes through msg, which logs it and appends it to the shared builder, and nothing
 * is sent when the builder stays blank.
 */
package com.raldefen.renrotix.internal.connection.metadata;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.MetadataTypeInfo;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.restclient.Urls;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataTypeValidator {
	private static final Logger logger = LoggerFactory.getLogger(MetadataTypeValidator.class);
	/**
	 * Ids of connections already validated; entries are only ever added, so a connection is never
	 * rechecked by this instance.
	 */
	private List<String> reported = new ArrayList<>();

	/**
	 * Types named here are skipped both as top-level types and as child types.
	 */
	private static List<String> ignoredTypesForNow = Dtils.listOf("ExternalDataSrcDescriptor");
	
	public void validateAndReport(
			Connection conn,
			List<MetadataTypeInfo> recognizedTypeInfos,
			List<MetadataTypeInfo> notRecognizedTypeInfos) {
		
		// Reference data must be loaded before any of the lookups below.
		SfdcRefData.INSTANCE.init();
		
		if (reported.contains(conn.getId())) {
			return;
		}
		
		reported.add(conn.getId());

		StringBuilder sb = new StringBuilder();
		
		verifyMetadataTypesInSync(sb);

		for (MetadataTypeInfo orgInfo : recognizedTypeInfos) {
			if (ignoredTypesForNow.contains(orgInfo.getName())) {
				continue;
			}
			
			MetadataTypeInfo refInfo = SfdcRefData.INSTANCE.getMetadataType(orgInfo.getName());

			if (refInfo == null) {
				msg(sb, "*** Metadata type not registered: " + orgInfo);
				continue;
			}
			
			if (!refInfo.getFolder().equals(orgInfo.getFolder())) {
				msg(sb, "*** Metadata type info wrong: Org Info: " + orgInfo.getName() + ".getRootFolder " + orgInfo.getFolder() + " vs Ref Info: " + refInfo.getFolder());
			}

			if (refInfo.isInFolders() != orgInfo.isInFolders()) {
				msg(sb, "*** Metadata type info wrong: Org Info: " + orgInfo.getName() + ".isInFolders " + orgInfo.isInFolders() + " vs Ref Info: " + refInfo.isInFolders());
			}
			
			if (refInfo.isHasMetaXml() != orgInfo.isHasMetaXml()) {
				msg(sb, "*** Metadata type info wrong: Org Info: " + orgInfo.getName() + ".isHasMetaXml " + orgInfo.isHasMetaXml() + " vs Ref Info: " + refInfo.isHasMetaXml());
			}
			
			// The extension is compared only when the org reports one, so a missing org extension
			// is never flagged.
			if (orgInfo.getExtn() != null && Dtils.isUpdated(refInfo.getExtn(), orgInfo.getExtn())) {
				msg(sb, "*** Metadata type info wrong: Org Info: " + orgInfo.getName() + ".getExtn " + orgInfo.getExtn() + " vs Ref Info: " + refInfo.getExtn());
			}

			for (MetadataTypeInfo csinfo : orgInfo.getChildren()) {
				if (ignoredTypesForNow.contains(csinfo.getName())) {
					continue;
				}
				
				MetadataTypeInfo clinfo = SfdcRefData.INSTANCE.getMetadataType(csinfo.getName());

				if (clinfo == null) {
					msg(sb, "*** Child Metadata type not registered: " + orgInfo.getName() + "." + csinfo);
					continue;
				}

				if (!clinfo.getParentName().equals(csinfo.getParentName())) {
					msg(sb, "*** Child Metadata type info wrong: " + orgInfo.getName() + "." + csinfo.getName() + " folder " + csinfo.getFolder() + " vs " + clinfo.getFolder());
				}
			}
		}

		// The email is sent only when at least one check produced a message.
		if (Dtils.isNotBlank(sb.toString())) {
			RestClient.INSTANCE.encryptedHttpPostUnchecked(
					Urls.INSTANCE.getSendEmailUrl(),
					Dtils.mapOf(
							"to", "app-alerts@mailer.example",
							"subject", "Missing/Wrong Metadata Type Info in Renrotix " + ReleaseInfo.VERSION_STRING,
							"body", sb.toString()
							),
					null
					);

		}

	}

	/**
	 * Checks the reference data and the enum against each other. Reference entries in the
	 * "settings" folder need no enum constant, but every enum constant must exist in the reference
	 * data.
	 */
	private void verifyMetadataTypesInSync(StringBuilder sb) {
		SfdcRefData.INSTANCE.getMetadataTypeInfos().forEach(info -> {
			if ("settings".equals(info.getFolder())) {
				return;
			}
			
			if (!MetadataType.isValid(info.getName())) {
				msg(sb, "Type " + info.getName() + " not in types enum");
			}  
		});
		
		for(MetadataType type: MetadataType.values()) {
			if (SfdcRefData.INSTANCE.getMetadataType(type.name()) == null) {
				msg(sb, "Type " + type.name() + " not in ref data");
			}
		}
		
	}

	private void msg(StringBuilder sb, String msg) {
		logger.warn(msg);
		// The break tag separates messages because the collected text becomes the email body.
		sb.append(msg).append("<br/>");
	}

}
