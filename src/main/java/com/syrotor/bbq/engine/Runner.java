/*
 * Starts the server process: it sets up file logging, starts an embedded Jetty server configured
 * from etc/jetty.xml, then polls every five seconds for a .stop_request file and exits with status
 * 0 once it appears. A startup failure is logged and printed, then shown in a Swing error dialog
 * with a readable description and the log file's path. The process then ends with status 1, after
 * marking wtm.pid for deletion.
 */
package com.syrotor.bbq.engine;

import com.syrotor.bbq.util.Config;
import com.syrotor.bbq.util.InitializationException;
import com.syrotor.bbq.util.SLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.mortbay.jetty.Server;
import org.mortbay.util.MultiException;
import org.mortbay.xml.XmlConfiguration;

public class Runner {

    private static SLogger log = SLogger.getInstance(Runner.class);
    /**
     * Set by startLogging and read by the error handler to tell the user where the full trace is.
     */
    private static File serverLogFile;
    
    public static void main(String[] args) {
        
        try {
            
            // Logging is set up first so that the later startup steps and any failure are recorded
            // in the log file.
            startLogging();
            log.info("Starting server at " + new Date().toString());
            startJetty();
            
            /*
             * Remove any stop request left over from a previous run
             */
            File file = new File(".stop_request");
            // Clears a stop file left from an earlier run so the loop below does not end at once.
            if (file.exists())
            	file.delete();
            
            /* 
             * Poll until a stop request file appears
             */
            while (true) {
            	// With a five-second interval, shutdown can lag up to five seconds behind the file
            	// appearing.
            	Thread.sleep(5000);
            	file = new File(".stop_request");
            	if (file.exists())
            		break;
            }
            
            log.info("Stopping due to stop request file");
            // The stop file is removed as the JVM exits through System.exit below.
            file.deleteOnExit();
            System.exit(0);

        }
        catch (Throwable e) {
    		System.out.println("Failed to start: " + e.getMessage());
            log.error("Failed to start", e);
        	e.printStackTrace();
        	// Use the system look and feel for the error dialog
	        try {
				// Each failure here is only printed; the dialog is still shown with the default
				// look and feel.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
	            e1.printStackTrace();
			} catch (UnsupportedLookAndFeelException e1) {
	            e1.printStackTrace();
			}
        	
        	String desc = generateErrorDescription(e);
            
            String errorLogPath = "<unknown>";
            try {
                // If the canonical path cannot be resolved, the message keeps "<unknown>".
                errorLogPath = serverLogFile.getCanonicalPath();
            } catch (IOException e1) {
            }
            
    		JOptionPane.showMessageDialog(null,
    		    String.format("A problem was experienced starting Wave Test Manager:\n\n%s" +
    		    "A full trace of this error has been created in the following log file:\n\n    %s",
    		    desc, errorLogPath),
    		    "Wave Test Manager Problem",
    		    JOptionPane.ERROR_MESSAGE);

        	/*
        	 * Startup failed, so remove any existing pid file on exit.
        	 */
        	File wtmpid = new File("wtm.pid");
        	// The pid file is removed only on this failure path.
        	if (wtmpid.exists()) {
        		wtmpid.deleteOnExit();
        	}
            System.exit(1);
        }
    }
    
    /**
     * Logs whether wtm.pid exists and, if so, the process id read from it; it returns normally
     * either way and throws on read or parse errors.
     */
    private static void checkRunningServer() throws FileNotFoundException, IOException {
        File f = new File("wtm.pid");
        if (!f.exists()) {
            log.info("No existing wtm.pid file: Wave Test Manager is not already running");
            return;
        }
        else {
            byte[] buf = new byte[256];
            new FileInputStream(f).read(buf);
            long pid = Long.parseLong(new String(buf));
            log.info("Found existing process with pid " + pid);
        }
    }
    
    /**
     * Builds the user-facing text recursively. A MultiException with one element is unwrapped;
     * with several, each gets a numbered entry, giving "1. \t<first>\n\n2. \t<second>\n\n" for
     * two. A BindException gets a fixed port-in-use message, and anything else is described with
     * its direct cause.
     */
    private static String generateErrorDescription(Throwable t) {

        /*
        See if we caught a multiException 
        */
    	if ( t instanceof MultiException ){
			StringBuilder desc = new StringBuilder();
			@SuppressWarnings("unchecked")
			List<Exception> l = ((MultiException)t).getThrowables();
			if ( l.size() == 1 ){
				// There is only one so that's all we will output
	        	return generateErrorDescription(l.get(0));
	        }else{
			   // There are some so we will number them
	        	int i = 1;
	        	for( Exception e: l){
				   desc.append(i+". \t" + generateErrorDescription(e)+"\n\n");
				   i++;
			   }
	        	// Let's return our list
	        	return desc.toString();
	        }
		}else{
			if ( t instanceof BindException ){
				return
			    	"The port that Wave Test Manager needs to use is currently in use.  You may have\n" +
			    	"another instance of Wave Test Manager running, or possibly another program is using the port.\n" +
			    	"Please ensure all copies of Wave Test Manager have been stopped before trying again.\n" +
			    	"Don't forget:  you may have chosen for Wave Test Manager to start automatically on startup.  If so\n" +
			        "you should not start it from the menu yourself as well."; 
			}else{
				/*
				Generic case: describe the exception and its cause, if any
				*/
			    if(t.getCause() == null || t.getCause() == t){
			    	return describeException(t);
			    }else{
			        return String.format("%s\n        caused by %s", describeException(t), describeException(t.getCause()));
			    }
			}
		}
    }

    /**
     * Formats "message (SimpleClassName)": a java.net.BindException with message "Address in use"
     * gives "Address in use (BindException)".
     */
    public static String describeException(Throwable t){
    	String clsName = t.getClass().getName();
    	String simpleName = clsName.substring(clsName.lastIndexOf('.')+1);
    	return String.format("%s (%s)", t.getLocalizedMessage(), simpleName);
    }

    private static void startJetty() throws Exception {
        
        String cd = System.getProperty("user.dir");
        // A path like "c:\wtm" becomes "C:\wtm", then gets a trailing separator, so jetty.home
        // reads "C:\wtm\"; the path must be at least two characters long.
        if (cd.charAt(1) == ':')
            cd = Character.toUpperCase(cd.charAt(0)) + cd.substring(1); 
        if (!cd.endsWith("\\") && !cd.endsWith("/"))
            cd += System.getProperty("file.separator");
        log.info("Server home location is " + cd);
        System.setProperty("jetty.home", cd);
        Server server = new Server();
        (new XmlConfiguration(new File("etc/jetty.xml").toURL())).configure(server);
        server.start();
    }
    
    private static void startLogging() throws InitializationException {
        
        serverLogFile = new File("server.log");
        // Falls back to the temp directory when the working directory is not writable;
        // concatenation uses the File's string form, so the name stays "server.log".
        if (!serverLogFile.getAbsoluteFile().getParentFile().canWrite()) {
            serverLogFile = new File(System.getProperty("java.io.tmpdir") + File.separator + serverLogFile);
        }
        
        try {
            // Removes the previous log so each run starts a fresh file; any failure to delete is
            // ignored.
            if (serverLogFile.exists())
                serverLogFile.delete();
        }
        catch (Throwable ignore) {
            // ignore
        }
        
        // Removes every root handler, including the default console one, so records go only to the
        // file handler added below.
        while (Logger.getLogger("").getHandlers().length > 0)
            Logger.getLogger("").removeHandler(Logger.getLogger("").getHandlers()[0]);
        
        // Defaults to INFO when bbq.log.level is unset; an unparseable value makes Level.parse
        // throw IllegalArgumentException, which is not caught here and ends startup through main's
        // handler.
        String configuredLevel = Config.getValue("bbq.log.level", Level.INFO.toString()); 
        try {
            FileHandler fh = new FileHandler(serverLogFile.getAbsolutePath());
            fh.setFormatter(new com.syrotor.bbq.util.Formatter());
            Logger.getLogger("").addHandler(fh);
            Logger.getLogger("").setLevel(Level.parse(configuredLevel));
        }
        catch (SecurityException e) {
            log.error("Unable to initialize logging to file", e);
            throw new InitializationException("Unable to initialize logging to file", e);
        }
        catch (IOException e) {
            log.error("Unable to initialize logging to file", e);
            throw new InitializationException("Unable to initialize logging to file", e);
        }
    }
    

}
