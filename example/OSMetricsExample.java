/*
 * Drives the metrics library end to end from the command line. It loads the library and reads host
 * facts, then opens one query and fills it with elements and process instances. It collects once,
 * reads the result in three forms and closes the query and the library.
 */
import com.galletro.osmetrics.IOSMetrics;
import com.galletro.osmetrics.OSMetricsImpl;

import java.util.Properties;
import java.util.TreeMap;

// A caller of OSMetrics: prints the host facts, then collects a query of Memory and Process
// elements for the PIDs given (its own when none is) and prints its properties.
public class OSMetricsExample
{
	public static void main(String[] args)
	{
		IOSMetrics metrics = OSMetricsImpl.getInstance();

		// Every later call needs the library loaded, so a failed load ends the run with status 1
		// and the message points at the install.path property.
		if (!metrics.initLibrary())
		{
			System.err.println("The OSMetrics library did not load; is install.path set?");
			System.exit(1);
		}
		System.out.println("Host name:        " + metrics.getHostName());
		System.out.println("OS version:       " + metrics.getOSVersion());
		System.out.println("OSMetrics:        " + metrics.getOSMetricsVersion());
		System.out.println("Processors:       " + metrics.getNumberOfProcessors());
		System.out.println("Memory page size: " + metrics.getMemoryPageSize());
		System.out.println("IP addresses:     " + metrics.getIPAddressStrings());
		System.out.println("Up time:          " + metrics.getUpTime() + " s");

		int query = metrics.openQuery();
		for (String element : new String[] {"Total", "Free", "Available"})
			metrics.addQueryElement(query, "Memory", element);
		for (String element : new String[] {"Name", "State", "User Time", "Resident Memory", "Threads"})
			metrics.addQueryElement(query, "Process", element);
		// With no arguments the query watches this JVM's own process, its pid turned into a string
		// because process instances are added by name.
		String[] pids = args.length > 0 ? args : new String[] {"" + ProcessHandle.current().pid()};
		for (String pid : pids)
		{
			// A pid that cannot be added is reported and skipped, and the rest of the query still
			// runs.
			if (!metrics.addProcessInstance(query, pid))
				System.out.println("No such process: " + pid);
		}
		// Collection comes after all elements and instances are added, and the three property
		// reads below show what this call gathered.
		metrics.collectQueryData(query);
		print("Raw", metrics.getRawQueryProperties(query, false));
		print("Formatted", metrics.getFormattedQueryProperties(query, false));
		print("String", metrics.getStringQueryProperties(query));
		metrics.closeQuery(query);
		metrics.closeLibrary();
	}

	static void print(String title, Properties props)
	{
		System.out.println(title + " properties:");
		// Copying into a TreeMap prints the keys sorted, since Properties, being a Hashtable,
		// iterates in no fixed order.
		new TreeMap<Object, Object>(props).forEach((k, v) -> System.out.println("  " + k + " = " + v));
	}
}
