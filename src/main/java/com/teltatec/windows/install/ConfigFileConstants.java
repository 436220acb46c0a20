/*
 * Holds the text used to find and rewrite lines of the service wrapper configuration: heap
 * property prefixes with values, young-generation and server JVM flags, a remote-debug option and
 * the prefix of numbered additional options.
 */
package com.teltatec.windows.install;

public class ConfigFileConstants {
    // Java heap settings
    public static final String MINHEAP = "wrapper.java.initmemory=";
    public static final String MAXHEAP = "wrapper.java.maxmemory=";
    /**
     * Values are megabytes as the wrapper reads them, e.g. MAXHEAP1GB yields
     * wrapper.java.maxmemory=1024.
     */
    public static final String MINHEAP256MB = MINHEAP + "256";
    public static final String MAXHEAP1GB = MAXHEAP + "1024";    
    
    public static final String MINHEAP1_5GB = MINHEAP + "1536"; 
    public static final String MAXHEAP1_5GB = MAXHEAP + "1536"; 
    public static final String MINHEAP2GB = MINHEAP + "2048";
    public static final String MAXHEAP2GB = MAXHEAP + "2048";
    
    // Generational GC settings
    public static final String NEWSIZE768M = "-XX:NewSize=768m";
    public static final String MAXNEWSIZE768M = "-XX:MaxNewSize=768m";
    public static final String NEWSIZE1024M = "-XX:NewSize=1024m";
    public static final String MAXNEWSIZE1024M = "-XX:MaxNewSize=1024m";
    public static final String SERVERVM = "-server";
    /**
     * Matched as a whole substring in writeRemaining, so only a line carrying exactly this text is
     * treated as the debug option.
     */
    public static final String DEBUG = "-Xdebug -Xnoagent -Djava.compiler=NONE -Xrunjdwp:transport=dt_socket,address=8787,server=y,suspend=n";
    public static final String WRAPADDL = "wrapper.java.additional.";
    public static final String LAST_ADDL_OPT = SERVERVM;
}
