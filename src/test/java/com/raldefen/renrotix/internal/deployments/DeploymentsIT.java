package com.raldefen.renrotix.internal.deployments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.deployments.model.Deployment;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.renrotix.internal.deployments.model.DeploymentStatus;
import com.raldefen.renrotix.internal.deployments.model.DeploymentType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against the org stand-in: deployments as the Deployments view runs them
 * (DeploymentService) and a deployment's details fetched back from the org by its id.
 */
class DeploymentsIT {

	/**
	 * The metadata namespace used by both package.xml and the -meta.xml files.
	 */
	private static final String NS = "xmlns=\"http://soap.sforce.com/2006/04/metadata\"";
	@TempDir
	static Path dir;
	static Connection conn;
	/**
	 * An instance field: under JUnit's default lifecycle of one instance per test method, each
	 * test gets its own class name.
	 */
	final String cls = "H5Dep" + UUID.randomUUID().toString().substring(0, 6);

	@BeforeAll
	static void connect() throws Exception {
		conn = OrgStandIn.connect("Deployments Org");
	}

	@Test
	void validatesThenQuickDeploysWhatWasValidated() throws Exception {
		// The org holds v1 when the validation runs.
		deploy("v1");
		Deployment job = job(DeploymentType.deploy);
		job.setUpsertComponents(List.of(new MetadataResource(MetadataType.ApexClass, cls)));
		DeploymentService.instance.addDeployment(job);
		// A null input means the validation does not build on an earlier run.
		DeploymentRun validation = run(job, null, DeploymentRunOperation.validate);
		assertEquals(DeploymentStatus.completed, validation.getStatus(), validation.getMessage());

		// Moves the org's class to v2 after the validation, so the next check can tell which
		// package the quick deploy used.
		deploy("v2");
		// The validation run is passed in as the input the quick deploy reuses.
		DeploymentRun quick = run(job, validation, DeploymentRunOperation.quickdeploy);
		assertEquals(DeploymentStatus.completed, quick.getStatus(), quick.getMessage());
		// Since the org held v2 just before, finding v1 shows the quick deploy sent the validated
		// package rather than the current source.
		assertTrue(body().contains("v1"), "the validated package was deployed: " + body());

		// the validation's details as the details viewer fetches them by id
		DeploymentRun details = DeploymentService.instance.getDeploymentDetails(conn, validation.getSfdcDeploymentId(), new NullProgressMonitor());
		assertEquals(DeploymentRunOperation.validate, details.getOperation());
		assertEquals(DeploymentStatus.completed, details.getStatus());
		assertTrue(details.getDeployDetails().getComponents().stream().anyMatch(c -> cls.equals(c.getFullName())));
	}

	@Test
	void retrieveJobWritesItsComponentsToTheTargetFolder() throws Exception {
		deploy("v1");
		Deployment job = job(DeploymentType.retrieve);
		job.setRetrieveComponents(List.of(new MetadataResource(MetadataType.ApexClass, cls)));
		// A file url target makes the retrieve write into this folder instead of an org.
		job.setTarget(Url.getFileUrl(dir.resolve("retrieved").toString()));
		DeploymentService.instance.addDeployment(job);
		DeploymentRun run = run(job, null, DeploymentRunOperation.retrieve);
		assertEquals(DeploymentStatus.completed, run.getStatus(), run.getMessage());
		// The retrieved file carries the version deployed just before.
		assertTrue(Files.readString(dir.resolve("retrieved/classes/" + cls + ".cls")).contains("v1"));
	}

	/** A run deleted from the job's runs takes only itself away: the others stay listed beside the next run. */
	@Test
	void runsLeftAfterADeleteStayListedWithTheNextRun() throws Exception {
		deploy("v1");
		Deployment job = job(DeploymentType.retrieve);
		job.setRetrieveComponents(List.of(new MetadataResource(MetadataType.ApexClass, cls)));
		job.setTarget(Url.getFileUrl(dir.resolve("runs").toString()));
		DeploymentService.instance.addDeployment(job);
		// The first run is kept, the second is deleted as soon as it finishes, and a third
		// follows.
		DeploymentRun kept = run(job, null, DeploymentRunOperation.retrieve);
		DeploymentService.instance.deleteRuns(List.of(run(job, null, DeploymentRunOperation.retrieve)));
		DeploymentRun next = run(job, null, DeploymentRunOperation.retrieve);
		// Exactly the kept and the next run remain, so the delete removed only its own run.
		assertEquals(Set.of(kept.getId(), next.getId()), DeploymentService.instance.getRunsByDeploymentId(job.getId()).stream()
				.map(DeploymentRun::getId).collect(Collectors.toSet()));
	}

	/** A job's pre-delete and post-delete components are both deleted from the target. */
	@Test
	void deletesThePreDeleteAndThePostDeleteComponents() throws Exception {
		String post = cls + "Post";
		// Both classes exist before the job runs, so their absence afterwards comes from the job's
		// deletes.
		deploy(cls, "v1");
		deploy(post, "v1");
		Deployment job = job(DeploymentType.deploy);
		job.setPreDeleteComponents(List.of(new MetadataResource(MetadataType.ApexClass, cls)));
		job.setPostDeleteComponents(List.of(new MetadataResource(MetadataType.ApexClass, post)));
		DeploymentService.instance.addDeployment(job);
		DeploymentRun run = run(job, null, DeploymentRunOperation.deploy);
		assertEquals(DeploymentStatus.completed, run.getStatus(), run.getMessage());
		assertFalse(exists(cls), "pre-delete component left");
		assertFalse(exists(post), "post-delete component left");
	}

	/** As DeploymentDialog's OK stores a job from this connection to itself. */
	private Deployment job(DeploymentType type) {
		// Source and target are the same connection, addressed by its name.
		Deployment job = new Deployment().setType(type).setSource(Url.getSfdcUrl(conn.getName())).setTarget(Url.getSfdcUrl(conn.getName()));
		job.setName(type + " " + cls);
		// the deploy widget's options when left as they open
		return type == DeploymentType.deploy ? job.setDeployOptions(new DeployOptions()) : job;
	}

	private static DeploymentRun run(Deployment job, DeploymentRun input, DeploymentRunOperation operation) throws Exception {
		// The service's callback completes the future; get throws a TimeoutException if the
		// callback has not come within 60 seconds.
		CompletableFuture<DeploymentRun> done = new CompletableFuture<>();
		DeploymentService.instance.run(job, input, operation, done::complete);
		return done.get(60, TimeUnit.SECONDS);
	}

	private String body() throws Exception {
		// Reads the class as the org holds it now, from a fresh retrieve.
		return Files.readString(conn.getMetadataHandler().retrieve(List.of(new MetadataResource(MetadataType.ApexClass, cls)),
				new NullProgressMonitor()).getRetrieveDir().toPath().resolve("classes/" + cls + ".cls"));
	}

	private boolean exists(String name) throws Exception {
		// A class deleted from the org has no file in the retrieve result.
		return Files.exists(conn.getMetadataHandler().retrieve(List.of(new MetadataResource(MetadataType.ApexClass, name)),
				new NullProgressMonitor()).getRetrieveDir().toPath().resolve("classes/" + name + ".cls"));
	}

	private void deploy(String version) throws Exception {
		deploy(cls, version);
	}

	private void deploy(String cls, String version) throws Exception {
		// A new temporary folder for each call, so files from earlier packages never mix in.
		Path src = Files.createTempDirectory(dir, "src");
		Files.createDirectories(src.resolve("classes"));
		// The version string sits in field v, which lets body() tell v1 from v2.
		Files.writeString(src.resolve("classes/" + cls + ".cls"), "public class " + cls + " { String v = '" + version + "'; }");
		Files.writeString(src.resolve("classes/" + cls + ".cls-meta.xml"), "<ApexClass " + NS + "><apiVersion>59.0</apiVersion></ApexClass>");
		Files.writeString(src.resolve("package.xml"), "<Package " + NS + "><types><members>" + cls
				+ "</members><name>ApexClass</name></types><version>59.0</version></Package>");
		// Asserts success, so each test starts from a known state on the org.
		assertTrue(conn.getMetadataHandler().deploy(src.toFile(), null, new NullProgressMonitor()).isSuccess());
	}
}
