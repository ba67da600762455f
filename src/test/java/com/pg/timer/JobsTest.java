/*
 * Checks the three scheduled jobs end to end, sharing one context, one scheduler and one in-memory
 * MongoDB server across all tests. Each test seeds documents with insert and files with file,
 * fires one job with run, which blocks until a job listener reports the end, and then checks the
 * store with values and total and the disk with read. Before each test, clear drops the database,
 * empties both roots and re-inserts the cloud document, so no test sees another's data.
 */
package com.pg.timer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.domain.Cloud;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Runs each job by its key through the program's own context and scheduler, against an in-memory
 * MongoDB server in this process and a temporary upload root.
 */
class JobsTest {

	/**
	 * Milliseconds in a day, 24 × 60 × 60 × 1000; an age of 31 days becomes now − 2,678,400,000.
	 */
	private static final long DAY = 86400000L;
	private static final String CLOUD = "jobs-test-cloud";
	/** The fixed root that BlackListUserCleanerJob spells, named like the domain package's second part. */
	private static final File FIXED_ROOT = new File("/" + Cloud.class.getPackageName().split("\\.")[1]);
	/**
	 * Read once at class load, so that stop removes the fixed root only when the tests created it.
	 */
	private static final boolean FIXED_ROOT_EXISTED = FIXED_ROOT.exists();
	/**
	 * run switches this trigger off through its ".enabled" setting, which isJobEnabled reads.
	 */
	private static final String DB_CLEANER_TRIGGER = "deleteBlockedUserDeviceDBCleanerJobTrigger";

	/**
	 * Static, so JUnit creates it once before start and every test shares the same upload root.
	 */
	@TempDir
	static Path uploadRoot;
	private static MongoServer server;
	private static ClassPathXmlApplicationContext context;
	private static MongoTemplate store;
	private static Scheduler scheduler;
	/**
	 * A new instance is made per test, so each test's ages are measured from the moment that test
	 * begins.
	 */
	private final long now = System.currentTimeMillis();
	private File upload;

	@BeforeAll
	static void start() {
		server = new MongoServer(new MemoryBackend());
		// These are set before the context is built; getSetting prefers a system property, and
		// upload.root needs a trailing "/" because the cloud name is appended straight after it.
		System.setProperty("mongo.uri", "mongodb://localhost:" + server.bind().getPort() + "/test");
		System.setProperty("upload.root", uploadRoot + "/");
		for (String trigger : List.of("blackListUserCleanerJobTrigger", "blukryptDeleteExpiredSyncFilesTrigger",
				DB_CLEANER_TRIGGER)) {
			// A far-off cron expression for every trigger means the jobs only run when run fires
			// them.
			System.setProperty(trigger + ".cron", "0 0 0 1 1 ? 2099");
		}
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		store = context.getBean(MongoTemplate.class);
		scheduler = context.getBean(Scheduler.class);
	}

	@AfterAll
	static void stop() throws IOException {
		// The context, and with it the scheduler, closes before the server it talks to.
		context.close();
		server.shutdown();
		// The fixed root lies outside the temporary folder, so its cloud folder must be removed
		// here.
		FileUtils.deleteDirectory(new File(FIXED_ROOT, CLOUD));
		if (!FIXED_ROOT_EXISTED) {
			FIXED_ROOT.delete();
		}
	}

	@BeforeEach
	void clear() throws IOException {
		// Dropping the whole database removes every collection, including ones a job created.
		store.getDb().drop();
		FileUtils.deleteDirectory(new File(FIXED_ROOT, CLOUD));
		// Empties the folder but keeps it, because upload.root still points at it.
		FileUtils.cleanDirectory(uploadRoot.toFile());
		// Matches getPropertyFileValueDefaultUploadPath: the root, then the cloud name, then
		// "upload".
		upload = new File(uploadRoot.toFile(), CLOUD + "/upload");
		// Cloud 1 with a 30-day threshold, the one cloud every job reads.
		insert("cloud", "cloudId", 1, "cloudName", CLOUD, "noDayOldFilesDelForBlockedUser", 30);
	}

	/**
	 * Pairs are key then value: insert("user", "userName", "bob", "blocked", true) stores
	 * {userName: "bob", blocked: true}; an odd count throws.
	 */
	private static void insert(String collection, Object... keysAndValues) {
		Document document = new Document();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			document.append((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		store.insert(document, collection);
	}

	private static List<Object> values(Query query, String collection, String key) {
		// Distinct values, sorted, so the lists compare in a fixed order and repeats collapse:
		// three false values give [false].
		return store.findDistinct(query, key, collection, Object.class).stream().sorted().toList();
	}

	private static double total(String collection) {
		// Reads the collection's first document; each overview collection holds one, and Number
		// covers both long and double totals.
		return ((Number) store.findOne(new Query(), Document.class, collection).get("totalSize")).doubleValue();
	}

	private static File file(File folder, String path, String content, int ageDays) throws IOException {
		File file = new File(folder, path);
		FileUtils.writeStringToFile(file, content, UTF_8);
		// Backdates the file; ageDays × DAY is long arithmetic, so large ages do not overflow.
		file.setLastModified(System.currentTimeMillis() - ageDays * DAY);
		return file;
	}

	private static String read(File folder, String path) throws IOException {
		File file = new File(folder, path);
		// null for a missing file, which tells a removed file apart from one with changed content.
		return file.exists() ? FileUtils.readFileToString(file, UTF_8) : null;
	}

	/** Fires the job once and waits until it ends; the job must not throw. */
	private static void run(String job) throws Exception {
		// Completed with the job's exception, or with null when the job ended normally.
		CompletableFuture<JobExecutionException> done = new CompletableFuture<>();
		JobKey key = new JobKey(job);
		// Named after the job and matched only to its key, so the finally block can remove exactly
		// this listener.
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return job;
			}

			@Override
			public void jobWasExecuted(JobExecutionContext jobContext, JobExecutionException exception) {
				done.complete(exception);
			}
		}, KeyMatcher.keyEquals(key));
		scheduler.triggerJob(key);
		try {
			// Waits up to 30 seconds; a timeout throws, and a non-null exception means the job
			// failed.
			assertNull(done.get(30, TimeUnit.SECONDS));
		} finally {
			scheduler.getListenerManager().removeJobListener(job);
		}
	}

	@Test
	void blackListCleanerClearsBlockedDevicesAndReleasesUsers() throws Exception {
		// bob is blocked with two blocked devices whose records live in "records"; the d3 record
		// belongs to no device and must survive.
		insert("user", "userName", "bob", "blocked", true);
		for (String uuid : List.of("d1", "d2")) {
			insert("device", "deviceUUID", uuid, "userName", "bob", "destCollection", "records", "blocked", true);
			insert("records", "deviceUUID", uuid);
		}
		insert("records", "deviceUUID", "d3");
		// Under the fixed root, the old file, 31 days old, should go and the recent one, 29 days
		// old, should stay.
		File chunks = new File(FIXED_ROOT, CLOUD + "/upload/d1/chunk");
		File old = file(chunks, "old", "old", 31);
		File recent = file(chunks, "recent", "recent", 29);
		// amy and carl are blacklisted; only carl has a folder under blacklist, while dan has one
		// but no entry.
		insert("user", "userName", "amy", "backupTargetAssigned", true);
		insert("user", "userName", "carl");
		insert("blackListUser", "userName", "amy");
		insert("blackListUser", "userName", "carl");
		file(upload, "blacklist/dan/u9/chunk/c1", "dan", 0);
		file(upload, "blacklist/carl/u8/chunk/c2", "carl", 0);

		run("blackListUserCleanerJob");

		assertEquals(List.of("d3"), values(new Query(), "records", "deviceUUID"));
		assertFalse(old.exists());
		assertTrue(recent.exists());
		// Expects amy's entry released with backupTargetAssigned false, and carl, who still has
		// files held, kept on the list.
		assertEquals(List.of("carl"), values(new Query(), "blackListUser", "userName"));
		assertEquals(List.of(false), values(query(where("userName").is("amy")), "user", "backupTargetAssigned"));
		// dan's files move to the same relative path under upload, and his blacklist folder goes.
		assertEquals("dan", read(upload, "u9/chunk/c1"));
		assertFalse(new File(upload, "blacklist/dan").exists());
		assertEquals("carl", read(upload, "blacklist/carl/u8/chunk/c2"));
	}

	@Test
	void blackListCleanerRunsWithNoUserHeldLocally() throws Exception {
		// With no blacklist folder, getAllUniqueBlackListUsersFromLocal returns an empty list, so
		// amy is released.
		insert("user", "userName", "amy", "backupTargetAssigned", true);
		insert("blackListUser", "userName", "amy");

		run("blackListUserCleanerJob");

		assertEquals(0, store.count(new Query(), "blackListUser"));
	}

	private void blockedDevices() {
		insert("user", "userName", "bob", "blocked", true);
		// d1 has been silent for 31 days, d2 for 29, and d3 for 31 but flagged with a storage
		// issue; only d1 should be cleared.
		blockedDevice("d1", 31, false);
		blockedDevice("d2", 29, false);
		blockedDevice("d3", 31, true);
	}

	private void blockedDevice(String uuid, int silentDays, boolean filesDelStorageIssue) {
		insert("device", "deviceUUID", uuid, "userName", "bob", "destCollection", "records", "blocked", true,
				"filesDelStorageIssue", filesDelStorageIssue);
		insert("records", "deviceUUID", uuid);
		insert("deviceBackupOverView", "deviceUUID", uuid, "lastHeardTime", now - silentDays * DAY);
		insert("blockedDeviceUser", "deviceUUID", uuid, "userName", "bob", "dbRecDeleted", false);
	}

	@Test
	void blockedDeviceCleanerClearsDevicesSilentSinceCutoff() throws Exception {
		blockedDevices();

		run("deleteBlockedUserDeviceDBCleanerJob");

		assertEquals(List.of("d2", "d3"), values(new Query(), "records", "deviceUUID"));
		// Only d1's progress entry is marked with dbRecDeleted true.
		assertEquals(List.of("d1"), values(query(where("dbRecDeleted").is(true)), "blockedDeviceUser", "deviceUUID"));
	}

	@Test
	void switchedOffTriggerLeavesStoreUntouched() throws Exception {
		blockedDevices();
		// Cleared in finally so the later tests see the trigger enabled again.
		System.setProperty(DB_CLEANER_TRIGGER + ".enabled", "false");
		try {
			run("deleteBlockedUserDeviceDBCleanerJob");
		} finally {
			System.clearProperty(DB_CLEANER_TRIGGER + ".enabled");
		}

		assertEquals(List.of("d1", "d2", "d3"), values(new Query(), "records", "deviceUUID"));
		// All three entries keep false, which collapses to the single value [false].
		assertEquals(List.of(false), values(new Query(), "blockedDeviceUser", "dbRecDeleted"));
	}

	/**
	 * Seeds one ACTIVE file of size 100 with a chunk per md5, plus the temp, shared and fileInfo
	 * entries that purging must remove with it.
	 */
	private ObjectId syncFile(String userName, String fileName, int ageDays, String... md5s) {
		ObjectId id = new ObjectId();
		insert("backUpImage", "_id", id, "userName", userName, "fileName", fileName, "devicePath", "/docs", "status",
				"ACTIVE", "size", 100L, "lastServerModifiedTime", now - ageDays * DAY, "chunkFiles",
				Arrays.stream(md5s).map(md5 -> new Document("md5", md5)).toList());
		insert("tempBackUpImage", "_id", id);
		insert("sharedFileImage", "devicePath", "/docs", "fileName", fileName, "userName", userName);
		// fileId is the hex string of the id, since getFileFromPG looks it up as a String.
		insert("fileInfo", "fileId", id.toHexString(), "deviceUUID", "u1", "chunkFiles", List.of(fileName));
		return id;
	}

	@Test
	void purgeRemovesOnlyExpiredSyncFile() throws Exception {
		// Files are purged after 7 days; dedup "user" makes chunk lookups match eve's chunkDetail
		// and not zed's.
		insert("syncPolicy", "policyName", "week", "noOfDaysToPurgeFile", 7, "dedup", "user");
		insert("user", "userName", "eve", "syncPolicyName", "week");
		// y, 6 days old, stays; x, 8 days old, is due for purge.
		ObjectId recent = syncFile("eve", "y", 6, "m1");
		syncFile("eve", "x", 8, "m1", "m0");
		// an expired image already deleted goes without counting its chunks and size a second time
		store.updateFirst(query(where("_id").is(syncFile("eve", "z", 9, "m1"))), Update.update("status", "DELETED"),
				"backUpImage");
		// the other user's chunk comes first, so a lookup by md5 alone would find it
		insert("chunkDetail", "md5", "m1", "userName", "zed", "refCount", 5);
		// x drops eve's m1 count from 2 to 1; m0 stays at 0 and never goes negative; zed's count
		// stays at 5.
		insert("chunkDetail", "md5", "m1", "userName", "eve", "refCount", 2);
		insert("chunkDetail", "md5", "m0", "userName", "eve", "refCount", 0);
		// Removing x takes 100 off eve's total, 1000 to 900, and off the global total, 5000 to
		// 4900.
		insert("userSyncOverview", "userName", "eve", "totalSize", 1000L);
		insert("syncOverview", "totalSize", 5000L);
		// The key is the start of the day seven days back in the system zone, because
		// updateDailySyncOverView matches on the date exactly.
		insert("dailySyncOverview", "totalSize", 300L, "date",
				LocalDate.now().minusDays(7).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
		File chunks = new File(upload, "u1/chunk");
		for (String name : List.of("x", "x_1", "x_2", "y", "z")) {
			file(chunks, name, name, 0);
		}

		run("blukryptDeleteExpiredSyncFilesJob");

		for (String collection : List.of("backUpImage", "tempBackUpImage")) {
			// The expired x and the already deleted z both leave the image and temp collections.
			assertEquals(List.of(recent), values(new Query(), collection, "_id"));
		}
		assertEquals(List.of("y"), values(new Query(), "sharedFileImage", "fileName"));
		assertEquals(List.of(recent.toHexString()), values(new Query(), "fileInfo", "fileId"));
		assertEquals(List.of(0, 1, 5), values(new Query(), "chunkDetail", "refCount"));
		assertEquals(900, total("userSyncOverview"));
		assertEquals(4900, total("syncOverview"));
		assertEquals(100, total("dailySyncOverview"));
		// Expects the versions of x to shift down by one: x takes x_1's content, x_1 takes x_2's,
		// x_2 is gone, and y is untouched.
		assertEquals(Arrays.asList("x_1", "x_2", null, "y"),
				Arrays.asList(read(chunks, "x"), read(chunks, "x_1"), read(chunks, "x_2"), read(chunks, "y")));
	}

	@Test
	void purgeKeepsFilesOfUsersWithoutPurgingPolicy() throws Exception {
		// fay has no policy, gus has a policy of 0 days and hal names a policy that does not
		// exist; their 400-day-old files must all stay.
		insert("syncPolicy", "policyName", "never", "noOfDaysToPurgeFile", 0);
		insert("user", "userName", "fay");
		insert("user", "userName", "gus", "syncPolicyName", "never");
		insert("user", "userName", "hal", "syncPolicyName", "missing");
		for (String user : List.of("fay", "gus", "hal")) {
			syncFile(user, user, 400);
		}

		run("blukryptDeleteExpiredSyncFilesJob");

		assertEquals(3, store.count(new Query(), "backUpImage"));
	}

}
