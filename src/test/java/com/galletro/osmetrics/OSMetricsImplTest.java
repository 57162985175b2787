/*
 * Runs the metrics library against the live Linux host and checks its answers against /proc files,
 * the JVM and a spawned child process. Each test starts from a fresh initLibrary call and then
 * covers one area: loading and closing, host facts, browsing objects, building and collecting
 * queries, file-backed properties, killing a process and rejecting bad input. Query ids come from
 * openQuery and keep growing across a close and reopen.
 */
package com.galletro.osmetrics;

import static org.junit.Assert.*;

import java.io.FileWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class OSMetricsImplTest
{
	/**
	 * init reinitializes this instance before each test, so a test that closes the library does
	 * not leave later tests without it.
	 */
	IOSMetrics metrics = OSMetricsImpl.getInstance();
	/**
	 * This JVM's pid as a string, the form the process-instance calls take and the middle of keys
	 * such as Process.<pid>.Name.
	 */
	String pid = "" + ProcessHandle.current().pid();

	@Before
	public void init()
	{
		assertTrue(metrics.initLibrary());
	}

	static String read(String path) throws Exception
	{
		// Trimmed so the trailing newline of a /proc file does not break string comparisons.
		return new String(Files.readAllBytes(Paths.get(path))).trim();
	}

	@Test
	public void loadsInitializesAndCloses()
	{
		assertTrue(metrics.isLoaded());
		int query = metrics.openQuery();
		assertTrue(query > 0);
		metrics.closeLibrary();
		// queries fail cleanly after a close, host facts still answer
		assertEquals(0, metrics.openQuery());
		// A query id from before closeLibrary fails collection and reports no elements instead of
		// throwing.
		assertFalse(metrics.collectQueryData(query));
		assertEquals(0, metrics.getQueryElements(query).length);
		assertFalse(metrics.getHostName().isEmpty());
		assertTrue(metrics.initLibrary());
		// Reopening gives an id larger than the one before the close, so ids are not reused.
		assertTrue(metrics.openQuery() > query);
	}

	@Test
	public void hostFacts() throws Exception
	{
		assertEquals(Runtime.getRuntime().availableProcessors(), metrics.getNumberOfProcessors());
		assertEquals(read("/proc/sys/kernel/hostname"), metrics.getHostName());
		assertTrue(metrics.getIPAddressStrings().contains("127.0.0.1"));
		assertTrue(metrics.getOSVersion().startsWith(System.getProperty("os.name") + " "));
		assertEquals(System.getProperty("osmetrics.version"), metrics.getOSMetricsVersion());
		long page = metrics.getMemoryPageSize();
		// page & (page - 1) is zero only for a power of two: 4096 & 4095 is 0, while 4097 & 4096
		// is 4096.
		assertTrue(page > 0 && (page & (page - 1)) == 0);
		double upTime = Double.parseDouble(read("/proc/uptime").split(" ")[0]);
		// A 2-second tolerance allows for /proc/uptime and the library reading the clock at
		// slightly different moments.
		assertEquals(upTime, metrics.getUpTime(), 2);
	}

	@Test
	public void browsesObjects()
	{
		assertEquals(Arrays.asList("System", "Memory", "Process"), metrics.getObjectStrings());
		assertEquals(Arrays.asList("System"), metrics.getObjectInstanceStrings("System", false));
		assertTrue(metrics.getObjectInstanceStrings("Process", false).contains(pid));
		Vector values = metrics.getObjectInstanceStrings("Process", true);
		// With the flag true, each entry is the pid, a space and semicolon-separated Name=value
		// pairs, so this process is found by its pid prefix.
		String own = (String)values.stream().filter(v -> ((String)v).startsWith(pid + " ")).findFirst().get();
		assertTrue(own, own.startsWith(pid + " Process ID=" + pid + ";User Time="));
		assertTrue(own, own.contains(";Name=java;State="));
		assertArrayEquals(new String[] {"Name", "State"}, metrics.getStringValueDescriptions("Process"));
		assertArrayEquals(new String[] {"Total", "Free", "Available"},
						  metrics.getFormattedValueDescriptions("Memory"));
	}

	@Test
	public void buildsQuery()
	{
		int query = metrics.openQuery();
		assertTrue(metrics.addQueryElement(query, "Process", "Threads"));
		assertTrue(metrics.addQueryElement(query, "Memory", "Free"));
		// A repeated add still returns true but keeps a single copy, and elements stay in
		// first-added order.
		assertTrue(metrics.addQueryElement(query, "Process", "Threads"));
		assertArrayEquals(new String[] {"Process.Threads", "Memory.Free"}, metrics.getQueryElements(query));
		assertTrue(metrics.removeQueryElement(query, "Process", "Threads"));
		assertFalse(metrics.removeQueryElement(query, "Process", "Threads"));
		assertArrayEquals(new String[] {"Memory.Free"}, metrics.getQueryElements(query));
		assertTrue(metrics.closeQuery(query));
		assertFalse(metrics.closeQuery(query));
		assertEquals(0, metrics.getQueryElements(query).length);
	}

	@Test
	public void collectsQueryForProcesses() throws Exception
	{
		int query = metrics.openQuery();
		assertTrue(metrics.addQueryElement(query, "Memory", "Total"));
		assertTrue(metrics.addQueryElement(query, "Process", "User Time"));
		assertTrue(metrics.addQueryElement(query, "Process", "Name"));
		assertTrue(metrics.addProcessInstance(query, pid));
		assertTrue(metrics.addProcessInstance(query, "1"));
		// An open query that has not been collected gives empty raw properties, not null.
		assertTrue(metrics.getRawQueryProperties(query, false).isEmpty());
		assertTrue(metrics.collectQueryData(query));

		Properties raw = metrics.getRawQueryProperties(query, false);
		Properties formatted = metrics.getFormattedQueryProperties(query, false);
		long total = Files.readAllLines(Paths.get("/proc/meminfo")).stream()
			.filter(l -> l.startsWith("MemTotal:")).mapToLong(l -> Long.parseLong(l.replaceAll("\\D", ""))).sum();
		// MemTotal is given in kB: the raw value is bytes and the formatted one stays in KB, so
		// 16384 kB gives 16777216 raw and "16384 KB" formatted.
		assertEquals("" + total * 1024, raw.getProperty("Memory.Total"));
		assertEquals(total + " KB", formatted.getProperty("Memory.Total"));
		assertTrue(formatted.getProperty("Process." + pid + ".User Time").matches("\\d+\\.\\d\\d"));
		assertEquals("java", metrics.getStringQueryProperties(query).getProperty("Process." + pid + ".Name"));
		// String values such as Name appear only in the string properties, never among the raw
		// numbers.
		assertNull(raw.getProperty("Process." + pid + ".Name"));

		assertTrue(metrics.removeQueryElement(query, "Memory", "Total"));
		assertTrue(metrics.removeProcessInstance(query, "1"));
		assertFalse(metrics.removeProcessInstance(query, "1"));
		assertTrue(metrics.collectQueryData(query));
		raw = metrics.getRawQueryProperties(query, false);
		// With Memory.Total and pid 1 removed, only this process's User Time is left after
		// collecting again.
		assertEquals(1, raw.size());
		assertNotNull(raw.getProperty("Process." + pid + ".User Time"));
	}

	@Test
	public void readsPropertiesFromFiles() throws Exception
	{
		int query = metrics.openQuery();
		// With the flag true, properties come from query.fmt.<id> and query.raw.<id> in the
		// working directory, so the test writes these files and deletes them afterwards.
		File fmt = new File("query.fmt." + query);
		File raw = new File("query.raw." + query);
		try
		{
			try (FileWriter out = new FileWriter(fmt))
			{
				out.write("Memory.Free=2048 KB\n");
			}
			try (FileWriter out = new FileWriter(raw))
			{
				out.write("Memory.Free=2097152\n");
			}
			assertEquals("2048 KB", metrics.getFormattedQueryProperties(query, true).getProperty("Memory.Free"));
			assertEquals("2097152", metrics.getRawQueryProperties(query, true).getProperty("Memory.Free"));
		}
		finally
		{
			fmt.delete();
			raw.delete();
		}
		assertNull(metrics.getFormattedQueryProperties(query, true));
		assertNull(metrics.getRawQueryProperties(query, true));
		// a file that fails while loading (reading /proc/self/mem at 0 gives EIO) leaves no handle open
		Files.createSymbolicLink(fmt.toPath(), Paths.get("/proc/self/mem"));
		Files.createSymbolicLink(raw.toPath(), Paths.get("/proc/self/mem"));
		try
		{
			// Counting /proc/self/fd entries before and after the failing reads shows whether a
			// descriptor was left open.
			int open = new File("/proc/self/fd").list().length;
			assertNull(metrics.getFormattedQueryProperties(query, true));
			assertNull(metrics.getRawQueryProperties(query, true));
			assertEquals(open, new File("/proc/self/fd").list().length);
		}
		finally
		{
			fmt.delete();
			raw.delete();
		}
	}

	@Test
	public void killsProcess() throws Exception
	{
		Process sleep = new ProcessBuilder("sleep", "60").start();
		assertTrue(metrics.killProcessInstance("" + sleep.pid()));
		assertTrue(sleep.waitFor(10, TimeUnit.SECONDS));
		// A process ended by signal 9 reports exit value 128 plus the signal number, which is 137.
		assertEquals(128 + 9, sleep.exitValue());
	}

	@Test
	public void refusesWhatIsNotThere()
	{
		int query = metrics.openQuery();
		assertFalse(metrics.addQueryElement(query, "Disk", "Total"));
		assertFalse(metrics.addQueryElement(query, "Memory", "Name"));
		assertFalse(metrics.addQueryElement(query + 1, "Memory", "Total"));
		assertEquals(0, metrics.getObjectInstanceStrings("Disk", true).size());
		assertEquals(0, metrics.getFormattedValueDescriptions("Disk").length);
		// Letters, an empty name, a negative number and trailing junk are all refused by both add
		// and kill.
		for (String name : new String[] {"abc", "", "-1", "12x"})
		{
			assertFalse(name, metrics.addProcessInstance(query, name));
			assertFalse(name, metrics.killProcessInstance(name));
		}
		// A well-formed pid with no running process is refused as well.
		assertFalse(metrics.addProcessInstance(query, "999999999"));
		assertTrue(metrics.closeQuery(query));
		// After closeQuery, collection fails and all three property reads return null.
		assertFalse(metrics.collectQueryData(query));
		assertNull(metrics.getRawQueryProperties(query, false));
		assertNull(metrics.getFormattedQueryProperties(query, false));
		assertNull(metrics.getStringQueryProperties(query));
	}
}
