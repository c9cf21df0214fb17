/*
 * Writes a source folder to disk from an ApexClass read off the org connection, then compares the
 * folder's components with the org's. The class body is copied with one line added, its -meta.xml
 * file is copied unchanged, and a second class exists only in the folder. The test lists the
 * folder's components, looks each one up in the org by full name, and diffs each content item.
 * `item` pulls one named entry out of a component's content. `diff` hands the source and target
 * entries to `DiffContent` for a status.
 */
package com.raldefen.renrotix.internal.deployments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.internal.SfdcFileConn;
import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against the org stand-in: Compare Metadata between a source folder and an org, as
 * MetadataComponentsWidget does it (both sides listed, the target looked up per component, each
 * content item paired and diffed).
 */
class MetadataCompareIT {

	/**
	 * Static, so the folder is shared by every test of the class; `src/classes` is created under
	 * it and `src` becomes the folder connection's root.
	 */
	@TempDir
	static Path dir;

	@Test
	void sourceFolderAgainstTheOrg() throws Exception {
		Connection org = OrgStandIn.connect("Compare Org");
		MetadataResource res = new MetadataResource(MetadataType.ApexClass, "AccountService");
		// The org's own class body, so the folder's copy differs from it by exactly the appended
		// comment line.
		Object orgBody = item(org, res, "AccountService.cls");
		// An eight-character random suffix gives a class name that the org is checked below not to
		// have, so that class counts as added.
		String only = "H4Only" + UUID.randomUUID().toString().substring(0, 8);
		Path src = Files.createDirectories(dir.resolve("src/classes"));
		// The appended line is what makes the `.cls` item diff as `modified`.
		Files.writeString(src.resolve("AccountService.cls"), orgBody + "\n// changed");
		// The meta file is copied as the org gives it, so it diffs as `same`; the cast is needed
		// because `item` returns `Object`.
		Files.writeString(src.resolve("AccountService.cls-meta.xml"), (String) item(org, res, "AccountService.cls-meta.xml"));
		Files.writeString(src.resolve(only + ".cls"), "public class " + only + " { }");
		SfdcConn folder = new SfdcFileConn("Source Folder", dir.resolve("src").toFile());

		// Two components: AccountService and the folder-only class; the `-meta.xml` file is not
		// counted as a component of its own.
		List<MetadataResource> comps = folder.getMetadataList(List.of(new MetadataListReq(MetadataType.ApexClass)), false).getComponents();
		assertEquals(2, comps.size(), comps.toString());
		assertNull(org.getMetadataComponent(MetadataType.ApexClass, only), "only in the source: added");
		MetadataResource source = folder.getMetadataComponent(MetadataType.ApexClass, "AccountService");
		assertNotNull(org.getMetadataComponent(MetadataType.ApexClass, source.getFullName()));

		assertEquals(DiffStatus.modified, diff(folder, org, source, "AccountService.cls"));
		assertEquals(DiffStatus.same, diff(folder, org, source, "AccountService.cls-meta.xml"));
	}

	/**
	 * Both sides are read by the same item name; a side without that item passes null into
	 * `DiffContent`.
	 */
	private static DiffStatus diff(SfdcConn source, SfdcConn target, MetadataResource res, String item) {
		return new DiffContent(item, item(source, res, item), item(target, res, item)).getDiffStatus();
	}

	/**
	 * Returns the right-hand value of the first content pair whose name equals `name`, or null
	 * when no pair matches.
	 */
	private static Object item(SfdcConn conn, MetadataResource res, String name) {
		return conn.getMetadataContent(res, false).getItems().stream().filter(p -> p.getLeft().equals(name)).map(Pair::getRight)
				.findFirst().orElse(null);
	}
}
