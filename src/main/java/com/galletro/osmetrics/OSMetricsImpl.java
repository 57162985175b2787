package com.galletro.osmetrics;

import com.galletro.common.log.ProLog;
import com.galletro.common.util.InstallPath;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

public class OSMetricsImpl implements IOSMetrics
{
	static OSMetricsImpl instance = null;
	
	static boolean libraryLoaded = false;

	static boolean libraryInitialized = false;
	
	static String osmetricsName = "osmetrics.dll";
	static String osmetricsLocation = null;
	
	static String amsprivName = "_amspriv";
	static String amsprivLocation = null;
	
	static String osmetricsVersion = null;

	/**
	 * Tries two ways to find and load the native library: first through InstallPath, then through
	 * the Initialization class by reflection. libraryLoaded is set only after System.load returns,
	 * so every other method can rely on it to mean the native methods are bound.
	 */
	static
	{
		// t1 and t2 hold the failure from each attempt and t the latest one; either may still be
		// null when logged if that attempt did not fail.
		Throwable t1 = null;
		Throwable t2 = null;
		Throwable t  = null;
		
		try
		{
			InstallPath installPath = new InstallPath();
			osmetricsLocation = installPath.fullyQualifyFile(osmetricsName);
			// amsprivLocation is resolved here but used only later, as the argument to
			// jniInitLibrary.
			amsprivLocation = installPath.fullyQualifyFile(amsprivName);
			System.load(osmetricsLocation);
			libraryLoaded=true;
		}
		catch (Throwable e)
		{
			t1 = e;
			t = t1;
		}
		
		// fall back to resolving the library paths through the ISQ initialization class
		try
		{
			// The second attempt runs only if the first did not load, so a successful first load
			// is never replaced.
			if (!libraryLoaded)
			{
				try
				{
					Class initClass = 
						Class.forName("com.galletro.isq.ipqos.Initialization");
					// The class is looked up by name so this class has no compile-time dependency
					// on it; any lookup or invoke failure just leaves the library unloaded.
					Object initInst = initClass.newInstance();
					Method fullyQualifyFile = initClass.getDeclaredMethod("fullyQualifyFile", 
															 new Class[] {String.class});
					osmetricsLocation = (String)fullyQualifyFile.invoke(initInst, new Object[] {osmetricsName});
					amsprivLocation = (String)fullyQualifyFile.invoke(initInst, new Object[] {amsprivName});
					System.load(osmetricsLocation);
					libraryLoaded=true;
				}
				catch (Exception ex)
				{
					t2 = ex;
					t = t2;
				}
			}
		}
		catch (Throwable e)
		{
			t2 = e;
			t = t2;
		}
		
		if (libraryLoaded)
		{
			ProLog.logd("OSMetrics", 
						"The OSMetrics library loaded: " + osmetricsLocation);
		}
		else
		{
			if(t instanceof java.lang.SecurityException)
			{
				ProLog.logX(t1, ProLog.format(7020267394140481660L));
				ProLog.logX(t2, ProLog.format(7020267394140481660L));
			}
			else if(t instanceof java.lang.Exception)
			{
				ProLog.logX(t1, ProLog.format(7020267394140481659L));
				ProLog.logX(t2, ProLog.format(7020267394140481659L));
			}
			else if(t instanceof java.lang.UnsatisfiedLinkError)
			{
				ProLog.logX(t1, ProLog.format(7020267394140481658L));
				ProLog.logX(t2, ProLog.format(7020267394140481658L));
			}
		}
	}
	
	/**
	 * Created on first call; the version logged is null when the library did not load, since
	 * getOSMetricsVersion needs it loaded.
	 */
	public static OSMetricsImpl getInstance()
	{
		if ( instance == null )
		{
			instance = new OSMetricsImpl();
			ProLog.logd("OSMetrics", 
							"OSMetrics library version: " + 
							instance.getOSMetricsVersion());
		}
		
		return instance;
	}
	
	private OSMetricsImpl()
	{
	}
	
	public boolean isLoaded()
	{
		return libraryLoaded;
	}
	
	public boolean isInitialized()
	{
		return libraryInitialized;
	}
	
	// initialize the library
    public boolean initLibrary()
    {
 		if ( libraryLoaded )
 		{
 			libraryInitialized = jniInitLibrary(amsprivLocation);
 	    }
        else
        {
        	libraryInitialized = false;
        }
        
        return libraryInitialized;
    }

	// closes the OSMetrics library
    synchronized public void closeLibrary()
    {
		if ( !libraryLoaded )
			return;
	
		jniCloseLibrary();
    }

	// get a vector of all the IP address strings on the system
    public Vector getIPAddressStrings()
    {
    	// The native call appends into the vector passed in; without initialization the caller
    	// gets an empty vector, never null.
    	Vector addresses = new Vector();

        if ( libraryInitialized )
            jniGetIPAddressStrings( addresses );

        return addresses;
    }

	// get the host name of the system
    public String getHostName()
    {
        if ( !libraryInitialized )
		    return "";

        return( jniGetHostName() );
    }

	// gets the operating system version
    public String getOSVersion()
    {
        if ( !libraryInitialized )
		    return "";

        return( jniGetOSVersion() );
    }

	// Get the OSMetrics version
    public String getOSMetricsVersion()
    {
    	// Needs only a loaded library, not an initialized one. The value is cached once non-null;
    	// a null from the native call is retried on the next call.
    	if(osmetricsVersion == null && libraryLoaded) {
    		osmetricsVersion = jniGetOSMetricsVersion();
    	}
        return osmetricsVersion;
    }

	// get the number of processors on the system
    public long getNumberOfProcessors()
    {
        if ( !libraryInitialized )
            return( 0 );

        return( jniGetNumberOfProcessors() );
    }

	// get the memory page size on the system
    public long getMemoryPageSize()
    {
        if ( !libraryInitialized )
            return( 0 );

        return( jniGetMemoryPageSize() );
    }

	// get the uptime
    public long getUpTime()
    {
        if ( !libraryInitialized )
		    return 0;

		return( jniGetUpTime() );
    }

	// open a query
    synchronized public int openQuery()
    {
        // 0 is returned when not initialized, which callers must treat as failure since valid
        // query IDs are greater than 0.
        if ( !libraryInitialized )
            return 0;

        return( jniOpenQuery() );
    }

	// close a previously opened query
    synchronized public boolean closeQuery(int queryId)
    {
        if ( !libraryInitialized )
            return false;

        return( jniCloseQuery(queryId) );
     }

	// get a vector of all the object types on the system
    synchronized public Vector getObjectStrings()
    {
        Vector objectStrings = new Vector();

        if ( libraryInitialized )
            jniGetObjectTypes( objectStrings );

		return objectStrings;
    }

	// get a vector of all the object instance names for a given object name
    synchronized public Vector getObjectInstanceStrings(String objName)
    {
        Vector objectNameStrings = new Vector();

        if ( !libraryInitialized )
	       return objectNameStrings;

        // Same as the two-argument form with values false, returning names only.
        return getObjectInstanceStrings(objName, false);
    }

	// get a vector of all the object instance names and values for a given object name
    synchronized public Vector getObjectInstanceStrings(String objName, boolean values)
    {
        Vector objectNameStrings = new Vector();

        if ( libraryInitialized )
            jniGetObjectInstances(objName, objectNameStrings, values);

        return objectNameStrings;
    }

	// add a process instance to an open query
    synchronized public boolean addProcessInstance(int queryId, String instanceName)
    {
        if ( !libraryInitialized )
		    return false;

        return( jniAddProcessInstance(queryId, instanceName) );
    }

	// remove a process instance from an open query
    synchronized public boolean removeProcessInstance(int queryId, String instanceName)
    {
        if ( !libraryInitialized )
	    	return false;

        return( jniRemoveProcessInstance(queryId, instanceName) );
    }

	// Kill the instance
    synchronized public boolean killProcessInstance(String instanceName)
    {
        if ( !libraryInitialized )
			return false;

        return( jniKillProcessInstance(instanceName) );
    }

    // get string description of the string counters for an object
    public String[] getStringValueDescriptions(String objectName)
    {
        // An empty array, not null, when not initialized, so callers can iterate without a null
        // check.
        if ( !libraryInitialized )
            return( new String[] {} );

        return jniGetStringValueDescriptions(objectName);
    }
                                                                                                                                                             
    // get the string properties for an open query
    public Properties getStringQueryProperties(int queryId)
    {
        // The native call fills this object; null is returned both when not initialized and when
        // the native call reports failure.
        Properties props  = new Properties();
                                                                                                                                                             
        if (!libraryInitialized)
            props = null;

        else
        {
        	if (!jniGetStringQueryProperties(queryId, props))
            	props = null;
        }
        return props;
   }

	// get the list of query elements for an open query
    synchronized public String[] getQueryElements(int queryId)
    {
        if ( !libraryInitialized )
            return( new String[] {} );

        return( jniGetQueryElements(queryId) );
    }

	// add an element to an open query
    synchronized public boolean addQueryElement(int queryId, String objType, String elemName)
    {
        if ( !libraryInitialized )
            return false;

        return( jniAddQueryElement(queryId, objType, elemName) );
    }

	// remove an element from an open query
    synchronized public boolean removeQueryElement(int queryId, String objType, String elemName)
    {
        if ( !libraryInitialized )
		    return false;

        return( jniRemoveQueryElement(queryId, objType, elemName) );
    }

	// collect data for query
    synchronized public boolean collectQueryData(int queryId)
    {
        if ( !libraryInitialized )
            return false;

        return( jniCollectQueryData(queryId) );
    }


	synchronized public Properties getFormattedQueryProperties(int queryId)
	{
		if (!libraryInitialized)
			return null;
		return (getFormattedQueryProperties(queryId, false) );
	}

	synchronized public Properties getFormattedQueryProperties(int queryId, boolean readFromFiles)
	{
                Properties props  = new Properties();
                FileInputStream infile = null;

		// Initialization is required even when reading from a file, which does not use the native
		// library.
		if ( !libraryInitialized )
			return null;
                                                                                                                                                      
                // The file name is relative to the working directory; for queryId 3 it is
                // "query.fmt.3". Any IOException while opening or loading gives null rather than
                // partial properties.
                if (readFromFiles)
                {
                    try
                    {
                        infile = new FileInputStream("query.fmt." + queryId);
                        props.load(infile);
                    }
                    catch (IOException ex)
                    {
                        props = null;
                    }
                    finally
                    {
                        if (infile != null)
                            try { infile.close(); } catch (IOException ex) { }
                    }
                }
                else
                {
                        if (!jniGetFormattedQueryProperties(queryId, props))
                                props = null;
                }
                return props;
	}

	synchronized public Properties getRawQueryProperties(int queryId)
	{
		if (!libraryInitialized)
			return null;

		return (getRawQueryProperties(queryId, false) );
	}

	synchronized public Properties getRawQueryProperties(int queryId, boolean readFromFiles)
	{
		Properties props  = new Properties();
		FileInputStream infile = null;

		if ( !libraryInitialized )
			return null;
                                                                                                                                                      
		// Same as the formatted form, but reads "query.raw.<queryId>", for example "query.raw.3".
		if (readFromFiles)
		{
	    	try
	    	{
				infile = new FileInputStream("query.raw." + queryId);
				props.load(infile);
	    	}
	     	catch (IOException ex)
	     	{
				props = null;
	     	}
	     	finally
	     	{
				if (infile != null)
					try { infile.close(); } catch (IOException ex) { }
	     	}
		}
		else
		{
			if (!jniGetRawQueryProperties(queryId, props))
				props = null;
		}
		return props;
	}


    synchronized public String[] getFormattedValueDescriptions(String objectName)
    {
        if ( !libraryInitialized )
		    return( new String[] {} );

        return jniGetFormattedValueDescriptions(objectName);
    }

	//////////////// native methods ///////////////////

	// initialize the library with the amspriv location
    private native boolean  jniInitLibrary(String amsprivLocation);
	//closes the OSMetrics library
    private native boolean  jniCloseLibrary();

	// gets the operating system hostname
    private native String   jniGetHostName();

	// gets the operating system version
    private native String   jniGetOSVersion();
    
	// gets the OSMetrics library version
    private native String   jniGetOSMetricsVersion();

	// returns the number of processors on the machine
    private native long     jniGetNumberOfProcessors();

	// returns the memory page size on the machine
    private native long     jniGetMemoryPageSize();

	// returns the current uptime
    private native long     jniGetUpTime();

	// get a list of all the IP addresses on the machine as string dotted-decimal format
    private native void     jniGetIPAddressStrings(Vector ipList);

	// get a list of all the object types on the machine
    private native void     jniGetObjectTypes(Vector objList);

	// get a list of all the object instances for a given object
    private native void     jniGetObjectInstances(String objName,
                                                  Vector instList,
                                                  boolean addValues);

	// open a query, returns an integer id which can be used to query
    private native int      jniOpenQuery();

	// close a query
    private native boolean  jniCloseQuery(int queryId);

	// collect data for a query
    private native boolean  jniCollectQueryData(int queryId);

	// add a process instance to an open query
    private native boolean  jniAddProcessInstance(int queryId, String instName);

	// remove a process instance from an open query
    private native boolean  jniRemoveProcessInstance(int queryId, String instName);

	// kill a process
    private native boolean  jniKillProcessInstance(String instName);

	// get open query properties  for string values only
    private native boolean  jniGetStringQueryProperties(int queryId,
	                                            Properties propSet);

	// get the string descriptions for string values of an object
    private native String[] jniGetStringValueDescriptions(String objectName);

	// get the elements from an open query
    private native String[] jniGetQueryElements(int queryId);

	// add a query element to an open query
    private native boolean  jniAddQueryElement(int queryId,
                                               String objName,
                                               String elemName);

	// remove a query element from an open query
    private native boolean  jniRemoveQueryElement(int queryId,
						  String objName,
						  String elemName);

	// get the formatted open query properties
	private native boolean jniGetFormattedQueryProperties(int queryId, Properties props);

	// get the raw open query properties
	private native boolean jniGetRawQueryProperties(int queryId, Properties props);

	// get object formatted value descriptions
	private native String[]  jniGetFormattedValueDescriptions(String objectName);

};
