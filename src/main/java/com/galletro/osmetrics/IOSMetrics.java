package com.galletro.osmetrics;

import java.util.Properties;
import java.util.Vector;

/**
 * IOSMetrics is the central interface to all Java operating system
 * instrumentation.
 *
 * We can think of an object as a collection of counters or values
 * (or elements).  On a UNIX system, there is an object called a process,
 * which includes counters such as the process ID, user time, resident
 * memory, etc.  It may be best to think of an object type as a class,
 * and an object instance as a specific instance of that class with real
 * values for its counters or elements.
 *
 */
public interface IOSMetrics
{
    /**
     * Initializes the instrumentation library to be ready.
     * MUST be called before calling any other method.
     * @return false if this method fails, true otherwise
     */
    boolean initLibrary();


    /**
     * Closes the instrumentation library.
     */
    void closeLibrary();


    /**
     * Returns a string representation of the hostname where the
     * methods are being called.
     */
    String getHostName();

    /**
     * Returns the number of processors on the system
     */
     long getNumberOfProcessors();

    /**
     * Returns the memory page size (in bytes).
     */
    long getMemoryPageSize();

    /**
     * Returns a string vector of all the interface IP addresses on the
     * system, in string dotted-decimal notation.
     */
    Vector getIPAddressStrings();

    /**
     * Returns a string representation of the operating system version.
     */
    String getOSVersion();

    /**
     * Returns a string representation of the OSMetrics Version.
     */
     String getOSMetricsVersion();

    /**
     * Returns the current system uptime.
     */
    long getUpTime();

    /**
     * Opens a query against the operating system objects and elements (or counters).
     * @return an integer (>0) representing the query ID of the opened query,
     * or an integer <= 0 if the call failed
     */
    int openQuery();

    /**
     * Closes a specified query.
     * @return true if successful, false if not
     */
    boolean closeQuery(int queryId);

    /**
     * Returns a vector of the string representation of object types on the system that can
     * be collected by a Java application.
     */
    Vector getObjectStrings();

    /**
     * Returns a vector of the string representation of object instances for a specified object.
     * @param objectName <code>String</code> see getObjectStrings() for a list of objects on the system.
     * @param includeValues if true, include all value counters for an instance,
     * otherwise only return the object names.
     */
    Vector getObjectInstanceStrings(String objectName, boolean includeValues);

    /**
     * Adds a process instance for process data collection for a specified query object.
     * @return true if successful, false if not.
     */
    boolean addProcessInstance(int queryId, String instanceName);


    /**
     * Removes a process instance from process data collection for an open query object.
     * @return true if successful, false if not.
     */
    boolean removeProcessInstance(int queryId, String instanceName);


   /**
    * Gets the string description for all the string values of an object.
    * @return a <code>String[]</code> containing the names of all values that are valid
    * only for string collection of data.
    */
    String[] getStringValueDescriptions(String objectName);


   /**
    * Gets all the string properties for an open query object identified by queryId.
    * @return a <code>Properties</code> containing a simple string property representation
    * of an open query object, or null on failure.
    */
    Properties getStringQueryProperties(int queryId);

   /**
    * Kills the specified process instance.
    * @return true if successful, false if not.
    */
    boolean killProcessInstance(String instanceName);

     /**
      * Returns the list of query elements for an open query object
      *@param queryId - the integer ID of the query object
      * @return a <code>String[]</code> containing the names of all
      * query elements.
      */
      String[] getQueryElements(int queryId);


      /**
      * Adds an element to an open query object
      * @param objectName the object type
      * @param elementName the name of the element
      * @return true if successful, false otherwise
      */
      boolean addQueryElement(int queryId, String objectName, String elementName);


      /**
      * Removes an element from an open query object
      * @param objectName the object type
      * @param elementName the name of the element
      * @return true if successful, false otherwise
      */
      boolean removeQueryElement(int queryId, String objectName, String elementName);


      /**
       * Collects data for an open query on the objects and elements (or counters).
       * @return true if successful, false if not
       */
      boolean collectQueryData(int queryId);


      /**
       * Gets a set of all the formatted properties for an open query object identified by
       * queryId.  If readFromFiles is true, the properties are read from the file
       * query.fmt.&lt;queryId&gt; instead.
       * @return the formatted values of all the query elements, or null on failure
       */
      Properties getFormattedQueryProperties(int queryId, boolean readFromFiles);

      /**
       * Gets a set of all the raw properties for an open query object identified by
       * queryId.  If readFromFiles is true, the properties are read from the file
       * query.raw.&lt;queryId&gt; instead.
       * @return the raw collected values of all the query elements, or null on failure
       */
      Properties getRawQueryProperties(int queryId, boolean readFromFiles);


   /**
    * Gets the formatted string description for all the values of an object.
    * @return a <code>String[]</code> containing the names of all formatted
    * values valid for an object.
    */
    String[] getFormattedValueDescriptions(String objectName);

    /**
     * Has the library loaded?
     * @return false if native lib not loaded, true otherwise
     */
    boolean isLoaded();
}
